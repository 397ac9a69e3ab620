/*
 * Lets the user turn off Google Authenticator two-factor login by typing a code, sending it with
 * the stored customer id to the server, and then acting on the JSON reply. onCreate wires the
 * confirm button to InitDisabled_API and the cancel button straight back to MainActivity. Each tap
 * builds a new API client from the access code and date-time kept in AppPreference. The reply's
 * status decides which tag goes into the result dialog, and onDialogDismiss acts on that tag
 * later, so the screen returns to MainActivity only after a success status.
 */
package com.example.mew.TwoFA

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import com.example.mew.MainActivity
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

class TwoFA_GoogleAuth_disabledScreen : BaseActivity() {
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_google_auth_disabled_screen)
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        // preference must be set here before any click, because InitDisabled_API reads the stored
        // credentials from it.
        preference = AppPreference.getInstance(this)
        findViewById<LinearLayout>(R.id.btn_Enabled_GA).setOnClickListener {
            InitDisabled_API()
        }
        findViewById<LinearLayout>(R.id.btn_Cancel_Disabled_GA).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun InitDisabled_API() {
        val code = findViewById<EditText>(R.id.edit_disabled_GA).text.toString()
        // Trims every character at or below a space, so "  123456\n" becomes "123456", while input
        // made only of spaces or line breaks becomes empty and is rejected below without any
        // request being sent.
        val trimmed_edit = code.trim { it <= ' ' }
        if (trimmed_edit
                .equals("", ignoreCase = true)
        ) {
            findViewById<EditText>(R.id.edit_disabled_GA).error = "Please enter secret code."
            findViewById<EditText>(R.id.edit_disabled_GA).requestFocus()
            return
        }
        // The progress indicator shown here is hidden at the start of both onResponse and
        // onFailure, so every outcome of the enqueued call clears it.
        showProgress()
        val ACCESS_CODE = preference.getString("ACCESS_CODE")
        val DATETIME = preference.getString("DATETIME")
        val CUSTOMERID = preference.getString("CUSTOMER_ID")
        // The client is rebuilt on each attempt with the current stored access code and date-time,
        // so values updated in preferences since the last tap are used.
        apiInterface = ApiClient.getClient(ACCESS_CODE, DATETIME).create(ApiInterface::class.java)
        // The customer id is stored as text and parsed to an int, so "42" is sent as 42; the code
        // is sent with String.trim applied.
        val call: Call<ResponseBody> = apiInterface.twoFA_google_Disabled_code(
            Integer.parseInt(CUSTOMERID),
            findViewById<EditText>(R.id.edit_disabled_GA).text.toString().trim()
        )
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                if (response.body() != null) {
                    try {
                        val responseString = response.body()!!.string()
                        val jsonResult = JSONObject(responseString)
                        Timber.d("Here Disabled GA response --> $jsonResult")
                        // Status "success" picks the tag that leads back to MainActivity once the
                        // dialog is dismissed; any other status shows the server's message under a
                        // tag that keeps the user on this screen to try again.
                        val status = jsonResult["status"] as String
                        val message = jsonResult["message"] as String
                        if (status == "success") {
                            showDialog_main(
                                "",
                                "tag_button_intentProfile",
                                true,
                                "",
                                message,
                                "",
                                "Okay"
                            )
                        } else {
                            showDialog_main(
                                "",
                                "tag_button_close_dialog",
                                true,
                                "",
                                message,
                                "",
                                "Okay"
                            )
                        }


                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                } else {
                    // With no body, nothing is shown except this log line, and the user stays on
                    // the screen with the progress indicator already hidden.
                    Timber.d("response body NULL")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                // Network failures are only logged, with no dialog, so the user sees the form
                // again and can retry.
                Timber.d("Access code fail here --> : %s", t.message)
                if (t !is SocketTimeoutException) {
                    if (t is ConnectException) {
                    }
                }
            }
        })
    }
    /**
     * Only tag_button_intentProfile leaves the screen; tag_button_close_dialog needs no action
     * because the dialog itself has already closed.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_intentProfile") {
            intentProfile()
        } else if (requestTag == "tag_button_close_dialog") {
        }
    }

    private fun intentProfile() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed and sends the user to MainActivity, finishing this screen
        // instead of taking the default back navigation.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }
}
