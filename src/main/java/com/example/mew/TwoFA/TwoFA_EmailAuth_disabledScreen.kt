/*
 * Runs a screen that turns off email-based two-factor authentication. On opening it asks the
 * server to email a code to the customer, then sends the code the user types to the disable
 * endpoint. Both Retrofit calls use the access code, datetime and customer id that onCreate reads
 * from AppPreference, so those fields must be set before either call runs. Each call shows
 * progress before it starts, hides it in every callback, and reads a string "status" from a JSON
 * body. Results appear through showDialog_main, and onDialogDismiss moves to MainActivity only
 * after a successful disable; Cancel and Back also go there and finish this activity.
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

class TwoFA_EmailAuth_disabledScreen : BaseActivity() {
    private lateinit var preference : AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * These three lateinit values are filled in onCreate before any request is built; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var get_customer_id: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_email_auth_disabled_screen)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        get_customer_id = preference.getString("CUSTOMER_ID")
        // The code request goes out on every onCreate, so an activity recreated by a configuration
        // change sends another email.
        initAPI_RequestEmailCode()
        findViewById<LinearLayout>(R.id.btn_Enabled_email).setOnClickListener {
            InitDisabled_API()
        }
        findViewById<LinearLayout>(R.id.btn_Cancel_Disabled_email).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
    private fun initAPI_RequestEmailCode() {
        showProgress()
        // The client is rebuilt for each call with the stored access code and datetime rather than
        // reused.
        apiInterface  = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        // toInt throws NumberFormatException if the stored customer id is not a decimal integer.
        val call = apiInterface.twoFA_email_request(get_customer_id.toInt(),"6")
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                when {
                    // Retrofit leaves body() null for unsuccessful HTTP responses, so those return
                    // after the spinner is hidden.
                    response.body() == null -> {
                        Timber.d("response body NULL")
                        return
                    }
                }
                try {
                    // string() consumes the body, so it can be read only once; a second call would
                    // fail. A non-JSON body makes JSONObject throw into the handlers below.
                    val jsonData = response.body()!!.string()
                    val j_Obj = JSONObject(jsonData)
                    Timber.d("Here 2FA email request response -->$j_Obj")
                    // A missing "status" key makes the JSONObject lookup throw JSONException,
                    // which lands in the catch below.
                    val status = j_Obj["status"] as String
                    when {
                        status == "success" -> {
                            // The close-dialog tag makes onDialogDismiss do nothing, so the user
                            // stays here to type the emailed code.
                            showDialog_main("", "tag_button_close_dialog", true, "", "We have sent the authentication code to your email", "", "Okay")
                        }
                        status.equals("fail") -> {
                        }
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

    private fun InitDisabled_API() {
        val code = findViewById<EditText>(R.id.edit_disabled_email).getText().toString()
        val isEmpty =
            code.let { it.trim { it <= ' ' } }.isEmpty()
        if (isEmpty) {
            findViewById<EditText>(R.id.edit_disabled_email).setError("Please enter secret code.", null)
            findViewById<EditText>(R.id.edit_disabled_email).requestFocus()
            return
        }
        showProgress()
        apiInterface  = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        // The field is read again and trimmed the same way, so the code sent matches the value
        // checked above.
        val call = apiInterface.twoFA_email_Disabled_code(get_customer_id.toInt(), findViewById<EditText>(R.id.edit_disabled_email).getText().toString().trim { it <= ' ' })
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                when {
                    response.body() == null -> {
                        Timber.d("response body NULL")
                        return
                    }
                }
                try {
                    val jsonData = response.body()!!.string()
                    val j_Obj = JSONObject(jsonData)
                    Timber.d("Here Disabled GA response --> $j_Obj")
                    val status = j_Obj["status"] as String
                    // The message is read before branching, so both dialogs show the server's own
                    // text.
                    val message = j_Obj["message"] as String
                    when {
                        status == "success" -> {
                            // This tag makes onDialogDismiss call intentProfile once the user
                            // closes the dialog.
                            showDialog_main("", "tag_button_intentProfile", true, "", message, "", "Okay")
                        }
                        else -> {
                            showDialog_main("", "tag_button_close_dialog", true, "", message, "", "Okay")
                        }
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Tags come from the showDialog_main calls above; only the success tag leaves this screen.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_intentProfile") {
            intentProfile()
        } else if (requestTag == "tag_button_close_dialog") {
        }
    }

    private fun intentProfile() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Back is handled on key release and always opens a new MainActivity, skipping the default
     * back navigation.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
                // Returning true marks the event as consumed, so super.onKeyUp never sees the back
                // key.
                return true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
