/*
 * Lets the rationale dialog later either request the camera-gated permission or report a denial.
 * It holds the activity weakly so the activity is not kept alive; once the activity is collected,
 * both calls do nothing.
 */
package jp.privara.lab.passmanager

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class InputPassItemShowCameraPermissionRequest(target: InputPassItem) : PermissionRequest {
    private val weakTarget: WeakReference<InputPassItem> = WeakReference(target)

    override fun proceed() {
        val target = this.weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA)
    }

    override fun cancel() {
        val target = this.weakTarget.get() ?: return
        target.onCameraDenied()
    }
}
