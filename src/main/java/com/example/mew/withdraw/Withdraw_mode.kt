/*
 * Runs the withdrawal entry screen, where the user types an amount and a destination wallet
 * address, gets a fee quote from the server, and then continues with Google or email
 * authentication. onCreate reads the session values from AppPreference and starts the 2FA-status
 * and wallet-balance requests; a successful wallet response then requests the minimum and maximum
 * amounts. The calculate button checks the input and calls callingAPI, which checks the amount
 * against Min, Max and totalBalance before requesting the fee; a usable fee shows the two auth
 * buttons and hides calculate. Any later edit to either field hides the auth buttons again, so a
 * new fee must be computed. The auth buttons check the daily limit for their method and open
 * Withdraw_confirmation or TwoFA_main. Network callbacks fill the shared fields that these checks
 * read.
 */
package com.example.mew.withdraw

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Intent

import com.example.mew.R
import com.example.mew.TwoFA.TwoFA_main
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.conversion.Conversion_mode

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.text.DecimalFormat

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Extends BaseActivity, which supplies the showDialog_main, showDialog_main2, showProgress and
 * hideProgress calls and the onDialogDismiss hook used below.
 */
class Withdraw_mode : BaseActivity(){

    /**
     * Rebuilt from ApiClient with the access code and datetime at the start of every request
     * method, so each call overwrites the previous instance.
     */
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    /**
     * Session values read from AppPreference in onCreate; the first two configure every ApiClient
     * built here.
     */
    private lateinit var get_Acode : String
    private lateinit var get_datetime: String
    /**
     * Kept as a string: converted with toInt for the wallet, 2FA and email-code calls, but passed
     * as-is to getWithdrawalFee.
     */
    private lateinit var withdraw_customer_id: String

    /**
     * Empty until the wallet response arrives; the Max wallet button copies it into the amount
     * field and callingAPI compares against it.
     */
    private lateinit var totalBalance: String
    /**
     * Remaining daily limits per auth method, stored as strings and parsed with toInt each time an
     * auth button is pressed.
     */
    private lateinit var GA_Limit: String
    private lateinit var EA_Limit: String
    private lateinit var Withdrawal_fee: String
    /**
     * Server-provided bounds as strings; every comparison uses only the whole-number part before
     * the first dot.
     */
    private lateinit var Min:String
    private lateinit var Max:String

    private lateinit var Withdrawal_Amount: String
    /**
     * Assigned only when the 2FA status call succeeds, which is why the click handlers test
     * isInitialized before reading them.
     */
    private lateinit var get_twoFA_google_auth: String
    private lateinit var get_twoFA_email_auth: String

    /**
     * Minute and second parts of the countdown in milliseconds, plus their sum passed to
     * CountDownTimer.
     */
    private var minMillis: Long = 0;
    private var secMillis: Long = 0;
    private var totalMillis: Long = 0

    /**
     * Set from the fee response and sent to the confirmation screen; the auth buttons only become
     * visible on the path that assigns it first.
     */
    private lateinit var Gasfee: String
    /**
     * Whole-number part of the typed amount, recomputed on each auth button press and compared
     * against the limits and bounds.
     */
    private var withdraw_amount = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_mode)

        // Plants a debug tree so the Timber.d calls in the callbacks are logged.
        Timber.plant(Timber.DebugTree())

        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        withdraw_customer_id = preference.getString("CUSTOMER_ID")

        // The balance and bounds start empty, so the labels below show blank text until the
        // responses fill them in.
        totalBalance = ""
        GA_Limit = preference.getString("CUSTOMER_WITHDRAWAL_GA_LIMIT")
        EA_Limit = preference.getString("CUSTOMER_WITHDRAWAL_EA_LIMIT")
        Min = ""
        Max =""

        val txt_min = findViewById<TextView>(R.id.txt_withdrawal_minimum)
        txt_min.text = (Min+"");
        val txt_max = findViewById<TextView>(R.id.txt_withdrawal_maximum)
        txt_max.text = (Max+"");

        // Both requests are enqueued asynchronously and may return in either order; the min/max
        // request is chained from the wallet response, not started here.
        initAPI_2FAstatus()
        initAPIwallet()

        val filter_amount = findViewById<EditText>(R.id.edittext_withdrawal_amount)
        // Reuses the input filter from Conversion_mode to limit what can be typed into the amount
        // field.
        filter_amount.filters = arrayOf<InputFilter>(Conversion_mode.DecimalDigitsInputFilter())

        //Wallet is clicked
        findViewById<ImageView>(R.id.btn_withdrawal_MaxWallet).setOnClickListener {

            findViewById<ImageView>(R.id.btn_withdrawal_MaxWallet).isEnabled = false

            val edittext_withdrawal_amount = findViewById<EditText>(R.id.edittext_withdrawal_amount)

            // Setting the text fires the amount watcher, which clears any fee result and hides the
            // auth buttons, so the user must press calculate again.
            edittext_withdrawal_amount.setText(totalBalance);
        }

        // Backbutton is clicked
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {

            // Explicitly reopens Withdraw_main and finishes this screen, matching the hardware
            // back handling in onKeyUp.
            startActivity(Intent(this, Withdraw_main::class.java))
            finish()
        }

        findViewById<LinearLayout>(R.id.btn_google_auth).setOnClickListener()
        {

            // Records "Withdraw_main" under last_activity before any validation, so it is stored
            // even when the input is rejected.
            preference.putString("last_activity", "Withdraw_main")
            val amount = findViewById<EditText>(R.id.edittext_withdrawal_amount)
            val amountinput = amount.text.toString()

            // Trimming with the <= ' ' predicate strips spaces and control characters, so
            // whitespace-only input counts as empty.
            if(amountinput.trim { it <= ' ' }.isEmpty())
            {
                amount.error = "Please enter amount"
                amount.requestFocus()
            }else
            {
                // Keeps only the part before the dot: "100.50" gives 100 and "100." gives 100;
                // input without a dot is parsed whole.
                if (amountinput.contains(".")) {//100.
                    val amount_parts = amountinput.split(*charArrayOf('.'))
                    withdraw_amount = amount_parts.get(0).toInt()
                } else {
                    withdraw_amount = amount.text.toString().toInt()
                }

                // Input containing ".." is rejected here, after the whole part has already been
                // taken.
                if(amountinput.contains("..",ignoreCase = true))
                {
                    amount.error = "Please enter valid amount"
                    amount.requestFocus()
                }
                else if(GA_Limit.toInt() <=0 )
                {
                    showDialog_main(
                        "",
                        "tag_button_close",
                        true,
                        "",
                        "You have reached daily maximum amount for transaction Withdrawal using Google Authentication. The limit will be reset in 24 hours",
                        "",
                        "Okay"
                    )
                }
                else if(withdraw_amount > GA_Limit.toInt() )
                {
                    showDialog_main(
                        "",
                        "tag_button_close",
                        true,
                        "",
                        "You only have "+ GA_Limit +" EDC limit today using Google authentication",
                        "",
                        "Okay"
                    )
                    amount.requestFocus()
                }
                else if(withdraw_amount < Min.split(".")[0].toInt())
                {
                    amount.error = "Please enter the minimum amount ("+ Min
                    amount.requestFocus()

                } else if (withdraw_amount <= Max.split(".")[0].toInt()) {
                    val wallet = findViewById<EditText>(R.id.wallet_address)
                    val wallet_address = wallet.text.toString().trim { it <= ' ' }

                    if (wallet_address.isEmpty()) {
                        wallet.error = "Please enter wallet address"
                        wallet.requestFocus()
                        // Leaves only this click lambda, keeping the user on the screen with the
                        // address error shown.
                        return@setOnClickListener
                    }

                    // Continues to confirmation only when the Google flag has loaded and is
                    // neither "0" nor numerically 0; otherwise the user is sent to TwoFA_main in
                    // google mode.
                    if(::get_twoFA_google_auth.isInitialized && !get_twoFA_google_auth.equals("0",true) && (get_twoFA_google_auth.toInt() != 0) ) {

                        val intent = Intent(this, Withdraw_confirmation::class.java)

                        // Re-parses the typed amount and removes any commas the format inserts, so
                        // the extra carries a plain number string.
                        val df = DecimalFormat("")
                        val formatted: String = df.format(amount.text.toString().trim().toDouble())
                        val tmp_formatted = formatted.replace(",","")

                        intent.putExtra("current_withdraw_Amount", tmp_formatted)
                        intent.putExtra("current_withdraw_wallet_address", wallet.text.toString().trim())
                        // Passes the fee from the last successful fee response, together with the
                        // amount, the address and the auth mode.
                        intent.putExtra("current_withdraw_Gas_fee", Gasfee)
                        intent.putExtra("TwoFA_code_mode", "google")
                        startActivity(intent)
                        // Finishing removes this screen from the back stack, so returning from the
                        // next screen does not land here.
                        finish()

                    }
                        else {

                            val intent = Intent(this, TwoFA_main::class.java)
                            intent.putExtra("TwoFA_code_mode", "google")
                            startActivity(intent)
                            finish()

                        }

                } else {
                        amount.error = "Please enter the maximum amount ("+ Max
                        amount.requestFocus()
                    }
                }

        }

        findViewById<LinearLayout>(R.id.btn_email_auth).setOnClickListener()
        {

            preference.putString("last_activity", "Withdraw_main")
            val amount = findViewById<EditText>(R.id.edittext_withdrawal_amount)
            val amountinput = amount.text.toString()

            if(amountinput.trim { it <= ' ' }.isEmpty())
            {
                amount.error = "Please enter amount"
                amount.requestFocus()
            }else
            {
                if (amountinput.contains(".")) {//100.
                    val amount_parts = amountinput.split(*charArrayOf('.'))
                    withdraw_amount = amount_parts.get(0).toInt()
                } else {
                    withdraw_amount = amount.text.toString().toInt()
                }

                if(amountinput.contains("..",ignoreCase = true))
                {
                    amount.error = "Please enter valid amount"
                    amount.requestFocus()
                }
                else if(EA_Limit.toInt() <=0 )
                {
                    showDialog_main(
                        "",
                        "tag_button_close",
                        true,
                        "",
                        "You have reached daily maximum amount for transaction Withdrawal using Email Authentication. The limit will be reset in 24 hours",
                        "",
                        "Okay"
                    )
                }
                else if(withdraw_amount > EA_Limit.toInt() )
                {
                    showDialog_main(
                        "",
                        "tag_button_close",
                        true,
                        "",
                        "You only have "+ EA_Limit +" EDC limit today using Email authentication",
                        "",
                        "Okay"
                    )
                    amount.requestFocus()
                }
                else if(withdraw_amount < Min.split(".")[0].toInt() )
                {
                    amount.error = "Please enter the minimum amount ("+ Min
                    amount.requestFocus()
                } else if (withdraw_amount <= Max.split(".")[0].toInt()) {
                    val wallet = findViewById<EditText>(R.id.wallet_address)
                    val wallet_address = wallet.text.toString().trim { it <= ' ' }

                    if (wallet_address.isEmpty()) {
                        wallet.error = "Please enter wallet address"
                        wallet.requestFocus()
                        return@setOnClickListener
                    }

                    // For a verified email flag, the email code request is enqueued and the screen
                    // finishes immediately without waiting for its result.
                    if(::get_twoFA_email_auth.isInitialized && !get_twoFA_email_auth.equals("0",true) && get_twoFA_email_auth.toInt() != 0) {

                        // Asks the server for an email code before opening the confirmation screen
                        // in email mode.
                        initAPI_RequestEmailCode()
                        val intent = Intent(this, Withdraw_confirmation::class.java)

                        val df = DecimalFormat("")
                        val formatted: String = df.format(amount.text.toString().trim().toDouble())
                        val tmp_formatted = formatted.replace(",","")

                        intent.putExtra("current_withdraw_Amount", tmp_formatted)
                        intent.putExtra("current_withdraw_wallet_address", wallet.text.toString().trim())
                        intent.putExtra("current_withdraw_Gas_fee", Gasfee)
                        intent.putExtra("TwoFA_code_mode", "email")
                        startActivity(intent)
                        finish()
                    }else{
                        // An unverified or unloaded email flag sends the user to TwoFA_main in
                        // email mode instead.
                        val intent = Intent(this, TwoFA_main::class.java)
                        intent.putExtra("TwoFA_code_mode", "email")
                        startActivity(intent)
                        finish()
                    }

                } else {
                    amount.error = "Please enter the maximum amount ("+ Max
                    amount.requestFocus()
                }
            }

        }

        findViewById<LinearLayout>(R.id.btn_calculate).setOnClickListener {
            // disable button for 3 second
            val btn_calculate = findViewById<LinearLayout>(R.id.btn_calculate)
            // Disables calculate for 3000 ms to hold back repeated fee requests; the posted
            // runnable re-enables it on the main thread.
            btn_calculate.isEnabled = false
            Handler().postDelayed(
                {
                    //This method will be executed once the timer is over
                    val btn_calc = findViewById<LinearLayout>(R.id.btn_calculate)
                    btn_calc.isEnabled = true
                },
                3000 // value in milliseconds
            )

            // The "#,##0.00" pattern rounds to two decimals: "1234.567" becomes "1,234.57", then
            // "1234.57" after removing commas, then splits into "1234" and "57". The fixed two
            // decimals mean the split always has a second part.
            val df = DecimalFormat("#,##0.00")
            val current_amount = findViewById<EditText>(R.id.edittext_withdrawal_amount).text.toString().trim()
            val amount = findViewById<EditText>(R.id.edittext_withdrawal_amount).text.toString()

            // A lone "." is rejected here because it cannot be parsed as a double.
            if(amount.trim { it <= ' ' }.isNotEmpty() && amount.trim() != ".")
            {

                val wallet = findViewById<EditText>(R.id.wallet_address)
                if(wallet.text.toString().trim { it <= ' ' }.isEmpty())
                {
                    // An address is required before a fee can be quoted, since the fee request
                    // sends it.
                    wallet.error = "Please enter the ETH wallet address"
                    wallet.requestFocus()
                    return@setOnClickListener
                }

                val formatted: String = df.format(current_amount.toDouble())
                val tmp_formatted = formatted.replace(",","")
                val amount_split_array = tmp_formatted.split(*charArrayOf('.'))

                val withdrawal_amount: String = amount_split_array.get(0)
                val withdrawal_decimal: String = amount_split_array.get(1)

                //Validate MAx Min amount

                if(withdrawal_amount.length > Max.split(".")[0].length)
                {
                    val linear = findViewById<LinearLayout>(R.id.txt_check_message)
                    linear.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txt_amount_message).text = "Please check the minimum and maximum amount"
                    findViewById<TextView>(R.id.txt_Withdrawalfee).text = ""
                    findViewById<TextView>(R.id.txt_total_withdraw).text = ""
                }
                else {
                    // The fraction is passed as an Int, so "05" becomes 5; callingAPI compares it
                    // with the balance fraction normalised to the same two digits.
                    callingAPI(withdrawal_amount.toInt(), withdrawal_decimal.toInt(),tmp_formatted)
                }
            }
            else
            {
                val amount_field = findViewById<EditText>(R.id.edittext_withdrawal_amount)
                amount_field.error = "Please enter the valid withdrawal amount"
                amount_field.requestFocus()
                findViewById<TextView>(R.id.txt_Withdrawalfee).text = ""
                findViewById<TextView>(R.id.txt_total_withdraw).text = ""
            }
        }

        findViewById<EditText>(R.id.wallet_address).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Any address edit hides the range and fee-shortfall messages shown by an earlier
                // calculation.
                val txt_check_message = findViewById<LinearLayout>(R.id.txt_check_message)
                txt_check_message.visibility = View.GONE

                val txt_message_amount_fee = findViewById<LinearLayout>(R.id.txt_check_message_amount_fee)
                txt_message_amount_fee.visibility = View.GONE


            }

            // After an address change the fee quote no longer applies, so the auth buttons are
            // hidden and calculate is shown again.
            override fun afterTextChanged(s: Editable) {
                val txt_check_message = findViewById<LinearLayout>(R.id.txt_check_message)
                txt_check_message.visibility = View.GONE

                val txt_message = findViewById<LinearLayout>(R.id.txt_check_message_wallet)
                txt_message.visibility = View.GONE

                val email_auth = findViewById<LinearLayout>(R.id.btn_email_auth)
                email_auth.visibility = View.GONE

                val google_auth = findViewById<LinearLayout>(R.id.btn_google_auth)
                google_auth.visibility = View.GONE

                val calc_btn = findViewById<LinearLayout>(R.id.btn_calculate)
                calc_btn.visibility = View.VISIBLE

            }
        })

        findViewById<EditText>(R.id.edittext_withdrawal_amount).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Each amount edit clears the fee and total and re-enables the Max wallet button.
                findViewById<TextView>(R.id.txt_Withdrawalfee).text = ""
                findViewById<TextView>(R.id.txt_total_withdraw).text = ""

                val linear = findViewById<LinearLayout>(R.id.txt_check_message)
                linear.visibility = View.GONE

                val txt_message_amount_fee = findViewById<LinearLayout>(R.id.txt_check_message_amount_fee)
                txt_message_amount_fee.visibility = View.GONE

                findViewById<ImageView>(R.id.btn_withdrawal_MaxWallet).isEnabled = true

            }

            // As with the address watcher, an amount change hides the auth buttons and brings back
            // calculate so the fee must be recomputed.
            override fun afterTextChanged(s: Editable) {

                val txt_message = findViewById<LinearLayout>(R.id.txt_check_message_wallet)
                txt_message.visibility = View.GONE

                val txt_check_message = findViewById<LinearLayout>(R.id.txt_check_message)
                txt_check_message.visibility = View.GONE

                val email_auth = findViewById<LinearLayout>(R.id.btn_email_auth)
                email_auth.visibility = View.GONE

                val google_auth = findViewById<LinearLayout>(R.id.btn_google_auth)
                google_auth.visibility = View.GONE

                val calc_btn = findViewById<LinearLayout>(R.id.btn_calculate)
                calc_btn.visibility = View.VISIBLE

            }

        })


    }

    /**
     * Checks run in order: Min empty or amount below the whole minimum, above the whole maximum,
     * above the whole balance, then equal to the whole balance; each failure shows the same
     * message and clears the fee fields. Only amounts that pass request a fee.
     */
    private fun callingAPI(amount_whole: Int, amount_decimal: Int, full_amount: String) {

        if (Min.isEmpty() || amount_whole < Min.split(".")[0].toInt()) {

            val linear = findViewById<LinearLayout>(R.id.txt_check_message)
            linear.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_amount_message).text = "Please check the minimum and maximum amount"
            findViewById<TextView>(R.id.txt_Withdrawalfee).text = ""
            findViewById<TextView>(R.id.txt_total_withdraw).text = ""

        } else if (amount_whole > Max.split(".")[0].toInt()) {
            val linear = findViewById<LinearLayout>(R.id.txt_check_message)
            linear.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_amount_message).text = "Please check the minimum and maximum amount"
            findViewById<TextView>(R.id.txt_Withdrawalfee).text = ""
            findViewById<TextView>(R.id.txt_total_withdraw).text = ""

        } else if (amount_whole > totalBalance.split(".")[0].toInt()) {
            val linear = findViewById<LinearLayout>(R.id.txt_check_message)
            linear.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_amount_message).text = "Please check the minimum and maximum amount"
            findViewById<TextView>(R.id.txt_Withdrawalfee).text = ""
            findViewById<TextView>(R.id.txt_total_withdraw).text = ""

        } else if (amount_whole == totalBalance.split(".")[0].toInt()) {

            // Normalises the balance fraction to two digits: "50.3" gives "30" (30), so 50.35 (35)
            // is rejected and 50.30 passes; "50" gives "00" (0); "50.129" gives "12".
            if (amount_decimal > totalBalance.split(".").getOrElse(1) { "" }.padEnd(2, '0').take(2).toInt()) {

                val linear = findViewById<LinearLayout>(R.id.txt_check_message)
                linear.visibility = View.VISIBLE
                findViewById<TextView>(R.id.txt_amount_message).text = "Please check the minimum and maximum amount"
                findViewById<TextView>(R.id.txt_Withdrawalfee).text = ""
                findViewById<TextView>(R.id.txt_total_withdraw).text = ""

            } else {

                val linear = findViewById<LinearLayout>(R.id.txt_check_message)
                linear.visibility = View.GONE

                // Sends the address with all spaces removed, along with the two-decimal amount
                // string built by the calculate handler.
                initAPIWithdrawalFee(
                    findViewById<EditText>(R.id.wallet_address).text.toString().trim().replace(" ", ""),
                    full_amount
                )

            }
        } else {


            val linear = findViewById<LinearLayout>(R.id.txt_check_message)
            linear.visibility = View.GONE

            initAPIWithdrawalFee(
                findViewById<EditText>(R.id.wallet_address).text.toString().trim().replace(" ", ""),
                full_amount
            )


        }
    }

    /**
     * Requests the system time limit and starts the on-screen countdown from its minutes and
     * seconds; a non-success status and parse errors leave the timer unstarted.
     */
    private fun initGetSystemDateTime() {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val call = apiInterface.getSystemDateTime()
        call.enqueue(object : Callback<ResponseBody?> {

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {

                if (response.body() == null) {
                    Timber.d("response body NULL")
                } else {

                    try {
                        val responseText: String? = response.body()!!.string()
                        val jsonData: JSONObject = JSONObject(responseText)
                        Timber.d("Here request response -->$jsonData")

                        val jsonObject: JSONObject
                        jsonObject = JSONObject(responseText!!)


                        val status = jsonObject.get("status") as String



                        if (status == "success") {
                            val timeLimit = jsonObject.getJSONObject("time_limit")

                            //time left before expire
                            val min = timeLimit.get("minutes").toString().toInt()
                            val sec = timeLimit.get("seconds").toString().toInt()
                            // Starts the countdown only when both time_limit fields parse as
                            // integers.
                            startSystemTimer(min, sec)

                        } else if (status == "fail") {


                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }
            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                Timber.d("fail here --> : %s", t.message)
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Example: min 2 and sec 30 give 120000 + 30000 = 150000 ms, counted down in 1000 ms steps.
     */
    private fun startSystemTimer(min: Int, sec: Int) {

        this.minMillis = (min * 60 * 1000).toLong()
        this.secMillis = (sec * 1000).toLong()


        this.totalMillis = this.minMillis + this.secMillis

        object : CountDownTimer(this.totalMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 149000 ms left gives 2 min 29 sec.
                val minutes = millisUntilFinished / 1000 / 60
                val seconds = millisUntilFinished / 1000 % 60
                findViewById<TextView>(R.id.countdown_timer_withdrawal).setText("$minutes min $seconds sec")
            }

            /**
             * Nothing runs at the end; the label keeps the last value shown.
             */
            override fun onFinish() {
            }
        }.start()
    }

    /**
     * Loads the customer's balance; on success it also starts the min/max request, so the bounds
     * are only fetched after the wallet call succeeds.
     */
    private fun initAPIwallet() {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val call = apiInterface.Wallet_data(withdraw_customer_id.toInt())
        call.enqueue(object : Callback<ResponseBody?> {

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {

                // Any status other than 200 shows an error dialog with the code; JSON and IO
                // errors are caught with no message, and network failures are only logged.
                if(response.code().toString() == "200") {
                    if (response.body() == null) {
                        Timber.d("response body NULL")
                    } else {

                        try {
                            val responseText: String? = response.body()!!.string()
                            val jsonData: JSONObject = JSONObject(responseText)
                            Timber.d("Here wallet data response --> $jsonData")

                            val jsonObject: JSONObject
                            jsonObject = JSONObject(responseText!!)


                            val status = jsonObject.get("status") as String


                            if (status == "success") {
                                // Enqueued before the balance is parsed, so the min/max response
                                // may arrive before or after totalBalance is set.
                                initAPI_MaxMin_amount()
                                val data = jsonObject.getJSONObject("data")

                                val walletBalance = data.get("edc_balance").toString()
                                // The balance is kept exactly as the server string, including its
                                // decimals, and shown unformatted.
                                totalBalance = walletBalance.ifEmpty {
                                    ""
                                }
                                val txt_balance = findViewById<TextView>(R.id.txt_Withdrawal_balance)
                                txt_balance.text = (totalBalance + "");

                            }
                        } catch (e: JSONException) {
                        } catch (e: IOException) {
                        }
                    }
                } else {
                    showDialog_main2(
                        "",
                        "tag_button_close",
                        true,
                        "ErrorCode: " + response.code(),
                        "Please contact customer service",
                        "",
                        "Okay"
                    )
                }
            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                Timber.d("Access code fail here --> : %s", t.message)
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Shows the progress indicator while the 2FA flags load; both callbacks hide it.
     */
    private fun initAPI_2FAstatus() {
        showProgress()

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val call = apiInterface.twoFA_status(withdraw_customer_id.toInt())
        call.enqueue(object : Callback<ResponseBody?> {

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                hideProgress()

                if(response.code().toString() == "200") {
                    try {
                        val responseText = response.body()!!.string()
                        val jsonData = JSONObject(responseText)
                        Timber.d("Here 2FA status request response -->$jsonData")
                        val jsonObject: JSONObject = JSONObject(responseText)
                        val status = jsonObject.get("status") as String
                        if (status == "success") {
                            val data = jsonObject.getJSONObject("data")
                            // The flags are kept as raw strings; the auth buttons treat "0" as not
                            // verified.
                            get_twoFA_google_auth =
                                data.get("two_factor_auth_authy_verified").toString()
                            get_twoFA_email_auth =
                                data.get("two_factor_auth_email_verified").toString()
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }else{
                    // A status other than 200 leaves the flags unassigned, so both auth buttons
                    // route to TwoFA_main.
                    showDialog_main2(
                        "",
                        "tag_button_close",
                        true,
                        "ErrorCode: " + response.code(),
                        "Please contact customer service",
                        "",
                        "Okay"
                    )
                }
            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                hideProgress()

                Timber.d("2FA email fail here --> : %s", t.message)
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Replaces the fee and total with "Computing" while the request is in flight.
     */
    private fun initAPIWithdrawalFee(wallet: String, amount: String) {

        Timber.d("Here Triggered initAPIWithdrawalFee --")

        findViewById<TextView>(R.id.txt_Withdrawalfee).text = "Computing"
        findViewById<TextView>(R.id.txt_total_withdraw).text = "Computing"

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        // This is the only request here that sends the customer id as a string.
        val call = apiInterface.getWithdrawalFee(
            withdraw_customer_id,
            wallet,
            amount
        )

        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.code().toString() == "200") {
                    val responseText: String? = response.body()!!.string()
                    val jsonData = JSONObject(responseText)
                    Timber.d("Here withdrawal fee  response --> $jsonData")

                    val jsonObject: JSONObject = JSONObject(responseText!!)

                    val status = jsonObject.get("status") as String

                    if (status == "success") {
                        val data = jsonObject.getJSONObject("data")

                        val EDcoinFee_temp = data.get("edcoin_fee").toString()
                        // An empty fee is treated as "0.00", so the total equals the amount.
                        val EDcoinFee = EDcoinFee_temp.ifEmpty { "0.00" }

                        Gasfee = EDcoinFee
                        val current_amount = findViewById<EditText>(R.id.edittext_withdrawal_amount).text.toString().trim()

                        // Reads the fields as they are when the response arrives; if either is
                        // empty by then, the results are cleared instead.
                        if(current_amount != "" && findViewById<EditText>(R.id.wallet_address).text.toString() !="") {

                            // Float arithmetic: amount "100.50" and fee "2.25" give 98.25, shown
                            // with Float toString.
                            val fee = EDcoinFee.toFloat()
                            val amount_tmp = current_amount.toFloat()
                            val total_withdrawn = amount_tmp - fee

                            findViewById<TextView>(R.id.txt_Withdrawalfee).text =
                                (Gasfee + "")

                            // A negative total shows the fee-shortfall panel and keeps the auth
                            // buttons hidden, so the user cannot proceed with it.
                            if (total_withdrawn < 0) {
                                val linear = findViewById<LinearLayout>(R.id.txt_check_message_amount_fee)
                                linear.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.txt_total_withdraw).text =
                                    (total_withdrawn.toString())
                            } else {
                                val linear = findViewById<LinearLayout>(R.id.txt_check_message_amount_fee)
                                linear.visibility = View.GONE
                                findViewById<TextView>(R.id.txt_total_withdraw).text =
                                    (total_withdrawn.toString())

                                val txt_message = findViewById<LinearLayout>(R.id.txt_check_message_wallet)
                                txt_message.visibility = View.GONE

                                val txt_check_message = findViewById<LinearLayout>(R.id.txt_check_message)
                                txt_check_message.visibility = View.GONE

                                // Only this branch reveals the auth buttons and hides calculate,
                                // which makes a successful fee quote the gate to authentication.
                                val email_auth = findViewById<LinearLayout>(R.id.btn_email_auth)
                                email_auth.visibility = View.VISIBLE

                                val google_auth = findViewById<LinearLayout>(R.id.btn_google_auth)
                                google_auth.visibility = View.VISIBLE

                                val calc_btn = findViewById<LinearLayout>(R.id.btn_calculate)
                                calc_btn.visibility = View.GONE

                            }
                        } else {
                            findViewById<TextView>(R.id.txt_total_withdraw).text = ""
                            findViewById<TextView>(R.id.txt_Withdrawalfee).text = ""
                        }
                    } else {
                        // Any non-success status hides the auth buttons and restores calculate.
                        val btn_email_auth = findViewById<LinearLayout>(R.id.btn_email_auth)
                        btn_email_auth.visibility = View.GONE

                        val btn_google_auth = findViewById<LinearLayout>(R.id.btn_google_auth)
                        btn_google_auth.visibility = View.GONE

                        val calc_btn = findViewById<LinearLayout>(R.id.btn_calculate)
                        calc_btn.visibility = View.VISIBLE

                        val error_code = jsonObject.get("error_code") as String
                        val message = jsonObject.get("message") as String

                        // An empty error_code means the server still returns an estimated fee and
                        // the amount after it; these are shown with the shortfall message.
                        if(error_code == "") {
                            val data = jsonObject.getJSONObject("data")
                            val EDcoinFee =
                                data.get("edcoin_estimated_fee").toString()
                            val Total_withdrawal =
                                data.get("withdraw_amount_with_deducted_fee").toString()

                            findViewById<TextView>(R.id.txt_Withdrawalfee).text =
                                (EDcoinFee + "")
                            findViewById<TextView>(R.id.txt_total_withdraw).text =
                                (Total_withdrawal + "")

                            val linear = findViewById<LinearLayout>(R.id.txt_check_message)
                            linear.visibility = View.VISIBLE
                            findViewById<TextView>(R.id.txt_amount_message).text = "Withdraw amount entered is less than the current withdrawal fee. Please re-enter the withdrawal amount."

                        }else{
                            // Any other error_code shows the server message in the wallet error
                            // panel and clears the fee fields.
                            val linear = findViewById<LinearLayout>(R.id.txt_check_message)
                            linear.visibility = View.GONE

                            val txt_message = findViewById<LinearLayout>(R.id.txt_check_message_wallet)
                            txt_message.visibility = View.VISIBLE

                            findViewById<TextView>(R.id.txt_wallet_errormsg).text =
                                (message)
                            findViewById<TextView>(R.id.txt_Withdrawalfee).text =
                                ("")

                            findViewById<TextView>(R.id.txt_total_withdraw).text =
                                ("")


                        }
                    }

                } else {

                    // Statuses other than 200 get the generic error dialog; network failures are
                    // only logged.
                    showDialog_main2(
                        "",
                        "tag_button_close",
                        true,
                        "ErrorCode: " + response.code(),
                        "Please contact customer service",
                        "",
                        "Okay"
                    )
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Fetches the withdrawal bounds into Min and Max and shows them; a non-success status clears
     * both.
     */
    private fun initAPI_MaxMin_amount() {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val call = apiInterface.Withdrawal_Max_Min_Amount()
        call.enqueue(object : Callback<ResponseBody?> {

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {

                // Unlike the other requests, a status other than 200 shows nothing and leaves Min
                // and Max as they were.
                if(response.code().toString() == "200") {
                    try {
                        val responseText: String? = response.body()!!.string()
                        val jsonData: JSONObject = JSONObject(responseText)
                        Timber.d("Here MaxMin amount response -->$jsonData")

                        val jsonObject: JSONObject
                        jsonObject = JSONObject(responseText!!)


                        val status = jsonObject.get("status") as String


                        if (status == "success") {
                            val data = jsonObject.getJSONObject("data")

                            val Minimum_withdrawal_amount =
                                data.get("withdrawal_minimum_amount").toString()
                            // The values are stored as returned, decimals included; the checks
                            // elsewhere use only the part before the dot.
                            Min = Minimum_withdrawal_amount.ifEmpty {
                                ""
                            }
                            val Maximum_withdrawal_amount =
                                data.get("withdrawal_maximum_amount").toString()
                            Max = Maximum_withdrawal_amount.ifEmpty {
                                ""
                            }


                        } else {
                            Min = ""
                            Max = ""

                        }

                        // The labels are updated on both the success and non-success paths.
                        val txt_min = findViewById<TextView>(R.id.txt_withdrawal_minimum)
                        txt_min.text = (Min + "");
                        val txt_max = findViewById<TextView>(R.id.txt_withdrawal_maximum)
                        txt_max.text = (Max + "");
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }
            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                Timber.d("2FA email fail here --> : %s", t.message)
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Requests an email code for the customer with the fixed argument "1"; the response status is
     * parsed but not acted on.
     */
    private fun initAPI_RequestEmailCode() {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val call = apiInterface.twoFA_email_request(withdraw_customer_id.toInt(), "1")
        call.enqueue(object : Callback<ResponseBody?> {

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {

                // A missing body ends the callback without parsing.
                if (response.body() == null) return

                try {
                    val responseText: String? = response.body()!!.string()
                    val jsonData: JSONObject = JSONObject(responseText)

                    val jsonObject: JSONObject
                    jsonObject = JSONObject(responseText!!)


                    val status = jsonObject.get("status") as String

                    if (status == "success") {

                    }

                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                Timber.d("2FA email fail here --> : %s", t.message)
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Every dialog on this screen uses tag_button_close, and dismissing it runs nothing beyond
     * closing.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {

        if(requestTag == "tag_button_close")
        {
        }

    }

    /**
     * On key-up, the back key reopens Withdraw_main and finishes this screen, returning true to
     * consume the event; other keys go to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {

            KeyEvent.KEYCODE_BACK -> {

                startActivity(Intent(this, Withdraw_main::class.java))
                finish()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }



}
