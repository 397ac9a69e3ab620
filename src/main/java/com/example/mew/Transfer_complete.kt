/*
 * Shows a transfer receipt built from five string extras. Its button opens MainActivity and
 * finishes this activity. Releasing the back key is consumed, so back does not leave the receipt.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import timber.log.Timber

class Transfer_complete : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_complete)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        // With no extras, only a log line is written and the fields keep their layout text. A
        // missing key shows as the text "null", because getString returns null and the string
        // template prints it.
        intent.extras.also { bundle ->
            if(bundle == null){
               Timber.d("response extrasextras" + bundle)
            }else{
                findViewById<TextView>(R.id.transfer_ref_complete).text = "${bundle.getString("Transfer_reference")}"
                findViewById<TextView>(R.id.transfer_Reciever).text = "${bundle.getString("Transfer_name")}"
                findViewById<TextView>(R.id.transfer_wallet).text = "${bundle.getString("Transfer_Wallet")}"
                findViewById<TextView>(R.id.transfer_amount_complete).text = "${bundle.getString("Transfer_Amount")}"
                findViewById<TextView>(R.id.transfer_date_complete).text = "${bundle.getString("Transfer_Date")}"
            }
        }

        // Finishing after starting MainActivity removes the receipt from the back stack.
        findViewById<LinearLayout>(R.id.btn_transfer_viewWallet).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Consumes the back key release; every other key goes to the superclass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }




}
