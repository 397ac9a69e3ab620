/*
 * Lets a customer type an EDA number, check it with the server, and then bind it to their account.
 * The access code, datetime and customer id are read from preferences once in onCreate, and every
 * API client is built from them. A successful verify shows the returned name, email and phone and
 * swaps the verify button for the next button. Any later edit to the number switches the buttons
 * back and clears the details. A successful bind stores a flag and returns to MainActivity after a
 * short delay; the back icon and the back key return there at once.
 */
package com.example.mew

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
import android.widget.TextView
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import timber.log.Timber

class BindEDANumberActivity : BaseActivity() {

    /**
     * Set in onCreate and reused by both request methods, which also reassign apiInterface on each
     * call.
     */
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * Access code and datetime passed to ApiClient.getClient for every request this screen sends.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    /**
     * Customer id sent as the first argument of both the verify and the bind calls.
     */
    private lateinit var customer_id: String



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.example.mew.R.layout.activity_bind_eda_number)
        overridePendingTransition(com.example.mew.R.anim.fadein, com.example.mew.R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        // The !! means that if the preference lookup returns null for any of these three keys,
        // onCreate throws and the screen does not open.
        get_Acode = preference.getString("ACCESS_CODE")!!
        get_datetime = preference.getString("DATETIME")!!

        customer_id = preference.getString("CUSTOMER_ID")!!

        // Starts MainActivity explicitly and then finishes, so this screen is removed rather than
        // left on the back stack.
        findViewById<ImageView>(com.example.mew.R.id.btn_back_bind).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // Runs on every edit of the number, so any details shown earlier stop matching the field
        // and must be cleared.
        findViewById<EditText>(com.example.mew.R.id.txt_eda_number).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Hiding next and showing verify again means bind can only be reached after a new
                // successful verify of the current text. For example, a verify of 1234 followed by
                // typing a 5 hides next until 12345 is verified.
                findViewById<LinearLayout>(com.example.mew.R.id.btn_next_eda).visibility = View.GONE
                findViewById<LinearLayout>(com.example.mew.R.id.btn_verify_eda).visibility = View.VISIBLE
                findViewById<LinearLayout>(com.example.mew.R.id.layout_eda_details).visibility = View.GONE

                findViewById<TextView>(com.example.mew.R.id.eda_name).text = ""
                findViewById<TextView>(com.example.mew.R.id.eda_email).text = ""
                findViewById<TextView>(com.example.mew.R.id.eda_phone).text = ""
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        findViewById<LinearLayout>(com.example.mew.R.id.btn_next_eda).setOnClickListener {
            InitBindEda()
        }

        findViewById<LinearLayout>(com.example.mew.R.id.btn_verify_eda).setOnClickListener {
            val txt_eda_number = findViewById<EditText>(com.example.mew.R.id.txt_eda_number)
            // Only a completely empty field is rejected here; text made only of spaces is still
            // sent to the server.
            if (txt_eda_number.text.toString() == "") {
                txt_eda_number.setError("Please enter the valid EDA Number", null)
                txt_eda_number.requestFocus()
            }else {
                InitVerifyEda()
            }
        }

    }

    private fun InitVerifyEda() {

        showProgress()
        // Builds a new client from the stored access code and datetime on each verify, then sends
        // the customer id and the current field text.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.Verify_Eda_Number(
            customer_id,
            findViewById<EditText>(com.example.mew.R.id.txt_eda_number).text.toString()
        )

        call.enqueue(
            object : retrofit2.Callback<okhttp3.ResponseBody> {

                override fun onResponse(call: retrofit2.Call<okhttp3.ResponseBody>, response: retrofit2.Response<okhttp3.ResponseBody>) {

                    hideProgress()

                    // Retrofit gives a null body for non-2xx responses, so those only log and
                    // leave the screen in its current state with the progress hidden.
                    val res = response.body()?.string()
                    if (res == null) {
                        Timber.d("response body NULL")
                        return
                    }
                    val jsonObject: JSONObject = JSONObject(res)
                    Timber.d("Here eda data response --> " + jsonObject)

                    try {

                        // Only the exact string "success" is treated as verified; any other status
                        // value goes to the message branch.
                        val status: String = jsonObject.get("status") as String

                        if (status == "success") {

                            val data: JSONObject = jsonObject.getJSONObject("data")
                            val name: String = data.get("name") as String
                            val email: String = data.get("email") as String
                            val phone: String = data.get("phone") as String

                            findViewById<TextView>(com.example.mew.R.id.eda_name).text = name
                            findViewById<TextView>(com.example.mew.R.id.eda_email).text = email
                            findViewById<TextView>(com.example.mew.R.id.eda_phone).text = phone

                            // Shows the details and moves the screen into its ready-to-bind state
                            // by showing next and hiding verify.
                            findViewById<LinearLayout>(com.example.mew.R.id.layout_eda_details).visibility = View.VISIBLE

                            findViewById<LinearLayout>(com.example.mew.R.id.btn_next_eda).visibility = View.VISIBLE
                            findViewById<LinearLayout>(com.example.mew.R.id.btn_verify_eda).visibility = View.GONE

                        } else {

                            // The server message is shown in a dialog tagged tag_button_close, and
                            // the details area is cleared.
                            val message: String = jsonObject.get("message") as String

                            showDialog_main2("", "tag_button_close", true, "", message, "", "Okay")

                            findViewById<LinearLayout>(com.example.mew.R.id.layout_eda_details).visibility = View.GONE
                            findViewById<TextView>(com.example.mew.R.id.eda_name).text = ""
                            findViewById<TextView>(com.example.mew.R.id.eda_email).text = ""
                            findViewById<TextView>(com.example.mew.R.id.eda_phone).text = ""

                        }

                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }

                override fun onFailure(call: Call<okhttp3.ResponseBody>, t: Throwable) {

                    // Progress is hidden in both callbacks, so the spinner never stays up after
                    // the request ends.
                    hideProgress()
                    Timber.d("Access code fail here --> : %s", t.message)

                    if (t is SocketTimeoutException || t is ConnectException) {
                    }

                }
            }
        )

    }

    private fun InitBindEda() {

        showProgress()
        // Same client setup as verify; it sends whatever text is in the field at the moment next
        // is tapped.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.Bind_Eda_Number(
            customer_id,
            findViewById<EditText>(com.example.mew.R.id.txt_eda_number).text.toString()
        )

        call.enqueue(
            object : retrofit2.Callback<okhttp3.ResponseBody> {

                override fun onResponse(call: retrofit2.Call<okhttp3.ResponseBody>, response: retrofit2.Response<okhttp3.ResponseBody>) {

                    hideProgress()

                    val res = response.body()?.string()
                    if (res == null) {
                        Timber.d("response body NULL")
                        return
                    }
                    val jsonObject: JSONObject = JSONObject(res)
                    Timber.d("Here eda data response --> " + jsonObject)

                    try {

                        val status: String = jsonObject.get("status") as String
                        // The message is read before the status branch because both the success
                        // dialog and the failure dialog use it.
                        val message: String = jsonObject.get("message") as String

                        if (status == "success") {

                            // Stores the bound state in preferences under BIND_EDA_STATUS before
                            // leaving this screen.
                            preference.putString("BIND_EDA_STATUS", "yes")

                            showDialog_verified(message)

                            // Waits 2500 ms so the verified dialog stays visible, then opens
                            // MainActivity and finishes this screen.
                            Handler().postDelayed({
                                startActivity(Intent(context, MainActivity::class.java))
                                finish()

                            }, 2500)

                        } else {

                            // On a failed bind the user stays on this screen with next still
                            // shown, so they can retry or edit the number.
                            showDialog_main2("", "tag_button_close", true, "", message, "", "Okay")
                        }

                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }

                override fun onFailure(call: Call<okhttp3.ResponseBody>, t: Throwable) {

                    hideProgress()
                    Timber.d("Access code fail here --> : %s", t.message)

                    if (t is SocketTimeoutException || t is ConnectException) {
                    }

                }
            }
        )

    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_close") {
        }
    }

    
    

    /**
     * Handles the back key on key-up by going to MainActivity and returning true to consume the
     * event; every other key is passed to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

}
