/*
 * Wraps one private SharedPreferences file in typed properties, where each getter reads and each
 * setter writes a single key. Writes go through apply(), so the in-memory value changes at once
 * and the disk write happens later. Most setters overwrite, but the three counters add a nonzero
 * value to what is stored and reset only on zero, which InapppurchaseLimitProvider relies on when
 * it passes 1.
 */
package jp.privara.lab.passmanager.Provider

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences設定クラス
 */
class PreferencesProvider(context: Context)
{
    /**
     * Every property shares this one file, so renaming it would make all settings read as their
     * defaults.
     */
    private val PREFS_FILENAME = "PassManagerApp"
    private val NOW_CATEGORY_ID = "nowCategoryId"
    private val NOW_PASSITEM_SORT = "nowPassItemSort"
    private val IS_ADD_CATEGORY = "isAddCategory"
    private val IS_ADD_MAKE_PASS = "isAddMakePass"
    private val IS_USE_PASSCODE = "isUsePassCode"
    private val IS_DELETE_AD = "isDeleteAd"
    /**
     * This holds the same key string as IS_ADD_CATEGORY, so both name the one stored flag that
     * isAddCategory reads and writes.
     */
    private val IS_ADD_CATREGORY = "isAddCategory"
    private val REALM_KEY = "realmKey"
    /**
     * String getters return an empty string when the key is absent. Passing null to a string
     * setter removes the key, so the next read also gives an empty string.
     */
    private val PASS_CODE = "passCode"
    private val SECRET_ANSWER = "secretAnswer"
    /**
     * MODE_PRIVATE limits the file to this app's user ID.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * 現在選択しているカテゴリID
     */
    var nowCategoryId: String?
        get() = prefs.getString(NOW_CATEGORY_ID, "")
        set(value) = prefs.edit().putString(NOW_CATEGORY_ID, value).apply()

    /**
     * 現在のパスワード並び順
     */
    var nowPassItemSort: String?
        get() = prefs.getString(NOW_PASSITEM_SORT, "")
        set(value) = prefs.edit().putString(NOW_PASSITEM_SORT, value).apply()

    /**
     * 追加カテゴリフラグ
     */
    var isAddCategory: Boolean
        get() = prefs.getBoolean(IS_ADD_CATREGORY, false)
        set(value) = prefs.edit().putBoolean(IS_ADD_CATREGORY, value).apply()

    /**
     * 自動パスワード生成回数
     */
    var useAutoCreatePassCount: Int
        get() = prefs.getInt("useAutoCreatePassCount", 0 )
        set(value) {
            // This is read-modify-write: with 4 stored, setting 1 stores 5, so a read right after
            // setting 1 returns 5, not 1. Setting 0 is the only way back to zero, and a negative
            // value subtracts.
            if(value == 0) {
                prefs.edit().putInt("useAutoCreatePassCount",0).apply()
            } else {
                prefs.edit()
                    .putInt("useAutoCreatePassCount", value + prefs.getInt("useAutoCreatePassCount", 0))
                    .apply()
            }
        }

    /**
     * 自動ログイン機能使用回数
     */
    var useAutoLoginCount: Int
        get() = prefs.getInt("useAutoLogincount", 0 )
        set(value) {
            // This counter's key ends in a lowercase count, and the getter uses the same spelling;
            // renaming either one alone would start a fresh count at 0.
            if(value == 0) {
                prefs.edit().putInt("useAutoLogincount",0).apply()
            } else {
                prefs.edit()
                    .putInt("useAutoLogincount", value + prefs.getInt("useAutoLogincount", 0))
                    .apply()
            }
        }

    /**
     * アプリレビュー回数
     */
    var showReviewCount: Int
        get() = prefs.getInt("showReviewCount", 0 )
        set(value) {
            // The same accumulate-or-reset rule as the other counters applies: setting 0 clears
            // it, and any other value is added to the stored count.
            if(value == 0) {
                prefs.edit().putInt("showReviewCount",0).apply()
            } else {
                prefs.edit()
                    .putInt("showReviewCount", value + prefs.getInt("showReviewCount", 0))
                    .apply()
            }

    }

    /**
     * 自動ログイン有料登録フラグ
     */
    var isAutoLogin: Boolean
        get() = prefs.getBoolean("isAutoLogin", false)
        set(value) = prefs.edit().putBoolean("isAutoLogin", value).apply()

    /**
     * パスワード自動生成有料登録フラグ
     */
    var isAutoCreatePass: Boolean
        get() = prefs.getBoolean("isAutoCreatePass", false)
        set(value) = prefs.edit().putBoolean("isAutoCreatePass", value).apply()

    /**
     * アプリレビューフラグ
     */
    var isAppReview: Boolean
        get() = prefs.getBoolean("isAppReview", false)
        set(value) = prefs.edit().putBoolean("isAppReview", value).apply()
    /**
     * パスコード解除 時間が経ったらロック起動するかのフラグ
     */
     var isLockPasscodeAfterMinute: Boolean
        get() = prefs.getBoolean("isLockPasscodeAfterMinute", false)
        set(value) = prefs.edit().putBoolean("isLockPasscodeAfterMinute", value).apply()

    /**
     * パスコード
     */
    var passCode: String?
        get() = prefs.getString(PASS_CODE, "")
        set(value) = prefs.edit().putString(PASS_CODE, value).apply()

    /**
     * パスコードロック利用フラグ
     */
    var isUsePassCode: Boolean
        get() = prefs.getBoolean(IS_USE_PASSCODE, true)
        set(value) = prefs.edit().putBoolean(IS_USE_PASSCODE, value).apply()

    /**
     * 広告削除
     */
    var isDeleteAd: Boolean
        get() = prefs.getBoolean(IS_DELETE_AD, false)
        set(value) = prefs.edit().putBoolean(IS_DELETE_AD, value).apply()

    /**
     * パスコードを忘れた場合のSecretAnswer(秘密の質問の答え)
     */
    var secretAnswer: String?
        get() = prefs.getString(SECRET_ANSWER, "")
        set(value) = prefs.edit().putString(SECRET_ANSWER, value).apply()

    /**
     * realmKey
     */
    var realmKey: String?
        get() = prefs.getString(REALM_KEY, "")
        set(value) = prefs.edit().putString(REALM_KEY, value).apply()

    /**
     * SharedPreferences自体のラッパーメソッド
     *
     * @return SharedPreferences
     */
    fun getPrefs(): SharedPreferences = prefs

    /**
     * リリース後に追加された情報のお知らせ画面を表示しているか
     */
    var isReadInformation: Boolean
        get() = prefs.getBoolean("isReadInformation", false)
        set(value) = prefs.edit().putBoolean("isReadInformation", value).apply()
}
