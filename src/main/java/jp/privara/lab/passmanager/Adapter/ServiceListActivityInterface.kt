/*
 * Callback a host implements to receive the chosen service's nullable id.
 */
package jp.privara.lab.passmanager.Adapter

interface ServiceListActivityInterface {

    fun selectItemFinishActivity(id:String?)

}
