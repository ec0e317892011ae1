/*
 * Wires AppSettingFragment to runtime permission checks for WRITE_EXTERNAL_STORAGE under request
 * code 1. showCameraWithPermissionCheck starts the flow, and the fragment's
 * onRequestPermissionsResult passes the system answer to the matching callback.
 */
@file:JvmName("AppSettingFragmentPermissionsDispatcher")

package jp.privara.lab.passmanager.Fragment

import android.Manifest

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_SHOWCAMERA = 1
internal val PERMISSION_SHOWCAMERA = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * A denial where no rationale should be shown is treated as never ask again; other denials call
 * onCameraDenied.
 */
fun AppSettingFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SHOWCAMERA -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showCamera()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHOWCAMERA)) {
                    onCameraNeverAskAgain()
                } else {
                    onCameraDenied()
                }
            }
        }
    }
}

fun AppSettingFragment.showCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SHOWCAMERA)) {
        showCamera()
    } else {
        // If a rationale is due, the fragment's rationale handler decides when to request;
        // otherwise the system request is made immediately.
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHOWCAMERA)) {
            showRationaleForCamera(AppSettingFragmentShowCameraPermissionRequest(this))
        } else {
            requestPermissions(PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA)
        }
    }
}
