/*
 * Starts the system camera or image picker for a result, which comes back later to the activity's
 * onActivityResult under the given request code.
 */
package jp.privara.lab.passmanager.Extensions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import jp.privara.lab.passmanager.RequestCode

/**
 * カメラアクティビティ起動
 */
fun Activity.startActivityForResultCamera(cameraUri: Uri, requestCode: Int) {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // With this extra the camera writes the full photo to cameraUri, so the caller must keep that
    // Uri until the result arrives.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
    startActivityForResult(intent, requestCode)
}

/**
 * ギャラリーアクティビティ起動
 */
fun Activity.startGalleryActivityForResult(isMultiple: Boolean = false,requestCode: Int = RequestCode.Gallery) {
    val intent = Intent().apply {
        type = "image/*"
        action = Intent.ACTION_OPEN_DOCUMENT
        addCategory(Intent.CATEGORY_OPENABLE)
        // Without this extra the picker lets the user choose only one image.
        if (isMultiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
    startActivityForResult(intent, requestCode)
}
