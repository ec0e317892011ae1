// Stand-in for PermissionsDispatcher (permissions.dispatcher): the annotations the app's own generated
// *PermissionsDispatcher.kt files follow, PermissionRequest, and PermissionUtils on ContextCompat/ActivityCompat.
package permissions.dispatcher

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

@Target(AnnotationTarget.CLASS)
annotation class RuntimePermissions

@Target(AnnotationTarget.FUNCTION)
annotation class NeedsPermission(vararg val value: String)

@Target(AnnotationTarget.FUNCTION)
annotation class OnShowRationale(vararg val value: String)

@Target(AnnotationTarget.FUNCTION)
annotation class OnPermissionDenied(vararg val value: String)

@Target(AnnotationTarget.FUNCTION)
annotation class OnNeverAskAgain(vararg val value: String)

interface PermissionRequest {
    fun proceed()
    fun cancel()
}

object PermissionUtils {
    /** True when every permission is already granted. */
    fun hasSelfPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** True when a request's results are all granted; an empty (cancelled) result is not. */
    fun verifyPermissions(vararg grantResults: Int): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    fun shouldShowRequestPermissionRationale(activity: Activity, vararg permissions: String): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    fun shouldShowRequestPermissionRationale(fragment: Fragment, vararg permissions: String): Boolean =
        permissions.any { fragment.shouldShowRequestPermissionRationale(it) }
}
