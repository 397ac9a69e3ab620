/*
 * Confirmation screen shown while a KYC request waits, with an animation loaded through Glide. The
 * only way out is the button, which blanks the stored username, password and remember-days values
 * and then opens Login. The back key is consumed and does nothing. Finishing after starting Login
 * removes this screen from the back stack.
 */
package com.example.mew.kyc

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.example.mew.Login
import com.example.mew.R
import com.example.mew.adapter.AppPreference

class Kyc_waiting_request : AppCompatActivity() {

    private lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_waiting_request)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        // Uses the application context, so the animation request outlives this activity's
        // lifecycle.
        Glide.with(applicationContext).load(R.drawable.ic_congrat_animation).into(findViewById<ImageView>(R.id.login_imageview_logo))

        // action for back to login
        findViewById<LinearLayout>(R.id.btn_back_login).setOnClickListener {
            // wipe preference
            preference.putString("CUSTOMER_USERNAME","")
            preference.putString("CUSTOMER_PASSWORD","")
            preference.putString("CUSTOMER_REMEMBER_DAYS","")

            // Login is started only after the three keys are blanked.
            startActivity(Intent(this, Login::class.java))
            finish()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {

            // back key is swallowed on this screen
            KeyEvent.KEYCODE_BACK -> {
                return true
            }
        }
        // Keys other than back keep their default handling.
        return super.onKeyUp(keyCode, event)
    }

}
