/*
 * Shows a splash layout with a fade transition, then after about one second on a background thread
 * chooses the next screen from a stored first-time flag. It opens onboarding once and nft_main on
 * later launches, and finishes itself either way.
 */
package com.example.mew.NFT

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference

class nft_SplashScreen : AppCompatActivity() {

    /**
     * Set in onCreate before the thread starts, so run() always sees an initialized preference.
     */
    private lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_splash_screen)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this@nft_SplashScreen)
        val splashThread = object : Thread() {
            override fun run() {
                // The one-second pause runs on the new thread, not the UI thread, so the layout is
                // drawn during the wait.
                sleep(1000)
                // When the flag reads false it is set to true before onboarding starts, so the
                // next launch takes the else branch to nft_main.
                if (preference.getBoolean("KEY_FIRST_TIME_NFT") == false) {
                    preference.putBoolean("KEY_FIRST_TIME_NFT", true)
                    val intent = Intent(this@nft_SplashScreen, nft_onboarding::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this@nft_SplashScreen, nft_main::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
        splashThread.start()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true for the back key skips the superclass handling of that key-up while
            // the splash waits.
            KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
