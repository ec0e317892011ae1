/*
 * Lists PassCategories from a live Realm collection, each row with a name and a spinner of edit
 * actions. A tap on a row sends that category's id to the Context through
 * SelectCategoryInterface.selectedItem, and choosing a spinner entry sends the id and the entry's
 * index through spinnerAction. The spinner's isFocusable flag doubles as a marker, so the
 * selection a spinner reports by itself after binding is not treated as a user choice.
 */
package jp.privara.lab.passmanager.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.R

class CategoryRecyclerViewAdapter(private val context: Context, data: OrderedRealmCollection<PassCategories>) :
    RealmRecyclerViewAdapter<PassCategories, CategoryRecyclerViewAdapter.ViewHolder>(data, true),
    View.OnClickListener {
  /**
   * The index of each label is the position value given to spinnerAction; index 0 is the entry the
   * spinner starts on.
   */
  private val spinnerItems = arrayOf("閉じる", "一番上に移動する", "カテゴリー名を変更する", "削除する")
  var recycler: RecyclerView? = null

  init {
    setHasStableIds(true)
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    recycler = recyclerView
  }

  inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Read by the spinner listener when it fires; set on every bind after the listener is
     * installed.
     */
    var data: PassCategories? = null
    var nameText: TextView = view.findViewById(R.id.nameTextView)
    var spinner: Spinner = view.findViewById(R.id.editSpinner)
  }

  /**
   * The action applies to the item the holder shows, wherever the row has moved since it was bound.
   */
  private fun selectedListener(spinner: Spinner, holder: ViewHolder): AdapterView.OnItemSelectedListener {
    return object : AdapterView.OnItemSelectedListener {
      override fun onNothingSelected(parent: AdapterView<*>) {
      }

      override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (context is SelectCategoryInterface) {
          // The first selection fired while binding is skipped
          if (!spinner.isFocusable) {
            spinner.isFocusable = true
            return
          }
          val selectedData = holder.data
          context.spinnerAction(selectedData?.id, position)
        }
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_category_list, parent, false)
    v?.setOnClickListener(this)

    return ViewHolder(v)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val item = getItem(position)
    // A fresh adapter on each bind also puts the spinner back on entry 0.
    val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, spinnerItems)
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    holder.spinner.adapter = adapter
    holder.spinner.onItemSelectedListener = selectedListener(holder.spinner, holder)
    // Cleared last, so the listener's next callback, the selection the spinner reports for itself,
    // sees false, sets it back to true and returns; only later picks reach spinnerAction.
    holder.spinner.isFocusable = false
    holder.data = item
    holder.nameText.text = item?.name
  }

  override fun onClick(view: View?) {
    val recycler = recycler ?: return
    if (view == null) {
      throw NullPointerException()
    }
    val itemPosition = recycler.getChildAdapterPosition(view)
    // A tapped view with no adapter position gives NO_POSITION and is ignored; the id passed on
    // may still be null, since getItem's result is handled as nullable.
    if (context is SelectCategoryInterface && itemPosition != RecyclerView.NO_POSITION) {
      val selectedData = getItem(itemPosition)
      context.selectedItem(selectedData?.id)
    }
  }

}
