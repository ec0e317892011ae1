/*
 * Reserves an image entry in the external MediaStore and returns its content URI, so a camera
 * capture can write into it.
 */
package jp.privara.lab.passmanager.Provider

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore

import jp.privara.lab.passmanager.PassManagerApplication

class CameraProvider {
    companion object {

        /**
         * カメラ撮影用の保存先URIを作成する
         */
        fun cameraUri(): Uri? {
            val time = System.currentTimeMillis()
            // The title is the current epoch milliseconds plus .jpg, e.g. 1700000000000.jpg.
            val photoName = "${time}.jpg"

            val cValues = ContentValues()
            cValues.put(MediaStore.Images.Media.TITLE, photoName)
            cValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // The row exists as soon as it is inserted, and insert may return null.
            return PassManagerApplication.instance.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                cValues
            )

        }
    }

}
