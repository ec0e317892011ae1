/*
 * Exercises the application's start and the passcode lock around every screen. onCreate seeds the
 * categories once and stores a served service list into Realm in the background, so awaitServices
 * polls for it. The activity callbacks it registers start InputPassCodeActivity before another
 * activity. onTrimMemory locks again, unless the lock-after-a-minute grace, measured from
 * PassCodeProvider.loggedInDateTime, still holds. The keypad tests press the digit buttons through
 * keys and read the stars and messages on screen.
 */
package jp.privara.lab.passmanager

import android.Manifest
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import io.realm.Realm
import jp.privara.lab.passmanager.API.ServiceListItem
import jp.privara.lab.passmanager.Activity.InputPassCodeActivity
import jp.privara.lab.passmanager.Activity.WebViewActivity
import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.Provider.PassCodeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowServiceManager
import org.threeten.bp.LocalDateTime
import java.time.Duration

/** Jobs 1 and 2: the application's start, and the passcode lock it puts before every screen. */
class StartAndPassCodeTest : AppTest() {
    /**
     * A getter, so each use fetches the default Realm again.
     */
    private val realm get() = Realm.getDefaultInstance()

    /** Waits up to 5 s for the service-list answer to land in Realm. */
    private fun awaitServices() {
        // 100 tries at 50 ms make about 5 s. The loop returns as soon as the row is updated, and
        // otherwise falls through so the assertion after it reports the failure.
        repeat(100) {
            idle()
            // Waits for the name and not only the id, because an older row with the same id is
            // planted first.
            if (realm.where(ServiceListItem::class.java).equalTo("id", "amazon").findFirst()?.name == "Amazon") return
            Thread.sleep(50)
        }
    }

    @Test
    fun startSeedsCategoriesOnceStoresServicesAndWatchesActivities() {
        val names = { realm.where(PassCategories::class.java).findAll().map { it.name }.sorted() }
        assertEquals(listOf("すべて", "ショッピング", "銀行"), names())

        // A later launch on the stored data seeds nothing and stores the served list over an older row.
        realm.executeTransaction { it.copyToRealmOrUpdate(listOf(ServiceListItem("amazon", "old"))) }
        // Calling onCreate again on the same Realm stands for a later launch on stored data.
        app.onCreate()
        assertEquals(listOf("すべて", "ショッピング", "銀行"), names())
        awaitServices()
        assertEquals("Amazon", realm.where(ServiceListItem::class.java).equalTo("id", "amazon").findFirst()!!.name)
        // Twelve rows: the served amazon row replaced the old one instead of adding a second.
        assertEquals(12, realm.where(ServiceListItem::class.java).findAll().size)

        // The activity callbacks are registered: a start is met by the passcode screen.
        start<WebViewActivity>()
        assertEquals(InputPassCodeActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /**
     * Ordered by digit, so keys[d] is the button for d.
     */
    private val keys = listOf(R.id.number0Button, R.id.number1Button, R.id.number2Button, R.id.number3Button, R.id.number4Button,
        R.id.number5Button, R.id.number6Button, R.id.number7Button, R.id.number8Button, R.id.number9Button)

    /**
     * it - '0' turns the digit character into its index in keys.
     */
    private fun InputPassCodeActivity.type(digits: String) = digits.forEach { findViewById<View>(keys[it - '0']).performClick() }

    private val InputPassCodeActivity.message get() = findViewById<TextView>(R.id.passCodeMessageTextView).text.toString()

    @Test
    fun firstUseSetsTheCodeTypedTwiceAndSaysWhenTheyDiffer() {
        val lock = start<InputPassCodeActivity>()
        assertEquals("まず最初に6桁のパスコードを設定してください", lock.message)
        // Five digits show five stars. The sixth ends the first entry, clears the field and asks
        // again, and a different second entry gives the mismatch message.
        lock.type("12345")
        assertEquals("*****", lock.findViewById<TextView>(R.id.passCodeTextView).text.toString())
        lock.type("6")
        assertEquals("もう一度入力してください", lock.message)
        assertEquals("", lock.findViewById<TextView>(R.id.passCodeTextView).text.toString())
        lock.type("654321")
        assertEquals("最初に入力したパスコードと異なるようです", lock.message)
        assertEquals("", lock.findViewById<TextView>(R.id.passCodeTextView).text.toString())
        // The start-over message is posted with a delay, so the looper is moved on 1 s to run it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("もう一度最初からパスコードを入力してください", lock.message)
        assertEquals("", prefs.passCode)
        // Twelve digits make two matching six-digit entries in one go, which sets the code and
        // closes the screen.
        lock.type("123456123456")
        assertEquals("パスコードを設定しました！", lock.message)
        assertEquals("123456", prefs.passCode)
        assertTrue(lock.isFinishing)
        // Writing other prefs leaves passCode unchanged.
        prefs.secretAnswer = "ポチ"; prefs.nowPassItemSort = "createdAt"
        assertEquals("123456", prefs.passCode) // each kept under its own key
    }

    @Test
    fun laterTheRightCodeUnlocksAWrongOneSaysSoDeleteWorksBackIsBlocked() {
        prefs.passCode = "123456"
        val lock = start<InputPassCodeActivity>()
        // The back key is consumed, returning true, so the lock screen cannot be left with it.
        assertTrue(lock.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        lock.type("123450")
        assertEquals("パスコードが間違っています", lock.message)
        assertFalse(lock.isFinishing)
        // 129 then delete leaves 12, shown as two stars, and 3456 completes 123456.
        lock.type("129")
        lock.findViewById<View>(R.id.deleteNumberButton).performClick()
        assertEquals("**", lock.findViewById<TextView>(R.id.passCodeTextView).text.toString())
        lock.type("3456")
        assertTrue(lock.isFinishing)
        assertEquals("123456", prefs.passCode)
    }

    @Test
    fun locksAgainAfterTheUiIsHiddenUnlessWithinTheGrace() {
        // Starts WebViewActivity and reports whether the passcode screen was launched for it. The
        // first start locks and the second does not.
        val locked = { start<WebViewActivity>(); nextStarted()?.component?.className == InputPassCodeActivity::class.java.name }
        assertTrue(locked())
        assertFalse(locked())
        // Level 20 is Android's TRIM_MEMORY_UI_HIDDEN, and after it the next start locks again.
        app.onTrimMemory(20)
        assertTrue(locked())

        // With lock-after-a-minute on, hiding right after login does not lock, but moving the
        // login time three minutes back does.
        prefs.isLockPasscodeAfterMinute = true
        app.onTrimMemory(20)
        assertFalse(locked())
        PassCodeProvider.loggedInDateTime = LocalDateTime.now().minusMinutes(3)
        assertTrue(locked())

        // With the passcode off, neither hiding nor an old login time brings the lock back.
        prefs.isUsePassCode = false
        app.onTrimMemory(20)
        PassCodeProvider.loggedInDateTime = LocalDateTime.now().minusMinutes(3)
        assertFalse(locked())
    }

    @Test
    fun fingerprintUnlocksAndResetsTheCode() {
        // The permission is granted so the lock screen listens to the FingerprintManager, whose
        // shadow then reports success.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val fingerprint = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager)
        prefs.passCode = "123456"
        val lock = start<InputPassCodeActivity>()
        fingerprint.authenticationSucceeds()
        assertTrue(lock.isFinishing)

        val other = start<InputPassCodeActivity>()
        // After forget is confirmed, the next fingerprint success stores "0000" as the code.
        other.findViewById<View>(R.id.forgetPassButton).performClick()
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        fingerprint.authenticationSucceeds()
        assertEquals("0000", prefs.passCode)
    }

    @Test
    fun forgettingTheCodeWithoutAFingerprintServiceKeepsTheScreenAndTheCode() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        // With no fingerprint service, confirming forget leaves the screen open and the code
        // unchanged.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false)
        prefs.passCode = "123456"
        val lock = start<InputPassCodeActivity>()
        lock.findViewById<View>(R.id.forgetPassButton).performClick()
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(lock.isFinishing)
        assertEquals("123456", prefs.passCode)
    }
}
