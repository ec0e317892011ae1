/*
 * Shows a fixed list of ServiceListItem values as cards, each with a name and an optional image
 * loaded through Glide. The list is held as given and never reloaded here, so binding and click
 * handling index the same dataList by position. One listener is set on every card and uses the
 * RecyclerView saved on attachment to find the tapped position. It passes that item's id to the
 * host when the context implements ServiceListActivityInterface.
 */
package jp.privara.lab.passmanager.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.privara.lab.passmanager.API.ServiceListItem
import jp.privara.lab.passmanager.Extensions.setImageByGlide
import jp.privara.lab.passmanager.R

class ServiceListRecyclerAdapter(
    val context: Context,
    private val dataList: List<ServiceListItem>
) : RecyclerView.Adapter<ServiceListRecyclerAdapter.ItemViewHolder>(), View.OnClickListener {

    // 1アイテム分のビューを保持
    class ItemViewHolder(v: View): RecyclerView.ViewHolder(v) {
        var mTextView: TextView = v.findViewById(R.id.nameTextView)
        var mImageView: ImageView = v.findViewById(R.id.itemImageView)
    }

    var recycler: RecyclerView? = null

    init {
        setHasStableIds(true)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recycler = recyclerView
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        holder.mTextView.text = dataList[position].name

        // With no image_url nothing is loaded, so the image view keeps whatever it already shows.
        dataList[position].image_url?.let {
            holder.mImageView.setImageByGlide(it)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val cardView = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_service_pass_item, parent, false)
        cardView?.setOnClickListener(this)
        return ItemViewHolder(cardView)
    }

    override fun onClick(v: View?) {

        // Ignored until attached, or while a change is not yet laid out. The position is read from
        // the clicked card view.
        recycler?.let {

            var view = v!!
            var i = it.getChildAdapterPosition(view)
            if (i == RecyclerView.NO_POSITION) return

            // The adapter position indexes dataList directly, matching the index used in
            // onBindViewHolder.
            val serviceId = dataList[i].id

            if (context is ServiceListActivityInterface) {

                context.selectItemFinishActivity(serviceId)

            }

        }
    }

    /**
     * Each position is its own view type, so a holder is only reused at the position it was
     * created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

}
