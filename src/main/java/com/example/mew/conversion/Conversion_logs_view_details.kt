/*
 * Shows the details of one conversion log entry passed in through intent extras. The
 * "conversion_logs_title" extra picks a green "Transaction Successfully" or a red "Transaction
 * Failed" header. Both branches then copy the same eight string extras into the detail text views.
 * The on-screen back button goes to Conversion_logs, and the hardware back key is consumed. If
 * there are no extras, only a debug line is logged and the layout keeps its own text.
 */
package com.example.mew.conversion

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.mew.R

import timber.log.Timber

class Conversion_logs_view_details : AppCompatActivity() {
    /**
     * Set from the title extra in onCreate. It is not null after that point, because the value
     * passes through a string template.
     */
    private var conversionStatus : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion_logs_view_details)

        // Applies the fade-in and fade-out animations to the transition into this screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        findViewById<LinearLayout>(R.id.btn_back_conversion).setOnClickListener {
            // Starts a fresh Conversion_logs and then finishes this activity, so the details
            // screen does not stay on the back stack.
            startActivity(Intent(this, Conversion_logs::class.java))
            finish()
        }

        val extra = intent.extras
        if (extra == null) {
            Timber.d("response extrasextras" + extra)

        } else {

            // A missing key turns into the literal text "null" inside the template. That value
            // then falls into the failure branch below.
            conversionStatus = "${extra.getString("conversion_logs_title")}"

            // The match ignores case, so "SUCCESS" or "Success" also picks this branch. Any other
            // value, including "null", shows the failure layout.
            if(conversionStatus.equals("success", ignoreCase = true)) {
                findViewById<TextView>(R.id.conversion_logs_title).text = "Transaction Successfully"
                findViewById<TextView>(R.id.conversion_logs_title).setTextColor(resources.getColor(R.color.green_color))
                // Each field is wrapped in a template, so an absent extra appears on screen as
                // "null" rather than leaving the view unchanged.
                findViewById<TextView>(R.id.logs_txt_accountName).text = "${extra.getString("logs_txt_accountName")}"
                findViewById<TextView>(R.id.logs_txt_EPamount).text = "${extra.getString("logs_txt_EPamount")}"
                findViewById<TextView>(R.id.logs_txt_ConvertedAmount).text = "${extra.getString("logs_txt_ConvertedAmount")}"
                findViewById<TextView>(R.id.logs_txt_dateTime).text = "${extra.getString("logs_txt_dateTime")}"
                findViewById<TextView>(R.id.logs_txt_ref_no).text = "${extra.getString("logs_txt_ref_no")}"
                findViewById<TextView>(R.id.logs_txt_edpoints_no_bonus).text = "${extra.getString("logs_txt_edpoints_no_bonus")}"
                // A unit sign is appended after the value, so "10" is shown as "10 %".
                findViewById<TextView>(R.id.logs_txt_bonus_percentage).text = "${extra.getString("logs_txt_bonus_percentage")} %"
                findViewById<TextView>(R.id.logs_txt_bonus_amount).text = "${extra.getString("logs_txt_bonus_amount")}"
            } else {
                // This branch fills the same fields from the same keys as the success branch. Only
                // the header text and its colour differ.
                findViewById<TextView>(R.id.conversion_logs_title).text = "Transaction Failed"
                findViewById<TextView>(R.id.conversion_logs_title).setTextColor(resources.getColor(R.color.red_color))
                findViewById<TextView>(R.id.logs_txt_accountName).text = "${extra.getString("logs_txt_accountName")}"
                findViewById<TextView>(R.id.logs_txt_EPamount).text = "${extra.getString("logs_txt_EPamount")}"
                findViewById<TextView>(R.id.logs_txt_ConvertedAmount).text = "${extra.getString("logs_txt_ConvertedAmount")}"
                findViewById<TextView>(R.id.logs_txt_dateTime).text = "${extra.getString("logs_txt_dateTime")}"
                findViewById<TextView>(R.id.logs_txt_ref_no).text = "${extra.getString("logs_txt_ref_no")}"
                findViewById<TextView>(R.id.logs_txt_edpoints_no_bonus).text = "${extra.getString("logs_txt_edpoints_no_bonus")}"
                findViewById<TextView>(R.id.logs_txt_bonus_percentage).text = "${extra.getString("logs_txt_bonus_percentage")} %"
                findViewById<TextView>(R.id.logs_txt_bonus_amount).text = "${extra.getString("logs_txt_bonus_amount")}"
            }

        }

    }

    // The hardware back key is swallowed; navigation goes through the on-screen back button
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
