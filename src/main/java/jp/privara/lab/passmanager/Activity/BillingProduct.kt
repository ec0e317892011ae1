/*
 * Holds the chosen SkuDetails and its position in process-wide companion fields.
 */
package jp.privara.lab.passmanager.Activity

import com.android.billingclient.api.SkuDetails

class BillingProduct {
  companion object {
        lateinit var selectedProductId: SkuDetails
        var selectedProductPosition = 0

    }
}
