/*
 * Shows the app's privacy policy page inside a WebView with JavaScript turned on. Both the
 * on-screen back image and the hardware back key start MainActivity with lastActivity set to
 * "Main" and finish this screen.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

class help_privacy_website : AppCompatActivity() {
    private lateinit var target_link :String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_privacy_website)

        overridePendingTransition(R.anim.fadein,R.anim.fadeout)
        target_link = "https://www.wallet-site.example/privacy-policy-app/"
        // A plain WebViewClient keeps link taps inside this view instead of passing them to an
        // outside browser.
        findViewById<WebView>(R.id.activity_webView).webViewClient = WebViewClient()

        findViewById<WebView>(R.id.activity_webView).loadUrl(target_link)

        findViewById<WebView>(R.id.activity_webView).settings.setJavaScriptEnabled(true);

        findViewById<ImageView>(R.id.btn_back_help).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("lastActivity", "Main")
            startActivity(intent)
            finish()

        }


    }



    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("lastActivity", "Main")
            startActivity(intent)
            finish()

            true
        } else super.onKeyUp(keyCode, event)
    }
}
