/*
 * Confirms a newly locked stake. It shows the amount, the plan name, the maximum and minimum hold
 * amounts from intent extras, and the current date and time. Missing hold limits show "N/A". One
 * button goes back to Staking_main and another to MainActivity, and the back key is swallowed.
 */
package com.example.mew.staking

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import java.text.SimpleDateFormat
import java.util.Date
import timber.log.Timber

class Staking_complete : AppCompatActivity() {

    private lateinit var preference: AppPreference

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staking_complete)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        // get shared preferences
        preference = AppPreference.getInstance(this)

        val extras = intent.extras
        if(extras == null) {
            Timber.d("response extrasextras$extras")
        } else {
            findViewById<TextView>(R.id.amount_stake_lock).text = extras.getString("PlanStakeAmount").toString()
            findViewById<TextView>(R.id.planName_lock).text = extras.getString("PlanName").toString()
            // Because toString() turns a missing key into "null", comparing with "null" catches
            // absent extras as well as the literal text, and "" catches an empty value; both show
            // "N/A".
            if(extras.getString("PlanMax").toString() != "" && extras.getString("PlanMax").toString() != "null" && extras.getString("PlanMax").toString() != null) {
                findViewById<TextView>(R.id.max_holdAmount_lock).text = extras.getString("PlanMax").toString()
            } else {
                findViewById<TextView>(R.id.max_holdAmount_lock).text = "N/A"
            }
            // Same rule as the maximum: an absent, "null" or empty PlanMin shows "N/A".
            if(extras.getString("PlanMin").toString() != "" && extras.getString("PlanMin").toString() != "null" && extras.getString("PlanMin").toString() != null) {
                findViewById<TextView>(R.id.min_holdAmount_lock).text = extras.getString("PlanMin").toString()
            } else {
                findViewById<TextView>(R.id.min_holdAmount_lock).text = "N/A"
            }
        }

        // Month is not zero-padded and hh is a 12-hour hour with no AM/PM marker, so 14:07:09
        // shows as 02:07:09; default locale and time zone apply.
        val sdf = SimpleDateFormat("dd/M/yyyy hh:mm:ss")
        val currentDate = sdf.format(Date())
        findViewById<TextView>(R.id.PlanDate_lock).text = currentDate

        // Both buttons finish this screen, so back cannot return to the confirmation.
        findViewById<LinearLayout>(R.id.btn_continue_Stake).setOnClickListener {
            startActivity(Intent(this, Staking_main::class.java))
            finish()
        }

        findViewById<LinearLayout>(R.id.btn_gotoWallet).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // BUTTON CONTROL KEYCODE_BACK
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming back keeps the user here until one of the two buttons is used.
        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> { // DO NOTHING
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
