/*
 * Shows the intro screen for two-factor setup and routes the user onward or back. onCreate reads
 * the access code, datetime, customer id and last screen from AppPreference, then initGUI picks
 * the Google or email wording from the "TwoFA_code_mode" extra. Continue opens the setup screen
 * for that mode, and cancel returns to a screen chosen by the stored last_activity value. The two
 * generate-code methods call the server asynchronously and reach TwoFA_Verification, either
 * straight away or after a dialog whose dismissal tag onDialogDismiss checks.
 */
package com.example.mew.TwoFA

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.mew.Announcement
import com.example.mew.CCO.CCO_certificate
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.conversion.Conversion_mode
import com.example.mew.staking.Staking_main
import com.example.mew.withdraw.Withdraw_mode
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

class TwoFA_main : BaseActivity() {
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * The four lateinit strings below are set only in onCreate, so they must not be read before it
     * runs.
     */
    private lateinit var get_datetime: String
    private lateinit var customer_id: String
    private lateinit var get_Acode: String
    private lateinit var get_last_activity: String
    /**
     * Starts empty, so with no extra the mode stays "" and every mode check falls through to the
     * email path.
     */
    private var MainTwoFA_code_mode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_main)

        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        // If getString returns null for any of these keys, !! throws and onCreate fails before the
        // layout is wired up.
        get_Acode = preference.getString("ACCESS_CODE")!!
        get_datetime = preference.getString("DATETIME")!!
        customer_id = preference.getString("CUSTOMER_ID")!!
        // Read once here; later changes to the preference while this screen is open do not affect
        // cancel routing.
        get_last_activity = preference.getString("last_activity")!!
        Timber.d("TWOFA MAIN1 " + get_last_activity)

        // The application context is given to Glide so the load is not tied to this activity's
        // lifecycle.
        Glide.with(this.getApplicationContext())
            .load(R.drawable.ic_pending_animation)
            .into(findViewById<ImageView>(R.id.imageview_logo));

        initGUI();
    }


    private fun initGUI() {

        if (intent.extras == null) {
            Timber.d("response extra null ")
        } else {
            val extras = intent.extras
            // If the key is missing, getString yields null and toString() turns it into the text
            // "null", which does not equal "google", so the email path is used.
            MainTwoFA_code_mode = extras!!.getString("TwoFA_code_mode").toString()
        }

        // Any mode other than "google" (case ignored), or none, takes the email path, so the intro
        // text and the continue target always agree on which method is in use.
        if (MainTwoFA_code_mode.equals("google", ignoreCase = true)) {
            findViewById<TextView>(R.id.two_main_intro).text =
                resources.getString(R.string._2fa_main_google_intro)

        } else {
            findViewById<TextView>(R.id.two_main_intro).text =
                resources.getString(R.string._2fa_main_email_intro)
        }

        // Continue goes to the QR or email-enabled screen and finishes this one, so back
        // navigation from there does not return here.
        findViewById<LinearLayout>(R.id.btn_twofa_auth_continue).setOnClickListener { v ->
            if (MainTwoFA_code_mode.equals("google", ignoreCase = true)) {
                startActivity(Intent(this, TwoFA_GoogleAuth_QR::class.java))
                finish()

            } else {
                startActivity(
                    Intent(
                        this,
                        TwoFA_EmailAuth_enabledScreen::class.java
                    )
                )
                finish()
            }
        }

        // Return to the screen the user came from
        findViewById<LinearLayout>(R.id.btn_twofa_auth_cancel).setOnClickListener { v ->
            if (get_last_activity.equals("Announcement", ignoreCase = true)) {
                // Each branch compares with ignoreCase, so a stored "announcement" or
                // "ANNOUNCEMENT" matches the same way as "Announcement".
                startActivity(Intent(this, Announcement::class.java))
                finish()
            } else if (get_last_activity.equals("TwoFA_authentication", ignoreCase = true)) {
                startActivity(Intent(this, TwoFA_Authentication::class.java))
                finish()
            } else if (get_last_activity.equals("Conversion", ignoreCase = true)) {
                startActivity(Intent(this, Conversion_mode::class.java))
                finish()
            } else if (get_last_activity.equals("Profile", ignoreCase = true)) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else if (get_last_activity.equals("Staking", ignoreCase = true)) {
                startActivity(Intent(this, Staking_main::class.java))
                finish()
            } else if (get_last_activity.equals("Withdraw_main", ignoreCase = true)) {
                startActivity(Intent(this, Withdraw_mode::class.java))
                finish()
            } else if (get_last_activity.equals("Help", ignoreCase = true)) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else if (get_last_activity.equals("PROFILE", ignoreCase = true)) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else if (get_last_activity.equals("cco_payment", ignoreCase = true)) {
                startActivity(Intent(this, CCO_certificate::class.java))
                finish()
            } else {
                // Any value not listed, including an empty string, falls back to MainActivity, as
                // "Profile" and "Help" also do.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }


    // Generate code via Google---------------------------------------------------------------------------
    private fun initAPI_google_GenerateCode() {

        // The spinner is shown before the request and hidden as the first step of both callbacks,
        // so every outcome clears it.
        showProgress()

        // A new client is built for each call from the access code and datetime read in onCreate.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        // customer_id must be a decimal integer string; for example "abc" makes toInt() throw
        // before any request is sent.
        val call: Call<ResponseBody> = apiInterface.twoFA_google_generate_code(customer_id.toInt())

        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so the UI calls inside are allowed.
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                hideProgress()
                // Retrofit gives a null body for non-2xx responses, so server errors end here with
                // only a log line.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    // string() reads and closes the body, so it can be read only once per
                    // response.
                    val response_string = response.body()!!.string()
                    val jsonObject = JSONObject(response_string)
                    Timber.d("Here 2FA google generate response -->" + jsonObject)
                    //if response=Success->

                    val status: String = jsonObject.get("status") as String

                    // A status other than "success" or "fail" only logs the response and shows
                    // nothing more.
                    if (status == "success") {
                        val data = jsonObject.getJSONObject("data")
                        val qr_code: String = data.get("qr_code").toString()
                        val two_fa_code: String = data.get("2fa_code").toString()
                        // The dialog is tagged "tag_button_continue_app", so dismissing it leads
                        // through onDialogDismiss to intent_TwoFA_verification.
                        show_twoFA_googleCode_dialog(
                            "tag_button_continue_app",
                            true, two_fa_code
                        )

                    }

                    if (status == "fail") {
                        val message_fail: String = jsonObject.get("message") as String
                        // The "tag_button_pending_app" tag makes onDialogDismiss do nothing, so
                        // the user stays on this screen after reading the message.
                        showDialog_main(
                            "tag_button_pending_app", "", true, "",
                            message_fail, "OK", ""
                        )

                    }
                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            // Network errors such as timeouts or refused connections are only logged, and no
            // message is shown to the user.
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
     * Dispatches on the tag given when the dialog was shown. Only the continue tag moves on, and
     * unknown tags are ignored.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_continue_app") {
            intent_TwoFA_verification()
        } else if (requestTag == "tag_button_pending_app") {
        }
    }


    private fun intent_TwoFA_verification() {
        val intent = Intent(this, TwoFA_Verification::class.java)
        // The mode is passed on so the verification screen gets the same "google" or other value
        // this screen used.
        intent.putExtra("TwoFA_code_mode", MainTwoFA_code_mode)
        startActivity(intent)
        finish()

    }

    // Generate code via Email---------------------------------------------------------------------------
    private fun initAPI_email_GenerateCode() {

        showProgress()
        Timber.d("Here initAPI_email_GenerateCode --> trigger")
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        // Same request flow as the Google variant but with the email endpoint. The
        // customer_id.toInt() rule applies here too.
        val call: Call<ResponseBody> = apiInterface.twoFA_email_generate_code(customer_id.toInt())

        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                hideProgress()
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    val response_string = response.body()!!.string()
                    val jsonObject = JSONObject(response_string)
                    Timber.d("Here 2FA email generate response -->" + jsonObject)

                    //if response=Success->
                    val status: String = jsonObject.get("status") as String

                    if (status == "success") {
                        // On success the email path opens verification directly, with no dialog in
                        // between.
                        intent_TwoFA_verification()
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
     * Releasing the back key is reported as handled and never reaches super, so the cancel and
     * continue buttons are the intended ways to leave this screen.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
