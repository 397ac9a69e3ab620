/*
 * Shows the result of a finished conversion with a fade transition. If the launching intent has
 * extras, the screen sets a success title and check icon, then fills five text fields from string
 * extras. The view-wallet button opens Conversion_main and closes this screen. The back key is
 * consumed when released.
 */
package com.example.mew.conversion

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.mew.R
import timber.log.Timber

class Conversion_complete : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = R.layout.activity_conversion_complete
        setContentView(layoutId)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        val extra = intent.extras

        // When there are no extras, the layout keeps its default title, image and texts, and only
        // a debug log line is written.
        if (extra == null) {
            Timber.d("response extrasextras$extra")
        } else {
            findViewById<TextView>(R.id.Conversion_title_complete).text = "Transaction Successfully"
            findViewById<ImageView>(R.id.conversion_imageview_complete)
                .setBackgroundResource(R.drawable.ic_check)
            // getString returns null for a missing key, and toString turns that null into the text
            // "null" instead of failing.
            findViewById<TextView>(R.id.txt_accountName).text =
                extra.getString("response_account_name")
                    .toString()
            findViewById<TextView>(R.id.txt_EPamount).text =
                extra.getString("response_Edcoin_amount")
                    .toString()
            findViewById<TextView>(R.id.txt_ConvertedAmount).text =
                extra.getString("response_converted_amount")
                    .toString()
            findViewById<TextView>(R.id.txt_dateTime).text =
                extra.getString("response_dateTime")
                    .toString()
            findViewById<TextView>(R.id.txt_ref_no).text =
                extra.getString("response_Reference")
                    .toString()

        }
        val btn_conversion_viewWallet =
            findViewById<View>(R.id.btn_conversion_viewWallet) as LinearLayout

        btn_conversion_viewWallet.setOnClickListener {
            val nextIntent = Intent(this, Conversion_main::class.java)
            startActivity(nextIntent)
            // finish removes this screen, so leaving the wallet does not return here.
            finish()
        }
    }



    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed on this screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

}
