/*
 * Completes turning on Google Authenticator two-factor login by sending the typed code and the
 * stored customer id to the server. A success status moves straight on to TwoFA_finish_enabled
 * with mode "google". Any other status shows the server's message, and the user stays to retry.
 * Cancelling first raises a confirmation dialog whose tag makes onDialogDismiss call
 * IntentLastActivity, which reopens the screen named by the stored last_activity value. The back
 * key goes to TwoFA_GoogleAuth_QR instead.
 */
package com.example.mew.TwoFA

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import com.example.mew.Announcement
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.Transfer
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

class TwoFA_GoogleAuth_enabledScreen : BaseActivity() {
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_google_auth_enabled_screen)
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        // preference must be set here, before either click handler runs, because both the API call
        // and IntentLastActivity read from it.
        preference = AppPreference.getInstance(this)
        findViewById<LinearLayout>(R.id.btn_Cancel_Enabled_GA).setOnClickListener {
            // The confirmation carries tag_button_intentProfile, which onDialogDismiss maps to
            // IntentLastActivity.
            showDialog_main(
                "tag_button_intentProfile",
                "",
                true,
                "",
                "Are you sure you want to cancel enable Google Authentication?",
                "Yes",
                "No"
            )
        }
        findViewById<LinearLayout>(R.id.btn_Enabled_GA).setOnClickListener {
            InitAPIEnabledGoogle()
        }
    }

    private fun InitAPIEnabledGoogle() {
        val code = findViewById<EditText>(R.id.edit_Enabled_GA).text.toString()
        // Trims every character at or below a space, so " 654321 " becomes "654321"; blank input
        // gets an inline error and focus, and no request is sent.
        val trimmed_edit = code.trim { it <= ' ' }
        if (trimmed_edit
                .equals("", ignoreCase = true)
        ) {
            findViewById<EditText>(R.id.edit_Enabled_GA).error = "Please enter secret code."
            findViewById<EditText>(R.id.edit_Enabled_GA).requestFocus()
            return
        }
        // The progress indicator is hidden at the start of both onResponse and onFailure, so each
        // outcome of the call clears it.
        showProgress()
        Timber.d("Here InitAPIEnabledGoogle --> trigger")
        val ACCESS_CODE = preference.getString("ACCESS_CODE")
        val DATETIME = preference.getString("DATETIME")
        // The id is trimmed before parsing, so " 42 " gives 42; the !! requires that a stored
        // value is present.
        val CUSTOMERID = preference.getString("CUSTOMER_ID")!!.trim()
        apiInterface = ApiClient.getClient(ACCESS_CODE, DATETIME).create(ApiInterface::class.java)
        val call: Call<ResponseBody> = apiInterface.twoFA_google_Enable_code(
            Integer.parseInt(CUSTOMERID),
            findViewById<EditText>(R.id.edit_Enabled_GA).text.toString().trim()
        )
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                // The HTTP code is logged before the body check, because Retrofit leaves body()
                // null for non-2xx replies, and those then end here with no dialog.
                Timber.d("Here 2FA google enabled http code --> " + response.code())
                if (response.body() != null) {
                    try {
                        val responseString = response.body()!!.string()
                        val jsonResult = JSONObject(responseString)
                        Timber.d("Here 2FA google enabled response -->$jsonResult")
                        // message is taken with toString, so a non-string JSON value still becomes
                        // text; a failure message "Invalid code" is shown as "Invalid code..".
                        val message = jsonResult["message"].toString()
                        val status = jsonResult["status"] as String
                        if (status == "success") {
                            // On success no dialog is shown; the user goes directly to the finish
                            // screen.
                            intentFinish()
                        } else {
                            showDialog_main(
                                "tag_button_close_dialog",
                                "",
                                true,
                                "",
                                "$message..",
                                "OK",
                                ""
                            )
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                // Every failure shows the same fixed text, whatever its cause; the cause itself is
                // only written to the log above.
                val message = "Google Fail"
                showDialog_main(
                    "tag_button_close_dialog",
                    "",
                    true,
                    "",
                    message,
                    "OK",
                    ""
                )
                if (t !is SocketTimeoutException) {
                    if (t is ConnectException) {
                    }
                }
            }
        })
    }

    /**
     * Maps the stored last_activity name to a screen, comparing without case, so "staking" opens
     * Staking_main and "help" opens MainActivity. Any value that matches no branch also goes to
     * MainActivity. Every branch finishes this screen after starting the next one.
     */
    private fun IntentLastActivity() {
        val last_activity = preference.getString("last_activity")
        if (last_activity.equals("Announcement", ignoreCase = true)) {
            startActivity(Intent(this, Announcement::class.java))
            finish()
        } else if (last_activity.equals("TwoFA_authentication", ignoreCase = true)) {
            startActivity(Intent(this, TwoFA_Authentication::class.java))
            finish()
        } else if (last_activity.equals("Conversion", ignoreCase = true)) {
            startActivity(Intent(this, Conversion_mode::class.java))
            finish()
        } else if (last_activity.equals("Profile", ignoreCase = true)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else if (last_activity.equals("Staking", ignoreCase = true)) {
            startActivity(Intent(this, Staking_main::class.java))
            finish()
        } else if (last_activity.equals("Withdraw_main", ignoreCase = true)) {
            startActivity(Intent(this, Withdraw_mode::class.java))
            finish()
        } else if (last_activity.equals("Help", ignoreCase = true)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else if (last_activity.equals("PROFILE", ignoreCase = true)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else if (last_activity.equals("Transfer", ignoreCase = true)) {
            startActivity(Intent(this, Transfer::class.java))
            finish()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun intentFinish() {
        // This screen is finished below, so it is not left on the back stack.
        val intent = Intent(this, TwoFA_finish_enabled::class.java)
        intent.putExtra("TwoFA_code_mode", "google")
        startActivity(intent)
        finish()
    }

    /**
     * tag_button_close_dialog needs no action: the error dialog just closes and the user stays to
     * enter the code again.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_intentProfile") {
            IntentLastActivity()
        } else if (requestTag == "tag_button_close_dialog") {
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed and returns to TwoFA_GoogleAuth_QR, finishing this screen
        // instead of taking the default back navigation.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, TwoFA_GoogleAuth_QR::class.java))
            finish()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }
}
