/*
 * Shows the result of a withdrawal, filling its views from the extras of the intent that started
 * it. A "success" status in any letter case shows a check icon and a success title. Any other
 * status shows a pending icon, a yellow processing title and an extra note view. Both branches
 * fill the same reference, receiver, amount and date fields. The only way out is the button that
 * opens Withdraw_main and finishes this screen, because the back key is swallowed.
 */
package com.example.mew.withdraw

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

class Withdraw_complete : AppCompatActivity() {

    /**
     * Set only when extras exist and read only inside that branch, so it is never read before it
     * is set.
     */
    private lateinit var responseStatus: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_complete)
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);

        val extras = intent.extras
        if (extras == null) {
            Timber.d( "response extrasextras$extras")

        } else {
            // A missing key gives null, which the template turns into the text "null"; that does
            // not match "success", so it falls to the processing branch.
            responseStatus = "${extras.getString("response_status")}"

            if (responseStatus.equals("success", ignoreCase = true)) {
                //status success
                val withdraw_title : TextView = findViewById(R.id.withdraw_title_complete)
                withdraw_title.text = "Transaction Successful"

                val img : ImageView = findViewById(R.id.withdraw_imageview_complete)
                img.setBackgroundResource(R.drawable.ic_check)

                val reference_no : TextView = findViewById(R.id.withdraw_ref_complete)
                // Each missing extra shows as the text "null" for the same reason.
                reference_no.text = "${extras.getString("reference_no")}"

                val withdraw_Reciever : TextView = findViewById(R.id.withdraw_Reciever)
                withdraw_Reciever.text = "${extras.getString("receiver_address")}"

                val withdraw_amount_complete : TextView = findViewById(R.id.withdraw_amount_complete)
                withdraw_amount_complete.text = "${extras.getString("withdraw_amount")}"

                val withdraw_date: TextView = findViewById(R.id.withdraw_date_complete)
                withdraw_date.text = "${extras.getString("created_date")}"
            }else{
                val withdraw_title : TextView = findViewById(R.id.withdraw_title_complete)
                withdraw_title.text = "Transaction Processing"
                val txt_title = findViewById<TextView>(R.id.withdraw_title_complete)
                txt_title.setTextColor(resources.getColor(R.color.txt_yellow));

                val img : ImageView = findViewById(R.id.withdraw_imageview_complete)
                img.setBackgroundResource(R.drawable.ic_pending)

                val withdraw_Reciever : TextView = findViewById(R.id.withdraw_Reciever)
                withdraw_Reciever.text = "${extras.getString("receiver_address")}"

                val withdraw_amount_complete : TextView = findViewById(R.id.withdraw_amount_complete)
                withdraw_amount_complete.text = "${extras.getString("withdraw_amount")}"

                val withdraw_date : TextView = findViewById(R.id.withdraw_date_complete)
                withdraw_date.text = "${extras.getString("created_date")}"

                val reference_no: TextView = findViewById(R.id.withdraw_ref_complete)
                reference_no.text = "${extras.getString("reference_no")}"

                // Only the non-success branch makes the note visible; the success branch leaves it
                // as the layout sets it.
                val note: TextView = findViewById(R.id.withdraw_note)
                note.visibility = View.VISIBLE
            }



        }

        val llayout_withdraw_finish: LinearLayout = findViewById(R.id.btn_withdraw_com_viewWallet)
        llayout_withdraw_finish.setOnClickListener {

            var intent = Intent(this, Withdraw_main::class.java)
            startActivity(intent)
            // Finishing keeps this result screen off the back stack, so the user cannot return to
            // it.
            this.finish()

        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        //--- back button is consumed ---
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Returning true on key-up consumes the back key, which leaves the button as the only
            // exit.
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
