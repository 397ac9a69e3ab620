/*
 * Runs the confirmation step before an account deletion. A checkbox swaps a disabled button for an
 * enabled one. The enabled button opens a confirmation dialog, and its result comes back through
 * onDialogDismiss. The proceed tag then sends the user to the next screen, chosen from two
 * two-factor status strings. Those strings are read from AppPreference once in onCreate, so a
 * change made while this screen is open is not seen. The back arrow and the hardware back key both
 * return to MainActivity.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout

import com.example.mew.TwoFA.TwoFA_main
import com.example.mew.adapter.AppPreference
import com.example.mew.base.BaseActivity

import timber.log.Timber

class Delete_Account : BaseActivity(){

    /**
     * Set in onCreate and read by TwoFA_Checker. The dialog can only be opened after onCreate, so
     * these are always set before they are read.
     */
    private lateinit var preference: AppPreference
    private lateinit var get_Email_status : String
    private lateinit var get_GA_status : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)


        preference = AppPreference.getInstance(this)

        // Each status is treated as the text "0" or "1". Any other value, such as a missing key,
        // falls through to the final else branch in TwoFA_Checker.
        get_Email_status = preference.getString("two_factor_auth_email_status")
        get_GA_status= preference.getString("get_twofa_google_Status")

        Timber.d("Here get_Email_status 1 -->"+get_Email_status)
        Timber.d("Here get_GA_status 2    -->"+get_GA_status)

        findViewById<ImageView>(R.id.btn_delete_back).setOnClickListener {
            IntentBack()
        }

        // Enable Button
        findViewById<LinearLayout>(R.id.btn_enabled_delete).setOnClickListener {
            // These two tags must match the strings that onDialogDismiss compares against, or the
            // dialog result is ignored.
            show_confirm_delete_dialog("tag_button_proceed_delete","tag_button_cancel_proceed_delete")
        }


        // Checkbox control
        findViewById<CheckBox>(R.id.Delete_CheckBox).setOnClickListener {
            // Only one of the two button layouts is visible at a time. Only the enabled one has a
            // click listener here.
            if (findViewById<CheckBox>(R.id.Delete_CheckBox).isChecked) {
                findViewById<LinearLayout>(R.id.btn_enabled_delete).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.btn_Disabled_delete).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.btn_enabled_delete).visibility = View.GONE
                findViewById<LinearLayout>(R.id.btn_Disabled_delete).visibility = View.VISIBLE
            }

        }

    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag.equals("tag_button_proceed_delete")) {
            TwoFA_Checker()
        }
        else if (requestTag.equals("tag_button_cancel_proceed_delete")) {

        }

    }

    private fun TwoFA_Checker() {

        // Branches are checked in order. For example, email "1" with Google "1" takes the Google
        // branch, because that test comes before the email-only one. Both "0" goes to TwoFA_main
        // in email mode instead of the confirmation screen.
        if(get_Email_status.equals("0",true) && get_GA_status.equals("0",true)){
            // last_activity is written only on this branch.
            preference.putString("last_activity","PROFILE")
            val intent = Intent(this, TwoFA_main::class.java)
            intent.putExtra("TwoFA_code_mode","email")
            startActivity(intent)
            finish()
        }
        else if(get_GA_status.equals("1",true)){
            val intent = Intent(this, Delete_Account_Confirmation::class.java)
            intent.putExtra("TwoFA_code_mode","google")
            startActivity(intent)
            finish()
        }
        else if(get_GA_status.equals("0",true) && get_Email_status.equals("1",true)){
            val intent = Intent(this, Delete_Account_Confirmation::class.java)
            intent.putExtra("TwoFA_code_mode","email")
            startActivity(intent)
            finish()
        }
        else {
            val intent = Intent(this, Delete_Account_Confirmation::class.java)
            intent.putExtra("TwoFA_code_mode","email")
            startActivity(intent)
            finish()
        }

    }

    /**
     * Calling finish after starting MainActivity removes this screen from the back stack.
     */
    private fun IntentBack() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, so IntentBack replaces the default back
        // navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            IntentBack()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }



}
