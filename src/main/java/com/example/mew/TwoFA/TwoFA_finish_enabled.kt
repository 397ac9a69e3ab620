/*
 * Congratulates the user once two-factor authentication is enabled, then sends them to the screen
 * named by the stored "last_activity" preference. onCreate reads that preference before initGUI
 * wires the proceed button, so the click handler uses the value captured at creation. An optional
 * "TwoFA_code_mode" intent extra equal to "google", ignoring case, swaps the intro text. Releasing
 * the back key is consumed, so the page is left only through the proceed button.
 */
package com.example.mew.TwoFA

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.example.mew.Announcement
import com.example.mew.CCO.CCO_certificate
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.conversion.Conversion_mode
import com.example.mew.staking.Staking_main
import com.example.mew.withdraw.Withdraw_mode

import timber.log.Timber

class TwoFA_finish_enabled : AppCompatActivity() {

    private lateinit var get_last_activity:           String
    /**
     * Stays uninitialized when the launching intent has no extras, so readers must check
     * isInitialized first.
     */
    lateinit var twoFA_code_mode    :           String
    private lateinit var preference                :    AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_finish_enabled)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference          = AppPreference.getInstance(this)
        // Read once here, so a later change to the preference does not reroute this screen.
        get_last_activity  = preference.getString("last_activity")

        initGUI()

        Glide.with(applicationContext).load(R.drawable.ic_congrat_animation).into(findViewById<ImageView>(R.id.TwoFA_imageview_logo))

        val extras = intent.extras

        if (extras == null) {
            Timber.d("response get extra $extras")
        } else{
            // A missing key makes getString return null, which toString turns into the text
            // "null", so the field is set but never matches "google".
            twoFA_code_mode     = extras.getString("TwoFA_code_mode").toString()
        }

        // The isInitialized guard avoids UninitializedPropertyAccessException when no extras
        // arrived, and in that case the layout's default intro text stays.
        if(::twoFA_code_mode.isInitialized && twoFA_code_mode.equals("google" ,true)){
            findViewById<TextView>(R.id.twoFA_finish_intro).text = "Your 2FA Google Authentication is verified!"
        }

    }

    private fun initGUI(){
        findViewById<LinearLayout>(R.id.finish_twofa_btn_proceed).setOnClickListener {
            // Matching ignores case, so "announcement" also opens Announcement, and each branch
            // finishes this activity so it does not stay on the back stack.
            if(get_last_activity.equals("Announcement",true)){
                startActivity(Intent(this, Announcement::class.java))
                finish()
            }else if(get_last_activity.equals("TwoFA_authentication",true)){
                startActivity(Intent(this, TwoFA_Authentication::class.java))
                finish()
            }else if(get_last_activity.equals("Conversion",true)){
                startActivity(Intent(this, Conversion_mode::class.java))
                finish()
            }else if(get_last_activity.equals("Profile",true)){
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }else if(get_last_activity.equals("Staking",true)){
                startActivity(Intent(this, Staking_main::class.java))
                finish()
            }else if(get_last_activity.equals("Withdraw_main",true)){
                startActivity(Intent(this, Withdraw_mode::class.java))
                finish()
            }else if(get_last_activity.equals("Help",true)){
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }else if(get_last_activity.equals("PROFILE",true)){
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }else if(get_last_activity.equals("cco_payment",true)){
                startActivity(Intent(this, CCO_certificate::class.java))
                finish()
            }

            else{
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean { //侦听返回键
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Do nothing to disable the back button on this page
                return true
            }
            else -> {
                // Only the back key is swallowed, and every other key keeps its normal handling.
                return super.onKeyUp(keyCode, event)
            }
        }
    }

}
