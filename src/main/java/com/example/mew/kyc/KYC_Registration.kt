/*
 * Entry screen of the KYC flow: each time it is created it blanks every stored KYC field for all
 * levels and sets Checker to "0". The registration button opens KYC_level_1 and closes this
 * screen. The back-to-login button and the hardware back key both raise a confirm dialog tagged
 * "tag_button_backLogin", and that dialog's dismissal callback clears the saved login values and
 * opens Login.
 */
package com.example.mew.kyc

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout

import com.example.mew.Login
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.base.BaseActivity

class KYC_Registration : BaseActivity() {
    private lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_registration)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)


        this.findViewById<LinearLayout>(R.id.btn_kyc_registration).setOnClickListener {
            startActivity(Intent(this, KYC_level_1::class.java));
            finish()
        }

        this.findViewById<LinearLayout>(R.id.btn_kyc_back_login).setOnClickListener {
            showDialog_main("tag_button_backLogin","", true,
                "Confirm Exit", "Go back to login page", "Yes","No")
        }

        // These writes run on every creation, so coming back here wipes whatever an earlier pass
        // through the levels saved; KYC_level_2 reads an empty COUNTRY_NAME as no saved choice and
        // picks a default country.
        preference.putString("Checker","0")
        preference.putString("DATE_OF_BIRTH","")

        preference.putString("USER_FIRSTNAME","")
        preference.putString("USER_MIDDLENAME","")
        preference.putString("USER_LASTNAME","")

        preference.putString("MOBILE_NUMBER","")
        preference.putString("USER_REFERRAL","")
        preference.putString("MOBILE_PREFIX","")
        preference.putString("COUNTRY_FLAG","")
        preference.putString("PREFIX_MOBILE_NUMBER","")

//         Level 2
        preference.putString("COUNTRY_ID","")
        preference.putString("COUNTRY_CITY","")
        preference.putString("USER_POSTAL_CODE","")
        preference.putString("COUNTRY_NAME","")
        preference.putString("COUNTRY_FLAG_LVL2","")

//         Level 3
        preference.putString("ID_TYPE","")
        preference.putString("ID_HAS_NO_EXPIRY","")
        preference.putString("ID_NUMBER","")
    }

    private fun intentLogin() {
        // Blanking the stored username, password and remember-days means these keys are empty when
        // Login opens.
        preference.putString("CUSTOMER_USERNAME","")
        preference.putString("CUSTOMER_PASSWORD","")
        preference.putString("CUSTOMER_REMEMBER_DAYS","")
        startActivity(Intent(this, Login::class.java))
        finish() }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        // Both exit paths use this tag, so the button and the back key end here alike.
        if (requestTag == "tag_button_backLogin")
        {
            intentLogin()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true without calling super marks the back key as handled, so the screen stays
        // open while the dialog is up.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog_main("tag_button_backLogin","", true,
                "Go back to login page?", "", "Yes","No")
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }
}
