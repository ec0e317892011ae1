/*
 * Holds integer result codes as compile-time constants in a companion object.
 */
package jp.privara.lab.passmanager

class ResultCode {
    companion object {
        const val UPDATE_PASS_ITEM = 100
        const val SELECTED_BILLING = 200
    }
}
