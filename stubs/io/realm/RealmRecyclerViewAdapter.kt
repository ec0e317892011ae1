// Stand-in for Realm's RecyclerView adapter (io.realm, realm-android-adapters), over the in-memory Realm replacement.
package io.realm

import androidx.recyclerview.widget.RecyclerView

/** Rows come from [data]; with autoUpdate, the list refreshes after each commit while attached. */
abstract class RealmRecyclerViewAdapter<T : RealmObject, VH : RecyclerView.ViewHolder>(
    val data: OrderedRealmCollection<T>?,
    private val autoUpdate: Boolean
) : RecyclerView.Adapter<VH>() {

    override fun getItemCount() = data?.size ?: 0

    override fun getItemId(index: Int) = index.toLong()

    /** null for a position past the data; a negative one (e.g. RecyclerView.NO_POSITION) is refused. */
    fun getItem(index: Int): T? {
        require(index >= 0) { "No item at a negative index: $index" }
        return data?.getOrNull(index)
    }

    // Registered on the main thread, so a commit on another thread refreshes through the main Looper.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (autoUpdate) (data as? RealmResults<*>)?.store?.listen(this) { notifyDataSetChanged() }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        (data as? RealmResults<*>)?.store?.unlisten(this)
    }
}
