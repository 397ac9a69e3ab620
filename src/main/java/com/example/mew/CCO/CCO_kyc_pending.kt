/*
 * Shows a KYC pending screen with a clock drawable loaded into the logo through Glide. The back
 * button and the Back key both return to MainActivity and finish this activity.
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
import kotlinx.android.synthetic.main.activity_cco_kyc_pending.*

class CCO_kyc_pending : AppCompatActivity() {
    private lateinit var preference: AppPreference
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_kyc_pending)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        // Glide is given the application context rather than the activity.
        Glide.with(applicationContext)
            .load(R.drawable.ic_pending_clock)
            .into(imageview_logo)

        preference = AppPreference.getInstance(this)

        btn_back_main.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // The Back key is consumed so default back handling does not also run; other keys pass to
    // super.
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
