/*
 * Collects a transfer amount and a wallet address, checks them against daily limits and
 * server-supplied bounds, and opens the confirmation screen once a verification code has been
 * requested. onCreate reads session values and limits from AppPreference, then starts a chain of
 * calls: a successful 2FA status reply starts the wallet balance request, and a successful balance
 * reply starts the minimum/maximum request. Each step fills fields that the button handlers read
 * later. Typing an address sends it for server validation, and the reply decides which pair of
 * auth buttons is shown. The email and Google buttons run the same amount checks, each against its
 * own daily limit.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.example.mew.TwoFA.TwoFA_main
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.conversion.Conversion_mode
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.android.synthetic.main.activity_transfer.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Screen state lives in lateinit fields that are filled at different times: session values and
 * limits in onCreate, 2FA flags, balance and Min/Max only when their network replies succeed.
 */
class Transfer : BaseActivity() {
    private lateinit var preference: AppPreference
    /**
     * Access code and datetime from preferences; every ApiClient.getClient call in this class is
     * built from this pair.
     */
    private  lateinit var get_Acode:String
    private  lateinit var get_datetime:String
    /**
     * Kept as text and parsed with toInt() on each request, so a non-numeric stored id would throw
     * when a request is built.
     */
    private  lateinit var customer_id:String
    /**
     * Remaining daily limits as stored text. GA_Limit is checked by the Google button and EA_Limit
     * by the email button; a fractional part is cut off in place the first time a button uses it.
     */
    private lateinit var GA_Limit:String
    private lateinit var EA_Limit:String
    /**
     * Amount parsed from the amount field on each button press; it is compared against the limits
     * and Min/Max but never sent, since the confirmation screen gets the field text instead.
     */
    private var Transfer_amount = 0.0
    /**
     * Set only when the 2FA status reply succeeds; the Google button tests isInitialized before
     * reading it.
     */
    private lateinit var get_twoFA_google_auth:String
    private lateinit var get_twoFA_email_auth:String
    /**
     * Last EDC balance from the wallet reply, written back into the amount field by the max
     * button.
     */
    private lateinit var total_balance:String
    private lateinit var apiInterface: ApiInterface
    /**
     * Written just before or after initAPI_RequestEmailCode is enqueued; it is read only in
     * intent_transferConfirmation, which runs from that call's reply, so it is already set by
     * then.
     */
    private lateinit var twoFA_mode:String
    /**
     * Raw minimum and maximum strings from the amount bounds reply. They stay uninitialized until
     * the whole status, wallet, bounds chain succeeds, which is why both buttons check
     * isInitialized before comparing.
     */
    private  lateinit var Max:String
    private  lateinit var Min:String

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        // A key that preference.getString does not find yields whatever that method returns; the
        // later toInt() calls depend on it being numeric.
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")
        GA_Limit = preference.getString("CUSTOMER_TRANSFER_GA_LIMIT")
        EA_Limit = preference.getString("CUSTOMER_TRANSFER_EA_LIMIT")


        Timber.d("response CUSTOMER_TRANSFER_EA_LIMIT " + preference.getString("CUSTOMER_TRANSFER_EA_LIMIT"))

        // Starts the request chain that ends with Min and Max set; until it finishes, the buttons
        // stop at the isInitialized checks.
        initAPI_2FAstatus()
        val edit_transfer_amount:EditText = findViewById(R.id.edit_transfer_amount)
        // The amount field accepts only what Conversion_mode.DecimalDigitsInputFilter lets
        // through, so the parsing below assumes mostly numeric text.
        edit_transfer_amount.filters = arrayOf<InputFilter>(Conversion_mode.DecimalDigitsInputFilter())

        val btn_transfer_back:ImageView = findViewById(R.id.btn_transfer_back)
        // Back goes to MainActivity and finishes this screen, as the hardware back key does in
        // onKeyUp.
        btn_transfer_back.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        val edit_transfer_walletAddress:EditText = findViewById(R.id.edit_transfer_walletAddress)
        // Every edit hides the invalid address message, and a non-blank result is sent for
        // validation, so one request goes out per change.
        edit_transfer_walletAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                txt_transfer_wallet_message.setVisibility(View.GONE)
            }
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                txt_transfer_wallet_message.setVisibility(View.GONE)
            }
            override fun afterTextChanged(editable: Editable) {
                txt_transfer_wallet_message.setVisibility(View.GONE)
                val enteredAddress = edit_transfer_walletAddress.getText().toString()
                val length = enteredAddress.length
                var startIndex = 0
                // For an empty string endIndex is -1, the loop never runs and subSequence(0, 0)
                // gives "".
                var endIndex = length - 1
                var startFound = false
                // skip leading and trailing whitespace
                while (startIndex <= endIndex) {
                    val index = if (!startFound) startIndex else endIndex
                    // Any char whose code is at most the space code counts as whitespace, which
                    // covers control characters as well as ' '.
                    val isSpace = enteredAddress[index].toInt() <= ' '.toInt()
                    if (!startFound) {
                        if (!isSpace) {
                            startFound = true
                        } else startIndex++
                    } else {
                        if (!isSpace) {
                            break
                        }
                        endIndex--
                    }
                }
                // Example: "  ab " moves startIndex to 2, then endIndex from 4 to 3 on the
                // trailing space, so subSequence(2, 4) is "ab".
                val trimmedAddress = enteredAddress.subSequence(startIndex, endIndex + 1).toString()
                // Blank input sends no validation request, and the buttons stay as the last
                // validation reply left them.
                if (trimmedAddress.equals("", ignoreCase = true)) txt_transfer_wallet_message.setVisibility(View.GONE) else {
                    // Every space is removed, not just the ends, so "ab cd" is validated as
                    // "abcd".
                    val wallet_address = edit_transfer_walletAddress.getText().toString().trim().replace(" ", "")
                    initAPI_validateAddress(wallet_address)
                }
            }

        })


        val btn_transfer_email_auth:LinearLayout = findViewById(R.id.btn_transfer_email_auth)
        // Email path: amount present and well-formed, then the email daily limit, then Min/Max,
        // then a non-blank address; only when all pass is an email code requested.
        btn_transfer_email_auth.setOnClickListener {

            // getStringAmount and enteredAmount hold the same text; the first decides how the
            // amount is parsed, the second feeds the whitespace scan.
            val getStringAmount = edit_transfer_amount.getText().toString()
            val enteredAmount = edit_transfer_amount.getText().toString()
            val length = enteredAmount.length
            var startIndex = 0
            var endIndex = length - 1
            var startFound = false
            // skip leading and trailing whitespace
            while (startIndex <= endIndex) {
                val index = if (!startFound) startIndex else endIndex
                val isSpace = enteredAmount[index].toInt() <= ' '.toInt()
                if (!startFound) {
                    if (!isSpace) {
                        startFound = true
                    } else startIndex++
                } else {
                    if (!isSpace) {
                        break
                    }
                    endIndex--
                }
            }
            val trimmedAmount = enteredAmount.subSequence(startIndex, endIndex + 1).toString()
            // A blank or whitespace-only amount stops here with a field error.
            if (trimmedAmount.equals("", ignoreCase = true)) {
                edit_transfer_amount.setError("Please enter amount", null)
                edit_transfer_amount.requestFocus()
            } else if (edit_transfer_amount.getText().toString().trim().contains("..", ignoreCase = true)) {
                edit_transfer_amount.setError("Please enter valid amount", null)
                edit_transfer_amount.requestFocus()
            } else {
                if (getStringAmount.contains(".")) {
                    // read whole with its fraction; "." alone holds no digit and reads 0
                    Transfer_amount = getStringAmount.toDoubleOrNull() ?: 0.0
                } else {
                    Transfer_amount = edit_transfer_amount.getText().toString().toDouble()
                }
                // Only the whole part of the limit is kept: "150.75" becomes "150", and EA_Limit
                // keeps that value for later presses.
                if (EA_Limit.contains(".")) {
                    val splitArray = EA_Limit.split(".")
                    EA_Limit = splitArray[0]
                }
                // A limit of zero or less shows the daily-limit dialog whatever the amount is.
                if (EA_Limit.toInt() <= 0) {
                    showDialog_main("","tag_button_close",true,"","You have reached daily maximum amount for transaction Transfer using Email Authentication. The limit will be reset in 24 hours","","Okay")
                } else if (Transfer_amount > EA_Limit.toInt()) {
                    showDialog_main("","tag_button_close",true,"","You only have $EA_Limit EDC limit today using Email authentication","","Okay")
                    edit_transfer_amount.requestFocus()
                } else if (!::Min.isInitialized || !::Max.isInitialized) {
                    // the minimum and maximum amounts have not loaded: nothing to check the amount against yet
                    edit_transfer_amount.requestFocus()
                } else if (Transfer_amount < Min.split(".")[0].toInt()) {
                    edit_transfer_amount.setError("Please enter the minimum amount ($Min", null)
                    edit_transfer_amount.requestFocus()
                } else if (Transfer_amount >  Max.split(".")[0].toInt()) {
                    edit_transfer_amount.setError("Please enter the maximum amount ($Max", null)
                    edit_transfer_amount.requestFocus()
                } else {
                    // The address goes through the same whitespace scan here, so spaces-only input
                    // gets the wallet address error rather than a request.
                    val enteredAddress = edit_transfer_walletAddress.getText().toString()
                    val addressLength = enteredAddress.length
                    var addressStart = 0
                    var addressEnd = addressLength - 1
                    var addressStartFound = false
                    // skip leading and trailing whitespace
                    while (addressStart <= addressEnd) {
                        val addressIndex = if (!addressStartFound) addressStart else addressEnd
                        val addressIsSpace = enteredAddress[addressIndex].toInt() <= ' '.toInt()
                        if (!addressStartFound) {
                            if (!addressIsSpace) addressStartFound = true else addressStart++
                        } else {
                            if (!addressIsSpace) {
                                break
                            }
                            addressEnd--
                        }
                    }
                    val trimmedAddress = enteredAddress.subSequence(addressStart, addressEnd + 1).toString()
                    if (trimmedAddress.equals("", ignoreCase = true)) {
                        edit_transfer_walletAddress.setError("Please enter wallet address", null)
                        edit_transfer_walletAddress.requestFocus()
                } else{
                    // The confirmation screen opens only from the reply to this request; with a
                    // failed call or non-success status the user stays on this screen.
                    initAPI_RequestEmailCode()
                    twoFA_mode = "email"
                }
                }
            }

        }

        val btn_transfer_google_auth:LinearLayout = findViewById(R.id.btn_transfer_google_auth)
        // Google path: the same checks as the email button, but against GA_Limit, and it also
        // needs the Google 2FA flag loaded before going on.
        btn_transfer_google_auth.setOnClickListener {

            val getStringAmount = edit_transfer_amount.getText().toString()
            // Records this screen as last_activity before any check, so it is written even when
            // validation fails.
            preference.putString("last_activity", "Transfer")
            val enteredAmount = edit_transfer_amount.getText().toString()
            val length = enteredAmount.length
            var startIndex = 0
            var endIndex = length - 1
            var startFound = false
            // skip leading and trailing whitespace
            while (startIndex <= endIndex) {
                val index = if (!startFound) startIndex else endIndex
                val isSpace = enteredAmount[index].toInt() <= ' '.toInt()
                if (!startFound) {
                    if (!isSpace) {
                        startFound = true
                    } else startIndex++
                } else {
                    if (!isSpace) {
                        break
                    }
                    endIndex--
                }
            }
            val trimmedAmount = enteredAmount.subSequence(startIndex, endIndex + 1).toString()
            if (trimmedAmount.equals("", ignoreCase = true)) {
                edit_transfer_amount.setError("Please enter amount", null)
                edit_transfer_amount.requestFocus()
            } else if (edit_transfer_amount.getText().toString().trim().contains("..", ignoreCase = true)) {
                edit_transfer_amount.setError("Please enter valid amount", null)
                edit_transfer_amount.requestFocus()
            } else {
                if (getStringAmount.contains(".")) {
                    // read whole with its fraction; "." alone holds no digit and reads 0
                    Transfer_amount = getStringAmount.toDoubleOrNull() ?: 0.0
                } else {
                    Transfer_amount = edit_transfer_amount.getText().toString().toDouble()
                }
                // Same whole-part cut as the email limit; GA_Limit keeps the shortened value
                // afterwards.
                if (GA_Limit.contains(".")) {
                    val splitArray = GA_Limit.split(".")
                    GA_Limit = splitArray[0]
                }
                if (GA_Limit.toInt() <= 0) {
                    showDialog_main("", "tag_button_close", true, "", "You have reached daily maximum amount for transaction Transfer using Google Authentication. The limit will be reset in 24 hours", "", "Okay")
                } else if (Transfer_amount > GA_Limit.toInt()) {
                    showDialog_main("","tag_button_close",true,"","You only have $GA_Limit EDC limit today using Google authentication","","Okay")
                    edit_transfer_amount.requestFocus()
                } else if (!::Min.isInitialized || !::Max.isInitialized || !::get_twoFA_google_auth.isInitialized) {
                    // the amount limits or the 2FA status have not loaded: nothing to check against yet
                    edit_transfer_amount.requestFocus()
                } else if (Transfer_amount < Min.split(".")[0].toInt()) {
                    edit_transfer_amount.setError("Please enter the minimum amount ($Min", null)
                    edit_transfer_amount.requestFocus()
                } else if (Transfer_amount > Max.split(".")[0].toInt()) {
                    edit_transfer_amount.setError("Please enter the maximum amount ($Max", null)
                    edit_transfer_amount.requestFocus()
                } else {
                    val enteredAddress = edit_transfer_walletAddress.getText().toString()
                    val addressLength = enteredAddress.length
                    var addressStart = 0
                    var addressEnd = addressLength - 1
                    var addressStartFound = false
                    // skip leading and trailing whitespace
                    while (addressStart <= addressEnd) {
                        val addressIndex = if (!addressStartFound) addressStart else addressEnd
                        val addressIsSpace = enteredAddress[addressIndex].toInt() <= ' '.toInt()
                        if (!addressStartFound) {
                            if (!addressIsSpace) addressStartFound = true else addressStart++
                        } else {
                            if (!addressIsSpace) {
                                break
                            }
                            addressEnd--
                        }
                    }
                    val trimmedAddress = enteredAddress.subSequence(addressStart, addressEnd + 1).toString()
                    if (trimmedAddress.equals("", ignoreCase = true)) {
                        edit_transfer_walletAddress.setError("Please enter wallet address", null)
                        edit_transfer_walletAddress.requestFocus()
                } else{
                    // A flag of "0" (or any text that parses to 0) opens TwoFA_main in "google"
                    // mode and finishes this screen; any other value requests a code and goes on
                    // to confirmation.
                    if (get_twoFA_google_auth.equals("0", ignoreCase = true) || get_twoFA_google_auth.toInt() == 0) {
                        val intent = Intent(this, TwoFA_main::class.java)
                        intent.putExtra("TwoFA_code_mode", "google")
                        startActivity(intent)
                        finish()
                    } else {
                        twoFA_mode = "google"
                        // Unlike the email path, twoFA_mode is set before the request is enqueued;
                        // both orders leave it set before the reply is handled.
                        initAPI_RequestEmailCode()
                    }
                }
                }
            }
        }
    }

    /**
     * First link of the chain: only a 200 reply with status "success" starts InitAPI_Wallet and
     * stores the two 2FA flags.
     */
    private fun initAPI_2FAstatus(){
        // The progress shown here is hidden by this reply and hidden again by the wallet reply
        // that follows.
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        val requestCall :Call<ResponseBody> = apiInterface.twoFA_status(customer_id.toInt())
        requestCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                // Any other HTTP code shows a dialog with that code instead of going on; JSON or
                // read errors are caught and ignored, leaving the flags unset.
                if (response.code().toString() == "200"){
                    try {
                        val retrofitResponse = response.body()!!.string()
                        try {
                            val responseObject = JSONObject(retrofitResponse)
                            Timber.d("Here 2FA status request response -->$responseObject")
                            val status = responseObject["status"] as String
                            if(status == "success"){
                                // The wallet request is started before the flags are read from
                                // data, but its reply is handled only after this callback returns,
                                // so both are set first.
                                InitAPI_Wallet()
                                val data:JSONObject = responseObject.getJSONObject("data")
                                // Flags are kept as text via toString(), so a JSON number 0
                                // becomes "0" for the check in the Google handler.
                                get_twoFA_google_auth = data["two_factor_auth_authy_verified"].toString()
                                get_twoFA_email_auth = data["two_factor_auth_email_verified"].toString()
                            }
                        } catch (e: JSONException) {
                        }
                    } catch (e: IOException) {
                    }
                }else {
                    showDialog_main2("","tag_button_close",true,"ErrorCode: " + response.code(),"Please contact customer service","","Okay")
                }
            }

            // On a network failure the chain stops: balance, Min and Max stay unset and both
            // buttons keep stopping at the isInitialized checks.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException){
                } else { }
            }
        })
    }

    /**
     * Last link of the chain, started from the wallet reply. It fills Min and Max and shows them,
     * and the fields' values come from the withdrawal bounds endpoint.
     */
    private fun initAPI_MaxMin_amount(){
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val requestCall : Call<ResponseBody> = apiInterface.Withdrawal_Max_Min_Amount()
        requestCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // Only a 200 reply with status "success" sets Min and Max; any other outcome
                // leaves them uninitialized without a message.
                if (response.code().toString() == "200"){
                    try {
                        val retrofitResponse = response.body()!!.string()
                        val responseObject = JSONObject(retrofitResponse)
                        Timber.d("Here MaxMin amount response -->$responseObject")
                        val status = responseObject["status"] as String
                        if(status == "success"){
                            val data:JSONObject = responseObject.getJSONObject("data")
                            Min = data["withdrawal_minimum_amount"].toString()
                            Max = data["withdrawal_maximum_amount"].toString()
                            txt_transfer_minimum.text = data["withdrawal_minimum_amount"].toString()
                            txt_transfer_maximum.text = data["withdrawal_maximum_amount"].toString()
                        }
                    } catch (e: JSONException) {
                    }catch (e: IOException) {
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException){
                } else { }
            }
        })
    }

    //here is api for wallet EDC balance
    private fun  InitAPI_Wallet(){
        // Second link: loads the EDC balance and, on success, starts the Min/Max request and
        // enables the max button.
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        val requestCall : Call<ResponseBody> = apiInterface.Wallet_data(customer_id.toInt())
        requestCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                // Retrofit gives a null body for non-2xx replies, so error responses end here with
                // no message.
                if (response.body() == null) return
                try {
                    val retrofitResponse = response.body()!!.string()
                    val responseObject = JSONObject(retrofitResponse)
                    Timber.d("Here wallet data response --> $responseObject")
                    val status = responseObject["status"] as String
                    if(status == "success"){
                        initAPI_MaxMin_amount()
                        val data:JSONObject = responseObject.getJSONObject("data")
                        // This local shadows the field of the same name; the field is set through
                        // this@Transfer below.
                        val total_balance = data["edc_balance"].toString()
                        // The balance is also saved to preferences under CUSTOMER_TOTAL_BALANCE,
                        // replacing the earlier stored value.
                        preference.putString("CUSTOMER_TOTAL_BALANCE", total_balance)
                        txt_transfer_balance.text = total_balance
                        this@Transfer.total_balance = total_balance

                        // The max button does nothing until this runs; it then copies the full
                        // balance text into the amount field, where the limit and Min/Max checks
                        // still apply.
                        btn_transfer_MaxWallet.setOnClickListener {
                            edit_transfer_amount.setText(this@Transfer.total_balance)
                        }
                    }
                } catch (e: JSONException) {
                }catch (e: IOException) {
                }
            }
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException){
                } else { }
            }
        })
    }

    /**
     * Requests a verification code for the customer, and on a "success" status moves straight on
     * to the confirmation screen.
     */
    private fun initAPI_RequestEmailCode(){
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        // The second argument is sent as the fixed string "7" on every call.
        val requestCall : Call<ResponseBody> = apiInterface.twoFA_email_request(customer_id.toInt(),"7")
        requestCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                // A null body, a parse error or a non-success status all leave the user on this
                // screen with only the progress indicator hidden.
                if (response.body() == null) return
                try {
                    val retrofitResponse = response.body()!!.string()
                    try {
                        val responseObject = JSONObject(retrofitResponse)
                        Timber.d("Here 2FA email request response -->$responseObject")
                        val status = responseObject["status"] as String
                        if(status == "success"){
                            intent_transferConfirmation()
                        }
                    } catch (e: JSONException) {
                    }
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException){
                } else { }
            }
        })
    }

    /**
     * Validates one address; only a 200 reply changes the UI, so network errors and other codes
     * leave the buttons as they were.
     */
    private fun  initAPI_validateAddress(wallet_address:String){
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        val requestCall : Call<ResponseBody> = apiInterface.Validate_address(customer_id.toInt(), wallet_address)
        requestCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if(response.code().toString() == "200") {
                    try {
                        val retrofitResponse = response.body()!!.string()
                        val responseObject = JSONObject(retrofitResponse)
                        Timber.d("Here WALLET ADDRESS VALIDATE response -->$responseObject")
                        val status = responseObject["status"] as String
                        // Success shows the active email and Google buttons and hides the disabled
                        // pair; any other status does the reverse and shows the invalid address
                        // message.
                        if(status == "success"){
                            txt_transfer_wallet_message.visibility = View.GONE
                            btn_transfer_email_auth.visibility = View.VISIBLE
                            btn_transfer_google_auth.visibility = View.VISIBLE
                            btn_transfer_disable_email_auth.visibility = View.GONE
                            btn_transfer_disable_google_auth.visibility = View.GONE
                        }else{
                            txt_transfer_wallet_message.visibility = View.VISIBLE
                            btn_transfer_email_auth.visibility = View.GONE
                            btn_transfer_google_auth.visibility = View.GONE
                            btn_transfer_disable_email_auth.visibility = View.VISIBLE
                            btn_transfer_disable_google_auth.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                    }catch (e: IOException) {
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException){
                } else { }
            }
        })
    }

    /**
     * Sends the trimmed field text, not Transfer_amount, so the next screen gets the amount
     * exactly as typed (minus surrounding whitespace). The address keeps any inner spaces, unlike
     * the copy sent for validation.
     */
    private fun intent_transferConfirmation(){
        val intent = Intent(this, Transfer_confirmation::class.java)
        intent.putExtra("current_transfer_Amount",edit_transfer_amount.getText().toString().trim())
        intent.putExtra("current_transfer_wallet_address",edit_transfer_walletAddress.getText().toString().trim())
        intent.putExtra("TwoFA_code_mode",twoFA_mode)
        startActivity(intent)
        // Finishing removes this screen, so it is not on the back stack behind the confirmation
        // screen.
        finish()
    }

    /**
     * Dialogs shown with tag_button_close need no follow-up, so dismissing them does nothing.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_close"){ }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware back key behaves like the on-screen back button: it opens MainActivity and
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
