/*
 * Returns the user's answer to the rationale to EditPassItemActivity: proceed asks the system for
 * the permission again, and cancel reports a denial.
 */
package jp.privara.lab.passmanager.Activity

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class EditPassItemActivityShowCameraPermissionRequest(target: EditPassItemActivity) : PermissionRequest {
    /**
     * The activity is held weakly, so once it is collected both methods do nothing.
     */
    private val weakTarget: WeakReference<EditPassItemActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // same request code as the camera permission request in the dispatcher
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, 2)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onCameraDenied()
    }

}
