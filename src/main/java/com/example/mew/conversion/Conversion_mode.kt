/*
 * Lets the user turn an EDCOIN amount into EDPOINTS for a recipient chosen by EDA number or by
 * phone number, then hands off to a two-factor confirmation screen. onCreate reads credentials and
 * the wallet balance from AppPreference, starts requests for the server time window, the rate and
 * the user's 2FA flags, and wires the views. An amount goes from the filtered EDC_amount field
 * through a balance check into initComputationAPI, whose reply fills the receive fields.
 * Recipients are checked through Conversion_check_EDAandNumber. EpStatus and EdaStatus record
 * whether the current amount and EDA number have passed the server, and they switch between the
 * dark and orange buttons.
 */
package com.example.mew.conversion

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.TwoFA.TwoFA_main
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.io.IOException
import java.math.BigDecimal
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern

/**
 * Calls BaseActivity's showProgress and hideProgress around requests and showDialog_main for
 * messages, and overrides onDialogDismiss to react to the tags it passes.
 */
class Conversion_mode : BaseActivity() {

    /**
     * Access code and datetime read in onCreate; every request method builds its client from this
     * pair, so both must be set before any init call runs.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    /**
     * Sent with every request; initTwoFAstatus and initAPI_RequestEmailCode parse it as an
     * integer, so it must hold only digits.
     */
    private lateinit var customer_id: String
    /**
     * Balance text as stored, or empty when missing; it is shown in the header, copied by the max
     * button and split for the balance check.
     */
    private lateinit var walletBalance: String
    /**
     * Trimmed EDA or phone number taken when a 2FA button passes validation, and later sent on as
     * the Reference extra.
     */
    private lateinit var verification_number: String
    /**
     * Overwritten with a fresh client by each request method; every enqueue keeps its own Call, so
     * requests that overlap don't depend on this field afterwards.
     */
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    /**
     * Raw verified flags from the 2FA status call; they stay uninitialized if that call fails or
     * hasn't answered yet, and the check methods then treat 2FA as not enabled.
     */
    private lateinit var twoFA_google_auth: String
    private lateinit var twoFA_email_auth: String
    /**
     * Whole and fractional text of walletBalance, compared against the input in the calculate
     * handler and callingAPI.
     */
    private lateinit var balance_whole: String
    private lateinit var balance_decimal: String
    /**
     * 1 while the EDA tab is active and 0 for the phone tab; it picks the validation path and is
     * sent to the verification endpoint.
     */
    private var app_type = 1
    /**
     * Timer parts in milliseconds, recomputed each time startSystemTimer runs.
     */
    private var minMillis: Long = 0
    private var secMillis: Long = 0
    private var totalMillis: Long = 0
    /**
     * True only after a successful computation for the current amount; any edit of the amount
     * clears it.
     */
    private var EpStatus: Boolean = false
    /**
     * True only after initCheckEDAAPI succeeds for the current EDA text; any edit of that field
     * clears it, and the 2FA buttons on the EDA tab won't proceed without it.
     */
    private var EdaStatus: Boolean = false
    /**
     * Most recent countdown, kept so onDestroy can cancel it.
     */
    private var systemTimer: CountDownTimer? = null

    /**
     * Preferences are read before the requests because every init method needs get_Acode,
     * get_datetime and customer_id. The four requests run asynchronously, so their callbacks may
     * arrive in any order after initGUI has wired the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion_mode)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        // A missing balance becomes an empty string, so the lateinit field always gets a non-null
        // value before the split below.
        if (preference.getString("wallet_balance").isNullOrEmpty()) {
            walletBalance = ""
        } else {
            walletBalance = preference.getString("wallet_balance")
        }

        val EDC_balance: TextView = findViewById(R.id.edc_balance)
        EDC_balance.text = "Balance : " + walletBalance

        // Splits on the first dot, e.g. "250.5" gives "250" and "5", while "300" gives "300" and
        // an empty decimal through getOrElse.
        balance_whole = walletBalance.split(".")[0]
        balance_decimal = walletBalance.split(".").getOrElse(1) { "" }

        // API request call
        initGetSystemDateTime()
        initGetRate()
        initGUI()
        initTwoFAstatus()


    }


    /**
     * Resets the result labels and installs every listener. The tab buttons only change app_type
     * and visibility; the 2FA buttons, the calculate button and the verify link start the network
     * flows.
     */
    private fun initGUI() {

        val textEDCReceive: TextView = findViewById(R.id.edc_receive_amount)
        textEDCReceive.text = "0.00"
        // The figure without bonus and the bonus start blank until a computation succeeds.
        val textEP: TextView = findViewById(R.id.ep_amount)
        textEP.text = ""
        val textBonus: TextView = findViewById(R.id.bonus_amount)
        textBonus.text = ""


        // ---------------------------------------------- btn back conver_main ----------------------------------------------
        val btn_back_conver_main = findViewById<ImageView>(R.id.btn_back_conver_main)
        btn_back_conver_main.setOnClickListener { v: View? -> intentBack() }

        // ---------------------------------------------- btn EDPOINTS ----------------------------------------------
        val btn_edpoints = findViewById<LinearLayout>(R.id.btn_edpoints)
        // Shows the EDA input and hides the phone input. Neither field nor EdaStatus is cleared,
        // so a number verified earlier stays verified after switching tabs.
        btn_edpoints.setOnClickListener { v: View? ->

            findViewById<TextView>(R.id.txt_inputLabel).text = "EDA Number"
            findViewById<LinearLayout>(R.id.enter_eda_box).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.enter_number_box).visibility = View.GONE

            //change button, which side active
            //background change
            findViewById<LinearLayout>(R.id.btn_edpoints).setBackgroundResource(R.drawable.solid_rounded_gray)
            findViewById<LinearLayout>(R.id.btn_edpay).setBackgroundResource(R.drawable.rounded_line_corner)

            //for sending app type variable for retrieve data reason
            app_type = 1 //<<<< ---------------------- APP TYPE INDICATOR FOR EDPOINTS
        }

        // ---------------------------------------------- btn EDPAY ----------------------------------------------
        val btn_edpay = findViewById<LinearLayout>(R.id.btn_edpay)
        // Mirror of the EDA tab: shows the phone input and sets app_type to 0, which sends later
        // 2FA taps through initCheck_verification_API.
        btn_edpay.setOnClickListener { v: View? ->

            findViewById<TextView>(R.id.txt_inputLabel).text = "Phone number"
            findViewById<LinearLayout>(R.id.enter_eda_box).visibility = View.GONE
            findViewById<LinearLayout>(R.id.enter_number_box).visibility = View.VISIBLE

            //change button, which side active
            //background change
            findViewById<LinearLayout>(R.id.btn_edpay).setBackgroundResource(R.drawable.solid_rounded_gray)
            findViewById<LinearLayout>(R.id.btn_edpoints).setBackgroundResource(R.drawable.rounded_line_corner)

            //for sending app type variable for retrieve data reason
            app_type = 0 //<<<< ---------------------- APP TYPE INDICATOR FOR EDPAY
        }

        // ---------------------------------------------- 2fa Authentication
        // ---------------------------------------------- Email Authentication ----------------------------------------------
        val email_auth_btn = findViewById<LinearLayout>(R.id.conversion_btn_email_auth)
        // The recipient is checked first, then the amount; an amount of just "." is rejected here
        // because the decimal filter lets a lone dot through. On the EDA tab the number must
        // already be verified through the verify link, while on the phone tab it is verified now
        // and the 2FA step follows only on success.
        email_auth_btn.setOnClickListener { v: View? ->
            preference.putString(
                "last_activity", "Conversion"
            )
            if (app_type == 1) {
                if (findViewById<EditText>(R.id.edittext_EDA).text.toString().trim { it <= ' ' }.equals("")) {
                    findViewById<EditText>(R.id.edittext_EDA).error = "Please enter EDA Number"
                    findViewById<EditText>(R.id.edittext_EDA).requestFocus()
                } else if (findViewById<EditText>(R.id.EDC_amount).text.toString().trim { it <= ' ' }.equals("")
                    || findViewById<EditText>(R.id.EDC_amount).text.toString().trim() == "."
                ) {
                    findViewById<EditText>(R.id.EDC_amount).error =
                        "Please enter the amount of EDC you would like to convert into EDPOINTS"
                    findViewById<EditText>(R.id.EDC_amount).requestFocus()
                } else {
                    verification_number =
                        findViewById<EditText>(R.id.edittext_EDA).text.toString().trim()

                    // When not verified, the dialog repeats the last failure message kept in the
                    // hidden EDA_result, or a generic prompt if none was stored.
                    if (EdaStatus) {
                        checkEmailStatus()
                    } else {
                        if (findViewById<TextView>(R.id.EDA_result).text.toString() != "") {
                            dialogEDA(findViewById<TextView>(R.id.EDA_result).text.toString())
                        } else {
                            dialogEDA("Please verify EDA Number")
                        }
                    }
                }
            } else {
                // Phone tab: an empty field fails here, but a field holding only the prefix
                // passes, since the prefix is never empty.
                if (findViewById<EditText>(R.id.edittext_Number).text.toString().trim { it <= ' ' }.equals("")) {
                    findViewById<EditText>(R.id.edittext_Number).error = "Please enter Phone Number"
                    findViewById<EditText>(R.id.edittext_Number).requestFocus()
                } else if (findViewById<EditText>(R.id.EDC_amount).text.toString().trim { it <= ' ' }.equals("")
                    || findViewById<EditText>(R.id.EDC_amount).text.toString().trim() == ".") {
                    findViewById<EditText>(R.id.EDC_amount).error =
                        "Please enter the amount of EDC you would like to convert into EDPOINTS"
                    findViewById<EditText>(R.id.EDC_amount).requestFocus()
                } else {
                    verification_number =
                        findViewById<EditText>(R.id.edittext_Number).text.toString().trim()

                    // The 1 tells the verification callback to go on to checkEmailStatus; the
                    // Google button passes 2.
                    initCheck_verification_API(verification_number, 1)
                }
            }
        }
        // ---------------------------------------------- Google Authentication ----------------------------------------------
        val google_auth_btn = findViewById<LinearLayout>(R.id.conversion_btn_google_auth)
        // Same checks as the email button; it differs only in ending at checkGoogleStatus and
        // passing 2 to the verification call.
        google_auth_btn.setOnClickListener { v: View? ->
            preference.putString(
                "last_activity", "Conversion"
            )
            if (app_type == 1) {
                if (findViewById<EditText>(R.id.edittext_EDA).text.toString().trim { it <= ' ' }.equals("")) {
                    findViewById<EditText>(R.id.edittext_EDA).error = "Please enter EDA Number"
                    findViewById<EditText>(R.id.edittext_EDA).requestFocus()
                } else if (findViewById<EditText>(R.id.EDC_amount).text.toString().trim { it <= ' ' }.equals("")
                    || findViewById<EditText>(R.id.EDC_amount).text.toString().trim() == "."
                ) {
                    findViewById<EditText>(R.id.EDC_amount).error =
                        "Please enter the amount of EDC you would like to convert into EDPOINTS"
                    findViewById<EditText>(R.id.EDC_amount).requestFocus()
                } else {
                    verification_number =
                        findViewById<EditText>(R.id.edittext_EDA).text.toString().trim()

                    if (EdaStatus) {
                        checkGoogleStatus()
                    } else {
                        if (findViewById<TextView>(R.id.EDA_result).text.toString() != "") {
                            dialogEDA(findViewById<TextView>(R.id.EDA_result).text.toString())
                        } else {
                            dialogEDA("Please verify EDA Number")
                        }
                    }
                }
            } else {
                if (findViewById<EditText>(R.id.edittext_Number).text.toString().trim { it <= ' ' }.equals("")) {
                    findViewById<EditText>(R.id.edittext_Number).error = "Please enter Phone Number"
                    findViewById<EditText>(R.id.edittext_Number).requestFocus()
                } else if (findViewById<EditText>(R.id.EDC_amount).text.toString().trim { it <= ' ' }.equals("")
                    || findViewById<EditText>(R.id.EDC_amount).text.toString().trim() == ".") {
                    findViewById<EditText>(R.id.EDC_amount).error =
                        "Please enter the amount of EDC you would like to convert into EDPOINTS"
                    findViewById<EditText>(R.id.EDC_amount).requestFocus()
                } else {
                    verification_number =
                        findViewById<EditText>(R.id.edittext_Number).text.toString().trim()

                    initCheck_verification_API(verification_number, 2)
                }
            }
        }


        // ---------------------------------------------- Number filter ----------------------------------------------
        val edittext_Number = findViewById<EditText>(R.id.edittext_Number)
        // The field starts with the prefix and the cursor after it, so the user types only the
        // rest of the number.
        edittext_Number.setText("+234")
        Selection.setSelection(edittext_Number.text, edittext_Number.text.length)
        // Both callbacks put the prefix back if it was deleted or edited. Calling setText inside
        // the watcher fires it again, but the new text starts with "+234", so the nested pass
        // changes nothing and the recursion stops.
        edittext_Number.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!s.toString().startsWith("+234")) {
                    edittext_Number.setText("+234 ")
                    Selection.setSelection(edittext_Number.text, edittext_Number.text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (!s.toString().startsWith("+234")) {
                    edittext_Number.setText("+234")
                    Selection.setSelection(edittext_Number.text, edittext_Number.text.length)
                }
            }
        })

        // ---------------------------------------------- EDC Amount field ----------------------------------------------
        val EDC_amount = findViewById<EditText>(R.id.EDC_amount)
        EDC_amount.setOnClickListener {
            EDC_amount.requestFocus()
        }


        // ---------------------------------------------- Calculate button ----------------------------------------------
        val calculate_btn = findViewById<LinearLayout>(R.id.calculate_btn)
        // Each tap disables the button for three seconds, so rapid taps can't queue duplicate rate
        // and computation requests.
        calculate_btn.setOnClickListener { v: View? ->
            calculate_btn.isEnabled = false
            Handler().postDelayed({ calculate_btn.isEnabled = true }, 3000)
            var input_amount: String
            val formatter = DecimalFormat("#,##0.00")
            input_amount = findViewById<EditText>(R.id.EDC_amount).text.toString().trim()
            if (input_amount == "" || input_amount == ".") {
                findViewById<EditText>(R.id.EDC_amount).error = "Please enter the valid EDCOIN amount"
                findViewById<EditText>(R.id.EDC_amount).requestFocus()
            } else {
                // Formatting with two fixed decimals guarantees the dot that the split below
                // relies on: "1234.5" becomes "1,234.50", loses its comma and splits into "1234"
                // and "50".
                input_amount = formatter.format(input_amount.toDouble())
                input_amount = input_amount.replace(",", "")

                // check if input amount is equal or below than balance
                val current_amount = input_amount.split(*charArrayOf('.')).toTypedArray()
                val input_amount_whole = current_amount[0]
                val input_amount_decimal = current_amount[1]
                val input_amount_whole_length = input_amount_whole.length

                // Digit-count pre-check: a whole part with more digits than the balance's is
                // rejected here, e.g. 1000 against a balance of 250 (4 digits against 3). Equal or
                // shorter lengths go on to the numeric comparison in callingAPI.
                if (input_amount_whole_length <= balance_whole.length) {
                    callingAPI(
                        input_amount_whole.toInt(),
                        input_amount_decimal.toInt(),
                        input_amount
                    )
                } else {
                    // The limit message goes into edc_status without its title view, and the
                    // receive amount is blanked so no stale result stays visible.
                    findViewById<TextView>(R.id.edc_status).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.edc_status).text = "The EDCOIN amount cannot exceed the balance amount"
                    findViewById<TextView>(R.id.edc_receive_amount).text = ""
                }
            }
        }


        // restrict the EDCOIN amount input format
        EDC_amount.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter())
        // Any edit invalidates the previous result: EpStatus is cleared, the messages and receive
        // amount are emptied, and the dark button replaces the orange one until a new computation
        // succeeds.
        EDC_amount.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                EpStatus = false
                findViewById<TextView>(R.id.edc_status).visibility = View.GONE
                findViewById<TextView>(R.id.edc_status_title).visibility = View.GONE
                findViewById<TextView>(R.id.edc_receive_amount).text = ""

                findViewById<LinearLayout>(R.id.button_dark).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.button_orange).visibility = View.GONE
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        })

        //                                      --------------- EDA Number field -------------------
        findViewById<EditText>(R.id.edittext_EDA).addTextChangedListener(object : TextWatcher {
            // Editing the number drops its verification and the stored failure message; the button
            // pair is then chosen by EpStatus alone.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                EdaStatus = false
                findViewById<TextView>(R.id.EDA_result).visibility = View.GONE
                findViewById<TextView>(R.id.EDA_result).text = ""

                if (EpStatus) {
                    findViewById<LinearLayout>(R.id.button_dark).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.button_orange).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.button_dark).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.button_orange).visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        })

        //                                      --------------- Verify EDA Web Service -------------------
        val verify_eda = findViewById<TextView>(R.id.verify_eda)
        // Only emptiness is checked here, and the text is sent as typed, without the trimming the
        // 2FA buttons apply.
        verify_eda.setOnClickListener { v: View? ->

            if (findViewById<EditText>(R.id.edittext_EDA).text.toString() == "") {
                findViewById<EditText>(R.id.edittext_EDA).error = "Please enter EDA Number"
                findViewById<EditText>(R.id.edittext_EDA).requestFocus()
            } else {
                initCheckEDAAPI(findViewById<EditText>(R.id.edittext_EDA).text.toString())
            }
        }

        // ---------------------------------------------- max EDC Amount  ----------------------------------------------
        val btn_max_edc = findViewById<ImageView>(R.id.btn_max_edc)
        // setText runs the field's input filters, so a balance with more than two decimals is
        // rejected by DecimalDigitsInputFilter and leaves the field empty; an accepted value also
        // fires the amount watcher, clearing any earlier result.
        btn_max_edc.setOnClickListener {
            val EDC_amount = findViewById<EditText>(R.id.EDC_amount)
            EDC_amount.setText(walletBalance)
        }
    }

    /**
     * Asks the server for the remaining time window and starts a countdown from it. A missing
     * body, a non-success status or a parse error leaves no new timer running. It runs once from
     * onCreate and again from each timer's onFinish, which chains the countdowns.
     */
    private fun initGetSystemDateTime() {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java
        )
        val call = apiInterface.getSystemDateTime()
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val jsonResponse = response.body()!!.string()
                    val jsonObject = JSONObject(jsonResponse)
                    Timber.d("Here request response -->$jsonObject")
                    val status = jsonObject["status"] as String
                    if (status == "success") {
                        val timeLimit = jsonObject.getJSONObject("time_limit")
                        // Values are read through toString, so a JSON number and a numeric string
                        // both parse, e.g. 2 or "2".
                        val minutes =
                            timeLimit["minutes"].toString().toInt()
                        val seconds =
                            timeLimit["seconds"].toString().toInt()
                        startSystemTimer(minutes, seconds)
                    } else if (status == "fail") {
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Turns minutes and seconds into one duration that ticks once a second. Example: 2 minutes and
     * 30 seconds give 120000 + 30000 = 150000 ms; a tick with 95000 ms left shows "1 min 35 sec".
     */
    private fun startSystemTimer(minutes: Int, seconds: Int) {
        minMillis = (minutes * 60 * 1000).toLong()
        secMillis = (seconds * 1000).toLong()
        totalMillis = minMillis + secMillis
        // The new timer replaces the reference in systemTimer, so onDestroy cancels only the
        // latest one.
        systemTimer = object : CountDownTimer(totalMillis, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                val minutes = millisUntilFinished / (60 * 1000)
                val seconds = millisUntilFinished % (60 * 1000) / 1000
                val result = findViewById<TextView>(R.id.countdown_timer)
                result.text = "$minutes min $seconds sec"
            }

            // When the window closes, the rate and the time window are fetched again, and a
            // non-empty amount is recomputed so the shown result follows the new rate; the time
            // reply starts the next countdown.
            override fun onFinish() {
                initGetRate()
                initGetSystemDateTime()
                val formatter = DecimalFormat("")
                var input_amount =
                    findViewById<EditText>(R.id.EDC_amount).text.toString().trim()
                if (input_amount != "") {
                    input_amount = formatter.format(input_amount.toDouble())
                    input_amount = input_amount.replace(",", "")
                    initComputationAPI(input_amount)
                }
            }
        }.start()
    }

    /**
     * Second half of the balance check, comparing numbers once the digit-count test has passed.
     * Equal whole parts fall back to cents: balance "250.5" pads to 50, so input 250.70 (70 > 50)
     * is rejected and 250.40 passes. Extra balance decimals are cut off ("567" becomes 56), and an
     * empty balance_decimal becomes 0, so any cents above a whole-number balance are rejected. On
     * success the rate is refreshed and the comma-free amount is sent for computation.
     */
    private fun callingAPI(whole_value: Int, decimal_value: Int, amount: String) {
        val balance_decimal_value: Int
        if (whole_value > balance_whole.toInt()) {
            findViewById<TextView>(R.id.edc_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edc_status).text = "The EDCOIN amount cannot exceed the balance amount"
            findViewById<TextView>(R.id.edc_receive_amount).text = ""
        } else if (whole_value == balance_whole.toInt()) {
            balance_decimal_value = balance_decimal.padEnd(2, '0').take(2).toInt()
            if (decimal_value > balance_decimal_value) {
                findViewById<TextView>(R.id.edc_status).visibility = View.VISIBLE
                findViewById<TextView>(R.id.edc_status).text = "The EDCOIN amount cannot exceed the balance amount"
                findViewById<TextView>(R.id.edc_receive_amount).text = ""
            } else {
                findViewById<TextView>(R.id.edc_status).visibility = View.GONE
                findViewById<TextView>(R.id.edc_status_title).visibility = View.GONE
                findViewById<TextView>(R.id.edc_status).text = ""

                //* <<<<<<<< ===================== GET converted value =============================>>>>>>>>*//
                initGetRate()

                //* <<<<<<<< ===================== GET computation API =============================>>>>>>>>*//
                initComputationAPI(amount)
            }
        } else {
            findViewById<TextView>(R.id.edc_status).visibility = View.GONE
            findViewById<TextView>(R.id.edc_status_title).visibility = View.GONE
            findViewById<TextView>(R.id.edc_status).text = ""


            //* <<<<<<<< ===================== GET converted value =============================>>>>>>>>*//
            initGetRate()

            //* <<<<<<<< ===================== GET computation API =============================>>>>>>>>*//
            initComputationAPI(amount)
        }
    }

    /**
     * Loads the user's two verified flags, which checkEmailStatus and checkGoogleStatus use to
     * choose between the confirmation screen and the 2FA setup screen. The progress indicator is
     * hidden on every outcome; the flags stay unset when the body is missing, the status isn't
     * success or parsing fails.
     */
    private fun initTwoFAstatus() {
        showProgress()
        apiInterface =
            ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.twoFA_status(Integer.parseInt(customer_id))
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                hideProgress()
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val jsonResponse = response.body()!!.string()
                    val jsonObject = JSONObject(jsonResponse)
                    Timber.d("Here 2FA status request response -->$jsonObject")
                    val status = jsonObject["status"] as String
                    if (status == "success") {
                        val data = jsonObject.getJSONObject("data")


                        // Stored through toString, so a JSON number or a string both become text
                        // for the later "0" comparison.
                        twoFA_google_auth = data["two_factor_auth_authy_verified"].toString()
                        twoFA_email_auth = data["two_factor_auth_email_verified"].toString()
                    } else if (status == "fail") {
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Asks the server to send an email code. The reply is only logged, so the confirmation screen
     * opens whether or not this request succeeds.
     */
    private fun initAPI_RequestEmailCode() {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java
        )
        val token_type = "2"

        val call =
            apiInterface.twoFA_email_request(customer_id.toInt(), token_type)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                Timber.d("Here email code request http code --> " + response.code())
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("email code request fail here --> : %s", t.message)
            }
        })
    }

    /**
     * Verifies the number typed on the EDA tab and records the outcome in EdaStatus and
     * EDA_result. On success the returned fullname is shown, and the orange button appears if an
     * amount has already been computed. On failure the server message is shown once in a dialog
     * and also kept, hidden, for dialogEDA.
     */
    private fun initCheckEDAAPI(verification_number: String) {
        Timber.d("Here customer_id --> $customer_id")
        Timber.d("Here user_verification_number --> $verification_number")
        Timber.d("Here app_type --> $app_type")

        showProgress()

        /**
         * Creates our retrofit object and call methods
         */
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java
        )
        val call = apiInterface.Conversion_check_EDAandNumber(
            customer_id, verification_number, java.lang.String.valueOf(app_type)
        )
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                hideProgress()
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    Timber.d("Here Verification_response http code --> " + response.code())
                    val jsonResponse = response.body()!!.string()
                    val jsonObject = JSONObject(jsonResponse)
                    Timber.d("Here Verification response --> $jsonObject")
                    val status = jsonObject["status"] as String
                    if (status == "success") {
                        val data = jsonObject.getJSONObject("data")

                        // The fullname is shown in EDA_result below rather than in this dialog.
                        showDialog_verified("")

                        findViewById<TextView>(R.id.EDA_result).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.EDA_result).text = data["fullname"].toString()

                        EdaStatus = true

                        // The orange button needs both a verified number and a computed amount;
                        // without EpStatus the buttons are left as they were.
                        if (EpStatus) {
                            findViewById<LinearLayout>(R.id.button_dark).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.button_orange).visibility = View.VISIBLE
                        }

                    } else if (status == "fail") {
                        val title_message = jsonObject["title"] as String
                        var message = jsonObject["message"] as String


                        // remove the "user verification" text
                        if (app_type == 1) {
                            if (message.contains("user verification")) {
                                message = message.replace("user verification", "")
                            }
                        }

                        findViewById<TextView>(R.id.EDA_result).visibility = View.GONE

                        // Kept even though the view is hidden: the 2FA buttons read it back
                        // through dialogEDA while EdaStatus is false.
                        findViewById<TextView>(R.id.EDA_result).text = message
                        showDialog_main(
                            "",
                            "tag_button_close_dialog",
                            true,
                            title_message,
                            message,
                            "",
                            "Okay"
                        )


                        EdaStatus = false

                        if (EpStatus) {
                            findViewById<LinearLayout>(R.id.button_dark).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.button_orange).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.button_dark).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.button_orange).visibility = View.GONE
                        }
                    } else {
                        EdaStatus = false

                        findViewById<LinearLayout>(R.id.button_dark).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.button_orange).visibility = View.GONE
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            // A network failure clears the verification and the status views and falls back to the
            // dark button.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                val edc_status = findViewById<TextView>(R.id.edc_status)
                edc_status.visibility = View.GONE

                val edc_status_title = findViewById<TextView>(R.id.edc_status_title)
                edc_status_title.visibility = View.GONE


                val EDA_result = findViewById<TextView>(R.id.EDA_result)
                EDA_result.visibility = View.GONE

                findViewById<LinearLayout>(R.id.button_dark).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.button_orange).visibility = View.GONE

                EDA_result.text = ""
                EdaStatus = false

                Timber.d("Here Verification response null--> ")
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Phone-tab path of the 2FA buttons. It checks the number with the same endpoint as
     * initCheckEDAAPI but stores nothing, and goes straight to the email flow when
     * check_authentication_type is 1 or to the Google flow otherwise. A fail status shows the
     * server message in an untitled dialog; other outcomes only hide the progress indicator.
     */
    private fun initCheck_verification_API(
        verification_number: String, check_authentication_type: Int
    ) {
        Timber.d("Here customer_id --> $customer_id")
        Timber.d("Here user_verification_number --> $verification_number")
        Timber.d("Here app_type --> $app_type")

        showProgress()

        /**
         * Creates our retrofit object and call methods
         */
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java
        )
        val call = apiInterface.Conversion_check_EDAandNumber(
            customer_id, verification_number, java.lang.String.valueOf(app_type)
        )
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                hideProgress()
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    Timber.d("Here Verification_response http code --> " + response.code())
                    val jsonResponse = response.body()!!.string()
                    val jsonObject = JSONObject(jsonResponse)
                    Timber.d("Here Verification response --> $jsonObject")
                    val status = jsonObject["status"] as String
                    if (status == "success") {
                        if (check_authentication_type == 1) {
                            checkEmailStatus()
                        } else {
                            checkGoogleStatus()
                        }
                    } else if (status == "fail") {
                        var message = jsonObject["message"] as String
                        if (app_type == 1) {
                            if (message.contains("user verification")) {
                                message = message.replace("user verification", "")
                            }
                        }
                        showDialog_main(
                            "", "tag_button_close_dialog", true, "", message, "", "Okay"
                        )
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                val edc_status = findViewById<TextView>(R.id.edc_status)
                edc_status.visibility = View.GONE
                val edc_status_title = findViewById<TextView>(R.id.edc_status_title)
                edc_status_title.visibility = View.GONE


                Timber.d("Here Verification response null--> ")
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Shows message_in with the close tag, which onDialogDismiss ignores, so dismissing leaves the
     * user on this screen.
     */
    private fun dialogEDA(message_in: String) {
        showDialog_main("", "tag_button_close_dialog", true, "", message_in, "", "Okay")
    }


    //* <<<<<<<< ===================== Get conversion rate =============================>>>>>>>>*//
    private fun initGetRate() {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java
        )
        val call = apiInterface.Currency_rate(customer_id)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val jsonResponse = response.body()!!.string()
                    val jsonObject = JSONObject(jsonResponse)
                    Timber.d("Here Rate response --> $jsonObject")
                    val status = jsonObject["status"] as String

                    if (status == "success") {
                        val data = jsonObject.getJSONObject("data")
                        val price = data[""].toString()
                        val bonus = data["bonus_percentage"].toString()

                        // for converting --> EDCOIN to EDCPOINTS transaction
                        val rate = "$price"

                        val idc_price = findViewById<TextView>(R.id.idc_price)
                        idc_price.text = "$rate"

                        val bonus_percentage = findViewById<TextView>(R.id.bonus_percentage)
                        // The bonus text is shown with a percent sign after it.
                        bonus_percentage.text = "$bonus %"
                    } else if (status == "fail") {
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    fun convertValue(rate_toDouble: Double) {
        // get inputted value
        val amount_input_double = findViewById<EditText>(R.id.EDC_amount).text.toString().toDouble()
        var whole_number_value = ""
        var decimal_number_value = ""


        // currency
        val currency = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        // The US locale fixes the separators to "," and ".", which the comma removal and the split
        // below depend on.
        currency.applyPattern("###,##0.00")

        // convert edcoin to edpoints
        val double_converted_value = amount_input_double * rate_toDouble
        Timber.d(
            ("\n                    amount_input: " + amount_input_double +
                "\n                    rate_toDouble: " + rate_toDouble +
                "\n                    double_converted_value: " + double_converted_value + "").trimIndent()
        )

        // format the value with comma exm. 2,500.12
        var converted_value = currency.format(double_converted_value)
        Timber.d("d (Formatter): $converted_value")

        // remove comma
        converted_value = converted_value.replace(",", "")

        Timber.d("converted_value: $converted_value")
        // remove scientific value conversion
        converted_value = BigDecimal(converted_value).toPlainString()
        Timber.d("d (BigDecimal): $converted_value")
        try {
            // get the whole number value
            whole_number_value = converted_value.split(".").toTypedArray()[0]

            // get the decimal number value
            decimal_number_value = converted_value.split(".").toTypedArray()[1]

            Timber.d(
                ("\n                        whole_number_value: " + whole_number_value +
                    "\n                        decimal_number_value: " + decimal_number_value +
                    "\n                        decimal_number_value.length(): " + decimal_number_value.length +
                    "\n                        18-decimal_number_value.length(): " + (2 - decimal_number_value.length) +
                    "").trimIndent()
            )

            // pad a single decimal digit to two digits
            if (decimal_number_value.length == 1) {
                decimal_number_value = "$decimal_number_value" + "0"
            }

        } catch (e: Exception) {
            whole_number_value = ""
            decimal_number_value = ""
            Timber.d("whole_number_value: catch")
        }


        // insert the decimal point
        val decimal_value = StringBuilder(
            "$whole_number_value.$decimal_number_value"
        )

        Timber.d(
            ("\n                    whole_number_value: " + whole_number_value +
                "\n                    decimal_number_value: " + decimal_number_value +
                "\n                    final_converted_value: " + decimal_value + "").trimIndent()
        )
        val edc_receive_amount = findViewById<TextView>(R.id.edc_receive_amount)
        edc_receive_amount.text = "$decimal_value"
    }

    /**
     * 2FA counts as enabled when the flag has been loaded and is not zero. Then the recipient,
     * tab, amount and computed result go to Conversion_confirmation after an email code is
     * requested; otherwise the user goes to TwoFA_main in email mode. Both branches finish this
     * screen.
     */
    private fun checkEmailStatus() {
        // The flag must be an integer string; "0" and other spellings of zero such as "00" count
        // as disabled.
        if (::twoFA_email_auth.isInitialized && !twoFA_email_auth.equals("0", ignoreCase = true)
            && twoFA_email_auth.toInt() != 0
        ) {
            val intent = Intent(
                this@Conversion_mode, Conversion_confirmation::class.java
            )
            intent.putExtra("TwoFA_code_mode", "email")
            intent.putExtra("Reference", verification_number)
            // Carries "1" for the EDA tab or "0" for the phone tab.
            intent.putExtra("Application_type", app_type.toString().trim())

            val formatter = DecimalFormat("")
            val edcoin_amount_input = formatter.format(
                findViewById<EditText>(R.id.EDC_amount).text.toString().trim()
                    .toDouble())
            val new_edcoin_input = edcoin_amount_input.replace(",", "")
            intent.putExtra(
                "Edcoin_Amount", new_edcoin_input
            )

            // The result is passed as the text currently displayed; nothing is recomputed at this
            // point.
            intent.putExtra(
                "Edpoints_Amount", findViewById<TextView>(R.id.edc_receive_amount).text.trim()
            )
            // The code request is sent just before the screen switch, and its result is not
            // awaited.
            initAPI_RequestEmailCode()
            startActivity(intent)
            finish()
        } else {
            // 2FA is not enabled yet, go to the 2FA screen
            val intent = Intent(this@Conversion_mode, TwoFA_main::class.java)
            intent.putExtra("TwoFA_code_mode", "email")
            startActivity(intent)
            finish()
        }
    }

    /**
     * Same decision as checkEmailStatus for Google mode, except that no email code is requested
     * before the confirmation screen opens.
     */
    private fun checkGoogleStatus() {
        if (::twoFA_google_auth.isInitialized && !twoFA_google_auth.equals("0", ignoreCase = true)
            && twoFA_google_auth.toInt() != 0
        ) {
            val intent = Intent(
                this@Conversion_mode, Conversion_confirmation::class.java
            )
            intent.putExtra("TwoFA_code_mode", "google")
            intent.putExtra("Reference", verification_number)
            intent.putExtra("Application_type", app_type.toString().trim())


            val formatter = DecimalFormat("")
            val edcoin_amount_input = formatter.format(
                findViewById<EditText>(R.id.EDC_amount).text.toString().trim()
                    .toDouble())
            val new_edcoin_input = edcoin_amount_input.replace(",", "")
            intent.putExtra("Edcoin_Amount", new_edcoin_input)
            intent.putExtra("Edpoints_Amount", findViewById<TextView>(R.id.edc_receive_amount).text.trim())
            startActivity(intent)
            finish()
        } else {
            // 2FA is not enabled yet, go to the 2FA screen
            val intent = Intent(this@Conversion_mode, TwoFA_main::class.java)
            intent.putExtra("TwoFA_code_mode", "google")
            startActivity(intent)
            finish()
        }
    }

    /**
     * Asks the server to convert amount and shows the total, the amount without bonus and the
     * bonus, with "Computing" shown until the reply. Success sets EpStatus; a fail status shows
     * the server title and message under the amount; fail and unexpected statuses both reset the
     * figures to 0.00 and clear EpStatus.
     */
    private fun initComputationAPI(amount: String) {
        val edc_receive_amount = findViewById<TextView>(R.id.edc_receive_amount)
        edc_receive_amount.text = "Computing"

        /**
         * initialize
         */
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java
        )

        val call = apiInterface.Conversion_compute(customer_id, amount)
        call.enqueue(object : Callback<ResponseBody?> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                Timber.d("Here computation response http code --> " + response.code())
                if (response.body() == null) {
                    // A missing body only blanks the label; EpStatus and the buttons are left as
                    // they were.
                    edc_receive_amount.text = ""
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val jsonResponse = response.body()!!.string()
                    val jsonObject = JSONObject(jsonResponse)
                    Timber.d("Here computation response --> $jsonObject")
                    val status = jsonObject["status"] as String

                    if (status == "success") {
                        val data = jsonObject.getJSONObject("data")

                        // <<<<<<<< ===================== value obtain from API =================================== >>>>>>>>>>>
                        val amount_edpoint_main =
                            data["converted_amount_to_edpoints"].toString()
                        val pure_value = data["converted_edpoints_without_bonus"].toString()
                        val bonus = data["edpoints_bonus_amount"].toString()

                        // The field may have been cleared while the request was in flight; in that
                        // case the returned figures are discarded and zeros shown.
                        if (findViewById<EditText>(R.id.EDC_amount).text.toString().trim()
                                .equals("")) {
                            findViewById<TextView>(R.id.edc_status).visibility = View.GONE
                            findViewById<TextView>(R.id.edc_status_title).visibility = View.GONE
                            edc_receive_amount.text = "0.00"
                            findViewById<TextView>(R.id.ep_amount).text = ""
                            findViewById<TextView>(R.id.bonus_amount).text = ""
                        } else {
                            findViewById<TextView>(R.id.edc_status).visibility = View.GONE
                            findViewById<TextView>(R.id.edc_status_title).visibility = View.GONE
                            edc_receive_amount.text = "$amount_edpoint_main"
                            findViewById<TextView>(R.id.ep_amount).text = pure_value
                            findViewById<TextView>(R.id.bonus_amount).text = bonus
                        }

                        EpStatus = true

                        // The orange button here needs only text in the EDA field, not EdaStatus.
                        if (findViewById<EditText>(R.id.edittext_EDA).text.toString().length > 0) {
                            findViewById<LinearLayout>(R.id.button_dark).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.button_orange).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.button_dark).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.button_orange).visibility = View.GONE
                        }

                    } else if (status == "fail") {
                        val title_message = jsonObject["title"] as String

                        val message = jsonObject["message"] as String

                        // The server message is shown only while an amount is still entered, so
                        // clearing the field doesn't leave an error behind.
                        if (findViewById<EditText>(R.id.EDC_amount).text.toString().trim()
                                .equals("")) {
                            findViewById<TextView>(R.id.edc_status).visibility = View.GONE
                            findViewById<TextView>(R.id.edc_status_title).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.edc_status).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.edc_status_title).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.edc_status_title).text = "$title_message"
                            findViewById<TextView>(R.id.edc_status).text = "$message"
                        }

                        edc_receive_amount.text = "0.00"
                        findViewById<TextView>(R.id.ep_amount).text = ""
                        findViewById<TextView>(R.id.bonus_amount).text = ""

                        EpStatus = false

                        findViewById<LinearLayout>(R.id.button_dark).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.button_orange).visibility = View.GONE
                    } else {
                        EpStatus = false

                        edc_receive_amount.text = "0.00"
                        findViewById<TextView>(R.id.ep_amount).text = ""
                        findViewById<TextView>(R.id.bonus_amount).text = ""
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            // A network failure blanks the result, and the orange button stays hidden until
            // another computation succeeds.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                findViewById<TextView>(R.id.edc_status).visibility =
                    View.GONE
                findViewById<TextView>(R.id.edc_status_title).visibility = View.GONE
                EpStatus = false

                findViewById<LinearLayout>(R.id.button_dark).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.button_orange).visibility = View.GONE
                edc_receive_amount.text = ""

                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Opens Conversion_main and finishes this screen, so going back always lands there rather than
     * on whatever was below in the stack.
     */
    private fun intentBack() {
        val intent = Intent(this@Conversion_mode, Conversion_main::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Only the intentProfile tag navigates; the close tag, which every dialog opened in this
     * screen uses, does nothing.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_button_close_dialog" -> {}
            "tag_button_intentProfile" -> intentMain()
        }
    }

    /**
     * Opens MainActivity and finishes this screen.
     */
    private fun intentMain() {
        startActivity(Intent(this@Conversion_mode, MainActivity::class.java))
        finish()
    }

    // the countdown would keep fetching and restarting itself after the screen is gone
    override fun onDestroy() {
        systemTimer?.cancel()
        super.onDestroy()
    }

    // override function for back pressed
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed by returning true after intentBack; other keys keep the default
        // handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                intentBack()
                true
            }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }


    /**
     * Rejects any edit that would make the amount anything other than digits with an optional dot
     * and at most two decimals.
     */
    class DecimalDigitsInputFilter : InputFilter {
        /**
         * Every part is optional, so "", "12", "12." and "." all match; that is why the calculate
         * and 2FA handlers reject a lone dot themselves.
         */
        private val mPattern = Pattern.compile("[0-9]*(\\.[0-9]{0,2})?")
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // reject the input when the existing text plus the new text does not match the pattern
            val matcher = mPattern.matcher(dest.toString() + source)
            // Under the InputFilter contract, returning "" drops the new characters and null
            // accepts them unchanged. Example: "12.3" plus "4" gives "12.34" and is kept, while
            // "12.34" plus "5" fails and is dropped. The candidate is the whole current text with
            // source appended, whatever the cursor position.
            return if (!matcher.matches()) "" else null
        }
    }
}
