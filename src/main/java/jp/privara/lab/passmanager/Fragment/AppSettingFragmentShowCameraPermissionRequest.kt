/*
 * Holds the fragment weakly so a pending rationale request can later ask for the permission or
 * report a denial.
 */
package jp.privara.lab.passmanager.Fragment

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class AppSettingFragmentShowCameraPermissionRequest(target: AppSettingFragment)
    : PermissionRequest {

    private val weakTarget: WeakReference<AppSettingFragment> = WeakReference(target)

    /**
     * If the fragment has already been garbage collected, nothing happens.
     */
    override fun proceed() {
        weakTarget.get()?.let { target ->
            target.requestPermissions(
                PERMISSION_SHOWCAMERA,
                REQUEST_SHOWCAMERA
            )
        } ?: return
    }

    override fun cancel() {
        weakTarget.get()?.let { target ->
            target.onCameraDenied()
        } ?: return
    }

}
