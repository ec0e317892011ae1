/*
 * Shows a single image from the "imageUri" extra, loaded through setImageByGlide, with a button
 * that closes the screen.
 */
package jp.privara.lab.passmanager.Activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import jp.privara.lab.passmanager.Extensions.setImageByGlide
import jp.privara.lab.passmanager.R

class ZoomActivity : AppCompatActivity() {

    private var imageUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // toString turns a missing extra into the text "null", so Uri.parse always receives a
        // non-null string.
        imageUrl = intent.getStringExtra("imageUri").toString()
        setContentView(R.layout.activity_zoom)
        findViewById<ImageView>(R.id.zoomImageView).setImageByGlide(Uri.parse(imageUrl))

        findViewById<Button>(R.id.finishButton).setOnClickListener(object : View.OnClickListener{

            // finish returns to whichever screen started this one.
            override fun onClick(view: View) {
                finish()
            }
        })

    }
}
