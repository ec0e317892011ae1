/*
 * Moves images between Bitmaps, files and ImageViews. One function saves a Bitmap as a JPEG in the
 * external cache and returns its file Uri. Two setImageByGlide overloads load a URL or Uri into
 * the view through Glide, and the Uri one forwards to the String one with its default options.
 */
package jp.privara.lab.passmanager.Extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import jp.privara.lab.passmanager.R

fun Bitmap.getUriFromBitmap(context: Context): Uri {
    // The file is named by the current time in milliseconds.
    val file = File(context.externalCacheDir, "${System.currentTimeMillis()}.jpg")
    // 2)fileに対してOutputStreamを取得
    var fos: FileOutputStream? = null
    try {
        // A failure here is only printed, so fos stays null and the method still returns the
        // file's Uri.
        file.createNewFile()
        fos = FileOutputStream(file)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    // 3)fileに対して compress()でビットマップを圧縮し書き込み。ファイルが生成される。
    this.compress(Bitmap.CompressFormat.JPEG, 100, fos)
    // 4)リソースを閉じる。
    try {
        fos?.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    // The returned Uri has the file scheme and points at the cached JPEG.
    return Uri.fromFile(file)
}


fun ImageView.setImageByGlide(
    imageUrl: String,
    placeholderImageResourceId: Int? = null,
    errorImageResourceId: Int? = null,
    isCache: Boolean = true,
    isFitCenter: Boolean = false,
    listener : RequestListener<Drawable>? = null
) {
    // An IllegalArgumentException from Glide is printed and the load skipped, so the caller never
    // sees it.
    try {
        Glide.with(this)
        .load(imageUrl)
        .apply(
            RequestOptions()
            .override(
                this.width,
                this.height
            )
            .placeholder(placeholderImageResourceId ?: R.drawable.abc_ic_star_black_36dp)
            .error(errorImageResourceId ?: R.drawable.abc_ic_star_black_36dp)
        )
        .listener(listener)
        .into(this)
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    }
}

fun ImageView.setImageByGlide(
    imageUri: Uri?
) {
    // A null or empty Uri leaves the view unchanged, with no placeholder set.
    if(imageUri == null) return
    if(imageUri.toString().isEmpty()) return
    setImageByGlide(imageUri.toString())
}
