/*
 * Shows the screen where a customer enters a two-factor code, either from an authenticator app or
 * sent by email. onCreate reads the access code, datetime and customer id from AppPreference and
 * the mode from the launching intent. In email mode it asks the backend to send a code, which
 * starts a five-minute countdown before the resend link comes back. Continue trims the entered
 * text and, if anything is left, posts the code for validation. On success the screen either opens
 * MainActivity directly or shows a dialog tagged tag_button_intent_main, which onDialogDismiss
 * routes to the home page.
 */
package com.example.mew.TwoFA

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mew.Login
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class TwoFA_code_Validation : BaseActivity() {

    /**
     * Passed with get_datetime to ApiClient.getClient, which builds the client for both backend
     * calls.
     */
    private lateinit var get_Acode:String
    private lateinit var get_datetime:String
    private lateinit var apiInterface: ApiInterface
    /**
     * Set only when the intent has extras, yet onCreate reads it in either case, so the launching
     * intent must carry extras. A missing key becomes the text "null", which the code treats as
     * email mode because only "google" (any case) selects authenticator mode.
     */
    lateinit var valid_TwoFA_code_mode:String
    /**
     * Sent as an Int to the email request and as a String to validation, so it must hold a number
     * or toInt throws.
     */
    private lateinit var customer_id:String
    private lateinit var preference: AppPreference
    var number_twoFA_mode = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_code_validation)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)

        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")


        val extras = intent.extras
        if (extras == null) {
            Timber.d("response get extra $extras")
        } else {
            valid_TwoFA_code_mode = "${extras.getString("TwoFA_code_mode")}"

        }

        // With no stored 2FA remember date, the screen just sets itself up for the chosen mode and
        // never skips to the home page.
        if (preference.getString("CUSTOMER_REMEMBER_DAYS_2FA").isNullOrEmpty()) {
            if (valid_TwoFA_code_mode.equals("google",true)) {
                findViewById<TextView>(R.id.valid_twofa_main_title).setText("2FA Google Authentication")
                findViewById<TextView>(R.id.valid_email_title2).setText("3 steps to enable Google Authentication")
                findViewById<TextView>(R.id.valid_intro1_title).setVisibility(View.GONE)
                findViewById<TextView>(R.id.text_resend).setVisibility(View.GONE)
                findViewById<TextView>(R.id.valid_text_instruction1).setText("* Open up google authenticator")
            } else {
                // Email mode needs a code sent before the user can type one, so the request fires
                // as soon as the screen opens.
                initAPI_RequestEmailCode() //call first to request code from backend
            }

        } else {
            val current: Date = Calendar.getInstance().time
            val rememberDays2FA = preference.getString("CUSTOMER_REMEMBER_DAYS_2FA")
            // The stored value must match this pattern, or parse throws and onCreate fails.
            val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault())
            val endDate = sdf.parse(rememberDays2FA)
            // Current time minus the stored date, so the result is negative while that date is
            // still in the future. For example, a date stored two days ahead gives about minus
            // 172,800,000 ms.
            val millis_passed = current.time - endDate.time
            Timber.d("response rememberDaysPassed $millis_passed")

            // a negative difference skips verification and goes straight to the home page
            if (millis_passed < 0) {
                intent_Homepage()
            }
            else{
                if (valid_TwoFA_code_mode.equals("google",true)) {
                    findViewById<TextView>(R.id.valid_twofa_main_title).setText("2FA Google Verification")
                    findViewById<TextView>(R.id.valid_email_title2).setText("3 steps to enable Google verification")
                    findViewById<TextView>(R.id.valid_intro1_title).setVisibility(View.GONE)
                    findViewById<TextView>(R.id.text_resend).setVisibility(View.GONE)
                    findViewById<TextView>(R.id.valid_text_instruction1).setText("* Open up google authenticator")
                } else {
                    initAPI_RequestEmailCode() //call first to request code from backend
                }

            }
        }


        // Leaves through intent_Login, which also clears the saved login fields.
        findViewById<LinearLayout>(R.id.btn_backtoLogin).setOnClickListener {
            intent_Login()
        }

        findViewById<LinearLayout>(R.id.valid_btn_TwoFA_ver_Continue).setOnClickListener {
            initAPI_validate_2fa_code()
        }

        // Hidden in Google mode and whenever a countdown is running, so this can only fire in
        // email mode after the timer ends.
        findViewById<TextView>(R.id.text_resend).setOnClickListener{
            initAPI_RequestEmailCode()
        }
    }



    // start timer for resend 2FA email code within user ==> related to initAPI_RequestEmailCode() function
    private fun startTimer() {
        // Counts down 300,000 ms (five minutes) in one-second ticks. The timer is not kept in a
        // field, so each successful request starts a fresh one.
        val timer = object: CountDownTimer(300000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Splits the remaining time into whole minutes and seconds. For example, 185,000
                // ms gives 185 s, shown as 3 min 5 sec.
                val min = (millisUntilFinished / 1000) / 60
                val sec = (millisUntilFinished / 1000) % 60
                findViewById<TextView>(R.id.txt_resend_timer).setText(min.toString()+" min " + sec.toString() + " sec")
            }
            override fun onFinish() {
                findViewById<TextView>(R.id.txt_resend_timer).setVisibility(View.GONE)
                findViewById<TextView>(R.id.text_resend).setVisibility(View.VISIBLE)
            }
        }
        timer.start()
    }


    // resend customer 2FA email code -> related to startTimer() function
    private fun initAPI_RequestEmailCode() {
        // Every path through this request calls hideProgress, in onResponse or in onFailure.
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        apiInterface.twoFA_email_request(customer_id.toInt(), "5")
            .enqueue(object: Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    hideProgress()
                    // Retrofit leaves body() null for non-2xx replies, so an error status only
                    // gets logged here.
                    if (response.body() == null) {
                        Timber.d("response body NULL")
                    } else {
                        try {
                            val response_string = response.body()!!.string()
                            val jsonObj = JSONObject(response_string)
                            Timber.d("Here 2FA email request response -->$jsonObj")
                            // Both fields are read with a cast, so the reply must hold them as
                            // strings.
                            val status = jsonObj["status"] as String
                            val message = jsonObj["message"] as String
                            // Only success changes the UI: it swaps the resend link for the timer
                            // and confirms by dialog. Any other status leaves the screen as it
                            // was.
                            if (status == "success") {
                                findViewById<TextView>(R.id.text_resend).setVisibility(View.GONE)
                                findViewById<TextView>(R.id.txt_resend_timer).setVisibility(View.VISIBLE)
                                startTimer()
                                showDialog_main("tag_button_close_dialog", "", true, "", "2FA Verification code has been sent to your email", "Okay", "")
                            }

                        } catch (ex: JSONException) {
                        } catch (e: IOException) {
                        }
                    }
                }
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    hideProgress()
                    Timber.d("2FA email fail here --> : %s", t.message)
                    if (t is SocketTimeoutException) {
                    } else if (t is ConnectException) {
                    } else {
                    }
                }
            })
    }




    //triggered then click on "Continue" button --> for 2FA code validation
    private fun initAPI_validate_2fa_code() {
        // The loop below strips leading and trailing characters at or below a space, such as
        // spaces, tabs and newlines. For example, "  123456\n" becomes "123456".
        val entered_code = findViewById<EditText>(R.id.valid_enable_code).text.toString()
        var startIndex = 0
        var endIndex = entered_code.length - 1
        var startFound = false
        while (startIndex <= endIndex) {
            // Moves the start index forward until it finds a visible character, then moves the end
            // index back until it finds one too.
            val index = if (startFound == false) startIndex else endIndex
            val match = entered_code[index] <=' '
            if (startFound == false) {
                if (!match) startFound = true else startIndex += 1
            } else {
                if (!match) break
                endIndex -= 1
            }
        }
        // If the input is all blank, startIndex ends past endIndex and this yields "". For
        // example, "  " ends with start 2 and end 1, giving subSequence(2, 2).
        val trimmed_code = entered_code.subSequence(startIndex, endIndex + 1).toString()

        // A blank entry marks the field with an error and sends no request.
        if (trimmed_code.equals("", ignoreCase = true)) {
            findViewById<EditText>(R.id.valid_enable_code).setError("Please enter Authentication code.", null)
            findViewById<EditText>(R.id.valid_enable_code).requestFocus()
            return
        }
        else {
            showProgress()
            Timber.d("Here InitAPIEnabledEmail --> trigger")

            apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
            // The code sent is the field's raw text. Trimming only decides whether the field
            // counts as empty.
            apiInterface.twoFA_validation(customer_id, valid_TwoFA_code_mode,findViewById<EditText>(R.id.valid_enable_code).text.toString())
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        hideProgress()
                        // The HTTP code is logged before the null-body check, so failed replies
                        // still leave a trace.
                        Timber.d("Here 2FA valid code http code --> ${response.code()}")
                        if (response.body() == null) {
                            Timber.d("response body NULL")
                        } else {
                            try {
                                val response_string = response.body()!!.string()
                                val jsonObj = JSONObject(response_string)
                                Timber.d("Here 2FA valid code response -->$jsonObj")
                                // message is read with toString, so a missing or non-string value
                                // does not stop a status dialog from showing.
                                val message = jsonObj["message"].toString()
                                val status = jsonObj["status"] as String
                                if (status == "success") {
                                    val rememberDays = preference.getString("CUSTOMER_REMEMBER_DAYS")
                                    // With no CUSTOMER_REMEMBER_DAYS stored, the user goes
                                    // straight home, no dialog appears and no 2FA remember date is
                                    // saved.
                                    if (rememberDays.isNullOrEmpty()) {
                                        intent_Homepage()
                                    } else {
                                        val current: Date = Calendar.getInstance().time
                                        val rememberDays = preference.getString("CUSTOMER_REMEMBER_DAYS")
                                        val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault())
                                        val endDate = sdf.parse(rememberDays)
                                        val millis_passed = current.time - endDate.time

                                        // a negative difference stores a new 2FA remember date 7 days ahead
                                        if (millis_passed < 0) {
                                            val calendar: Calendar = Calendar.getInstance()
                                            // Seven days from now is what onCreate later compares
                                            // against. A later launch within that week finds a
                                            // future date and skips straight to the home page.
                                            calendar.add(Calendar.DAY_OF_YEAR, 7)
                                            val newdate = calendar.time
                                            // Written with a 24-hour pattern in the default
                                            // locale, while onCreate parses it with the hh pattern
                                            // above.
                                            val dates = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newdate) // add 7 days to current date
                                            preference.putString("CUSTOMER_REMEMBER_DAYS_2FA",dates) //save the new remember date
                                            // Both outcomes show the same dialog, and its tag
                                            // makes onDialogDismiss open the home page.
                                            show_twoFA_enabled_dialog("tag_button_intent_main", "2FA code has been verified succesfully!",true)
                                        } else
                                            show_twoFA_enabled_dialog("tag_button_intent_main", "2FA code has been verified succesfully!",true)
                                    }
                                } else if (status == "fail") {
                                    // Clears the rejected code so the user can type a new one,
                                    // then shows the server's message.
                                    findViewById<EditText>(R.id.valid_enable_code).text.clear()
                                    showDialog_main("tag_button_close_dialog", "",true, "",message, "Okay", "")
                                } else {
                                    // Any status other than success or fail still shows the
                                    // message, with ",,," appended.
                                    showDialog_main("tag_button_close_dialog", "",true, "", "$message,,,","Okay", "")
                                }
                            } catch (ex: JSONException) {
                            } catch (e: IOException) {
                            }
                        }
                    }
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        hideProgress()
                        Timber.d("2FA email fail here --> : %s", t.message)
                        // Network errors are reported to the user with the throwable's own
                        // message.
                        showDialog_main("tag_button_close_dialog", "",true, "",t.message, "Okay", "")
                        if (t is SocketTimeoutException) {
                        } else if (t is ConnectException) {
                        } else {
                        }
                    }
                })

        }
    }


    private fun intent_Homepage() {
        val i = Intent(this@TwoFA_code_Validation, MainActivity::class.java)
        startActivity(i)
        // Closes this screen so the home page replaces it in the back stack.
        finish()
    }

    private fun intent_Login() {
        // Blanks the saved username, password and remember days. CUSTOMER_REMEMBER_DAYS_2FA is
        // left as it was.
        preference.putString("CUSTOMER_USERNAME", "")
        preference.putString("CUSTOMER_PASSWORD","")
        preference.putString("CUSTOMER_REMEMBER_DAYS","")
        val i = Intent(this@TwoFA_code_Validation, Login::class.java)
        startActivity(i)
        finish()
    }

    /**
     * tag_button_close_dialog only closes the dialog, while tag_button_intent_main also leaves for
     * the home page.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_button_close_dialog" -> {
            }
            "tag_button_intent_main" -> intent_Homepage()
        }
    }

    /**
     * The back key is consumed, so this screen can only be left through its buttons or a
     * successful verification.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> return true
            else -> {
                return super.onKeyUp(keyCode, event)
            }
        }
    }

}
