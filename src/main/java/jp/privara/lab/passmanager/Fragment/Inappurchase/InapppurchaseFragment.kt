/*
 * Shows the in-app purchase screen: a RecyclerView of SKU details, a restore button and a button
 * that opens the platinum billing detail page. The SKU list comes from the companion's skuDetails,
 * which must be assigned before the view is created. onViewCreated gets InAppPurchaseViewModel,
 * starts its connection, then observes billingStatus. Each emission shows a centered toast for
 * success, disconnection or error, then refreshes the price, description and subscription status
 * from the hosting MainActivity's skuDetails and purchasesResult. Restore and detail actions are
 * handed to MainActivity.
 */
package jp.privara.lab.passmanager.Fragment.Inappurchase

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails

import jp.privara.lab.passmanager.Activity.BillingDetailActivity
import jp.privara.lab.passmanager.Adapter.InApppurchaseAdapter
import jp.privara.lab.passmanager.MainActivity
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.R
import jp.privara.lab.passmanager.RequestCode

import org.jetbrains.anko.startActivityForResult

class InapppurchaseFragment : Fragment() {

  val mainActivity = this.activity as MainActivity?
  companion object {
    // Shared by every instance; reading it before it is assigned throws
    // UninitializedPropertyAccessException, which would crash onViewCreated.
    lateinit var skuDetails: List<SkuDetails>
  }

  private lateinit var viewModel: InAppPurchaseViewModel

  /**
   * Needs the inflated view, since it uses requireView, so it may only run from onViewCreated or
   * later.
   */
  private fun setUpRecyclerView(skuDetails: List<SkuDetails>) {
    val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(activity)
    recyclerView.adapter =
      InApppurchaseAdapter(
        requireActivity(),
        skuDetails
      )

    recyclerView.setHasFixedSize(true)
    recyclerView.addItemDecoration(
      DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
    )
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_inapppurchase, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    viewModel = ViewModelProviders.of(this).get(InAppPurchaseViewModel::class.java)
    // Fills the list from the companion list before the connection starts, so the rows do not wait
    // on billing.
    setUpRecyclerView(skuDetails)
    viewModel.startConnection()

    requireView().findViewById<Button>(R.id.inApppurchaseRestoreButton).setOnClickListener {
      (activity as MainActivity?)?.restoreButtonAction()
    }
    // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and are not
    // delivered to a dead view.
    viewModel.billingStatus.observe(this.viewLifecycleOwner, Observer {

      // A null status skips the toasts, but the price and status refresh below still runs.
      it?.let {
        when(it){
          is BillingStatus.PurchaseSucsess -> {
            val toast = Toast.makeText(activity,"課金処理が完了しました。ホームに戻り機能が使えるかお試しください",LENGTH_LONG)
            toast.apply {
              setGravity(Gravity.CENTER,0,0)
              show()
            }
          }
          is BillingStatus.ServiceDisConnected -> {
            val toast = Toast.makeText(activity,"課金に失敗しました。アプリを再起動して再度お試しください",LENGTH_LONG)
            toast.apply {
              setGravity(Gravity.CENTER,0,0)
              show()
            }
          }
          is BillingStatus.Error -> {
            val toast = Toast.makeText(activity,"課金に失敗しました。",LENGTH_LONG)
            toast.apply {
              setGravity(Gravity.CENTER,0,0)
              show()
            }
          }
          else -> {}
        }
      }

      // 購入期限のチェックを行う
      val currentActivity = activity as MainActivity?
      val subsPrice = currentActivity?.skuDetails?.price
      val subscriptionDescription = currentActivity?.skuDetails?.description

      // If the activity or its skuDetails is null, the label shows the literal text null after the
      // monthly prefix.
      requireView().findViewById<TextView>(R.id.subsPriceTextView).text = "月額 $subsPrice"
      requireView().findViewById<TextView>(R.id.subsDescriptionTextView).text = subscriptionDescription
      val productData = currentActivity?.purchasesResult
      val productList = productData?.purchasesList
      // When there are no purchases, the status text and prefs stay as they were.
      if (!productList.isNullOrEmpty()) {
        val purchaseList = productList.first()

        // Only the first purchase decides the status.
        if (purchaseList.isAutoRenewing) {
          // The restore toast appears only when isDeleteAd is false or null, so users already
          // flagged see no repeated toast.
          if (prefs.isDeleteAd != true){
            Toast.makeText(activity,"現在プラチナユーザーです。機能が復元されました",Toast.LENGTH_LONG).show()
          }
          requireView().findViewById<TextView>(R.id.subsStatusTextView).text = "✔ 現在プラチナユーザーとして課金済みです"
        } else {
          // A purchase that no longer auto-renews clears the flag and blanks the status line.
          prefs.isDeleteAd = false
          requireView().findViewById<TextView>(R.id.subsStatusTextView).text = ""
        }
      }

    })

    requireView().findViewById<Button>(R.id.platinumUserToDetailButton).setOnClickListener {
      (activity as MainActivity?)?.setSelectedProductId()
      // Started from the activity, so RequestCode.TO_BILLING comes back to the activity's
      // onActivityResult.
      activity?.startActivityForResult<BillingDetailActivity>(
        RequestCode.TO_BILLING,
        "selectedUrl" to "https://app-docs.example/passmanager/app/passmanager/billing_detail_platinum.html"
      )
    }
  }
}
