/*
 * Runs the payment screen for a chosen plan, where the buyer pays either all in USDT or with a
 * split of EDC and USDT percentages. onCreate reads saved credentials and balances from
 * AppPreference and plan limits from the intent extras, then wires the views and starts the
 * network calls. The two percentage fields feed each other through TextWatchers, gated by the
 * usdt_edited and edc_edited flags so that only the field the user last focused drives the other.
 * Each call rebuilds the shared apiInterface with the stored access code and datetime. The 2FA
 * flags saved by the status call are later read by the verification flow to decide whether to open
 * TwoFA_main.
 */
package com.example.mew.CCO

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.TwoFA.TwoFA_main
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Activity holding the plan limits as percentage strings taken straight from the extras; they are
 * parsed with toInt only when the watchers validate input.
 */
class CCO_payment : BaseActivity() {
    private lateinit var edcMax: String
    private lateinit var edcMin: String
    private lateinit var usdtMax: String
    private lateinit var usdtMin: String
    private lateinit var worth: String
    private lateinit var verification_number:String
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    private lateinit var customer_id: String
    /**
     * Together with edc_edited, this records which field the user is editing; at most one of them
     * is set by the focus listeners.
     */
    private var usdt_edited: Boolean = false
    private var edc_edited: Boolean = false
    private lateinit var edcoin_balance: String
    private lateinit var usdt_balance: String
    /**
     * Never assigned in the code shown, so it stays null.
     */
    private var edpPercentage: String?=null

    private lateinit var twoFA_email_auth: String
    private lateinit var twoFA_google_auth: String
    /**
     * Sent as a string with the verification request; it stays 1 because nothing else assigns it.
     */
    private var app_type:Int=1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_payment)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        // These three keys must already be in preferences; the !! throws a NullPointerException if
        // any of them is missing.
        get_Acode = preference.getString("ACCESS_CODE")!!
        get_datetime = preference.getString("DATETIME")!!
        customer_id = preference.getString("CUSTOMER_ID")!!
        // Plain string concatenation, so a missing balance shows as "null EDC" rather than
        // failing.
        edcoin_balance = preference.getString("CUSTOMER_TOTAL_BALANCE") + " EDC"
        usdt_balance = preference.getString("CUSTOMER_USDT_BALANCE") + " USDT"

        findViewById<TextView>(R.id.edcoin_balance_tv).text=edcoin_balance
        findViewById<TextView>(R.id.usdt_balance_tv).text=usdt_balance
        val extras = intent.extras
        // With no extras the limit fields are never assigned, and the lateinit reads just below
        // then throw UninitializedPropertyAccessException, so this screen needs the plan extras.
        if (extras == null) {
            Timber.d("response extrasextras$extras")
        } else {
            findViewById<TextView>(R.id.selected_plan).text = "Plan : " + extras.getString("plan_name")
            findViewById<TextView>(R.id.amount).text =   extras.getString("price") +  " USDT"
            findViewById<TextView>(R.id.info_tv_usdt).text = extras.getString("usdt_bonus").toString()
            findViewById<TextView>(R.id.info_tv_edc).text = extras.getString("edc_bonus").toString()
            findViewById<TextView>(R.id.info_tv_edpoint).text = extras.getString("edp_bonus").toString()
            // toString turns a missing extra into the text "null", which later fails toInt in the
            // watchers.
            usdtMin = extras.getString("min_usdt").toString()
            usdtMax = extras.getString("max_usdt").toString()
            edcMin = extras.getString("min_edc").toString()
            edcMax = extras.getString("max_edc").toString()
        }
        // The labels show the raw limits with a percent sign; for example, min_usdt "30" appears
        // as "MIN: 30%".
        findViewById<TextView>(R.id.usdt_min).text = "MIN: $usdtMin%"
        findViewById<TextView>(R.id.usdt_max).text = "MAX: $usdtMax%"
        findViewById<TextView>(R.id.edc_min).text = "MIN: $edcMin%"
        findViewById<TextView>(R.id.edc_max).text = "MAX: $edcMax%"
        findViewById<TextView>(R.id.info_tv).text = "Pay 100% in USDT, no EDPOINTS rebate. For EDPOINTS, a combination of EDC & USDT."
        findViewById<TextView>(R.id.info_tv_2).text = "You can use up to $edcMax% in EDC to purchase this package."

        // initGetRate runs before any input is wired, so it sends whatever text the percentage
        // fields have at layout time.
        initGetRate()
        initGUI()
        initTwoFAstatus()

        // Starts in the USDT-only mode; these visibilities match the purchase_usdt click handler.
        findViewById<RadioButton>(R.id.purchase_usdt).isChecked = true
        findViewById<RadioButton>(R.id.purchase_edc_usdt).isChecked = false
        findViewById<LinearLayout>(R.id.layout_usdt).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layout_edc_usdt).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_info_edc).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_info).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_info_edpoint).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_info_usdt).visibility = View.VISIBLE
    }
    /**
     * Attaches all click, focus and text listeners. It must run after setContentView because every
     * handler looks views up by id when it fires.
     */
    private fun initGUI() {
        findViewById<ImageView>(R.id.btn_back_payment).setOnClickListener {
            intentBack()
        }
        // Each preset chip fills both fields. It is disabled for 3000 ms after a tap so that
        // repeated taps are ignored until the Handler re-enables it.
        findViewById<TextView>(R.id.usdt_min).setOnClickListener {
            findViewById<TextView>(R.id.usdt_min).isEnabled = false
            Handler().postDelayed(
                { findViewById<TextView>(R.id.usdt_min).isEnabled = true },
                3000
            )
            // The edited flags are cleared only after both setText calls, so a watcher whose flag
            // is still set runs during them. For example, with edc_edited true and edcMax 70, the
            // second setText makes the EDC watcher set USDT to 30 instead of leaving usdtMin.
            findViewById<EditText>(R.id.usdt_percentage_edittext ).setText(usdtMin)
            findViewById<EditText>(R.id.edc_percentage_edittext ).setText(edcMax)
            usdt_edited = false
            edc_edited = false
        }
        // Pairs the USDT maximum with the EDC minimum, and the two EDC chips below mirror the USDT
        // chips. The fields sum to 100 only if the plan's limits do.
        findViewById<TextView>(R.id.usdt_max).setOnClickListener {
            findViewById<TextView>(R.id.usdt_max).isEnabled = false
            Handler().postDelayed(
                { findViewById<TextView>(R.id.usdt_max).isEnabled = true },
                3000
            )
            findViewById<EditText>(R.id.usdt_percentage_edittext ).setText(usdtMax)
            findViewById<EditText>(R.id.edc_percentage_edittext ).setText(edcMin)
            usdt_edited = false
            edc_edited = false
        }
        findViewById<TextView>(R.id.edc_min).setOnClickListener {
            findViewById<TextView>(R.id.edc_min).isEnabled = false
            Handler().postDelayed(
                { findViewById<TextView>(R.id.edc_min).isEnabled = true },
                3000
            )
            findViewById<EditText>(R.id.edc_percentage_edittext ).setText(edcMin)
            findViewById<EditText>(R.id.usdt_percentage_edittext ).setText(usdtMax)
            usdt_edited = false
            edc_edited = false
        }
        findViewById<TextView>(R.id.edc_max).setOnClickListener {
            findViewById<TextView>(R.id.edc_max).isEnabled = false
            Handler().postDelayed(
                { findViewById<TextView>(R.id.edc_max).isEnabled = true },
                3000
            )
            findViewById<EditText>(R.id.edc_percentage_edittext ).setText(edcMax)
            findViewById<EditText>(R.id.usdt_percentage_edittext ).setText(usdtMin)
            usdt_edited = false
            edc_edited = false
        }
        // Switching modes only toggles which layouts and info panels are visible. The field values
        // and flags are left unchanged.
        findViewById<RadioButton>(R.id.purchase_usdt).setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_usdt).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_edc_usdt).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_info_edc).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_info_edpoint).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_info_usdt).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_info).visibility = View.GONE
        }
        findViewById<RadioButton>(R.id.purchase_edc_usdt).setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_usdt).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_edc_usdt).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_info_edc).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_info_edpoint).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_info_usdt).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_info).visibility = View.VISIBLE
        }

        // The boolean b is ignored, so both gaining and losing focus run this. The flags therefore
        // follow the most recent focus change on either field.
        findViewById<EditText>(R.id.usdt_percentage_edittext).setOnFocusChangeListener { view, b ->
            usdt_edited=true
            edc_edited = false
        }

        findViewById<EditText>(R.id.usdt_percentage_edittext ).addTextChangedListener(object :
            TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Watchers also fire on programmatic setText. The flag check means the EDC field
            // filled below does not loop back into the EDC watcher, because edc_edited is false
            // while usdt_edited is true.
            override fun afterTextChanged(s: Editable?) {
                if (usdt_edited) {
                    // Clears the paired field and both error labels first, so an out-of-range or
                    // empty entry leaves EDC blank rather than showing a stale complement.
                    findViewById<EditText>(R.id.edc_percentage_edittext).setText("")
                    findViewById<TextView>(R.id.usdt_input_error).text = ""
                    findViewById<TextView>(R.id.edc_input_error).text = ""

                    // An empty field skips validation entirely. Non-empty text is parsed as a
                    // whole number.
                    if (findViewById<EditText>(R.id.usdt_percentage_edittext ).text.toString().count() > 0) {
                        val valueEntered = findViewById<EditText>(R.id.usdt_percentage_edittext).text.toString().toInt()
                        // The accepted range is usdtMin to usdtMax inclusive, so a value equal to
                        // the minimum passes even though the message says "more than".
                        if (valueEntered < usdtMin.toInt()) {
                            findViewById<TextView>(R.id.usdt_input_error).text = "Must be more than $usdtMin%"
                        } else if (findViewById<EditText>(R.id.usdt_percentage_edittext ).text.toString().toInt() > usdtMax.toInt() ) {
                            findViewById<TextView>(R.id.usdt_input_error).text = "Cannot exceed $usdtMax%"
                        } else {
                            findViewById<TextView>(R.id.usdt_input_error).text = ""
                            findViewById<TextView>(R.id.edc_input_error).text = ""
                            // get value of edc
                            val edcValue= 100 -  findViewById<EditText>(R.id.usdt_percentage_edittext ).text.toString().toInt()
                            findViewById<EditText>(R.id.edc_percentage_edittext ).setText(edcValue.toString())
                        }
                    }
                }
            }
        })

        // Same pattern as the USDT field, with the roles swapped.
        findViewById<EditText>(R.id.edc_percentage_edittext).setOnFocusChangeListener { view, b ->
            edc_edited=true
            usdt_edited = false

        }
        findViewById<EditText>(R.id.edc_percentage_edittext ).addTextChangedListener(object :
            TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Mirror of the USDT watcher. Entering EDC 25 within limits of 10 to 50 fills USDT
            // with 75, and entering 60 shows "Cannot exceed 50%".
            override fun afterTextChanged(s: Editable?) {
                if (edc_edited) {
                    findViewById<EditText>(R.id.usdt_percentage_edittext).setText("")
                    findViewById<TextView>(R.id.usdt_input_error).text = ""
                    findViewById<TextView>(R.id.edc_input_error).text = ""

                    if (findViewById<EditText>(R.id.edc_percentage_edittext ).text.toString().count() > 0) {
                        val valueEntered = findViewById<EditText>(R.id.edc_percentage_edittext).text.toString().toInt()
                        if (valueEntered < edcMin.toInt()) {
                            findViewById<TextView>(R.id.edc_input_error).text = "Must be more than $edcMin%"
                        } else if (findViewById<EditText>(R.id.edc_percentage_edittext ).text.toString().toInt() > edcMax.toInt()) {
                            findViewById<TextView>(R.id.edc_input_error).text = "Cannot exceed $edcMax%"
                        } else {
                            findViewById<TextView>(R.id.edc_input_error).text = ""
                            findViewById<TextView>(R.id.usdt_input_error).text = ""
                            // get value of usdt
                            val usdtValue= 100 -  findViewById<EditText>(R.id.edc_percentage_edittext ).text.toString().toInt()
                            findViewById<EditText>(R.id.usdt_percentage_edittext ).setText(usdtValue.toString())
                        }
                    }
                }
            }
        })
        // Both auth buttons do the same thing. They store "cco_payment" under last_activity before
        // opening CCO_certificate_logs, and then close this screen.
        findViewById<LinearLayout>(R.id.conversion_btn_email_auth).setOnClickListener {
            preference.putString("last_activity", "cco_payment")
            startActivity(Intent(this, CCO_certificate_logs::class.java))
            finish()
        }
        findViewById<LinearLayout>(R.id.conversion_btn_google_auth).setOnClickListener {
            preference.putString("last_activity", "cco_payment")
            startActivity(Intent(this, CCO_certificate_logs::class.java))
            finish()
        }


    }
    /**
     * Fetches the customer's 2FA verification flags. It shows the progress indicator and hides it
     * in both callbacks, so the spinner clears on any reply or failure.
     */
    private fun initTwoFAstatus() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        (apiInterface.twoFA_status(customer_id.toInt())).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()
                // Retrofit's body() is null for non-2xx replies, so those replies are only logged
                // and the flags stay unset.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    // string() consumes the response body, so it can be read only once.
                    var strResponse = response.body()!!.string()
                    val jsonObject = JSONObject(strResponse)
                    Timber.d("Here 2FA status request response -->$jsonObject")

                    // The cast throws ClassCastException if status is not a JSON string, and only
                    // the JSON and IO exceptions are caught here.
                    val status = jsonObject.get("status") as String

                    if (status == "success") {
                        val dataObject = jsonObject.getJSONObject("data")
                        // Stores the flags as their string forms, because checkEmailStatus and
                        // checkGoogleStatus compare them as text before parsing them.
                        twoFA_google_auth = dataObject.get("two_factor_auth_authy_verified").toString()
                        twoFA_email_auth = dataObject.get("two_factor_auth_email_verified").toString()

                    } else if (status == "fail") {
                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                }
                if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Asks the server to send an email code, passing "2" as the second argument. The reply is only
     * logged, with no view updates.
     */
    private fun initAPI_RequestEmailCode() {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        (apiInterface.twoFA_email_request(customer_id.toInt(), "2")).enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    var strResponse = response.body()!!.string()
                    val jsonObject = JSONObject(strResponse)
                    Timber.d("Here 2FA email request response -->$jsonObject")
                    val status = jsonObject.get("status") as String

                    if (status == "success") {

                    } else if (status == "fail") {
                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                }
                if (t is ConnectException) {

                }
            }
        })
    }
    /**
     * Verifies the number for the customer. On success it branches by checkAuthType, where 1 means
     * email and any other value means Google.
     */
    private fun initCheck_verification_API(verification_number: String, checkAuthType: Int ) {
        Timber.d("Here customer_id --> " + customer_id)
        Timber.d("Here user_verification_number --> " + verification_number)
        Timber.d("Here app_type --> " + app_type)
        showProgress()

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        (apiInterface.Conversion_check_EDAandNumber(customer_id, verification_number,app_type.toString())).enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    Timber.d("Here Verification_response http code --> " + response.code())
                    var strResponse = response.body()!!.string()
                    val jsonObject = JSONObject(strResponse)
                    Timber.d("Here Verification response --> $jsonObject")
                    val status = jsonObject.get("status") as String

                    // The status check that follows reads the 2FA flag fields, so initTwoFAstatus
                    // must have succeeded first, or the lateinit read throws.
                    if (status == "success") {
                       //show email or google

                        if (checkAuthType == 1) {
                            checkEmailStatus()
                        } else {
                            checkGoogleStatus()
                        }

                    } else if (status == "fail") {
                        // On a fail status the server message is shown in a dialog tagged
                        // "tag_button_close_dialog". onDialogDismiss receives that same tag.
                        val message = jsonObject.get("message") as String
                        showDialog_main("", "tag_button_close_dialog", true, "", message ,"", "Okay")
                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                // On a network failure the progress indicator is hidden and the EDC status text is
                // cleared.
                findViewById<TextView>(R.id.edc_status).text = ""
                Timber.d("Here Verification response null--> ")
                if (t is SocketTimeoutException) {
                }
                if (t is ConnectException) {
                }
            }
        })
    }
    /**
     * Requests package rates using plan_id from the extras and the current percentage texts. A
     * missing extras bundle or plan_id is sent as the text "null". The parsed reply is only
     * logged.
     */
    private fun initGetRate() {
        val extras = intent.extras
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        (apiInterface.Packages_rate(customer_id, extras?.getString("plan_id").toString(), findViewById<EditText>(R.id.usdt_percentage_edittext ).text.toString(),findViewById<EditText>(R.id.edc_percentage_edittext ).text.toString())).enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    var strResponse = response.body()!!.string()
                    val jsonObject = JSONObject(strResponse)
                    Timber.d("Here Rate response --> $jsonObject")
                    val status = jsonObject.get("status") as String

                    if (status == "success") {

                    }
                      else if (status == "fail") {
                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (t is SocketTimeoutException) {
                }
                if (t is ConnectException) {

                }
            }
        })
    }
    /**
     * Opens TwoFA_main in email mode when the email flag reads as zero, and finishes this screen.
     * Any other value leaves the user here.
     */
    private fun checkEmailStatus() {

        // Because of the short-circuit, "0" is matched before parsing, and the toInt branch also
        // catches forms such as "00". A non-numeric non-"0" value makes toInt throw
        // NumberFormatException.
        if (twoFA_email_auth.equals("0",true) || twoFA_email_auth.toInt()==0)
        {

            val intent = Intent(this@CCO_payment, TwoFA_main::class.java)
            intent.putExtra("TwoFA_code_mode", "email")
            startActivity(intent)
            finish()

        }else{
        }

    }
    /**
     * Same rule as checkEmailStatus but for the Google authenticator flag, launching TwoFA_main
     * with mode "google".
     */
    private fun checkGoogleStatus() {

        if (twoFA_google_auth.equals("0",true) || twoFA_google_auth.toInt()==0)
        {

            val intent = Intent(this@CCO_payment, TwoFA_main::class.java)
            intent.putExtra("TwoFA_code_mode", "google")
            startActivity(intent)
            finish()

        }else{
            // Reads the lateinit verification_number field, which is a separate value from the
            // parameter of initCheck_verification_API.
            Timber.d("responseee verification_number " + verification_number)
        }

    }

    /**
     * Sends the entered amount for conversion and writes the returned converted_amount_to_edcoin
     * into both the status and receive views.
     */
    private fun initComputationAPI(inputted_amount: String) {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        (apiInterface.Conversion_compute(customer_id, inputted_amount)).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The HTTP code is logged before the null-body check, so it is recorded for error
                // replies too.
                Timber.d("Here computation response http code --> " + response.code())
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    var strResponse = response.body()!!.string()
                    val jsonObject = JSONObject(strResponse)
                    Timber.d("Here computation response --> $jsonObject")
                    val status = jsonObject.get("status") as String

                    if (status == "success") {
                        var dataObject = jsonObject.getJSONObject("data")
                        val worth = dataObject.get("converted_amount_to_edcoin").toString()
                        findViewById<TextView>(R.id.edc_status).text = worth
                        findViewById<TextView>(R.id.edc_receive_amount).text = worth


                    } else if (status == "fail") {
                        // A fail status replaces the amount with a prompt in the status view, and
                        // leaves edc_receive_amount at its last value.
                        findViewById<TextView>(R.id.edc_status).text = "Please enter valid Amount "


                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Network failures overwrite the status view with a fixed message, whatever the
                // exception type.
                findViewById<TextView>(R.id.edc_status).text = "Something wrong2 "
                if (t is SocketTimeoutException) {
                }
                if (t is ConnectException) {

                }
            }
        })
    }

    /**
     * Returns to CCO_packages as a new activity and finishes this one, so the back stack does not
     * keep this screen.
     */
    private fun intentBack() {
        val intent = Intent(this@CCO_payment, CCO_packages::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Receives the tag passed to showDialog_main. For the verification failure dialog's tag,
     * closing the dialog takes no further action.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_close_dialog") {
        }
    }

    /**
     * Goes to MainActivity and finishes this screen.
     */
    private fun IntentMain() {
        val intent = Intent(this@CCO_payment, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * The back key is handled on key-up. Returning true consumes the event, so the default back
     * handling does not also run, and every other key falls through to the superclass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            intentBack()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
