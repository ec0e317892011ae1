/*
 * Lists the stored NotificationList records newest first and shows an empty-message TextView when
 * there are none. The query runs in onCreateView, before the view exists. onViewCreated then
 * passes those results to setUpRecyclerView, which needs the inflated view, so the two callbacks
 * must run in that order.
 */
package jp.privara.lab.passmanager.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import jp.privara.lab.passmanager.Adapter.NotificationListRecyclerViewAdapter
import jp.privara.lab.passmanager.Model.NotificationList
import jp.privara.lab.passmanager.R

class InfomationFragment : Fragment() {

    private var adapter: NotificationListRecyclerViewAdapter? = null

    private var realm: Realm = Realm.getDefaultInstance()
    private lateinit var results: RealmResults<NotificationList>


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        realm = Realm.getDefaultInstance()
        // Sorting createdAt descending puts the newest record at position 0. results is lateinit,
        // so it must be assigned here before onViewCreated reads it.
        results = realm.where(NotificationList::class.java).findAll().sort("createdAt", Sort.DESCENDING)
        return inflater.inflate(R.layout.fragment_infomation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpRecyclerView(results)
    }

    private fun setUpRecyclerView(results: RealmResults<NotificationList>) {
        // Visibility is computed once at setup, and nothing in this class recomputes it when
        // records change afterwards.
        val empty = if (results.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.notificationListEmptyTextView).visibility = empty
        // With a null context the adapter is not created and the RecyclerView is left without one.
        context?.let {
            adapter = NotificationListRecyclerViewAdapter(it, results)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(it)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        }
    }
}
