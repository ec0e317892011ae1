// Stands in for the kotlin-android-extensions synthetic properties of layout activity_input_pass_item
// (the compiler plugin does not load here): the views InputPassItem reaches by id.
package kotlinx.android.synthetic.main.activity_input_pass_item

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import jp.privara.lab.passmanager.R

/**
 * Unlike the plugin, which caches views, each of these looks its view up on every read and throws
 * NullPointerException at once when the id is absent.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)!!
val Activity.inputPassButton: Button get() = findViewById(R.id.inputPassButton)!!
val Activity.nameEditText: EditText get() = findViewById(R.id.nameEditText)!!
val Activity.accountEditText: EditText get() = findViewById(R.id.accountEditText)!!
val Activity.passwordEditText: EditText get() = findViewById(R.id.passwordEditText)!!
val Activity.inputAutoCreatePassButton: Button get() = findViewById(R.id.inputAutoCreatePassButton)!!
val Activity.urlEditText: EditText get() = findViewById(R.id.urlEditText)!!
val Activity.editCategoryButton: Button get() = findViewById(R.id.editCategoryButton)!!
val Activity.inputIconImageView: ImageView get() = findViewById(R.id.inputIconImageView)!!
val Activity.imageViewCameraIcon2: ImageView get() = findViewById(R.id.imageViewCameraIcon2)!!
val Activity.inputImageButton: Button get() = findViewById(R.id.inputImageButton)!!
val Activity.inputMemoImageView1: ImageView get() = findViewById(R.id.inputMemoImageView1)!!
val Activity.editPassImage1Button: Button get() = findViewById(R.id.editPassImage1Button)!!
val Activity.memoEditText: EditText get() = findViewById(R.id.memoEditText)!!
val Activity.editPassItem: Button get() = findViewById(R.id.editPassItem)!!
