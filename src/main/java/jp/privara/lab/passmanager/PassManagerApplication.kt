/*
 * Starts the app's libraries on launch: ads, analytics, the time library and an encrypted default
 * Realm. It seeds default categories once, and asynchronously fetches a service list that it
 * stores in Realm. It also watches every activity start to show the pass code screen. onTrimMemory
 * and onActivityStarted share isNeedPassCodeConfirmation and PassCodeProvider.loggedInDateTime:
 * leaving the screen arms the lock, and the next activity start within the rules shows
 * InputPassCodeActivity.
 */
package jp.privara.lab.passmanager

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Bundle

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.jakewharton.threetenabp.AndroidThreeTen

import io.realm.Realm
import io.realm.RealmConfiguration

import jp.privara.lab.passmanager.API.ServiceList
import jp.privara.lab.passmanager.API.ServiceListApiService
import jp.privara.lab.passmanager.Activity.InputPassCodeActivity
import jp.privara.lab.passmanager.Const.KeyProvider
import jp.privara.lab.passmanager.Model.Migration
import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.Provider.PassCodeProvider
import jp.privara.lab.passmanager.Provider.PreferencesProvider
import jp.privara.lab.passmanager.Provider.RetrofitServiceGenerator

import org.jetbrains.anko.startActivity
import org.json.JSONObject
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PassManagerApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Starts true so the first activity start after launch can ask for the pass code. Only
     * onTrimMemory sets it back to true.
     */
    private var isNeedPassCodeConfirmation = true
    // Firebase
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var activity: Activity? = null

    companion object {
        /**
         * Assigned in init, so it is set as soon as the object is constructed, before onCreate
         * runs.
         */
        lateinit var instance: PassManagerApplication
        /**
         * Stays null until onCreate; onActivityStarted and the top-level prefs use !! on it, so
         * neither may run earlier.
         */
        var prefs: PreferencesProvider? = null
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this, OnInitializationCompleteListener {})
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        Realm.init(this)
        AndroidThreeTen.init(this)
        // Set before registerActivityLifecycleCallbacks so onActivityStarted can read it.
        prefs = PreferencesProvider(this@PassManagerApplication.applicationContext)

        // Must precede every Realm.getDefaultInstance call, including the one in callService's
        // callback. An existing encrypted file opens only if KeyProvider.createKey returns the
        // same key on each launch.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name("passManager.realm")
                .encryptionKey(KeyProvider.createKey())
                .schemaVersion(1)
                .migration(Migration())
                .build()
        )

        //// Lifecycle //////////////////////////////////////////////////////////////////////////////////////////////
        this.registerActivityLifecycleCallbacks(this)

        //// Firebase //////////////////////////////////////////////////////////////////////////////////////////////////////////
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The request runs asynchronously; its callback relies on the default configuration set
        // above.
        callService()
        JSONObject().put("devUser2", true)
        //// -- Firebase --

        //// Realm ////////////////////////////////////////////////////////////////////////////////////////
        // Insert the default categories when "すべて" does not exist yet
        val realm = Realm.getDefaultInstance()
        // Any "すべて" row means the seed already ran, because all three defaults are inserted in one
        // transaction.
        if (realm.where(PassCategories::class.java).equalTo("name", "すべて").findAll().isNotEmpty()) {
            realm.close()
            return
        }
        // A single transaction inserts either all three categories or none.
        realm.executeTransaction { transactionRealm ->
            transactionRealm.insert(PassCategories(name = "ショッピング"))
            transactionRealm.insert(PassCategories(name = "銀行"))
            transactionRealm.insert(PassCategories(name = "すべて"))
        }
        realm.close()
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    }

    /**
     * The base URL can be overridden with the passmanager.serviceListBaseUrl system property.
     */
    private fun callService() {
        // Service I/F
        val client = RetrofitServiceGenerator.simpleCreateService(
            System.getProperty("passmanager.serviceListBaseUrl", "https://script.google.com/macros/s/"),
            ServiceListApiService::class.java
        )

        // Server リクエスト
        val call = client.get()

        // Server レスポンス
        call.enqueue(object : Callback<ServiceList> {
            override fun onFailure(call: Call<ServiceList>, t: Throwable) {
                println(t.message)
            }

            override fun onResponse(
                call: Call<ServiceList>,
                response: Response<ServiceList>
            ) {
                // A null body or null results stores nothing, and an empty list returns before
                // opening Realm.
                val wkList = response.body()?.results
                    wkList?.let {
                    if (wkList.isEmpty()) return
                    val realm = Realm.getDefaultInstance()
                    realm.beginTransaction()
                        // copyToRealmOrUpdate updates rows by primary key, so a repeated fetch
                        // updates existing entries instead of adding new ones.
                        realm.copyToRealmOrUpdate(wkList)
                    realm.commitTransaction()
                    realm.close()
                }
            }
        })
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only TRIM_MEMORY_UI_HIDDEN is handled; other levels change nothing.
        when (level) {
            // The grace period above counts from the moment the UI left the screen.
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                isNeedPassCodeConfirmation = true
                PassCodeProvider.loggedInDateTime = LocalDateTime.now()
            }
        }
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
    override fun onActivityStarted(activity: Activity) {
        this.activity = activity
        // With pass codes off, it returns before the flag is cleared, so the lock stays armed.
        if (!prefs!!.isUsePassCode) return
        // MINUTES.between truncates. Hidden at 10:00:00 and started at 10:02:59 gives 2, so the
        // prompt is skipped; at 10:03:00 it gives 3, so the prompt is shown.
        if (prefs!!.isLockPasscodeAfterMinute &&
            ChronoUnit.MINUTES.between(PassCodeProvider.loggedInDateTime, LocalDateTime.now()) < 3) return

        if (isNeedPassCodeConfirmation) {
            // Matches on the activity's string form so that starting InputPassCodeActivity does
            // not launch another copy of itself.
            if (!activity.toString().contains("InputPassCodeActivity")) {
                activity.startActivity<InputPassCodeActivity>()
            }
        }
        // Cleared so later activity starts in the same foreground stay do not ask again.
        isNeedPassCodeConfirmation = false
    }

    override fun onActivityResumed(activity: Activity) { }
    override fun onActivityPaused(activity: Activity) { }
    override fun onActivityStopped(activity: Activity) { }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
    override fun onActivityDestroyed(activity: Activity) { }
}

/**
 * Reads the companion value on first access and caches it, so it must first be read after
 * onCreate.
 */
val prefs: PreferencesProvider by lazy { PassManagerApplication.prefs!! }
