/*
 * Runs the screen where the user types a two-factor code to finish turning two-factor sign-in on,
 * in either the "google" mode or the email mode. onCreate reads the mode from the launching
 * intent, changes the title and instruction text for the "google" mode, and wires the continue
 * button. A non-empty code goes to InitAPIEnabledGoogle or InitAPIEnabledEmail. Each one builds a
 * client from stored credentials, posts the customer id and code, and parses the JSON reply. A
 * "success" status moves on to the finished screen with the same mode, and any other status shows
 * the server's message in a dialog.
 */
package com.example.mew.TwoFA

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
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

class TwoFA_Verification : BaseActivity() {

    /**
     * Holds the stored values this screen reads: last_activity, ACCESS_CODE, DATETIME and
     * CUSTOMER_ID.
     */
    private lateinit var preference: AppPreference
    /**
     * Assigned again on every submit, because each request builds a new client from the access
     * code and datetime stored at that moment.
     */
    private lateinit var apiInterface: ApiInterface
    /**
     * Compared to "google" ignoring case, so "Google" and "GOOGLE" also take the Google path and
     * every other value takes the email path.
     */
    private lateinit var twoFA_code_mode : String
    private lateinit var get_last_activity : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_verification)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)

        get_last_activity  = preference.getString("last_activity")

            // With no extras the screen only logs, and the mode stays unassigned.
            val extras = intent.extras
            if (extras == null) {
                Timber.d("response get extra $extras")
            } else {
                // getString returns null when the key is absent; toString turns that into the text
                // "null", which is not "google" and so selects the email path.
                twoFA_code_mode = extras.getString("TwoFA_code_mode").toString()
            }

            // Only the Google mode replaces the title and first instruction; the email mode keeps
            // the layout's own text.
            if (twoFA_code_mode.equals("google", ignoreCase = true)) {
                val ver_twofa_main_title: TextView = findViewById(R.id.ver_twofa_main_title)
                ver_twofa_main_title.text =  "2FA Google Verification"
                val ver_text_instruction1: TextView = findViewById(R.id.ver_text_instruction1)
                ver_text_instruction1.text = getString(R.string._2fa_google_instruction_number1)
            }

        val linearlayout_ver_TwoFA_continue: LinearLayout = findViewById(R.id.btn_TwoFA_ver_Continue)
        linearlayout_ver_TwoFA_continue.setOnClickListener {
                // The predicate strips leading and trailing spaces and control characters, so "
                // 123456\n" becomes "123456" and input of only spaces becomes empty.
                val code =  findViewById<EditText>(R.id.enable_code).text.toString().trim { it <= ' ' }
                val code_empty = code.equals("", ignoreCase = true)
            if (code_empty) {
                        val editText_code: EditText = findViewById(R.id.enable_code)
                        editText_code.setError("Please enter secret code", null)
                        editText_code.requestFocus()
            }
            else {
                // Both branches read twoFA_code_mode, which onCreate assigns only when
                // extras are present; without a "TwoFA_code_mode" extra the lateinit property is
                // never set and this read throws.
                if (twoFA_code_mode.equals("google", ignoreCase = true)) {
                    Timber.d("trigger google veri")
                    InitAPIEnabledGoogle ()
                } else {
                    Timber.d("trigger email veri")
                    InitAPIEnabledEmail()
                }
            }
        }

        }

    private fun InitAPIEnabledGoogle() {

            showProgress()
        Timber.d("Here InitAPIEnabledGoogle --> trigger")

            // Both stored values are passed to ApiClient.getClient, which supplies the client used
            // for this call.
            val Access_Code: String = preference.getString("ACCESS_CODE")
            val strdatetime: String = preference.getString("DATETIME")
            // CUSTOMER_ID must hold a decimal integer; for a value such as "12a", toInt throws
            // before the request is sent, while the progress indicator is already showing.
            val strcustomerId = preference.getString("CUSTOMER_ID").toString().trim()

            apiInterface = ApiClient.getClient(Access_Code,strdatetime).create(ApiInterface::class.java)

            // The code is read again from the field at send time and trimmed with Kotlin's
            // whitespace rule.
            val calltwoFA_enabled_google_code: Call<ResponseBody> = apiInterface.twoFA_google_Enable_code(strcustomerId.toInt(),findViewById<EditText>(R.id.enable_code).text.toString().trim())

        // enqueue returns at once. Retrofit on Android runs these callbacks on the main thread, so
        // they can update views and show dialogs.
        calltwoFA_enabled_google_code.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    hideProgress()

            // Retrofit leaves the body null for non-2xx HTTP codes, so such replies only hide the
            // progress indicator, with no dialog and no navigation.
            if (response.body() == null) {
                        return
                    }

                    try {
                        // The body can be read only once, so it is kept in a local before parsing.
                        // Text that is not a JSON object makes this constructor throw into the
                        // catches below.
                        val response_string = response.body()!!.string()
                        val response_json = JSONObject(response_string)
                        Timber.d("Here 2FA google enabled response -->" + response_json)
                        Timber.d("Here 2FA google enabled http code --> " + response.code())

                        // A missing "message" or "status" key makes get throw JSONException, which
                        // the catch below ends with no dialog and no navigation.
                        val message = response_json["message"].toString()
                        val response_status = response_json["status"] as String
                        // The match is case-sensitive, so only the exact text "success" opens the
                        // finished screen.
                        if (response_status == "success") {
                            intent_finished_enabled_screen("google")
                        } else {

                            // The server's message is shown with ".." appended, and dismissing it
                            // leaves the user here to try again.
                            showDialog_main("tag_button_do_nothing", "", true, "", message + "..", "OK", "")
                        }

                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }

                }


                // Runs for transport errors such as timeouts or refused connections, which return
                // no HTTP response at all.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    hideProgress()

                    Timber.d("2FA email fail here --> : %s", t.message)
                    showDialog_main("tag_button_do_nothing", "", true, "", "Google Fail", "OK", "")

                    if (t is SocketTimeoutException) {
                    } else if (t is ConnectException) {  //possibly no network connection
                    }

                }

            })
        }

    /**
     * Follows the same steps as InitAPIEnabledGoogle but calls the email enable endpoint. It
     * passes "email" forward on success and adds ",," to the server's message.
     */
    private fun InitAPIEnabledEmail() {

        showProgress()

        Timber.d("Here InitAPIEnabledEmail --> trigger")

        val Access_Code: String = preference.getString("ACCESS_CODE")
        val strdatetime: String = preference.getString("DATETIME")
        val strcustomerId = preference.getString("CUSTOMER_ID").toString().trim()

        apiInterface = ApiClient.getClient(Access_Code,strdatetime).create(ApiInterface::class.java)

        val calltwoFA_enabled_email_code: Call<ResponseBody> = apiInterface.twoFA_email_Enable_code(strcustomerId.toInt(),findViewById<EditText>(R.id.enable_code).text.toString().trim())

        calltwoFA_enabled_email_code.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                hideProgress()

                // Logged before the null-body check, so the HTTP code of non-2xx replies still
                // reaches the log.
                Timber.d("Here 2FA email enabled http code --> " + response.code())

                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    val response_string = response.body()!!.string()
                    val response_json = JSONObject(response_string)

                    Timber.d("Here 2FA email enabled response -->" + response_json)

                    val message = response_json["message"].toString()
                    val response_status = response_json["status"] as String
                    if (response_status == "success") {
                        intent_finished_enabled_screen("email")
                    } else {

                        showDialog_main("tag_button_do_nothing", "", true, "", message + ",,", "OK", "")
                    }

                } catch (e: JSONException) {
                } catch (e: IOException) {
                }

            }


            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                hideProgress()

                Timber.d("2FA email fail here --> : %s", t.message)
                showDialog_main("tag_button_do_nothing", "", true, "", "Email Fail", "OK", "")

                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {  //possibly no network connection
                }

            }

        })
    }


    /**
     * Passes the mode forward under the same extra key. finish removes this screen, so going back
     * from the finished screen skips it.
     */
    private fun intent_finished_enabled_screen(mode : String)
    {
        val intent = Intent(this@TwoFA_Verification, TwoFA_finish_enabled::class.java)
        intent.putExtra("TwoFA_code_mode",mode)

        startActivity(intent)
        finish()
    }


    /**
     * No dismissal causes any action on this screen, whatever its tag.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {

        if (requestTag == "tag_button_do_nothing ") {
            return
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {

        // the back key is swallowed on this screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

}
