/*
 * Lists Realm PsItemList records, each showing the item's name and the account of its first
 * passItem entry, plus an icon loaded through Glide. Each row has buttons to copy the account or
 * password to the clipboard, open the item's site, or open its options. Binding attaches fresh
 * per-row button listeners that capture the bound item. A single adapter-wide listener on the row
 * view opens the item's detail, using the RecyclerView saved in onAttachedToRecyclerView to find
 * the position. All navigation goes through the context and only happens when it implements
 * MainActivityInterface; otherwise those taps do nothing.
 */
package jp.privara.lab.passmanager.Adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

import jp.privara.lab.passmanager.Extensions.setImageByGlide
import jp.privara.lab.passmanager.MainActivityInterface
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.R

class PassRecyclerViewAdapter(
    private val context: Context,
    data: OrderedRealmCollection<PsItemList>,
) : RealmRecyclerViewAdapter<PsItemList, PassRecyclerViewAdapter.ViewHolder>(data,true),
    View.OnClickListener {

    var recycler:RecyclerView? = null

    init {
        setHasStableIds(true)
    }

    var inflater:LayoutInflater? = null

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var data : PsItemList? = null
        var nameText: TextView = view.findViewById(R.id.nameTextView)
        var optionButton: ImageButton = view.findViewById(R.id.optionButton)
        var accountText: TextView = view.findViewById(R.id.accountTextView)
        var accountButton: Button = view.findViewById(R.id.topAccountCopyButton)
        var passwordButton: Button = view.findViewById(R.id.topPasswordCopyButton)
        var toSiteButton: Button = view.findViewById(R.id.showAlertSiteButton)
        var iconImageView: ImageView = view.findViewById(R.id.topIconImageView)
    }

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * One view type per position, so pooled holders are reused only for the same position.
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

        holder.nameText.text = item?.name
        // The account text, both copy actions and the icon all read the first entry of passItem;
        // other entries are not shown in the row.
        holder.accountText.text = item?.passItem?.first()?.account
        // These listeners are replaced on every bind and capture this bind's item, so after a
        // rebind they act on the current record.
        holder.accountButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val src = item?.passItem?.first()?.account
                // The clip has an empty label and carries the raw account string as its text.
                val clip = ClipData.newPlainText("", src)
                clipboard.setPrimaryClip(clip)
                // The confirmation snackbar is anchored to the tapped button and includes the
                // item's name in its message.
                Snackbar.make(v!!, "${item?.name}のアカウントをコピーしました", Snackbar.LENGTH_SHORT).show()
            }
        })

        holder.passwordButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Same flow as the account button, but the password field of the first passItem
                // entry is copied.
                val src = item?.passItem?.first()?.password
                val clip = ClipData.newPlainText("", src)
                clipboard.setPrimaryClip(clip)
                Snackbar.make(v!!, "${item?.name}のパスワードをコピーしました", Snackbar.LENGTH_SHORT).show()
            }
        })

        holder.toSiteButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                if (context is MainActivityInterface) {
                    // The id may be null when getItem returned null; it is passed on as is, and
                    // the host decides what to do with it.
                    context.toLoginWebView(item?.id)
                }

            }
        })

        holder.optionButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                if (context is MainActivityInterface) {
                    context.showOption(item?.id)
                }
            }
        })

        // A null or empty icon string loads nothing, so the row shows the layout's placeholder.
        holder.iconImageView.setImageResource(R.drawable.image_placeholder)
        // Because the placeholder was just set, a rebind with no usable icon doesn't keep an
        // earlier image; a non-empty string is parsed as a Uri and handed to Glide.
        item?.passItem?.first()?.imageIcon?.let {

            if (it.isNotEmpty()) {
                val uri = Uri.parse(it)
                holder.iconImageView.setImageByGlide(uri)
            }

        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(R.layout.adapter_pass_item, parent, false)
        item?.setOnClickListener(this)
        return ViewHolder(item)
    }

    /**
     * A single listener serves every row. The row is found from the clicked view's adapter
     * position, and nothing happens before attachment or while a change is not yet laid out.
     */
    override fun onClick(v: View?) {

        recycler?.let {

            var view = v!!
            var i = it.getChildAdapterPosition(view)

            // A valid position opens the detail screen with the item's id, which is null if
            // getItem returned nothing.
            if (context is MainActivityInterface && i != RecyclerView.NO_POSITION) {

                val item = getItem(i)
                context.toPassDetail(item?.id)

            }

        }

    }

}
