package jp.privara.lab.passmanager

import android.app.Activity
import android.util.Base64
import jp.privara.lab.passmanager.Const.KeyProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start: the host creates PassManagerApplication from the manifest, then the launcher's activity; the passcode
 * screen it opens is printed as the texts its window shows. `mvn -B -q test -Dtest=AppStartTest`
 */
class AppStartTest : AppTest() {
    @Test
    fun startsLikeTheLauncher() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val next = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        println("${main.javaClass.simpleName} -> ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
        assertEquals("InputPassCodeActivity", screen.javaClass.simpleName)
    }

    @Test
    fun realmKeyIsKeptForTheNextLaunch() {
        val key = KeyProvider.createKey()
        assertEquals(64, key.size)
        assertArrayEquals(key, KeyProvider.createKey())
        assertArrayEquals(key, Base64.decode(prefs.realmKey, Base64.DEFAULT))
        val kept = prefs.realmKey
        app.onCreate()
        assertEquals(kept, prefs.realmKey)
    }
}
