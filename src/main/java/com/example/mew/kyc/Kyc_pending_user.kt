/*
 * Shows the KYC-pending screen with a clock image and sends the user back to Login. The button
 * blanks the stored username, password and remember-days values before opening Login. The back key
 * opens Login without blanking them. Both paths finish this activity, so it leaves the back stack.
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

class Kyc_pending_user : AppCompatActivity() {

    private lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_pending_user)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        // Glide is given the application context, so this load is not tied to the activity's
        // lifecycle.
        Glide.with(applicationContext).load(R.drawable.ic_pending_clock).into(findViewById<ImageView>(R.id.imageview_logo))

        // Must be set before the click listener can run, since reading a lateinit property earlier
        // throws.
        preference = AppPreference.getInstance(this)

        // action for back to login
        findViewById<LinearLayout>(R.id.btn_back_login).setOnClickListener {
            // wipe preference
            preference.putString("CUSTOMER_USERNAME","")
            preference.putString("CUSTOMER_PASSWORD","")
            preference.putString("CUSTOMER_REMEMBER_DAYS","")

            // Finishing after the start means back from Login does not return to this screen.
            startActivity(Intent(this, Login::class.java))
            finish()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {

            // Handled on key release, so the stored credentials stay in place here; returning true
            // stops the default back handling.
            KeyEvent.KEYCODE_BACK -> {
                val intent = Intent(this@Kyc_pending_user, Login::class.java)
                startActivity(intent)
                finish()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

}
