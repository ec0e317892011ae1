/*
 * Runs a numeric keypad that either sets a new passcode or checks an entered one against the
 * passcode held in prefs, with fingerprint sensing as another way in. Each digit button appends to
 * the observed passCode property, and its observer does all the work: it updates the masked
 * display and, once the entry reaches the required length, confirms, saves, rejects or finishes.
 * First-time setup takes two rounds: the first entry is held in tentativePasscode and the second
 * must match it. Back-key presses are swallowed, so the screen closes only through finish() after
 * a correct code or a successful fingerprint match.
 */
package jp.privara.lab.passmanager.Activity

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.R

import kotlin.properties.Delegates

import org.jetbrains.anko.alert

class InputPassCodeActivity : AppCompatActivity() {

    /**
     * Required entry length, computed on each read: 6 while no passcode is stored, otherwise the
     * stored code's length, so "0000" from a fingerprint reset makes it 4.
     */
    var MAX_PASS_CODE: Int = 6
        get() {
            return if (prefs.passCode == "") 6 else prefs.passCode!!.length
        }

    /**
     * First entry during setup. Empty means no first round has been completed yet.
     */
    var tentativePasscode = ""
    /**
     * Masked text shown on screen, one "*" per entered digit, kept in step with passCode by the
     * observer.
     */
    var passCodeIn = ""

    /**
     * The observer runs after the property already holds new, so reading passCode inside it gives
     * the same value as new.
     */
    private var passCode: String by Delegates.observable("") { _, old, new ->
        if (new.isEmpty()) {
            // Reached when the last digit is deleted or when the observer itself resets passCode
            // to "" below; that reset re-enters this branch before the following lines clear
            // passCodeIn outright.
            passCodeIn = passCodeIn.dropLast(1)
            findViewById<TextView>(R.id.passCodeTextView).text = passCodeIn
        } else {
            // A digit added grows the mask by one star, and a delete shrinks it by one. Example:
            // "12" to "123" gives "***".
            if (new.length >= old.length) {
                passCodeIn += "*"
            } else {
                passCodeIn = passCodeIn.dropLast(1)
            }
            findViewById<TextView>(R.id.passCodeTextView).text = passCodeIn

            // Acts only at exactly the required length. With a stored "123456", typing the sixth
            // digit triggers the check.
            if (MAX_PASS_CODE == new.length) {
//              確認
                if (tentativePasscode.isNotEmpty()) {
                    // Second setup round: a match saves the code and closes the screen; a mismatch
                    // drops both entries so setup restarts from the first round.
                    if (tentativePasscode == passCode) {
                        findViewById<TextView>(R.id.passCodeMessageTextView).text = "パスコードを設定しました！"
                        prefs.passCode = new
                        finish()
                    } else {
                        findViewById<TextView>(R.id.passCodeMessageTextView).text = "最初に入力したパスコードと異なるようです"
                        tentativePasscode = ""
                        passCode = ""
                        findViewById<TextView>(R.id.passCodeTextView).text = ""
                        passCodeIn = ""
                        // The rejection message stays for one second before the retry prompt
                        // replaces it.
                        Handler().postDelayed({ findViewById<TextView>(R.id.passCodeMessageTextView).text = "もう一度最初からパスコードを入力してください" }, 1000)
                    }
                } else {
//                  まだ何も入力してない場合
                    if (!prefs.passCode!!.isNotEmpty()) {
                        findViewById<TextView>(R.id.passCodeMessageTextView).text = "もう一度入力してください"
                        tentativePasscode = new
                        passCode = ""
                        findViewById<TextView>(R.id.passCodeTextView).text = ""
                        passCodeIn = ""
                        return@observable
                    }

                    // Unlock path: the entry must equal the stored code exactly.
                    if (prefs.passCode == new) {
                        finish()
                    } else {
                        findViewById<TextView>(R.id.passCodeMessageTextView).text = "パスコードが間違っています"
                        passCode = ""
                        findViewById<TextView>(R.id.passCodeTextView).text = ""
                        passCodeIn = ""
                        Handler().postDelayed({ findViewById<TextView>(R.id.passCodeMessageTextView).text = "もう一度パスコードを入力してください" }, 1000)
                    }
                }
            }
        }
    }

    /**
     * Starts a fingerprint scan whose success sets the stored passcode to "0000" and shows an
     * alert about it. It returns silently if the permission is missing or the service is
     * unavailable.
     */
    fun forgetFingerprint() {
        if (checkSelfPermission("android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) return

        val fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager ?: return

        // Passing 0 flags and the given Handler means the callbacks run on the main thread, which
        // lets them show Toasts and alerts directly.
        fingerprintManager.authenticate(null, null, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            }

            override fun onAuthenticationFailed() {
                Toast.makeText(applicationContext, "指紋が間違っているようです", Toast.LENGTH_LONG).show()
            }

            override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
            }

            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                alert("パスコードを 0000 へリセットしました") {
                    title = "認証完了"
                    positiveButton(android.R.string.yes) {

                    }
                }.show()
                prefs.passCode = "0000"
            }

        }, Handler())
    }

    /**
     * Starts a fingerprint scan that closes the screen on success, but only once a passcode has
     * been set.
     */
    private fun useFingerprint() {
        if (checkSelfPermission("android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) return

        val fingerprintManager =
                getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager ?: return

        fingerprintManager.authenticate(null, null, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            }

            override fun onAuthenticationFailed() {
                Toast.makeText(applicationContext, "指紋が間違っているようです", Toast.LENGTH_LONG).show()
            }

            override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
            }

            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                // Blocks unlocking by fingerprint before first-time setup, so a passcode always
                // exists before this screen can be left.
                if (prefs.passCode!!.isEmpty()) {
                    Toast.makeText(applicationContext, "最初にパスコードを設定してください", Toast.LENGTH_LONG).show()
                    return
                }
                finish()
            }

        }, Handler())
    }

    //Anti BackKey
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN of the back key is consumed. Every other event goes on to the normal
        // dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            //Disable Back Key
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Starts a fingerprint scan at once and wires the keypad; a blank stored passcode switches the
     * message to the first-time setup prompt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_pass_code)

        useFingerprint()

        if (prefs.passCode!!.isEmpty()) {
            findViewById<TextView>(R.id.passCodeMessageTextView).text = "まず最初に6桁のパスコードを設定してください"
        }

        // Restarts a fingerprint scan and shows an alert prompting the user to place a finger.
        findViewById<ImageButton>(R.id.numberOptionButton).setOnClickListener {
            useFingerprint()
            alert("指紋認証対応端末で指紋を認証します。指紋を押し当ててください。") {
                title = "指紋認証でロックを解除"
                positiveButton(android.R.string.yes) {
                }
            }.show()
        }
        // Each digit button appends one character; the passCode observer then handles masking and
        // checking.
        findViewById<ImageButton>(R.id.number0Button).setOnClickListener {
            passCode += "0"
        }
        findViewById<ImageButton>(R.id.number1Button).setOnClickListener {
            passCode += "1"
        }
        findViewById<ImageButton>(R.id.number2Button).setOnClickListener {
            passCode += "2"
        }
        findViewById<ImageButton>(R.id.number3Button).setOnClickListener {
            passCode += "3"
        }
        findViewById<ImageButton>(R.id.number4Button).setOnClickListener {
            passCode += "4"
        }
        findViewById<ImageButton>(R.id.number5Button).setOnClickListener {
            passCode += "5"
        }
        findViewById<ImageButton>(R.id.number6Button).setOnClickListener {
            passCode += "6"
        }
        findViewById<ImageButton>(R.id.number7Button).setOnClickListener {
            passCode += "7"
        }
        findViewById<ImageButton>(R.id.number8Button).setOnClickListener {
            passCode += "8"
        }
        findViewById<ImageButton>(R.id.number9Button).setOnClickListener {
            passCode += "9"
        }
        // Removing a digit drops one character, and the observer then drops one star from the
        // mask.
        findViewById<ImageButton>(R.id.deleteNumberButton).setOnClickListener {
            passCode = passCode.dropLast(1)
        }

        // Confirming the first dialog starts a reset scan right away and shows a second dialog,
        // and confirming that dialog starts another scan.
        findViewById<Button>(R.id.forgetPassButton).setOnClickListener {
            alert("指紋認証を行います") {
                title = "指紋認証でパスコードをリセットします"
                positiveButton(android.R.string.yes) {
                    alert("指紋を認証部分に押し当て認証を行ってください") {
                        title = "認証を開始します"
                        positiveButton(android.R.string.yes) {
                            forgetFingerprint()
                        }
                    }.show()
                    forgetFingerprint()
                }
                negativeButton(android.R.string.no) {
                }
            }.show()
        }
    }
}
