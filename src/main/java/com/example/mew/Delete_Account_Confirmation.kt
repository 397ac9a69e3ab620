/*
 * Runs the confirmation step of account deletion, gated by a two-factor code. onCreate reads the
 * access code, datetime and customer id from AppPreference and the 2FA mode from the intent
 * extras. Init_GUI then either relabels the screen for an authenticator app or asks the server to
 * email a code and starts a five-minute resend countdown. The Continue button sends the typed code
 * and mode to the delete endpoint; on success it blanks the stored profile and session values and
 * opens Delete_Account_Complete. Cancel and the back key return to Delete_Account.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketTimeoutException

class Delete_Account_Confirmation : BaseActivity() {

    // variable needed to initialize for the user session
    private lateinit var preference: AppPreference

    /**
     * Read once in onCreate; get_Acode and get_datetime are passed to ApiClient.getClient for both
     * network calls.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String

    /**
     * Only set when extras exist, yet Init_GUI reads it, so the launching intent must carry
     * extras.
     */
    private lateinit var valid_TwoFA_code_mode: String

    // define API variable parameter
    private lateinit var apiInterface: ApiInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account_confirmation)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        // Preferences are loaded before Init_GUI because the email request it may fire needs the
        // access code and customer id.
        preference = AppPreference.getInstance(this@Delete_Account_Confirmation)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        val extras = intent.extras
        if (extras == null) {
            Timber.d("response get extra $extras")
        }else{
            // A missing key yields the string "null" from toString, which is not "google", so the
            // email path is taken.
            valid_TwoFA_code_mode = extras.getString("TwoFA_code_mode").toString()
        }

        Init_GUI()

        findViewById<LinearLayout>(R.id.delete_btn_cancel).setOnClickListener {
            this@Delete_Account_Confirmation.IntentBack()
        }

        findViewById<LinearLayout>(R.id.delete_btn_Continue).setOnClickListener {
            this@Delete_Account_Confirmation.InitAPI_DeleteAccount()
        }

    }

    private fun Init_GUI(){
        // Matching ignores case, so "Google" and "GOOGLE" both select the authenticator layout;
        // any other value requests an email code.
        if (valid_TwoFA_code_mode.equals("google", ignoreCase = true)) {
            findViewById<TextView>(R.id.delete_valid_twofa_main_title).text =
                "2FA Google Authentication"
            findViewById<TextView>(R.id.delete_valid_intro1_title).text =
                "Please check your Google Authenticator App for the code"
            findViewById<TextView>(R.id.delete_valid_email_title2).text =
                "3 steps to validate Google Authentication"
            // The resend link is hidden because the authenticator app makes its own codes and
            // there is nothing to resend.
            findViewById<TextView>(R.id.delete_text_resend).visibility = View.GONE
            findViewById<TextView>(R.id.delete_valid_text_instruction1).text =
            "1. Open up google authenticator for the code"
        } else {
            this@Delete_Account_Confirmation.initAPI_RequestEmailCode()
        }
    }

    private fun initAPI_RequestEmailCode(){
        this@Delete_Account_Confirmation.showProgress()
        // A fresh ApiInterface is built per request, so each call uses the access code and
        // datetime read in onCreate.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime)
            .create(ApiInterface::class.java)

        // customer_id must hold a decimal integer here, since toInt throws on an empty or
        // non-numeric value.
        val call = apiInterface.twoFA_email_request(customer_id.toInt(), "8")
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                this@Delete_Account_Confirmation.hideProgress()
                // Retrofit leaves body() null for non-2xx responses, so those end silently after
                // the spinner is hidden.
                if (response.body() == null) return
                val responseString = response.body()!!.string()
                val jObj = JSONObject(responseString)
                Timber.d("Here 2FA email request response -->$jObj")
                // The casts throw if the fields are missing or are not strings; any status other
                // than exactly "success" shows nothing.
                val jsonObject_Status = jObj.get("status") as String
                val jsonObject_Message = jObj.get("message") as String

                if (jsonObject_Status == "success"){
                    // Swaps the resend link for the countdown label so a new code cannot be
                    // requested until the timer ends.
                    this@Delete_Account_Confirmation.findViewById<TextView>(R.id.delete_text_resend).visibility = View.GONE
                    this@Delete_Account_Confirmation.findViewById<TextView>(R.id.delete_txt_resend_timer).visibility = View.VISIBLE
                    this@Delete_Account_Confirmation.startTimer()

                    this@Delete_Account_Confirmation.showDialog_main("tag_button_close_dialog",
                        "", true, "",
                        "2FA Verification code has been sent to your email", "Okay", "")

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                this@Delete_Account_Confirmation.hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })

    }

    private fun InitAPI_DeleteAccount(){
        this@Delete_Account_Confirmation.showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        // The code is read when Continue is tapped; an empty field is sent as an empty string and
        // left to the server to reject.
        val twoFaCode = this@Delete_Account_Confirmation
            .findViewById<EditText>(R.id.delete_TwoFA_code).text.toString()

        // Unlike the email request, customer_id goes out as the stored string, and the 2FA mode
        // tells the server which kind of code to check.
        val call = apiInterface.Delete_Account(customer_id, twoFaCode, valid_TwoFA_code_mode)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                this@Delete_Account_Confirmation.hideProgress()
                if (response.body() == null) return
                val responseString = response.body()!!.string()
                val jObj = JSONObject(responseString)
                Timber.d("Here responseString response -->$jObj")
                val jsonObject_Status = jObj.get("status") as String
                val jsonObject_Message = jObj.get("message") as String

                if (jsonObject_Status == "success"){

                    // Clears stored values by writing empty strings rather than removing keys;
                    // ACCESS_CODE and DATETIME are not in this list and keep their values.
                    preference.putString("CUSTOMER_ID", "")
                    preference.putString("two_factor_auth_email_status", "")
                    preference.putString("two_factor_auth_authy_status", "")
                    preference.putBoolean("KEY_FIRST_TIME_LAUNCH", false)
                    preference.putString("last_activity", "")
                    preference.putString("Checker", "")
                    preference.putString("DATE_OF_BIRTH", "")

                    preference.putString("USER_FIRSTNAME", "")
                    preference.putString("USER_MIDDLENAME", "")
                    preference.putString("USER_LASTNAME", "")
                    preference.putString("MOBILE_NUMBER", "")
                    preference.putString("USER_REFERRAL", "")
                    preference.putString("COUNTRY_ID", "")
                    preference.putString("COUNTRY_CITY", "")
                    preference.putString("USER_POSTAL_CODE", "")
                    preference.putString("COUNTRY_NAME", "")

                    preference.putString("ID_TYPE", "")
                    preference.putString("ID_HAS_NO_EXPIRY", "")
                    preference.putString("DISPLAY_TARGET", "")
                    preference.putString("ID_NUMBER", "")
                    preference.putString("ID_EXPIRY", "")

                    preference.putString("MAX_AMOUNT", "")
                    preference.putString("WITHDRAWAL_FEE", "")

                    preference.putString("CUSTOMER_REMEMBER_DAYS", "")
                    preference.putString("CUSTOMER_REMEMBER_DAYS_2FA", "")
                    preference.putString("CUSTOMER_USERNAME", "")
                    preference.putString("CUSTOMER_PASSWORD", "")
                    preference.putString("get_contact_no", "")

                    // Reached only after every key above is blanked, so the completion screen
                    // starts with no customer id stored.
                    this@Delete_Account_Confirmation.IntentComplete()

                } else {
                    // The server's message is shown with the close tag, which onDialogDismiss
                    // ignores, leaving the user here to retry.
                    this@Delete_Account_Confirmation.showDialog_main("tag_button_close_dialog",
                        "", true, "",
                        jsonObject_Message, "Okay", "")
                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                this@Delete_Account_Confirmation.hideProgress()

                Timber.d("DeleteAccount_response fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }

        })

    }

    private fun startTimer() {

        // 300000 ms is five minutes, ticking every 1000 ms; the timer is not kept in a field, so
        // nothing here cancels it.
        object : CountDownTimer(300000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 125000 ms left gives 125000 / 60000 = 2 minutes and 125000 % 60000 =
                // 5000, / 1000 = 5 seconds, shown as "2 min 5 sec".
                val minutes = millisUntilFinished / (1000 * 60)
                val seconds = millisUntilFinished % (1000 * 60) / 1000
                this@Delete_Account_Confirmation.findViewById<TextView>(R.id.delete_txt_resend_timer).text = "$minutes min $seconds sec"
            }
            override fun onFinish() {

                // When the countdown ends, the label is hidden and the resend link shown again,
                // reversing the swap made on a successful email request.
                this@Delete_Account_Confirmation.findViewById<TextView>(R.id.delete_txt_resend_timer).visibility = View.GONE
                this@Delete_Account_Confirmation.findViewById<TextView>(R.id.delete_text_resend).visibility = View.VISIBLE

            }
        }.start()


    }

    /**
     * Dialogs return here with their tag; the close tag needs no action, while
     * "tag_button_intent_complete" moves on to the completion screen.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_button_close_dialog" -> {
            }
            "tag_button_intent_complete" -> {
                IntentComplete()
            }

        }

    }

    private fun IntentComplete() {
        startActivity(Intent(this@Delete_Account_Confirmation, Delete_Account_Complete::class.java))
        // Finishing removes this screen from the back stack, so back cannot return to the
        // confirmation after deletion.
        finish()
    }

    private fun IntentBack() {
        startActivity(Intent(this@Delete_Account_Confirmation, Delete_Account::class.java))
        // Delete_Account is started anew rather than resumed, and this activity is finished.
        finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed and routed through IntentBack so it behaves like Cancel; other
        // keys keep the default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            this@Delete_Account_Confirmation.IntentBack()
            true
        } else
            super.onKeyUp(keyCode, event)
    }

}
