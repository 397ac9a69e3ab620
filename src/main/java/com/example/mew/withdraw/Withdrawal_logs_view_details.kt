/*
 * Shows the details of a single withdrawal passed in through intent extras. The "response_status"
 * extra picks the title: "success" in any letter case gives a green success title, and any other
 * value gives a red failure title. Both branches fill the reference, receiver address, amount, fee
 * and date views from the same extras. The back button reopens Withdrawal_logs and finishes this
 * screen, while onKeyUp consumes the back key release without calling the superclass handler.
 */
package com.example.mew.withdraw

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.mew.R

import timber.log.Timber

class Withdrawal_logs_view_details : AppCompatActivity() {

    /**
     * Assigned only when the intent carries extras.
     */
    private lateinit var withdrawalStatus:String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal_logs_view_details)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        val btnWithdrawBack : LinearLayout = findViewById(R.id.btn_back_withdrawal_logs)
        btnWithdrawBack.setOnClickListener {
            startActivity(Intent(this, Withdrawal_logs::class.java))
            finish()
        }

        val extras = intent.extras
        // With no extras, every view keeps its layout default.
        if (extras ==  null) {
            Timber.d("response extrasextras$extras")
        } else {
            // Calling toString on a null String? gives the text "null", so a missing status falls
            // into the failure branch.
            withdrawalStatus = extras.getString("response_status").toString()
            // Matching ignores case, so "SUCCESS" and "Success" both count as success.
            if (withdrawalStatus.equals("success", ignoreCase = true)){
                findViewById<TextView>(R.id.withdraw_logs_title).text = "Transaction Successfully"
                findViewById<TextView>(R.id.withdraw_logs_title).setTextColor(resources.getColor(R.color.green_color))
                // A missing extra shows up here as the literal text "null".
                findViewById<TextView>(R.id.withdraw_logs_ref).text = extras.getString("reference_no").toString()
                findViewById<TextView>(R.id.withdraw_logs_Reciever).text = extras.getString("receiver_address").toString()
                findViewById<TextView>(R.id.withdraw_logs_amount).text = extras.getString("withdraw_amount").toString()
                findViewById<TextView>(R.id.withdrawal_logs_fee).text = extras.getString("withdraw_fee").toString()
                findViewById<TextView>(R.id.withdraw_logs_date).text = extras.getString("created_date").toString()
            } else {
                // Covers every status other than success, including a missing one.
                findViewById<TextView>(R.id.withdraw_logs_title).text = "Transaction Failed"
                findViewById<TextView>(R.id.withdraw_logs_title).setTextColor(resources.getColor(R.color.red_color))
                findViewById<TextView>(R.id.withdraw_logs_ref).text = extras.getString("reference_no").toString()
                findViewById<TextView>(R.id.withdraw_logs_Reciever).text = extras.getString("receiver_address").toString()
                findViewById<TextView>(R.id.withdraw_logs_amount).text = extras.getString("withdraw_amount").toString()
                findViewById<TextView>(R.id.withdrawal_logs_fee).text = extras.getString("withdraw_fee").toString()
                findViewById<TextView>(R.id.withdraw_logs_date).text = extras.getString("created_date").toString()
            }

        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true marks the back key release as handled, so the superclass handler is not
        // run for it.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

}
