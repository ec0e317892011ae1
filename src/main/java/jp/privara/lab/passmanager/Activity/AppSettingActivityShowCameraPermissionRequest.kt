/*
 * Passes the answer to the rationale prompt back to AppSettingActivity. proceed requests the
 * storage-write permission with code 0, matching REQUEST_SHOWCAMERA, and cancel reports a denial.
 */
package jp.privara.lab.passmanager.Activity

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class AppSettingActivityShowCameraPermissionRequest(

    target: AppSettingActivity
) : PermissionRequest {
    /**
     * Held weakly, so both methods do nothing once the activity is gone.
     */
    private val  weakTarget:  WeakReference<AppSettingActivity> = WeakReference<AppSettingActivity>(target)

    override fun cancel() {
        val target : AppSettingActivity = weakTarget.get() ?: return
        target.onCameraDenied()
    }

    override fun proceed() {
        val target : AppSettingActivity = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA_SETTING, 0)
    }
}
