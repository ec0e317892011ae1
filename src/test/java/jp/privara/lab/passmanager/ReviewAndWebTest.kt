/*
 * Drives the review prompt that MainActivity shows after a count of visits, and WebViewActivity's
 * page loading and its back and forward menu items. The review tests set prefs.showReviewCount,
 * then build MainActivity with Robolectric's controller so that pause and resume can be replayed.
 * They tap dialog list items through choose and read the intent each choice launched from
 * nextStarted. The web test plants history in the shadow WebView and then drives the menu items.
 */
package jp.privara.lab.passmanager

import android.content.Intent
import android.webkit.WebView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import jp.privara.lab.passmanager.Activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Jobs 16 (review prompt) and 17 (web pages). */
class ReviewAndWebTest : AppTest() {
    /**
     * Null while no dialog has been shown; the cast assumes the latest dialog is a MaterialDialog.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog() as MaterialDialog?

    /** Taps list item [index] of the dialog shown last. */
    private fun choose(index: Int) {
        // Idling first lets the dialog's list lay out, so a view holder exists at the index.
        // Idling after lets the click's posted work run, such as the next dialog or an activity
        // start.
        idle()
        shownDialog()!!.getRecyclerView().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        idle()
    }

    @Test
    fun reviewPromptOnTheVisitAfterTwentyFiveAndTheOpinionChoiceOpensTheForm() {
        prefs.isUsePassCode = false
        // Starting at 24, the first resume shows nothing and the second shows the prompt and
        // resets the count to 0. The next test starts at 25 and gets the prompt on the first
        // resume.
        prefs.showReviewCount = 24
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shownDialog())
        main.pause().resume()
        assertEquals(0, prefs.showReviewCount)
        val review = shownDialog()
        choose(1) // 普通
        val opinion = shownDialog()
        // The 普通 choice puts up a second dialog, and the identity check proves that it is a new
        // dialog and not the review dialog again.
        assertTrue(opinion !== review)
        choose(0) // 意見を送る
        val form = nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, form.component!!.className)
        // The form URL travels in the same selectedUrl extra that WebViewActivity reads when it
        // loads a page.
        assertEquals("https://forms.example/opinion", form.getStringExtra("selectedUrl"))
        assertTrue(prefs.isAppReview)
    }

    @Test
    fun satisfiedOpensTheStorePageAndThePromptNeverReturns() {
        prefs.isUsePassCode = false
        prefs.showReviewCount = 25
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val review = shownDialog()
        choose(0) // 満足
        val store = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=jp.privara.lab.passmanager", store.dataString)
        // The count is raised past the threshold again, yet the latest dialog is still the same
        // object, so after 満足 no new prompt appears.
        prefs.showReviewCount = 30
        main.pause().resume()
        assertSame(review, shownDialog())
    }

    @Test
    fun webPageShowsTheUrlAndGoesBackAndForward() {
        prefs.isUsePassCode = false
        val page = "https://pages.example/passmanager/help.html"
        val a = start<WebViewActivity>(Intent(app, WebViewActivity::class.java).putExtra("selectedUrl", page))
        val web = a.findViewById<WebView>(R.id.webView)
        // WebViewActivity loads the page named by the selectedUrl extra as it is created.
        assertEquals(page, web.url)
        // the engine's history after a link on the page was followed
        shadowOf(web).pushEntryToHistory(page)
        shadowOf(web).pushEntryToHistory("https://pages.example/passmanager/faq.html")
        a.onOptionsItemSelected(RoboMenuItem(R.id.goBack))
        assertEquals(page, web.url)
        a.onOptionsItemSelected(RoboMenuItem(R.id.goForward))
        assertEquals("https://pages.example/passmanager/faq.html", web.url)
    }
}
