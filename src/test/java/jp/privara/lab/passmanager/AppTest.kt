package jp.privara.lab.passmanager

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import servicelist.ServiceListServer

/**
 * Base of the app's tests: the real PassManagerApplication from the manifest, the service-list stand-in on 127.0.0.1.
 * The sandbox keeps static state between tests, so the top-level prefs (read once) is cleared and handed to the new
 * application, and the billing stand-in's test purchases are dropped.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** Before the first application of the run is created; the server then serves the whole JVM. */
        @BeforeClass @JvmStatic
        fun serveServiceList() {
            if (System.getProperty(ServiceListServer.BASE_URL_PROPERTY) == null) ServiceListServer.startForApp()
        }
    }

    val app: PassManagerApplication get() = RuntimeEnvironment.getApplication() as PassManagerApplication

    @Before
    fun resetApp() {
        prefs.getPrefs().edit().clear().commit()
        PassManagerApplication.prefs = prefs
        BillingClient.clearTestPurchases()
    }

    /** Starts an activity through its whole start-up, as the framework does. */
    inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent ?: Intent(app, T::class.java)).setup().get()

    /** The intent of the activity started last, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun latestAlert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** The rows of the screen's list, laid out on a tall screen. */
    fun rowsOf(activity: Activity): List<View> {
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map(list::getChildAt)
    }

    /** The names the list's rows show, top first. */
    fun names(activity: Activity) = rowsOf(activity).map { it.findViewById<TextView>(R.id.nameTextView).text.toString() }

    /** The texts a view shows, depth first. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
