/*
 * Holds the web page addresses the app opens for its terms and for each paid feature's detail
 * page, all built as fixed strings on one shared base.
 */
package jp.privara.lab.passmanager.Const

/**
 * ホームページから取得するリンク
 */
object PassManagerLinks {

    /**
     * Every link below is this base plus a page name, so moving the site means changing only this
     * line.
     */
    const val BASE_URL = "https://owner.example/passmanager/app/passmanager"
    /**
     * 利用規約リンク
     */
    const val TERMS = "$BASE_URL/privacy.html"
    /**
     * プレミアムリンク
     */
    const val BILLING_DETAIL_PREMIUM = "$BASE_URL/billing_detail_premium.html"
    /**
     * プラチナリンク
     */
    const val BILLING_DETAIL_PLATINUM = "$BASE_URL/billing_detail_platinum.html"
    /**
     * 写真リンク
     */
    const val BILLING_DETAIL_PHOTO = "$BASE_URL/billing_detail_photo.html"
    /**
     * カテゴリーリンク
     */
    const val BILLING_DETAIL_CATEGORY = "$BASE_URL/billing_detail_category.html"
    /**
     * 自動ログインリンク
     */
    const val BILLING_DETAIL_AUTO_LOGIN = "$BASE_URL/billing_detail_auto_pass.html"
    /**
     * パス生成リンク
     */
    const val BILLING_DETAIL_MAKE_PASS = "$BASE_URL/billing_detail_make_pass.html"


}
