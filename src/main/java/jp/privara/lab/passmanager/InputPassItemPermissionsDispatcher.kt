/*
 * Gates showCamera behind the storage-write permission in PERMISSION_SHOWCAMERA.
 * showCameraWithPermissionCheck calls it at once when granted, shows a rationale when one is due,
 * and otherwise asks the system with REQUEST_SHOWCAMERA. The activity must pass its permission
 * result to onRequestPermissionsResult, which calls showCamera on a grant and otherwise chooses
 * never-ask-again or denied.
 */
@file:JvmName("InputPassItemPermissionsDispatcher")

package jp.privara.lab.passmanager

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_SHOWCAMERA = 3

internal val PERMISSION_SHOWCAMERA = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun InputPassItem.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SHOWCAMERA -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showCamera()
            } else {
                // After a denial, no rationale means the user chose not to be asked again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHOWCAMERA)) {
                    onCameraNeverAskAgain()
                } else {
                    onCameraDenied()
                }
            }
        }
    }
}

fun InputPassItem.showCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SHOWCAMERA)) {
        showCamera()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHOWCAMERA)) {
        showRationaleForCamera(InputPassItemShowCameraPermissionRequest(this))
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA)
    }
}
