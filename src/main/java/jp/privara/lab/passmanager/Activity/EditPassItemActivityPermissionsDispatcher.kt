/*
 * Guards the edit screen's camera action with a runtime check of PERMISSION_SHOWCAMERA. If the
 * permission is already granted it calls showCamera, if the system suggests a rationale it calls
 * showRationaleForCamera, and otherwise it asks the system directly. The answer comes back through
 * onRequestPermissionsResult, matched by request code.
 */
package jp.privara.lab.passmanager.Activity

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * The rationale request class also passes 2, so results from either path reach the same branch.
 */
private const val REQUEST_SHOWCAMERA = 2

internal val PERMISSION_SHOWCAMERA = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
* パーミッションハンドリング
**/
fun EditPassItemActivity.showCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SHOWCAMERA)) {
        showCamera()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this,
                    *PERMISSION_SHOWCAMERA)) {
        showRationaleForCamera(EditPassItemActivityShowCameraPermissionRequest(this))
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SHOWCAMERA,
                REQUEST_SHOWCAMERA)
    }
}

fun EditPassItemActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SHOWCAMERA ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showCamera()
            } else {
                // After a denial, no rationale is treated as "never ask again".
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this,
                                *PERMISSION_SHOWCAMERA)) {
                    onCameraNeverAskAgain()
                } else {
                    onCameraDenied()
                }
            }
    }
}
