// Stands in for the kotlin-android-extensions synthetic properties of layout activity_edit_pass_code
// (the compiler plugin does not load here): the views EditPassCodeActivity reaches by id.
package kotlinx.android.synthetic.main.activity_edit_pass_code

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import jp.privara.lab.passmanager.R

val Activity.editPasscodeNowEditText: EditText get() = findViewById(R.id.editPasscodeNowEditText)!!
val Activity.editPasscodeNew1EditText: EditText get() = findViewById(R.id.editPasscodeNew1EditText)!!
val Activity.editPasscodeNew2EditText: EditText get() = findViewById(R.id.editPasscodeNew2EditText)!!
val Activity.editPassCodeEditButton: Button get() = findViewById(R.id.editPassCodeEditButton)!!
