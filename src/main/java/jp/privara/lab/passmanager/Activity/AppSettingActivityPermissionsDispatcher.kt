/*
 * Runs the storage-write permission flow for AppSettingActivity. showCameraWithPermissionCheck
 * calls showCamera at once, shows a rationale, or asks the system. The activity must forward
 * permission results to onRequestPermissionsResult, which matches the shared request code and then
 * calls showCamera, onCameraNeverAskAgain or onCameraDenied.
 */
package jp.privara.lab.passmanager.Activity

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

// Declare extensions for AppSettingActivity
// Shared permission field(s)
internal val PERMISSION_SHOWCAMERA_SETTING = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

// Shared const(s)
private const val REQUEST_SHOWCAMERA: Int = 0

internal fun AppSettingActivity.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    when (requestCode) {
        REQUEST_SHOWCAMERA -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showCamera()
            } else {
                // After a denial, no rationale means the user chose not to be asked again, so the
                // never-ask handler runs instead.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_SHOWCAMERA_SETTING
                    )
                ) {
                    onCameraNeverAskAgain()
                } else {
                    onCameraDenied()
                }
            }
        }
        else -> {
        }
    }
}

fun AppSettingActivity.showCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SHOWCAMERA_SETTING)) {
        showCamera()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHOWCAMERA_SETTING))
        {
            showRationaleForCamera(AppSettingActivityShowCameraPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_SHOWCAMERA_SETTING, REQUEST_SHOWCAMERA)
        }
    }
}
