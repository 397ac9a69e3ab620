/*
 * Runs the step that confirms email-based two-factor authentication. onCreate reads the access
 * code, datetime and customer id from AppPreference, then asks the server to generate a code. The
 * enable button later sends the code the user typed, using those same stored values. On a
 * "success" status the user moves to TwoFA_finish_enabled in "Email" mode; any other status shows
 * the server's message in a dialog and leaves the user here. Cancel, the back key and a
 * "tag_button_do_nothing" dialog dismissal all leave through IntentLastActivity, which opens the
 * screen named by the stored "last_activity".
 */
package com.example.mew.TwoFA

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import com.example.mew.Announcement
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

import kotlinx.android.synthetic.main.activity_two_fa_email_auth_enabled_screen.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class TwoFA_EmailAuth_enabledScreen : BaseActivity() {

    /**
     * These lateinit fields are assigned in onCreate before either request is built; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var preference  : AppPreference
    private lateinit var get_Acode   : String
    private lateinit var get_datetime: String
    private lateinit var apiInterface: ApiInterface
    private lateinit var customer_id : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_email_auth_enabled_screen)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference =     AppPreference.getInstance(this)
        get_Acode =      preference.getString("ACCESS_CODE")
        get_datetime =   preference.getString("DATETIME")
        customer_id =    preference.getString("CUSTOMER_ID")

        btn_enabled_email.setOnClickListener{
            InitAPIEnabledEmail()
        }

        btn_Cancel_Enabled_email.setOnClickListener{
            IntentLastActivity()
        }

        // This runs on every onCreate, so a recreated activity asks for a new code again.
        initAPI_email_GenerateCode()
    }

    private fun initAPI_email_GenerateCode() {
        showProgress()
        Timber.d("Here initAPI_email_GenerateCode --> trigger")

        // A fresh client and ApiInterface are built for each request from the stored access code
        // and datetime.
        apiInterface =ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        // customer_id must hold a decimal integer, because toInt() throws NumberFormatException
        // otherwise.
        val call = apiInterface.twoFA_email_generate_code(
            customer_id.toInt()
        )
        call.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()
                // Retrofit returns a null body for non-2xx responses, so an HTTP error ends here
                // with only the spinner hidden.
                if(response.body() == null){
                    Timber.d("response body NULL")
                    return
                }
                try{
                    // A body that is not JSON throws here and is caught below.
                    val responseJSON = JSONObject(response.body()!!.string())
                    Timber.d("Here 2FA email generate response -->" + responseJSON)
                    // A missing "status" key throws JSONException, which the catch below absorbs.
                    val status = responseJSON.get("status") as String
                    if(status=="success"){}
                } catch (e: JSONException){
                } catch (e: IOException){
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if(t is SocketTimeoutException){
                } else if (t is ConnectException) {
                }
            }
        })
    }
    private fun InitAPIEnabledEmail() {

        val secret_code:String = Edit_enabled_email.text.toString()
        // trim { it <= ' ' } strips spaces and control characters, so input like "  \t" counts as
        // empty and no request is sent.
        if(secret_code.trim{ it <= ' '}.isEmpty()){
            // Passing a null drawable shows the error message on the field without an icon.
            Edit_enabled_email.setError("Please enter secret code.", null)
            Edit_enabled_email.requestFocus()
            return
        }

        showProgress()
        Timber.d("Here InitAPIEnabledEmail --> trigger")

        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        // The sent code is the field text re-read and trimmed, so surrounding spaces never reach
        // the server.
        val call = apiInterface.twoFA_email_Enable_code(
                customer_id.toInt(),
                Edit_enabled_email.text.toString().trim()
        )
        call.enqueue(object : Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()

                Timber.d("Here 2FA email enabled http code --> " + response.code())
                // As with the generate call, a non-2xx response has a null body and stops here
                // silently.
                if(response.body() == null){
                    Timber.d("response body NULL")
                    return
                }
                try{
                    val responseJSON = JSONObject( response.body()!!.string())
                    Timber.d("Here 2FA email enabled response -->" + responseJSON)

                    // toString() accepts a "message" value of any JSON type, while "status" must
                    // be a string for the cast.
                    val message = responseJSON.get("message").toString()
                    val status = responseJSON.get("status") as String

                    if (status == "success") {
                        intentFinish()

                    } else {
                        // The tag "tag_button_close_dialog" makes onDialogDismiss do nothing, so
                        // the user stays on this screen and can retry with another code.
                        showDialog_main("tag_button_close_dialog", "", true, "", "$message"+",,", "Okay", "")
                    }
                }
                catch (e: JSONException){
                }
                catch (e: IOException){
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                // For any transport failure, such as a timeout or a refused connection, a generic
                // "Error" dialog is shown with the same tag, so the user stays here.
                showDialog_main("tag_button_close_dialog", "", true, "Error", "", "Okay","")
                if(t is SocketTimeoutException){
                }else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * The stored "last_activity" is compared case-insensitively against each label in order, and
     * the first match wins. For example, "profile" and "help" both open MainActivity, as does any
     * unknown value. Every branch starts one activity and then calls finish(), so this screen does
     * not stay on the back stack.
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
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Dialogs shown by this file use "tag_button_close_dialog", which leaves the user on this
     * screen; only "tag_button_do_nothing" navigates back.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_do_nothing") {
            IntentLastActivity()

        } else if (requestTag == "tag_button_close_dialog") {

        }
    }

    /**
     * The "TwoFA_code_mode" extra tells the next screen which method was enabled. finish() means
     * back from that screen will not return here.
     */
    private fun intentFinish() {
        val intent = Intent(this, TwoFA_finish_enabled::class.java).apply {
            putExtra("TwoFA_code_mode", "Email")
        }
        startActivity(intent)
        finish()
    }

    /**
     * The back key is handled on release and returns true, so the default back behaviour does not
     * run and IntentLastActivity decides where to go. Other keys go to the superclass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            IntentLastActivity()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }
}
