/*
 * Shows one wallet ledger entry passed in through intent extras: its id, description, balance
 * change, stake change and creation time. Each amount is coloured by whether its text starts with
 * a minus sign. The stake row is hidden when that extra is absent. Both the back button and the
 * back key open Wallet_transaction_logs as a new activity and finish this one.
 */
package com.example.mew

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat

import timber.log.Timber

class Wallet_logs_view_details : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_logs_view_details)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        //EXTRA RESPONSE SERVER
        var extra_ledger_ID: String
        // These values are only set and read inside the extras branch below, so a missing bundle
        // leaves the screen unfilled.
        var extra_ledger_balanceStake: String
        var extra_ledger_EDCbalance: String
        var extra_ledger_description: String
        var extra_ledger_createdDate: String?

        val bundle = intent.extras
        if (bundle == null) {
            Timber.d("response extrasextras" + bundle)
        } else {
            extra_ledger_ID = bundle.getString("extra_ledger_ID").toString()
            // A missing extra returns null, and toString() turns that into the text "null". The
            // stake check below tests for that text.
            extra_ledger_balanceStake = bundle.getString("extra_ledger_balanceStake").toString()
            extra_ledger_EDCbalance = bundle.getString("extra_ledger_EDCbalance").toString()
            extra_ledger_description = bundle.getString("extra_ledger_description").toString()
            extra_ledger_createdDate = bundle.getString("extra_ledger_createdDate")

            findViewById<TextView>(R.id.Wallet_transact_ID).setText(extra_ledger_ID)


            //EDC balance
            if (extra_ledger_EDCbalance.get(0).toString() == "-") {
                findViewById<TextView>(R.id.Wallet_EDC_Balance).setText(extra_ledger_EDCbalance)
                findViewById<TextView>(R.id.Wallet_EDC_Balance).setTextColor(Color.parseColor("#EF3021"))
            } else {
                findViewById<TextView>(R.id.Wallet_EDC_Balance).setText(extra_ledger_EDCbalance)
                findViewById<TextView>(R.id.Wallet_EDC_Balance).setTextColor(Color.parseColor("#07C508"))
            }

            //balance stake
            if (extra_ledger_balanceStake  =="null") {
                findViewById<TextView>(R.id.stake_label).setVisibility(View.GONE)
                findViewById<TextView>(R.id.Wallet_balance_stake).setVisibility(View.GONE)
            }else {
                if (extra_ledger_balanceStake.get(0).toString() == "-") {
                    findViewById<TextView>(R.id.Wallet_balance_stake).setText(extra_ledger_balanceStake)
                    findViewById<TextView>(R.id.Wallet_balance_stake).setTextColor(Color.parseColor("#EF3021"))
                } else {
                    findViewById<TextView>(R.id.Wallet_balance_stake).setText(extra_ledger_balanceStake)
                    findViewById<TextView>(R.id.Wallet_balance_stake).setTextColor(Color.parseColor("#07C508"))
                }
            }


            //Desc
            findViewById<TextView>(R.id.Wallet_descrip).setText(extra_ledger_description)

            // The quoted 'Z' is matched as a plain letter, not read as a time zone, so the time is
            // taken in the device's default zone. The output has the form "dd - MMM - yyyy
            // HH:mm:ss".
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val createdDate = isoFormat.parse(extra_ledger_createdDate)
            val createdDateText = SimpleDateFormat("dd - MMM - yyyy HH:mm:ss").format(createdDate)

            findViewById<TextView>(R.id.Wallet_date_create).setText(createdDateText)
        }

        findViewById<LinearLayout>(R.id.btn_back_walletLedger_logs).setOnClickListener {
            // Opens the logs list as a new activity and finishes this one, rather than returning
            // to an earlier instance.
            val intent = Intent(this,  Wallet_transaction_logs::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Consumes the back key on release and opens the same logs screen as the on-screen back
     * button.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this,  Wallet_transaction_logs::class.java)
            startActivity(intent)
            finish()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

}
