// Stand-in for Anko (org.jetbrains.anko, commons and layouts): the alert, intent, progress-dialog and view helpers
// the app calls, built on the platform's AlertDialog, ProgressDialog and widgets.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.Serializable

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * This getter returns the left padding, while Anko's padding has no usable getter.
 */
var View.padding: Int
    get() = paddingLeft
    set(value) = setPadding(value, value, value, value)

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

/** Builds a platform AlertDialog; each button runs its lambda with the dialog. */
class AlertBuilder(val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    var title: CharSequence = ""
        set(value) { field = value; builder.setTitle(value) }

    fun positiveButton(text: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun neutralPressed(text: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this).apply { builder.setMessage(message); init() }

/** Builds the dialog's content view from the views the dsl adds. */
fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    val root = RootManager(ctx).apply(dsl)
    builder.setView(root.view)
}

/** Holds the single top view of a customView dsl. */
class RootManager(val ctx: Context) : ViewManager {
    var view: View? = null
    override fun addView(view: View, params: ViewGroup.LayoutParams?) { this.view = view }
    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams?) {}
    override fun removeView(view: View) { if (this.view == view) this.view = null }
}

private fun <T : View> ViewManager.add(create: (Context) -> T, init: T.() -> Unit): T {
    val view = create(if (this is ViewGroup) context else (this as RootManager).ctx).apply(init)
    if (this is ViewGroup) addView(view) else addView(view, view.layoutParams)
    return view
}

fun ViewManager.linearLayout(init: LinearLayout.() -> Unit): LinearLayout = add({ LinearLayout(it) }, init)

fun ViewManager.textView(text: CharSequence?): TextView = add({ TextView(it) }) { this.text = text }

fun ViewManager.editText(init: EditText.() -> Unit): EditText = add({ EditText(it) }, init)

/**
 * Each extra is cast to Serializable, so a value that is not one, such as a plain Parcelable or a
 * Bundle, throws ClassCastException, unlike Anko, which puts those types.
 */
@PublishedApi
internal fun Context.intentOf(activity: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent =
    Intent(this, activity).apply { params.forEach { (key, value) -> putExtra(key, value as Serializable?) } }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentOf(T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(intentOf(T::class.java, params), requestCode)

/**
 * Builds the dialog without showing it, unlike Anko, which calls show() before returning, so
 * callers here must show it themselves.
 */
fun Context.indeterminateProgressDialog(message: CharSequence?, title: CharSequence?): ProgressDialog =
    ProgressDialog(this).apply { isIndeterminate = true; setMessage(message); setTitle(title) }
