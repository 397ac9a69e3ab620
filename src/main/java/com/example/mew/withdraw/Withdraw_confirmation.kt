/*
 * Shows a pending withdrawal for confirmation, takes the 2FA secret code and sends the withdrawal
 * through Retrofit. onCreate first reads the access code, datetime and customer id from
 * AppPreference. initGUI then fills the amount, address, 2FA mode and gas fee from the launching
 * intent, and every later request reads these fields. In email mode a five-minute countdown hides
 * the resend link, and a resend that succeeds restarts the countdown. A successful withdrawal
 * forwards the server's data to Withdraw_complete, while a "Timeout" failure lowers the stored
 * withdrawal limit locally and forwards a pending result instead.
 */
package com.example.mew.withdraw

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import java.io.IOException
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class Withdraw_confirmation : BaseActivity() {
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    private lateinit var withdraw_amount: String
    private lateinit var withdraw_wallet_address: String
    /**
     * These four fields are set only from the data object of a successful withdraw response, and
     * only intentWithdrawComplete reads them.
     */
    private lateinit var get_withdraw_amount: String
    private lateinit var get_receiver_address: String
    private lateinit var get_reference_no: String
    private lateinit var get_created_date: String
    /**
     * The access code and datetime are passed to ApiClient each time a client is built, for both
     * the email-code request and the withdrawal.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var withdraw_code_mode: String
    private lateinit var withdraw_customer_id: String
    private lateinit var get_gas_fee: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_confirmation)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)

        // These preferences are read before initGUI and before any button can fire, because both
        // API methods use them.
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        withdraw_customer_id = preference.getString("CUSTOMER_ID")


        initGUI()
        // The timer starts in every mode. For non-email modes its container is already hidden by
        // initGUI, so initGUI has to run first.
        startTimer()

        // The on-screen back button returns to Withdraw_mode and finishes this activity, so this
        // screen does not stay on the back stack.
        findViewById<ImageView>(R.id.withdraw_confirm_btn_back).setOnClickListener {
            startActivity(Intent(this, Withdraw_mode::class.java))
            finish()
        }


        findViewById<LinearLayout>(R.id.btn_withdraw_con_cancel).setOnClickListener() {
            startActivity(Intent(this, Withdraw_mode::class.java))
            finish()
        }

        findViewById<TextView>(R.id.withdraw_text_resend).setOnClickListener {
            // request a new email code
            initAPI_RequestEmailCode()
        }

        findViewById<LinearLayout>(R.id.btn_withdraw_con_submit).setOnClickListener() {
            // The input is trimmed, so a code of only spaces counts as empty and shows the field
            // error instead of calling the API.
            val secret_code = findViewById<EditText>(R.id.Con_secretcode).text.toString().trim()
            if (secret_code.equals("")) {
                findViewById<EditText>(R.id.Con_secretcode).error = "Please Enter Secret Code here"
                findViewById<EditText>(R.id.Con_secretcode).requestFocus()
            } else {
                // submit the withdrawal
                initAPI_withdraw()
            }

        }

    }

    private fun initGUI() {
        if (intent.extras == null) {
            var extra = intent.extras
            Timber.d("response extrasextras" + extra)

        } else {
            val extra = intent.extras
            // getString returns a nullable String, and toString() turns a missing key into the
            // text "null" rather than throwing.
            withdraw_amount = extra!!.getString("current_withdraw_Amount").toString()
            withdraw_wallet_address = extra!!.getString("current_withdraw_wallet_address").toString()
            withdraw_code_mode = extra!!.getString("TwoFA_code_mode").toString()
            get_gas_fee = extra!!.getString("current_withdraw_Gas_fee").toString()
        }

        findViewById<TextView>(R.id.confirm_withdraw_amount).text = withdraw_amount
        findViewById<TextView>(R.id.confirm_wallet_address).text = withdraw_wallet_address

        // The mode is compared ignoring case, so "Email" also matches. Any other value, including
        // "null", takes the else branch, which hides both the resend link and the timer container.
        if (withdraw_code_mode.equals("email", true)) {
            findViewById<LinearLayout>(R.id.withdraw_timer_Container).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_instruction1).text = "* Login to your email and check the inbox."
            findViewById<TextView>(R.id.text_instruction2).text = "* Copy the code within time limit"
        } else {
            findViewById<TextView>(R.id.withdraw_text_resend).visibility = View.GONE
            findViewById<LinearLayout>(R.id.withdraw_timer_Container).visibility = View.GONE

        }
    }

    /**
     * The countdown lasts 300000 ms and ticks every 1000 ms. For example, at 185000 ms left,
     * minutes is 185000/60000 = 3 and seconds is 185 % 60 = 5, shown as "3 min 5 sec". Each call
     * starts a new timer object and keeps no reference to it.
     */
    private fun startTimer() {
        findViewById<TextView>(R.id.withdraw_text_resend).visibility = View.GONE
        findViewById<TextView>(R.id.withdraw_txt_resend_timer).visibility = View.VISIBLE


        object : CountDownTimer(300000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val minutes = (millisUntilFinished / (1000 * 60))
                val seconds = (millisUntilFinished / 1000) % 60
                findViewById<TextView>(R.id.withdraw_txt_resend_timer).setText("${minutes} min ${seconds} sec")
            }

            /**
             * When the countdown ends, the resend link comes back so the user can ask for a new
             * code.
             */
            override fun onFinish() {
                findViewById<TextView>(R.id.withdraw_text_resend).visibility = View.VISIBLE
                findViewById<TextView>(R.id.withdraw_txt_resend_timer).visibility = View.GONE
            }
        }.start()
    }

    private fun initAPI_RequestEmailCode() {
        showProgress()
        // A new client is built for each request from the stored access code and datetime.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        // Email 2FA request
        apiInterface.twoFA_email_request(withdraw_customer_id.toInt(), "1")
            .enqueue(object : Callback<ResponseBody> {
                // On a network failure the error is only logged, and the resend link and timer
                // stay as they were.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    hideProgress()
                    Timber.d("2FA email fail here --> : %s", t.message)
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    hideProgress()
                    if (response.body() == null) {
                        Timber.d("response body NULL")
                    } else {
                        try {
                            // The body is read into a string once. The response must be JSON with
                            // a "status" value, and the cast below needs that value to be a JSON
                            // string.
                            var response_text = response.body()!!.string()
                            var responseJsonObj = JSONObject(response_text)

                            Timber.d("Here 2FA email request response -->" + responseJsonObj)
                            val status = responseJsonObj.get("status") as String

                            // Only "success" restarts the countdown and shows the confirmation
                            // dialog. Any other status leaves the screen unchanged.
                            if (status == "success") {
                                findViewById<TextView>(R.id.withdraw_text_resend).visibility = View.GONE
                                findViewById<TextView>(R.id.withdraw_txt_resend_timer).visibility = View.VISIBLE
                                startTimer()
                                // onDialogDismiss in this activity has no branch for this tag, so
                                // dismissing the dialog changes nothing else.
                                showDialog_main(
                                    "tag_button_close_dialog",
                                    "",
                                    true,
                                    "",
                                    "New 2FA Secret code has been sent to your email inbox",
                                    "Okay",
                                    ""
                                )

                            }
                        } catch (e: JSONException) {
                        } catch (e: IOException) {
                        }
                    }
                }
            })

    }

    private fun initAPI_withdraw() {
        showProgress()
        // Unlike the email-code request, this call uses getClientWithTimeOut, and onFailure picks
        // out the timeout case by its message text.
        apiInterface = ApiClient.getClientWithTimeOut(get_Acode, get_datetime).create(ApiInterface::class.java)

        Timber.d("Here withdraw data--> " + withdraw_customer_id)
        Timber.d("Here withdraw data--> " + withdraw_wallet_address)
        Timber.d("Here withdraw data--> " + withdraw_amount)
        Timber.d("Here withdraw data--> " + get_gas_fee)
        Timber.d("Here withdraw data--> " + withdraw_code_mode)
        val secret_code = findViewById<EditText>(R.id.Con_secretcode).text.toString().trim()

        // The arguments go in the order customer id, address, amount, gas fee, secret code, mode.
        // They are passed by position, so they must follow ApiInterface.Withdraw's parameter
        // order.
        var call = apiInterface.Withdraw(
            withdraw_customer_id,
            withdraw_wallet_address,
            withdraw_amount,
            get_gas_fee,
            secret_code,
            withdraw_code_mode
        )

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()
                Timber.d("Here withdraw response http code1 --> " + response.code())

                if (response.body() == null) {
                    Timber.d("response withdraw body NULL")
                } else {
                    try {
                        var response_text = response.body()!!.string()
                        var responseJsonObj = JSONObject(response_text)

                        Timber.d("Here withdraw response --> " + responseJsonObj)
                        Timber.d("Here withdraw response http code --> " + response.code())

                        // The message is read before the status so that a failed withdrawal can
                        // show it. A missing key throws JSONException, which the catch below
                        // absorbs.
                        val response_message = responseJsonObj.get("message").toString()
                        val status = responseJsonObj.get("status") as String

                        if (status == "success") {
                            // The success data is stored in fields before intentWithdrawComplete
                            // is called, because that method builds its intent only from these
                            // fields.
                            var dataObj = responseJsonObj.getJSONObject("data")
                            get_reference_no = dataObj.get("reference_no").toString()
                            get_receiver_address = dataObj.get("receiver_address").toString()
                            get_withdraw_amount = dataObj.get("withdraw_amount").toString()
                            get_created_date = dataObj.get("created_date").toString()

                            intentWithdrawComplete()

                        } else {
                            // display response message here
                            showDialog_main("tag_button_request_backMain", "", true, "", response_message, "OK", "")
                        }

                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("Response withdraw fail message here --> : %s", t.message)
                // Only a failure whose message equals "Timeout", ignoring case, goes to the
                // pending screen. A null message gives false here, and any other failure only logs
                // and stays on this screen.
                if (t.message.equals("Timeout", true)) {
                    intentWithdrawCompleteTimeOut()
                }
            }
        })


    }

    private fun intentWithdrawMain() {
        var myIntent = Intent(this, Withdraw_main::class.java)
        startActivity(myIntent)
        finish()
    }


    // The request timed out: treat the withdrawal as pending and deduct the amount from the stored limit
    private fun intentWithdrawCompleteTimeOut() {

        // The 2FA mode decides which stored limit is lowered: the EA limit for email, the GA limit
        // for every other mode.
        if (withdraw_code_mode.equals("email", true)) {
            // update EA limit

            val get_Ea_limit = preference.getString("CUSTOMER_WITHDRAWAL_EA_LIMIT")
            var currentLimit = get_Ea_limit!!.toFloat()
            var withdrawAmount = withdraw_amount.toFloat()
            // The float result is stored without a trailing ".0". For example, a limit of "500"
            // minus "100" gives "400.0", which splits into "400" and "0" and is stored as "400". A
            // limit of "500" minus "120.5" gives "379.5", which is stored as it is.
            var newEALimit = (currentLimit - withdrawAmount).toString()

            // store without a trailing ".0"
            if((newEALimit.split(".").get(1)).length == 1 && newEALimit.split(".").get(1).equals("0")) {
                preference.putString("CUSTOMER_WITHDRAWAL_EA_LIMIT", newEALimit.split(".").get(0))
                Timber.d("response newLimit2 " + newEALimit.split(".").get(0))
            }else {
                preference.putString("CUSTOMER_WITHDRAWAL_EA_LIMIT", newEALimit)
                Timber.d("response newLimit2 " + newEALimit)
            }


        } else {
            // update GA limit
            val get_Ga_limit = preference.getString("CUSTOMER_WITHDRAWAL_GA_LIMIT")
            // The same arithmetic and ".0" trimming as the EA branch, applied to the GA limit key.
            var currentLimit = get_Ga_limit!!.toFloat()
            var withdrawAmount = withdraw_amount.toFloat()
            var newGALimit = (currentLimit - withdrawAmount).toString()

            if((newGALimit.split(".").get(1)).length == 1 && newGALimit.split(".").get(1).equals("0")){
                Timber.d("response newLimit3 " + newGALimit.split(".").get(0))
                preference.putString("CUSTOMER_WITHDRAWAL_GA_LIMIT", newGALimit.split(".").get(0))

            }else {
                Timber.d("response newLimit3 " + newGALimit)
                preference.putString("CUSTOMER_WITHDRAWAL_GA_LIMIT", newGALimit)
            }
        }

        // The pending result passes the address and amount the user entered. Since no server data
        // came back, "Processing.." stands in for the reference number and date.
        var myIntent = Intent(this, Withdraw_complete::class.java)
        myIntent.putExtra("response_status", "Pending")
        myIntent.putExtra("reference_no", "Processing..")
        myIntent.putExtra("receiver_address", withdraw_wallet_address)
        myIntent.putExtra("withdraw_amount", withdraw_amount)
        myIntent.putExtra("created_date", "Processing..")
        startActivity(myIntent)
        finish()
    }

    private fun intentWithdrawComplete() {

        // The success screen shows the values the server returned, not the values the user
        // entered.
        var myIntent = Intent(this, Withdraw_complete::class.java)
        myIntent.putExtra("response_status", "success")
        myIntent.putExtra("reference_no", get_reference_no)
        myIntent.putExtra("receiver_address", get_receiver_address)
        myIntent.putExtra("withdraw_amount", get_withdraw_amount)
        myIntent.putExtra("created_date", get_created_date)
        startActivity(myIntent)
        finish()
    }

    /**
     * The backMain tag comes from the dialog shown when a withdrawal fails. It clears the code
     * field so a new code can be typed in. The Proceed tag goes to the success screen using the
     * stored response fields.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_Proceed_complete") {
            intentWithdrawComplete()
        } else if (requestTag == "tag_button_request_backMain") {
            findViewById<EditText>(R.id.Con_secretcode).setText("")
        }

    }

    /**
     * The hardware back key, on key up, sends the user to Withdraw_mode just like the on-screen
     * back button. It returns true to consume the event; all other keys go to the default
     * handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, Withdraw_mode::class.java))
            finish()
            true
        } else super.onKeyUp(keyCode, event)
    }
}
