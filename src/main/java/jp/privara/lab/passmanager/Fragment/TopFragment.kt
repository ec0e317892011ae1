/*
 * Lists PsItemList records newest first, filtered by the category id kept in prefs.nowCategoryId,
 * and offers buttons to add an item, pick a category or open a help page. A Realm change listener
 * is registered in onCreateView and removed in onDestroyView. It reruns createItems, setUpCategory
 * and setUpRecyclerView after Realm changes, so the list, the category label and the empty view
 * follow the data. createItems must run before setUpRecyclerView because it assigns the lateinit
 * results that the adapter and the empty check read.
 */
package jp.privara.lab.passmanager.Fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import jp.privara.lab.passmanager.Activity.SelectCategory
import jp.privara.lab.passmanager.Activity.WebViewActivity
import jp.privara.lab.passmanager.Adapter.PassRecyclerViewAdapter
import jp.privara.lab.passmanager.InputPassItem
import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.R

class TopFragment : Fragment() {

    private var realm: Realm = Realm.getDefaultInstance()
    private lateinit var results: RealmResults<PsItemList>
    private lateinit var realmListener: RealmChangeListener<Realm>

    /**
     * Request codes that tell apart the results of the activities started below.
     */
    private val category = 1
    private val inputPassItem = 2

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_top, container, false)
        view.findViewById<ImageButton>(R.id.inputPassButton).setOnClickListener {
            // Started through the host activity, so the result with code 2 goes to the activity's
            // onActivityResult, not this fragment's.
            activity?.startActivityForResult(Intent(activity, InputPassItem::class.java), inputPassItem)

        }

        view.findViewById<Button>(R.id.editCategoryButton).setOnClickListener {
            // Started through the fragment itself, so the result with code 1 is routed back to
            // this fragment.
            startActivityForResult(Intent(activity, SelectCategory::class.java),category)
        }

        view.findViewById<Button>(R.id.toHelpButton).setOnClickListener {
            startActivity(
                Intent(activity, WebViewActivity::class.java)
                    .apply {
                        putExtra("selectedUrl", "https://help.example/guide")
                    })
        }

        view.findViewById<Button>(R.id.resistPassButton).setOnClickListener {
            activity?.startActivityForResult(Intent(activity, InputPassItem::class.java), inputPassItem)
        }

        // Registered on the whole Realm, so it fires after a committed write to any model class.
        // Each call builds a new adapter over freshly queried results.
        realmListener = RealmChangeListener<Realm> {
            createItems()
            setUpCategory()
            setUpRecyclerView(results)
            requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility = if(results.isEmpty()) View.VISIBLE else View.GONE
        }
        // Attached here, when the view is created, and detached in onDestroyView.
        realm.addChangeListener(realmListener)

        return view
    }

    // The listener added with the view goes with it, so none runs without a view.
    override fun onDestroyView() {
        super.onDestroyView()
        realm.removeChangeListener(realmListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
        realm.removeChangeListener(realmListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        realm = Realm.getDefaultInstance()
        setUpCategory()
        createItems()

        // results was just reassigned by createItems, so the adapter and the empty check below use
        // the current category's items.
        setUpRecyclerView(results)
        requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility = if(results.isEmpty()) View.VISIBLE else View.GONE


    }

    fun setUpRecyclerView(results: RealmResults<PsItemList>) {
        context?.let {
            val adapter = PassRecyclerViewAdapter(it, results)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(it)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        }
    }

    fun setUpCategory() {
        // An empty id means no category is chosen, and the button keeps its layout text. The !!
        // throws if the preference is null.
        if (prefs.nowCategoryId!!.isEmpty()) return
        val result = realm.where(PassCategories::class.java).equalTo("id", prefs.nowCategoryId).findAll()
        // Queries the category whose id equals the stored id and shows its name as the button
        // label.
        requireView().findViewById<Button>(R.id.editCategoryButton).text = result.first()?.name
    }

    private fun createItems() {

        // Three cases apply. An empty id gives all items. An id whose category name equals the
        // literal below also gives all items. Any other id gives only items whose categoryLarge
        // equals it; for example, stored id "3" keeps items with categoryLarge "3", newest first.
        if (prefs.nowCategoryId!!.isEmpty()) {
            results = realm.where(PsItemList::class.java).findAll().sort("createdAt", Sort.DESCENDING)
        } else {
            val item = realm.where(PassCategories::class.java).equalTo("id", prefs.nowCategoryId).findAll().first()
            if (item?.name == "すべて") {
                results = realm.where(PsItemList::class.java).findAll().sort("createdAt", Sort.DESCENDING)
            } else {
                results = realm.where(PsItemList::class.java).equalTo("categoryLarge", prefs.nowCategoryId).findAll().sort("createdAt", Sort.DESCENDING)
            }
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
