/*
 * Callback contract for receivers of a nullable id and, for spinner actions, a position.
 */
package jp.privara.lab.passmanager.Adapter

interface SelectCategoryInterface {

    fun selectedItem(id:String?)

    fun test()

    fun spinnerAction(id: String?, position:Int?)

}
