/*
 * Shows a KYC rejection screen with the stored KYC_REASON text and an animation loaded through
 * Glide. It offers two exits: registering again through CCO_terms_conditions, or returning to
 * MainActivity. Each exit finishes this activity, so it is not left on the back stack.
 */
package com.example.mew.CCO

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import kotlinx.android.synthetic.main.activity_cco_kyc_rejected.*

class CCO_kyc_rejected : AppCompatActivity()
{
    private var reject_reason: String? = null
    private lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_kyc_rejected)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)

        // The reason text comes from preferences at creation and is not refreshed while the screen
        // stays open.
        cco_kyc_reason.text = "Reason: ${preference.getString("KYC_REASON")}"
        Glide.with(applicationContext)
            .load(R.drawable.ic_pending_animation)
            .into(rejected_logo)

        // Registering again goes straight to the terms screen rather than back through the guide.
        btn_cco_register_again.setOnClickListener {
            startActivity(Intent(this, CCO_terms_conditions::class.java))
            finish()
        }

        btn_cco_back_main.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // The Back key goes to MainActivity, matching btn_cco_back_main, not to the terms screen.
    override fun onKeyUp(keyCode: Int, event: KeyEvent?):Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            true
        }
        else {
            super.onKeyUp(keyCode, event)
        }
    }
}
