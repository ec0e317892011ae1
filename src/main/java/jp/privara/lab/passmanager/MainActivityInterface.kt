/*
 * Navigation and display callbacks the main screen offers, most taking an item id or a URL.
 */
package jp.privara.lab.passmanager

interface MainActivityInterface{
    fun setCategoryTitle()
    fun toPassDetail(id : String?)

    fun showOption(id : String?)

    fun toWebView(url : String?)

    fun toLoginWebView(id : String?)
    fun toInfomationDetail(id : String)
}
