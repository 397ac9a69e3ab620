package com.example.mew

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import timber.log.Timber

/**
 * Opens the link passed in the "Help_links" extra in an external viewer.
 */
class help_visit_website : AppCompatActivity() {
    private var target_link: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_visit_website)

        overridePendingTransition(R.anim.fadein, R.anim.fadeout)


        val bundle: Bundle? = intent.extras
        if (bundle == null) {
            Timber.d("extra $bundle")
        } else {

            // A missing key leaves the link empty rather than the text "null".
            target_link = bundle.getString("Help_links") ?: ""

        }

        // With no extras at all target_link stays empty.
        val target_link_query = Uri.parse(target_link)
        val browserIntent = Intent(Intent.ACTION_VIEW, target_link_query);
        // The viewer is started at once; this screen stays underneath with its own back button,
        // and stays alone when no installed app opens the link.
        try {
            startActivity(browserIntent);
        } catch (e: ActivityNotFoundException) {
        }


        findViewById<ImageView>(R.id.btn_back_help).setOnClickListener {

            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()

        }


    }


    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()

            true
        } else super.onKeyUp(keyCode, event)
    }
}
