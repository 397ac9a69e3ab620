/*
 * Lets a user request a password reset email by entering an address and tapping submit, then
 * reports the server's answer in a dialog. InitForgotPasswordAPI checks the field, signs the
 * request with a SHA-256 hash of the auth key, the trimmed email and the stored DATETIME, and
 * queues the call through a client built from that hash. The dialog tags decide what happens next.
 * onDialogDismiss returns to Login only for tag_button_back, which is used after success, while
 * tag_button_okay, used for errors, leaves the user on the form to try again. The back button and
 * the back key also go to Login.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.MessageDigest

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class Forgot_Password : BaseActivity() {

    private lateinit var preference : AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * This is set only inside InitForgotPasswordAPI, just before hashing.
     */
    private lateinit var auth : String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        overridePendingTransition(R.anim.fadein,R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        val btn_submit = findViewById<LinearLayout>(R.id.button_submit)
        btn_submit.setOnClickListener {
            InitForgotPasswordAPI()
        }
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            intentToLogin()
        }
    }


    /**
     * Starts Login and finishes this activity, so this screen is not left on the back stack.
     */
    private fun intentToLogin() {
        val intent = Intent(this, Login::class.java)
        startActivity(intent)
        finish()
    }
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_button_okay" -> {
            }
            "tag_button_back" -> {
                intentToLogin()
            }
            else -> {
            }
        }
    }

    private fun InitForgotPasswordAPI(){
        // Trimming every character up to the space character means an entry made only of
        // whitespace counts as empty, so it shows the error instead of sending a request.
        if(findViewById<EditText>(R.id.forgotpass_editText_emailaddress).text.toString().trim { it <= ' ' } == "") {
            findViewById<EditText>(R.id.forgotpass_editText_emailaddress).error = "Email is required"
            findViewById<EditText>(R.id.forgotpass_editText_emailaddress).requestFocus()
        } else{
            showProgress()
            auth = "YOUR_AUTH_KEY_HERE"
            val get_datetime: String = preference.getString("DATETIME")

            // The hash input is auth, email and datetime joined with no separator, and the same
            // datetime string is passed to getAuthClient along with the hash.
            val hash = hash(auth
                    + findViewById<EditText>(R.id.forgotpass_editText_emailaddress).text.toString().trim()
                    + get_datetime
            )
            apiInterface = ApiClient.getAuthClient(hash,get_datetime).create(ApiInterface::class.java)
            apiInterface.forgot_password(findViewById<EditText>(R.id.forgotpass_editText_emailaddress).text.toString().trim()).enqueue( object  : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    hideProgress()
                    Timber.d("Here forgot password response http code --> " + response.code())
                    // Retrofit gives a null body for non-2xx codes, so such a response is only
                    // logged and no dialog appears.
                    if (response.body()==null) {
                        Timber.d("response body NULL")
                    } else {
                        try {
                            val res = JSONObject(response.body()!!.string())
                            Timber.d("Here forgotpassword response --> " + res)
                            val status = res.get("status") as String
                            // On success the field is cleared, and dismissing the dialog leads
                            // back to Login because of its tag.
                            if (status == "success") {
                                showDialog_main("tag_button_back", "", true, "", "Password reset email sent successfully.", "Okay", "")
                                findViewById<EditText>(R.id.forgotpass_editText_emailaddress).setText("")
                            } else {
                                hideProgress()
                                // Any status other than success expects a string message field,
                                // which is shown in a dialog whose tag keeps the user on this
                                // screen.
                                val message = res.get("message") as String
                                showDialog_main("tag_button_okay", "", true, "", message, "Okay", "")
                            }

                        } catch (e: JSONException) {
                          } catch (e: IOException) {
                        }
                    }
                }

                // Timeouts and refused connections only hide the progress indicator and log the
                // message, and the user gets no dialog.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    hideProgress()
                    Timber.d("Access code fail here --> : %s", t.message)
                    if (t is SocketTimeoutException) {
                        // connection timeout, nothing further is done
                    } else if (t is ConnectException) {
                        // connection failed, nothing further is done
                    }
                }
            })
        }
    }

    /**
     * Only KEYCODE_BACK is consumed, and it returns to Login the same way intentToLogin does.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?):Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val intent= Intent(this, Login::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }



    /**
     * Returns the SHA-256 digest of the input's UTF-8 bytes as uppercase hex with two digits per
     * byte, so the result is always 64 characters; for example, byte 0x0a becomes "0a" and then
     * "0A".
     */
    private fun hash(input: String): String {
        val hexString = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .fold("", { hex, byte -> hex + "%02x".format(byte) })

        return hexString.uppercase()
    }
}
