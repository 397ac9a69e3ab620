/*
 * Shows the two-factor sign-in screen. On creation it loads the stored access code, datetime and
 * customer id and asks the server for this customer's email and Google verification flags.
 * ShowAvailableAuth turns the two flags into a button label and a next_Intent value, and the
 * single button listener acts on that value. A tap either requests an email code, which leads
 * through a dialog to TwoFA_Verification, or opens TwoFA_code_Validation in Email or google mode.
 * Dialog results come back through onDialogDismiss by tag, and the back key is swallowed so the
 * screen cannot be skipped.
 */
package com.example.mew.TwoFA

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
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

class TwoFA_Authentication : BaseActivity() {
    private lateinit var preference : AppPreference
    /**
     * Access code and datetime are read once in onCreate and passed to ApiClient.getClient for
     * both server requests.
     */
    private lateinit var get_Acode : String
    private lateinit var get_datetime: String
    private lateinit var apiInterface: ApiInterface
    private var next_Intent: String = ""                        //to store next activity name
    /**
     * Both flags are kept as the server's text, for example "1", and are parsed to Int only when
     * passed to ShowAvailableAuth.
     */
    private lateinit var get_twoFA_google_auth: String
    private lateinit var get_twoFA_email_auth: String
    /**
     * Sent to the API as an Int, so it must hold decimal digits; toInt throws
     * NumberFormatException otherwise, before any request is made.
     */
    private lateinit var customer_id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_authentication)

        // Fade-in and fade-out animations are used when this screen opens.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)

        get_Acode  = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        //---- animated gif
        val imageview = findViewById<ImageView>(R.id.TwoFA_imageview_logo)
        // The application context loads the animated drawable, so the animation is not tied to
        // this activity's lifecycle.
        Glide.with(applicationContext)
            .load(R.drawable.ic_pending_animation)
            .into(imageview)

        // The click listener is attached before the status request returns, and its action depends
        // on next_Intent, which only ShowAvailableAuth assigns after a "success" status reply; until
        // then it is empty and a tap does nothing.
        setAuthButtonListener()
        // The status request runs asynchronously, so onCreate returns at once and the label keeps
        // its layout text until the reply arrives.
        get2FAstatus()

    }

    private fun get2FAstatus() {
        // A new client and service are built on every request with the current credentials;
        // initAPI_RequestEmailCode does the same.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val callbackResponse = apiInterface.twoFA_status(customer_id.toInt())
        callbackResponse.enqueue(object : Callback<ResponseBody?> {
            @SuppressLint("NewApi")
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // Retrofit gives a null body for unsuccessful HTTP codes, so an error reply leaves
                // the label and next_Intent unset.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    // string() reads and consumes the body, so it is read only once and then
                    // parsed from the saved text.
                    val resp = response.body()!!.string()
                    val response_json = JSONObject(resp)
                    Timber.d("Here 2FA status request response -->$response_json")

                    // A missing "status" key throws JSONException, which is caught below. "fail"
                    // or any other value changes nothing on screen.
                    when (val status = response_json["status"] as String) {
                        "success" -> {
                            val data = response_json.getJSONObject("data")    //read the data object

                            // get(...).toString() accepts a number or a string. For example, 1 and
                            // "1" both become "1", which toInt then turns into 1.
                            get_twoFA_google_auth = data.get("two_factor_auth_authy_verified").toString()
                            get_twoFA_email_auth = data.get("two_factor_auth_email_verified").toString()

                            // Email flag first, Google flag second, matching the parameter order
                            // of ShowAvailableAuth.
                            ShowAvailableAuth(get_twoFA_email_auth.toInt(), get_twoFA_google_auth.toInt())
                        }
                        "fail" -> {
                        }
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }

            }
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Reached on transport errors such as no connection or a timeout, not on HTTP
                // error codes.
                Timber.d("2FA email fail here --> : %s", t.message)
                // Without the status the button has nothing to do, so the dialog reloads this screen.
                showDialog_main("", "tag_button_next_app", true, "", resources.getString(R.string.dialog_no_internet_message), "", "Retry")

                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Flags are 0 or 1, email first, then Google. Only three pairs are handled: (0,0) offers email
     * setup, (1,0) goes to email code entry, and (1,1) goes to Google code entry. For (0,1) no
     * branch matches, so the label and next_Intent stay as they were (empty: a tap does nothing).
     */
    private fun ShowAvailableAuth(eAuth_Status: Int, gAuth_Status: Int) {

        if (eAuth_Status == 0 && gAuth_Status == 0) {
            val label = findViewById<TextView>(R.id.btn_auth_label)
            label.text = "Enable 2FA authentication via Email"
            next_Intent = "EnabledEmail"
        } else if (eAuth_Status == 1 && gAuth_Status == 0) {
            val label = findViewById<TextView>(R.id.btn_auth_label)
            label.text = "Proceed with Email Authentication"
            next_Intent = "gotoEmail"

            // Once email is verified, both intro texts are hidden and only the proceed button
            // remains.
            findViewById<TextView>(R.id.twoFA_intro_label).visibility = View.GONE
            findViewById<TextView>(R.id.twoFA_intro_label2).visibility = View.GONE

        } else if (eAuth_Status == 1 && gAuth_Status == 1) {
            val label = findViewById<TextView>(R.id.btn_auth_label)
            label.text = "Proceed with Google Authentication"
            next_Intent = "gotoGoogle"

            findViewById<TextView>(R.id.twoFA_intro_label).visibility = View.GONE
            findViewById<TextView>(R.id.twoFA_intro_label2).visibility = View.GONE
        }

    }

    private fun setAuthButtonListener() {
        val button = findViewById<LinearLayout>(R.id.btn_authentication)
        // Labels are matched ignoring case. An empty next_Intent matches no branch, so the tap is
        // ignored.
        button.setOnClickListener {
            when {
                next_Intent.equals("EnabledEmail",true) -> {
                    // Requests an email code and stays on this screen until the server replies.
                    initAPI_RequestEmailCode()
                }
                next_Intent.equals("gotoEmail",true) -> {
                    // Saved before leaving so the validation screen knows where back should
                    // return.
                    preference.putString("last_activity", "TwoFA_authentication")   // to return to current activity upon back press
                    val intent = Intent(this, TwoFA_code_Validation::class.java)
                    intent.putExtra("TwoFA_code_mode", "Email");
                    startActivity(intent)
                    // finish removes this screen from the back stack after the code entry screen
                    // starts.
                    finish()
                }
                next_Intent.equals("gotoGoogle",true) -> {
                    preference.putString("last_activity", "TwoFA_authentication")   // to return to current activity upon back press
                    val intent = Intent(this, TwoFA_code_Validation::class.java)
                    intent.putExtra("TwoFA_code_mode", "google");
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    private fun initAPI_RequestEmailCode() {
        // Both onResponse and onFailure hide this progress view, so it never outlives the request.
        showProgress()  //show progress bar
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val callbackResponse = apiInterface.twoFA_email_generate_code(customer_id.toInt())
        callbackResponse.enqueue(object : Callback<ResponseBody?> {
            @SuppressLint("NewApi")
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                 hideProgress()
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val resp = response.body()!!.string()
                    val response_json = JSONObject(resp)
                    Timber.d("Here 2FA email request response -->$response_json")

                    when (val status = response_json["status"] as String) {
                        "success" -> {
                            // The tag routes the dialog's dismissal to intentNext through
                            // onDialogDismiss.
                            showDialog_main("","tag_button_goNext_app",true, "","We have sent the authentication code to your email","","Proceed")
                        }
                        "fail" -> {
                        }
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            // A failure here only logs. No dialog is shown, so the user can tap the button again
            // to retry.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                 hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)

                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    private fun intentNext() {
        // Unlike the code entry paths, this records "GotoDashBoard" as the place to return to.
        preference.putString("last_activity", "GotoDashBoard")
        // After an email code is sent, the flow goes to TwoFA_Verification in Email mode, not to
        // TwoFA_code_Validation.
        val intent = Intent(this, TwoFA_Verification::class.java)
        intent.putExtra("TwoFA_code_mode", "Email");
        startActivity(intent)
        finish()
    }

    private fun refreshScreen() {
        // This starts a fresh copy of this screen, which repeats the status request. The current
        // instance is not finished, so it stays beneath the new one.
        startActivity(Intent(this, TwoFA_Authentication::class.java))
        // Passing 0 for both animations makes the reload appear instant.
        overridePendingTransition(0, 0)
    }

    /**
     * "tag_button_next_app" comes from the no-internet dialog and reloads this screen.
     * "tag_button_goNext_app" comes from the code-sent dialog and moves on. Other tags are
     * ignored.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_next_app") {
            refreshScreen()
        } else if (requestTag == "tag_button_goNext_app") {
            intentNext()
        }
    }

    /**
     * Returning true for KEYCODE_BACK consumes the key before the default back handling runs, so
     * back does not close this screen. All other keys go to super.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyUp(keyCode, event)
    }
}
