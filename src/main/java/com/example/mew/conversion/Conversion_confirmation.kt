/*
 * Shows a conversion for the user to confirm and then submits it with a two-factor secret code.
 * onCreate reads the access code, date-time and customer id from AppPreference, and reads the
 * conversion details from the intent extras. It fills the summary views and shows or hides the
 * email-code timer controls by 2FA mode. Submitting calls the Conversion API; on success the
 * response fields are stored on the activity and handed to Conversion_complete by intentComplete.
 * Resending the email code starts a five-minute countdown that keeps the resend link hidden until
 * it ends, and cancel or Back returns to Conversion_mode.
 */
package com.example.mew.conversion

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import timber.log.Timber

class Conversion_confirmation : BaseActivity() {
    private lateinit var preference: AppPreference

    private lateinit var apiInterface: ApiInterface

    /**
     * get_Acode and get_datetime are passed to ApiClient for every request this screen builds;
     * customer_id is sent as text to Conversion but parsed to Int for the email-code request.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String

    /**
     * These conversion_ fields are assigned only when the intent carries extras, so the screen
     * must be started with them before the code below onCreate's extras block reads them.
     */
    private lateinit var conversion_authType:String
    private lateinit var response_Reference:String
    private lateinit var conversion_Application_type:String
    private lateinit var conversion_Edcoin_Amount:String
    private lateinit var conversion_Edpoints_Amount:String
    /**
     * The response_ fields are filled only by a successful Conversion response and are read only
     * by intentComplete.
     */
    private lateinit var response_dateTime:String
    private lateinit var response_converted_amount:String
    private lateinit var response_Edcoin_amount:String
    private lateinit var response_account_name:String
    private lateinit var response_app_type:String
    private lateinit var conversion_Reference:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion_confirmation)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        val extras = intent.extras
        if (extras == null) {
            Timber.d("response extrasextras" + extras)
        } else {
            // Calling toString on a missing extra yields the text "null" rather than a null value,
            // so absent keys pass through as that string.
            conversion_authType = extras.getString("TwoFA_code_mode").toString()
            conversion_Application_type = extras.getString("Application_type").toString()

            // Application_type must be integer text, because toInt throws NumberFormatException
            // otherwise.
            if(conversion_Application_type.toInt() == 0){
                conversion_Reference  = extras.getString("Reference").toString()
            }else{
                conversion_Reference  = extras.getString("Reference").toString()
            }

            conversion_Edcoin_Amount  = extras.getString("Edcoin_Amount").toString()
            conversion_Edpoints_Amount  = extras.getString("Edpoints_Amount").toString()

        }

        //set timer gone/visible according to 2FA mode
        if (conversion_authType.equals("email", ignoreCase = true)) {
            findViewById<LinearLayout>(R.id.conversion_timer_container).visibility = View.VISIBLE
            val text_instruction1 = findViewById<TextView>(R.id.text_instruction1)
            text_instruction1.setText("* Login to your email and check the inbox regarding Request 2FA Transaction.")
            val text_instruction2 = findViewById<TextView>(R.id.text_instruction2)
            text_instruction2.setText("* Copy the code within time limit")
        } else {
            // In any mode other than email, the resend link is hidden along with the timer, so no
            // email-code request can be started from this screen.
            findViewById<TextView>(R.id.con_text_resend).visibility = View.GONE
            findViewById<LinearLayout>(R.id.conversion_timer_container).visibility = View.GONE
        }

        findViewById<TextView>(R.id.confirm_reference).setText(conversion_Reference)
        findViewById<TextView>(R.id.confirm_EPamount).setText(conversion_Edcoin_Amount)
        findViewById<TextView>(R.id.confirm_converted_amount).setText(conversion_Edpoints_Amount)

        // Only the value 1 is labelled EDPoints; every other integer, including 0, is labelled
        // EDPay.
        if(conversion_Application_type.toInt() == 1){
            findViewById<TextView>(R.id.confirm_appType).setText("EDPoints")
        }else{
            findViewById<TextView>(R.id.confirm_appType).setText("EDPay")
        }

        // Submit sends whatever is in the secret-code field at that moment, including an empty
        // string.
        findViewById<LinearLayout>(R.id.btn_coversion_submit).setOnClickListener {
            initAPI_Conversion()

        }

        findViewById<TextView>(R.id.con_text_resend).setOnClickListener {
            initAPI_RequestEmailCode()
        }

        // The dialog is given the tag "tag_button_Back", which onDialogDismiss maps to intentBack.
        findViewById<LinearLayout>(R.id.btn_conversion_cancel).setOnClickListener {
            showDialog_main(
                "tag_button_close_dialog",
                "tag_button_Back",
                true,
                "", "Are you sure you want to cancel Conversion transaction ?",
                "No",
                "Yes"
            )
        }
    }

    /**
     * Fetches a time limit from the server and hands its minutes and seconds to startSystemTimer;
     * a non-success status, a JSON or IO error, or a network failure only ends the call.
     */
    fun initGetSystemDateTime() {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call: Call<ResponseBody> = apiInterface.getSystemDateTime()

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    val stringData = response.body()!!.string()
                    val jsonResponse = JSONObject(stringData)
                    Timber.d("Here request response -->" + jsonResponse)
                    val status = jsonResponse.get("status") as String
                    if (status == "success") {
                        val time_limit = jsonResponse.getJSONObject("time_limit")
                        val minutes = time_limit.get("minutes").toString()
                        val seconds = time_limit.get("seconds").toString()
                        startSystemTimer(minutes, seconds)

                    } else if (status.equals("fail")) {

                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("fail here --> : %s", t.message)

                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }

            }
        })
    }

    private fun startSystemTimer(minutes: String, seconds: String) {
        // For example, minutes "4" and seconds "30" build "00:4:30", which parses in UTC to 270000
        // ms from the epoch, and that value is the countdown length.
        val myTime = "00:$minutes:$seconds"

        val timeFormat = SimpleDateFormat("hh:mm:ss", Locale.getDefault())
        // Parse in UTC so the result is the plain duration in milliseconds
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = timeFormat.parse(myTime)

        // The timer ticks every 1000 ms until date.time milliseconds have passed.
        val countDownTimer = object : CountDownTimer(date.time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Splits the remaining millis into whole minutes and leftover seconds; for
                // example, millisUntilFinished = 125000 gives 2 min 5 sec.
                val min = millisUntilFinished / (1000 * 60)
                val sec = millisUntilFinished % (1000 * 60) / 1000
                findViewById<TextView>(R.id.countdown_timer).setText("" + min + " min " + sec + " sec")
            }

            // When the timer finishes, it clears the label and asks the server again, and each
            // successful answer starts a new timer, so the cycle continues while the server keeps
            // returning success.
            override fun onFinish() {
                findViewById<TextView>(R.id.countdown_timer).setText("")
                initGetSystemDateTime()
            }
        }
        countDownTimer.start()
    }

    /**
     * Runs a fixed 300000 ms (five-minute) countdown on the resend label, and at the end swaps the
     * label for the resend link so another code can be requested.
     */
    private fun startTimer() {
        val countDownTimer = object : CountDownTimer(300000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 299000 ms left shows "4 min 59 sec".
                val min = millisUntilFinished / (1000 * 60)
                val sec = millisUntilFinished % (1000 * 60) / 1000
                val con_txt_resend_timer = findViewById<TextView>(R.id.con_txt_resend_timer)
                con_txt_resend_timer.text = "" + min + " min " + sec + " sec"
            }

            override fun onFinish() {
                val timer = findViewById<TextView>(R.id.con_txt_resend_timer)
                timer.visibility = View.GONE
                val resendLink = findViewById<TextView>(R.id.con_text_resend)
                resendLink.visibility = View.VISIBLE
            }
        }
        countDownTimer.start()
    }

    /**
     * Asks the server to email a new 2FA code for this customer; customer_id.toInt() throws if the
     * stored id is not integer text, and "2" is passed as the second argument as is.
     */
    private fun initAPI_RequestEmailCode() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call: Call<ResponseBody> = apiInterface.twoFA_email_request(customer_id.toInt(), "2")

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                // The progress indicator is hidden before the body check, so it closes on every
                // response, including an empty one.
                hideProgress()

                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val stringData = response.body()!!.string()
                    val jsonResponse = JSONObject(stringData)
                    Timber.d("Here 2FA email request response -->" + jsonResponse)
                    val status = jsonResponse.get("status") as String
                    if (status == "success") {

                        // On success the resend link is hidden and the countdown label is shown
                        // before startTimer runs, so the link cannot be tapped again until
                        // onFinish restores it.
                        val con_text_resend = findViewById<TextView>(R.id.con_text_resend)
                        con_text_resend.visibility = View.GONE

                        val timer = findViewById<TextView>(R.id.con_txt_resend_timer)
                        timer.visibility = View.VISIBLE

                        startTimer()

                        showDialog_main(
                            "tag_button_close_dialog",
                            "",
                            true,
                            "", "New 2FA Secret code has been sent to your email inbox",
                            "Okay",
                            ""
                        )

                    } else if (status.equals("fail")) {

                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)

                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }

            }
        })
    }

    /**
     * Unlike the other two requests, this one builds its client with getClientWithTimeOut.
     */
    private fun initAPI_Conversion() {
        showProgress()
        apiInterface = ApiClient.getClientWithTimeOut(get_Acode, get_datetime).create(ApiInterface::class.java)
        // Surrounding whitespace is trimmed from the code before it is sent.
        val secret_code: String = findViewById<EditText>(R.id.Conversion_secretcode).getText().toString().trim()

        // Arguments are passed positionally, so their order has to follow the Conversion
        // declaration in ApiInterface.
        val call: Call<ResponseBody> = apiInterface.Conversion(
            customer_id,
            conversion_Edcoin_Amount,
            conversion_Reference,
            conversion_Application_type,
            secret_code,
            conversion_authType
        )

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                hideProgress()
                Timber.d("Here conversion response http code --> " + response.code())

                // Retrofit leaves body() null for non-2xx responses, so those are only logged and
                // the screen stays as it was, with no dialog.
                if (response.body() == null) {
                    Timber.d("response withdraw body NULL")
                    return
                }

                try {
                    val stringData = response.body()!!.string()
                    val jsonResponse = JSONObject(stringData)
                    Timber.d("Here conversion response --> " + jsonResponse)

                    // The message is read before the status so both branches can show it; if the
                    // key is missing, get throws JSONException, which is caught and ignored.
                    val message = jsonResponse.get("message").toString()
                    val status = jsonResponse.get("status") as String
                    if (status == "success") {
                        val data = jsonResponse.getJSONObject("data")
                        // Each data field is cast to String, so every one of them must be present
                        // as a JSON string before intentComplete is reached.
                        response_Reference = data.get("reference_no") as String
                        response_dateTime = data.get("date_time") as String
                        response_converted_amount = data.get("converted_amount") as String
                        response_Edcoin_amount = data.get("edcoin_amount") as String
                        response_account_name = data.get("account_name") as String
                        response_app_type = data.get("app_type") as String

                        intentComplete()

                    } else {
                        // Error code ED52 gets a dialog titled "Insufficient Balance"; any other
                        // code shows the server message with no title.
                        val error_code = jsonResponse.get("error_code") as String
                        if (error_code.equals("ED52")) {
                            showDialog_main(
                                "",
                                "tag_button_close_dialog",
                                true,
                                "Insufficient Balance",
                                message,
                                "",
                                "Okay"
                            )
                        } else {
                            showDialog_main("", "tag_button_close_dialog", true, "", message, "", "Okay")
                        }
                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                // A transport failure shows the throwable's message directly in the dialog.
                showDialog_main("", "tag_button_close_dialog", true, "", t.message, "", "Okay")

                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }

            }
        })
    }

    // Return to the conversion mode screen
    private fun intentBack() {
        // Finishing after starting Conversion_mode takes this screen off the back stack.
        startActivity(Intent(this, Conversion_mode::class.java))
        this.finish()
    }

    private fun intentComplete() {
        // The six response values are passed as extras whose keys equal their field names.
        val intent = Intent(this, Conversion_complete::class.java)
        intent.putExtra("response_Reference",response_Reference)
        intent.putExtra("response_dateTime",response_dateTime)
        intent.putExtra("response_converted_amount",response_converted_amount)
        intent.putExtra("response_Edcoin_amount",response_Edcoin_amount)
        intent.putExtra("response_account_name",response_account_name)
        intent.putExtra("response_app_type",response_app_type)

        startActivity(intent)
        this.finish()
    }

    /**
     * Routes dialog tags to navigation; the close tag only evaluates a comparison, so dismissing
     * that dialog just closes it, and unmatched tags such as "" do nothing.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_button_Back" -> intentBack()
            "tag_button_next_dialog" -> intentComplete()
            "tag_button_close_dialog" -> requestTag == "tag_button_close_dialog"
        }
    }

    /**
     * Back on key-up goes straight to Conversion_mode without the cancel dialog, and returning
     * true consumes the key so the default back handling does not also run.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                intentBack()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
