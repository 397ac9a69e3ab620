/*
 * Checks the customer's PIN with the server before the app can go further. When the verify button
 * is tapped, the PIN field is checked for blank input. Otherwise a progress indicator is shown and
 * the PIN is sent, together with the stored customer id, through a client built from the stored
 * access code and datetime. A "success" status opens PIN_verified and closes this screen. Any
 * other status shows a toast and clears the field. The back key opens a confirm dialog, and
 * onDialogDismiss maps its tag to the Login screen.
 */
package com.example.mew.pin

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.example.mew.Login
import com.example.mew.R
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

class PIN_validation : BaseActivity() {
    /**
     * Rebuilt on every verify attempt, so it always uses the access code and datetime stored at
     * that moment.
     */
    private lateinit var apiInterface: ApiInterface

    /**
     * Assigned in onCreate, which must run before InitAPIVerifyPIN reads the stored keys.
     */
    private lateinit var preference: AppPreference

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_validation)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)

        // Each tap repeats the blank check and, if that passes, sends a new request.
        findViewById<LinearLayout>(R.id.btn_verify_pin).setOnClickListener { InitAPIVerifyPIN() }
    }

    // PIN VERIFICATION
    private fun InitAPIVerifyPIN() {
        val entered_pin = findViewById<EditText>(R.id.verify_PIN_edittext).text.toString()

        // trim whitespace and control characters from both ends
        // Manual trim: drops every char <= ' ' (space and control chars) from both ends, so "
        // 1234\n" is checked as "1234". It is used only for the empty check.
        var startIndex = 0
        // For an empty field endIndex starts at -1, so the loop never runs and subSequence(0, 0)
        // gives "".
        var endIndex = entered_pin.length - 1
        // False while scanning forward from the start; once a non-blank char is found it flips and
        // the scan moves backward from the end.
        var stopTrim = false
        while (startIndex <= endIndex) {
            // Trace for "  12 ": startIndex steps past two spaces to 2, stopTrim flips, then
            // endIndex drops from 4 to 3, leaving "12".
            val index = if (stopTrim) endIndex else startIndex
            val match = entered_pin[index] <= ' '
            if (!stopTrim) {
                if (match) startIndex++ else stopTrim = true
            } else {
                if (match) endIndex-- else break
            }
        }
        // A blank or all-control-char entry only marks the field with an error and focuses it; no
        // request is sent.
        if (entered_pin.subSequence(startIndex, endIndex + 1).toString() == "") {
            findViewById<EditText>(R.id.verify_PIN_edittext).error = "Please, Enter your PIN"
            findViewById<EditText>(R.id.verify_PIN_edittext).requestFocus()
        } else {
            // Both onResponse and onFailure hide this indicator, so every finished call clears it.
            showProgress()
            val get_Acode = preference.getString("ACCESS_CODE")
            val get_datetime =  preference.getString("DATETIME")
            val customer_id = preference.getString("CUSTOMER_ID")
            // Kotlin's trim() strips leading and trailing whitespace characters, so surrounding
            // spaces are not sent.
            val PIN = findViewById<EditText>(R.id.verify_PIN_edittext).text.toString().trim()

            apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
            // The customer id must parse as Int; the PIN is sent as typed, so "0123" keeps its
            // leading zero.
            val call = apiInterface.validate_PIN(customer_id.toInt(), PIN)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Hidden first so the early return below and every later branch leave no
                    // spinner showing.
                    hideProgress()
                    // With no body, the call only logs and returns, and the typed PIN stays in the
                    // field.
                    if (response.body() == null) {
                        Timber.d("response body NULL")
                        return
                    }
                    try {
                        val res = response.body()!!.string()
                        val jObject = JSONObject(res)
                        // JSONObject.get throws JSONException when "message" is absent, so a reply
                        // without it ends in the catch below and never reaches the status check.
                        jObject["message"].toString()
                        Timber.d("here customer ID -->  $customer_id")
                        Timber.d("Here validation PIN response --> %s", jObject)
                        // get API response
                        val status = jObject["status"] as String
                        // Only the exact string "success" counts as verified; any other value
                        // takes the failure branch.
                        if (status == "success") {
                            IntentPINverified()

                        } else {
                            // FAIL
                            Toast.makeText(applicationContext, "Incorrect PIN. Please try again.", Toast.LENGTH_SHORT).show()

                            // Clears the field so the user can type the PIN again.
                            findViewById<EditText>(R.id.verify_PIN_edittext).setText("")
                            Timber.d("Here PIN status fail")
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Hides progress; for a network failure nothing else changes on screen.
                    hideProgress()
                    if (t is SocketTimeoutException || t is ConnectException) {
                    }
                }
            })
        }

    }

    /**
     * Finishing here removes the PIN screen from the back stack once it is verified.
     */
    private fun IntentPINverified() {
        startActivity(Intent(this, PIN_verified::class.java))
        finish()
    }

    // INTENT TO LOGIN
    private fun IntentLogin() {
        // Reached only through onDialogDismiss with the back-key dialog's tag.
        startActivity(Intent(this@PIN_validation, Login::class.java))
        finish()
    }

    // BUTTON CONTROL KEYCODE_BACK
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The tag passed here is "tag_request_button_ok", which onDialogDismiss turns into
                // the move to Login.
                showDialog_main("", "tag_request_button_ok", true, "Confirm Exit", "Are you sure you want to exit?", "No", "Yes")
                // Returning true consumes the back key, so the default back handling does not run.
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        // "tag_button_exit_app" closes every activity in this task; tags other than the two
        // checked here do nothing.
        if (requestTag == "tag_button_exit_app") {
            finishAffinity()
        } else if (requestTag == "tag_request_button_ok") {
            IntentLogin()
        }
    }

}
