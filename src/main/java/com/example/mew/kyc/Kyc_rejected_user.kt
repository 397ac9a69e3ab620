/*
 * Shows why KYC was rejected, read from the "reason" extra, and offers two exits. Register again
 * opens KYC_Registration with the stored values left as they are. The back-to-login button and the
 * back key share BackToLogin, which blanks the stored username, password and remember-days values
 * before opening Login. Every exit finishes this activity.
 */
package com.example.mew.kyc

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.mew.Login
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import timber.log.Timber

class Kyc_rejected_user : AppCompatActivity() {

    private lateinit var preference: AppPreference
    /**
     * Filled from the extras in onCreate and shown with a "Reason: " prefix.
     */
    private var reject_reason: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_rejected_user)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        val bundle = intent.extras
        if (bundle == null) {
            Timber.d("response get extra " + bundle)
        } else {
            // Bundle.getString returns null for a missing key, and the template turns that into
            // the text "null" rather than an empty string.
            reject_reason = "${bundle.getString("reason")}"
        }

        // If the activity started with no extras, reject_reason keeps its empty start value.
        val reason = findViewById<TextView>(R.id.txt_reason)
        reason.text = "Reason: $reject_reason"

        // action for register again
        findViewById<LinearLayout>(R.id.btn_register_again).setOnClickListener {
            // Unlike BackToLogin, this path leaves the stored credential values untouched.
            val intent = Intent(this@Kyc_rejected_user, KYC_Registration::class.java)
            startActivity(intent)
            finish()
        }

        // action for back to login
        findViewById<LinearLayout>(R.id.btn_back_login).setOnClickListener {
            BackToLogin()
        }

    }

    /**
     * Overwrites the three credential keys with empty strings, then opens Login and finishes. It
     * relies on preference having been set in onCreate.
     */
    private fun BackToLogin() {
        // wipe preference
        preference.putString("CUSTOMER_USERNAME","")
        preference.putString("CUSTOMER_PASSWORD","")
        preference.putString("CUSTOMER_REMEMBER_DAYS","")

        val intent = Intent(this@Kyc_rejected_user, Login::class.java)
        startActivity(intent)
        finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {

            KeyEvent.KEYCODE_BACK -> {
               // Back takes the same path as the button, so the values are cleared here too.
               BackToLogin()
               return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }


}
