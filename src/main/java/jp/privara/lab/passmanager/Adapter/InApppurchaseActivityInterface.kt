/*
 * Callbacks InApppurchaseAdapter makes on its Context: a row tap calls toBillingFlow, the detail
 * button calls toBillingDetail.
 */
package jp.privara.lab.passmanager.Adapter

interface InApppurchaseActivityInterface {
  fun toBillingFlow(position: Int?)
  fun toBillingDetail(position: Int?)
}
