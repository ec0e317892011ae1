/*
 * Shows a list of AppSetting rows, each with a name and a switch, and links the switches of the
 * first two rows to stored preferences. Row taps go through the adapter's single onClick, which
 * looks up the row's adapter position in the attached RecyclerView and passes it to the Context
 * when the Context implements AppSettingActivityInterface. Taps do nothing until
 * onAttachedToRecyclerView has stored the RecyclerView.
 */
package jp.privara.lab.passmanager.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.privara.lab.passmanager.Model.AppSetting
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.R

class AppSettingRecyclerAdapter(val context: Context, private val dataList: MutableList<AppSetting>) :
    RecyclerView.Adapter<AppSettingRecyclerAdapter.ItemViewHolder>(),
    View.OnClickListener {

  /**
   * Set when the adapter is attached; onClick needs it to map a tapped view back to its position.
   */
  var recycler: RecyclerView? = null

  override fun getItemCount(): Int = dataList.size

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    recycler = recyclerView
  }

  override fun onClick(v: View?) {
    val recycler = recycler ?: return
    if (v == null) {
      throw  NullPointerException()
    }
    val itemPosition = recycler.getChildAdapterPosition(v)
    if (context is AppSettingActivityInterface) {
      context.toActivity(itemPosition)
    }
  }

  override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
    holder.mTextView.text = dataList[position].name
    // Reset to visible first because holders are reused, so a row that hid the switch can't leave
    // it hidden for a later row; rows of type "arrow" or "none" then hide it.
    holder.mSwitch.visibility = View.VISIBLE
    if (dataList[position].type == "arrow") {
      holder.mSwitch.visibility = View.GONE
    }
    if (dataList[position].type == "none") {
      holder.mSwitch.visibility = View.GONE
    }
    // Row 0 is bound to isUsePassCode and row 1 to isLockPasscodeAfterMinute. Other rows leave the
    // switch's checked state untouched. The listener of the holder's previous row is dropped first,
    // so setting the state writes to no preference.
    holder.mSwitch.setOnCheckedChangeListener(null)
    when (position) {
      0 -> {
        holder.mSwitch.isChecked = prefs.isUsePassCode
      }
      1 -> {
        holder.mSwitch.isChecked = prefs.isLockPasscodeAfterMinute
      }
    }
    // The listener captures this bind's position, so a toggle on row 0 or 1 writes the matching
    // preference and a toggle on any other row writes nothing.
    holder.mSwitch.setOnCheckedChangeListener { _, isChecked ->
      when (position) {
        0 -> {
          prefs.isUsePassCode = isChecked
        }
        1 -> {
          prefs.isLockPasscodeAfterMinute = isChecked
        }
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
    val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_appsetting_list, parent, false)
    // Every row view shares the adapter as its click listener.
    v?.setOnClickListener(this)

    return ItemViewHolder(v)
  }

  class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    var mTextView: TextView = v.findViewById(R.id.nameTextView)
    var mSwitch: Switch = v.findViewById(R.id.tailSwitch)
  }

}
