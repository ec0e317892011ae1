/*
 * Lists SkuDetails products, each row showing a shortened title with its price, a description and
 * a detail button. Tapping the row sends its adapter position, looked up in the attached
 * RecyclerView at click time, to toBillingFlow; the button sends the position captured at bind
 * time to toBillingDetail. Both act only when the Context implements
 * InApppurchaseActivityInterface.
 */
package jp.privara.lab.passmanager.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails

import jp.privara.lab.passmanager.R

class InApppurchaseAdapter(
    val context: Context,
    private val dataList: List<SkuDetails>,
    private var listener: AdapterView.OnItemClickListener? = null
):
    RecyclerView.Adapter<InApppurchaseAdapter.ItemViewHolder>(),
    View.OnClickListener {

  /**
   * Set on attach; until then onClick returns without doing anything.
   */
  private var recycler: RecyclerView? = null

  override fun getItemCount(): Int = dataList.size

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    recycler = recyclerView
  }

  override fun onClick(v: View?) {
    val recycler = recycler ?: return
    if (v == null) {
      throw NullPointerException()
    }
    val itemPosition = recycler.getChildAdapterPosition(v)
    if (context is InApppurchaseActivityInterface) {
      context.toBillingFlow(itemPosition)
    }

  }

  override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
    // Removes one fixed suffix from the product title; a title without it is shown unchanged.
    val itemName = dataList[position].title.replace(" (パスワード管理は指紋認証のパスマネージャー(PassManager))", "")
    val price = dataList[position].price
    holder.mTextView.text = "$itemName $price"
    holder.descriptionTextView.text = dataList[position].description
    // Uses the position captured when this row was bound, unlike the row tap, which looks its
    // position up when clicked.
    holder.toDetailButton.setOnClickListener {
      if (context is InApppurchaseActivityInterface) {
        context.toBillingDetail(position)
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
    val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_inapppurchase_list, parent, false)
    v?.setOnClickListener(this)

    return ItemViewHolder(v)
  }

  class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    var mTextView: TextView = v.findViewById(R.id.nameTextView)
    var descriptionTextView: TextView = v.findViewById(R.id.descriptionTextView)
    var toDetailButton: Button = v.findViewById(R.id.toDetailButton)
  }

}
