/*
 * Lets the user replace the stored passcode. On each button press it requires all three fields to
 * be filled and the current entry to equal prefs.passCode. It then requires both new entries to
 * match before it saves the new value and shows a completion dialog whose button closes the
 * screen.
 */
package jp.privara.lab.passmanager.Activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.privara.lab.passmanager.R
import jp.privara.lab.passmanager.prefs
import kotlinx.android.synthetic.main.activity_edit_pass_code.*
import org.jetbrains.anko.alert

class EditPassCodeActivity : AppCompatActivity() {

    // 新しくパスコードの登録をするためのアクティビティ

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_pass_code)

        // If any field is empty, the press does nothing and shows no message.
        editPassCodeEditButton.setOnClickListener {
            if (editPasscodeNowEditText.text.isEmpty()) return@setOnClickListener
            if (editPasscodeNew1EditText.text.isEmpty()) return@setOnClickListener
            if (editPasscodeNew2EditText.text.isEmpty()) return@setOnClickListener

            //　正しい現在のパスコードかチェック
            if (editPasscodeNowEditText.text.toString() != prefs.passCode) {
                //error!
                alert("現在のパスコードが間違っているようです") {
                    title = "入力エラー"
                    positiveButton(android.R.string.yes) { }
                }.show()
                return@setOnClickListener
            }

            //パスが一致しているか判定
            val pass1 = editPasscodeNew2EditText.text.toString()
            // Example: new entries 1234 and 1243 differ, so the error dialog appears and the
            // stored passcode is left unchanged.
            if (pass1 != editPasscodeNew1EditText.text.toString()) {
                alert("1度目に入力した内容と異なるようです。もう一度入力してください") {
                    title = "入力エラー"
                    positiveButton(android.R.string.yes) { }
                }.show()
                return@setOnClickListener
            }

            alert("新しくパスコードを設定しました") {
                title = "登録完了"
                positiveButton(android.R.string.yes) {
                    finish()
                }
            }.show()
            // show() does not wait for the user, so the new passcode is saved as soon as the
            // dialog appears. finish() runs only when its button is tapped.
            prefs.passCode = editPasscodeNew1EditText.text.toString()
        }

    }
}
