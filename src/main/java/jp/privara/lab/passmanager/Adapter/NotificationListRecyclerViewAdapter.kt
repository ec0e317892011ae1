/*
 * Shows Realm NotificationList records as rows of title and body, each with a badge whose color
 * depends on its position and a stored read flag. The Realm base adapter is given the live
 * collection with automatic updates on, and each row's record is read through getItem. One shared
 * click listener is set on every row in onCreateViewHolder. It uses the RecyclerView saved in
 * onAttachedToRecyclerView to turn the tapped row into a position, then hands that record's
 * notificationID to the hosting MainActivityInterface.
 */
package jp.privara.lab.passmanager.Adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

import jp.privara.lab.passmanager.MainActivityInterface
import jp.privara.lab.passmanager.Model.NotificationList
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.R

import org.jetbrains.anko.backgroundColor

class NotificationListRecyclerViewAdapter(
    private val context: Context,
    data: OrderedRealmCollection<NotificationList>,
) : RealmRecyclerViewAdapter<NotificationList, NotificationListRecyclerViewAdapter.ViewHolder>(data,true),
    View.OnClickListener {

    /**
     * Set when the adapter is attached; onClick does nothing while it is still null.
     */
    var recycler:RecyclerView? = null

    init {
        setHasStableIds(true)
    }

    var inflater:LayoutInflater? = null

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var data : NotificationList? = null
        var nameText: TextView = view.findViewById(R.id.nameTextView)
        var descriptionText: TextView = view.findViewById(R.id.descriptionTextView)
        var notificationBadge: ConstraintLayout = view.findViewById(R.id.notificationBadge)
    }

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * Every position is its own view type, so a pooled holder is only reused for the same position
     * it was first created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recycler = recyclerView
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = getItem(position)
        holder.data = item

        holder.nameText.text = item?.title
        holder.descriptionText.text = item?.body

        // Only the first row depends on the read flag: it turns white when prefs.isReadInformation
        // is true and is otherwise left unchanged, while every other row is always set to white.
        if (position == 0) {

            if (prefs.isReadInformation) {

                holder.notificationBadge.backgroundColor = Color.parseColor("#FFFFFF")

            }

        } else {

            holder.notificationBadge.backgroundColor = Color.parseColor("#FFFFFF")

        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(R.layout.adapter_notification_list, parent, false)
        item?.setOnClickListener(this)
        return ViewHolder(item)
    }

    override fun onClick(v: View?) {

        // Does nothing until attached, or while a change is not yet laid out. The row is found from
        // the clicked view's adapter position.
        recycler?.let {

            var view = v!!
            val position = it.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return
            var item = getItem(position)

            // Navigation needs the context to implement MainActivityInterface and the row to have
            // a record with a non-null notificationID; if any of these is missing, the tap does
            // nothing.
            if (context is MainActivityInterface && item != null) {

                item.notificationID?.let {

                    context.toInfomationDetail(it)

                }

            }

        }

    }

}
