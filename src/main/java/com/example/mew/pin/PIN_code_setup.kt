/*
 * Collects a new mobile PIN twice in one PinView and sends it to the server when both entries
 * match, then opens KYC registration. currentPage drives the flow: page 1 fills firstPin, page 2
 * fills secondPin, and updatePage swaps the title and button text and clears the PinView between
 * them. Input advances through the submit button, which accepts 4 or more characters, or
 * automatically through the TextWatcher once 6 or more are typed. InitSetupPIN reads the access
 * code, datetime and customer id from AppPreference and posts both PINs through Retrofit. A
 * "success" status moves on to KYC_Registration, and the back key asks for exit confirmation
 * through BaseActivity's dialog.
 */
package com.example.mew.pin

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.chaos.view.PinView
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.kyc.KYC_Registration
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Calendar
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class PIN_code_setup : BaseActivity() {

    private lateinit var preference: AppPreference
    /**
     * 1 means entering the first PIN and 2 the confirmation; updatePage shows the create-PIN
     * message for any other value.
     */
    var currentPage = 1
    /**
     * Kept across the page switch so that page 2 can compare against it.
     */
    var firstPin: String = ""
    var secondPin: String = ""

    /**
     * Rebuilt on every request with the current access code and datetime.
     */
    private lateinit var apiInterface: ApiInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code_setup)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        initGUI()

    }

    /**
     * Starts on page 1 and wires both input paths. A PIN reaches InitSetupPIN only after two
     * entries that match.
     */
    private fun initGUI() {
        currentPage = 1
        updatePage(currentPage)

        findViewById<Button>(R.id.btn_submit_PIN).setOnClickListener {
            if (currentPage == 1) {

                // first mobile PIN
                firstPin = findViewById<PinView>(R.id.create_mpin_pinview).text.toString().trim()
                // For example, "123" shows a toast and stays on page 1, while "1234" moves to page
                // 2.
                if (firstPin.length < 4) {
                    Toast.makeText(
                        applicationContext,
                        "Mobile PIN Incomplete",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    currentPage = 2
                    // updatePage clears the PinView, so the confirmation entry starts empty.
                    updatePage(currentPage)
                }

            } else {
                secondPin = findViewById<PinView>(R.id.create_mpin_pinview).text.toString().trim()
                if (secondPin.length < 4) {
                    Toast.makeText(
                        applicationContext,
                        "Mobile PIN Incomplete",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {

                    // The comparison ignores case, so "ab12" and "AB12" count as a match.
                    if (firstPin.equals(secondPin, true)) {
                        InitSetupPIN(firstPin, secondPin)
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "Mobile PIN Mismatch",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }
        }

        // action enter
        findViewById<PinView>(R.id.create_mpin_pinview).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Runs on every change, including the setText("") in updatePage. That clear leaves
            // length 0, so it does not trigger another step. For example, typing the sixth digit
            // on page 1 stores it and jumps to page 2 without pressing submit.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val input = findViewById<PinView>(R.id.create_mpin_pinview).text.toString().trim() //trim spaces at beginning and end
                // The threshold here is 6, while the button accepts 4, so a 4- or 5-digit PIN
                // needs the button. Inside this branch the text already has 6 or more characters,
                // so it passes the checks below.
                if (input.length >= 6) {
                    if (currentPage == 1) {

                        // first mobile PIN
                        firstPin = findViewById<PinView>(R.id.create_mpin_pinview).text.toString().trim()
                        if (firstPin.isNotEmpty()) {
                            if (firstPin.length < 4) {
                                Toast.makeText(
                                    applicationContext,
                                    "Mobile PIN Incomplete",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                currentPage = 2
                                updatePage(currentPage)
                            }
                        }

                    } else {
                        secondPin = findViewById<PinView>(R.id.create_mpin_pinview).text.toString().trim()
                        if (secondPin.isNotEmpty()) {
                            if (secondPin.length < 4) {
                                Toast.makeText(
                                    applicationContext,
                                    "Mobile PIN Incomplete",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {

                                // On a mismatch the page stays at 2 and the typed text remains, so
                                // the user must edit it to try again.
                                if (firstPin.equals(secondPin, true)) {
                                    InitSetupPIN(firstPin, secondPin)
                                } else {
                                    Toast.makeText(
                                        applicationContext,
                                        "Mobile PIN Mismatch",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }

                    }
                }
            }
        })

    }

    private fun InitSetupPIN(firstPIN: String, secondPIN: String) {

        // These values come from preferences saved before this screen. They feed both the client
        // setup and the request body.
        val access_code = preference.getString("ACCESS_CODE")
        val datetime = preference.getString("DATETIME")
        val customer_id = preference.getString("CUSTOMER_ID")

        val timeStamp = (Calendar.getInstance().timeInMillis) / 1000    // millis -> seconds

        // The access code and datetime are handed to ApiClient each time a new client is built.
        apiInterface = ApiClient.getClient(access_code, datetime).create(ApiInterface::class.java)

        // toInt throws NumberFormatException if CUSTOMER_ID is not an integer; the PINs are
        // sent as typed, so "0123" keeps its leading zero.
        val call: Call<ResponseBody> = apiInterface.setup_PIN(
            customer_id.toInt(),
            firstPIN,
            secondPIN
        )

        // enqueue runs the request in the background. On Android, Retrofit delivers these
        // callbacks on the main thread, so the Toast and startActivity calls below run there.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException || t is ConnectException) {

                }
            }
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                Timber.d("Here pin code setup response http code --> " + response.code())
                Timber.d("Here pin code setup response -->" + response.body())

                // Retrofit leaves body() null for unsuccessful HTTP codes, so those responses end
                // here with only a log line.
                if (response.body() == null ) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    // string() reads the whole body and closes it, so it can be read only once.
                    // The log line above prints the body object, not its text.
                    val responseString = response.body()!!.string()

                    val jobject = JSONObject(responseString)

                    // Any status other than "success" or "fail" leaves the screen as it is.
                    val status = jobject.get("status") as String
                    if (status == "success") {

                        IntentKYCsetup()

                    } else if (status == "fail") {

                        // A missing "message" key throws JSONException, which the catch below
                        // absorbs, so no toast is shown.
                        val errorMsg = jobject.getString("message")

                        Timber.d("Here Register status fail")
                        Toast.makeText(applicationContext, " " + errorMsg, Toast.LENGTH_SHORT)
                            .show()
                    }


                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }
        })

    }

    /**
     * Every branch clears the PinView, which also fires onTextChanged with empty text.
     */
    private fun updatePage(current_page: Int) {
        when (current_page) {
            1 -> {
                findViewById<TextView>(R.id.mpin_title).text = resources.getString(R.string.WELCOME)
                findViewById<PinView>(R.id.create_mpin_pinview).setText("")
                findViewById<Button>(R.id.btn_submit_PIN).text = resources.getString(R.string.button_next)
            }
            2 -> {
                findViewById<TextView>(R.id.mpin_title).text = resources.getString(R.string.label_confirm_pin_title)
                findViewById<PinView>(R.id.create_mpin_pinview).setText("")
                findViewById<Button>(R.id.btn_submit_PIN).text = resources.getString(R.string.button_submit)
            }
            else -> {
                findViewById<TextView>(R.id.mpin_title).text = resources.getString(R.string.label_create_pin_page_1_message)
                findViewById<PinView>(R.id.create_mpin_pinview).setText("")
                findViewById<Button>(R.id.btn_submit_PIN).text = resources.getString(R.string.button_next)
            }
        }
    }

    /**
     * Returns the flow to the first entry and clears the input; firstPin keeps its old value until
     * it is overwritten.
     */
    private fun initPreviousActivity() {
        currentPage = 1
        updatePage(currentPage)
    }

    private fun IntentKYCsetup(){
        // finish() means back from registration does not return to PIN setup.
        startActivity(Intent(this, KYC_Registration::class.java))
        finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {

            KeyEvent.KEYCODE_BACK -> {
                // The tag passed here comes back in onDialogDismiss. Returning true consumes the
                // back key so the activity is not closed directly.
                showDialog_main("", "tag_button_exit_app", true, "Confirm Exit", "Are you sure you want to exit?", "No", "Yes")
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Both known tags call finishAffinity, which closes this activity and the ones beneath it in
     * the task with the same affinity. Any other tag is ignored.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_exit_app") {
            finishAffinity()
        }else if (requestTag == "tag_request_button_ok") {
            finishAffinity()
        }
    }

}
