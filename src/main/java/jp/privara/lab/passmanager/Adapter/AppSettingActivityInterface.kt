/*
 * Callback that AppSettingRecyclerAdapter invokes on its Context with the tapped row's position.
 */
package jp.privara.lab.passmanager.Adapter

interface AppSettingActivityInterface {
  fun toActivity(position: Int?)
}
