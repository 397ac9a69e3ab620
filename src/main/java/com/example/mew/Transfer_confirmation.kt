/*
 * Runs the confirmation step of a transfer to a wallet address. It reads the amount, the
 * destination address and the two-factor mode passed in by the previous screen, asks for the
 * secret code, and submits all of them to the P2P transfer API. The access code, datetime and
 * customer id kept in AppPreference build a fresh API client for each call. In email mode a
 * five-minute countdown hides the resend link until it expires, and a successful resend restarts
 * the countdown. A successful transfer lowers the stored limit for the mode used and opens
 * Transfer_complete, while back, cancel and the back key all return to Transfer.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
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

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class Transfer_confirmation : BaseActivity() {

    /**
     * Session values read once in onCreate and passed to ApiClient.getClient on every request.
     */
    private lateinit var get_Acode: String
    private lateinit var customer_id: String
    /**
     * customer_id is stored as text and converted with toInt() when each request is built, so it
     * must hold a whole number.
     */
    private lateinit var get_datetime: String
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    /**
     * Filled from the intent extras in initGUI, then shown on screen and sent with the transfer. A
     * missing extra becomes the text "null" through toString().
     */
    private lateinit var transfer_amount :String
    private lateinit var transfer_wallet_address :String
    /**
     * Compared with "email" ignoring case. Any other value selects the Google path for the layout
     * and for choosing which stored limit is lowered.
     */
    private lateinit var transfer_code_mode :String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_confirmation)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

       //SET-UP
        preference = AppPreference.getInstance(this)

        //GET INFO
        get_Acode = preference.getString("ACCESS_CODE")
        // The two preference reads above and below must finish before any API call, because both
        // request methods use these values.
        get_datetime = preference.getString("DATETIME")
        customer_id= preference.getString("CUSTOMER_ID")

        initGUI()
        // The countdown starts on every open, even in Google mode, where initGUI has already
        // hidden the whole timer container.
        startTimer()


        findViewById<ImageView>(R.id.Transfer_confirm_btn_back).setOnClickListener {
            intent_transferHome()
        }

        findViewById<TextView>(R.id.transfer_text_resend).setOnClickListener {
            initAPI_RequestEmailCode()
        }

        findViewById<LinearLayout>(R.id.btn_transfer_submit).setOnClickListener {

            // An entry made only of spaces counts as empty. The field sets an error and takes
            // focus instead of sending a request.
            val CODE_secret = findViewById<EditText>(R.id.Transfer_secretcode).text.toString()
            if (CODE_secret.trim().equals("", ignoreCase = true)) {
                findViewById<EditText>(R.id.Transfer_secretcode).error = "Please enter secret"
                findViewById<EditText>(R.id.Transfer_secretcode).requestFocus()
            } else {
                initAPI_P2P_Transfer()
            }
        }

        findViewById<LinearLayout>(R.id.btn_transfer_cancel).setOnClickListener {
           intent_transferHome()
        }
    }

    /**
     * Hides the resend link and shows the countdown text, then swaps them back when the timer
     * finishes. A resend is only offered after the full interval has passed.
     */
    private fun startTimer() {
        findViewById<TextView>(R.id.transfer_text_resend).setVisibility(View.GONE)
        findViewById<TextView>(R.id.transfer_txt_resend_timer).setVisibility(View.VISIBLE)

        // Counts down 300000 ms (five minutes) and ticks once per second.
        object : CountDownTimer(300000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: millisUntilFinished 125000 gives 125000 / 60000 = 2 minutes and (125000
                // % 60000) / 1000 = 5 seconds, shown as "2 min 5 sec".
                val mins: Long = millisUntilFinished / 60000
                val sec = millisUntilFinished % 60000 / 1000
                findViewById<TextView>(R.id.transfer_txt_resend_timer).setText(mins.toString() + " min " + sec + " sec")
            }

            // Each startTimer call creates a new, separate CountDownTimer object.
            override fun onFinish() {
                //allow resending the code
                findViewById<TextView>(R.id.transfer_text_resend).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.transfer_txt_resend_timer).setVisibility(View.GONE)
            }
        }.start()
    }

    /**
     * Must run before the submit button is used, because the transfer request reads the three
     * transfer fields set here.
     */
    private fun initGUI() {

        //receive current transfer_Amount
        val bundle = intent.extras
        if (bundle == null) {
            Timber.d("response extrasextras" + bundle)
        } else {
            // The keys must match the extras put by the screen that opens this one.
            transfer_amount = bundle.getString("current_transfer_Amount").toString()
            transfer_wallet_address = bundle.getString("current_transfer_wallet_address").toString()
            transfer_code_mode = bundle.getString("TwoFA_code_mode").toString()
        }

        //Display confirm data
        val confirm_transfer_Amount = findViewById<TextView>(R.id.confirm_transfer_amount)
        confirm_transfer_Amount.setText(transfer_amount)
        val confirm_transfer_address = findViewById<TextView>(R.id.confirm_transfer_wallet_address)
        confirm_transfer_address.setText(transfer_wallet_address)

        //Transfer code mode
        if (  transfer_code_mode.equals("email",ignoreCase = true ) ) {

            //code mode is email
            findViewById<LinearLayout>(R.id.Timer_Container).setVisibility(View.VISIBLE)
            // The email-mode instruction texts are set here. In Google mode the layout's own texts
            // stay.
            findViewById<TextView>(R.id.text_transfer_instruction1).setText("* Login to your email and check the inbox." )
            findViewById<TextView>(R.id.text_transfer_instruction2).setText("* Copy the code within time limit" )
        } else {

            //code mode is Google
            findViewById<TextView>(R.id.transfer_text_resend).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.Timer_Container).setVisibility(View.GONE)

        }
    }

    /**
     * Asks the server to email a new code for this customer. On success it restarts the countdown
     * and confirms with a dialog.
     */
    private fun initAPI_RequestEmailCode() {
        showProgress()
        apiInterface =
            ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        // The second argument is sent exactly as given.
        val resendEmail =
            apiInterface.twoFA_email_request(
                customer_id.toInt(),
                "7"
            )

        resendEmail.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                hideProgress()
                // An empty body only ends the progress indicator, with no message to the user.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val resp = response.body()!!.string()
                    val jsonObject = JSONObject(resp)
                    Timber.d("Here 2FA email request response -->" + jsonObject)

                    // The cast requires "status" to be a JSON string. Any status other than
                    // "success" leaves the screen unchanged.
                    val status = jsonObject["status"] as String

                    if (status == "success") {
                        findViewById<TextView>(R.id.transfer_text_resend).setVisibility(View.GONE)
                        findViewById<TextView>(R.id.transfer_txt_resend_timer).setVisibility(View.VISIBLE)
                        // startTimer sets the same visibility as the two lines above, and it also
                        // starts a new countdown.
                        startTimer()
                        showDialog_main(
                            "tag_button_close_dialog",
                            "",
                            true,
                            "",
                            "We have sent the authentication code to your email",
                            "Okay",
                            ""
                        )
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            // Network failures are only logged, and each exception branch is empty.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {

                } else {
                }
            }
        })
    }

    /**
     * Sends the customer id, destination address, amount, trimmed secret code and two-factor mode.
     * The result decides between the complete screen and an error dialog.
     */
    private fun initAPI_P2P_Transfer() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val callP2P =
            apiInterface.P2P_Transfer(customer_id.toInt(),
                transfer_wallet_address,transfer_amount,
                findViewById<EditText>(R.id.Transfer_secretcode).text.toString().trim(),transfer_code_mode
            )

        callP2P.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                hideProgress()
                // Only status 200 counts as a reply. Any other code, for example 201 or 500, shows
                // a dialog that includes the number.
                if (response.code().toString()=="200") {
                    try {
                        val resp = response.body()!!.string()
                        val jsonObject = JSONObject(resp)
                        Timber.d("Here P2P Transfer response -->$jsonObject")

                        val status =jsonObject["status"] as String
                        // Only a status of "success" lowers the local limit and leaves this
                        // screen. Any other status shows the server's "message" in a failure
                        // dialog.
                        if (status == "success") {

                            //update transfer limit on shared pref
                            if (  transfer_code_mode.equals("email",ignoreCase = true ) ) {
                                //email twofa
                                val saved_limit = preference.getString("CUSTOMER_TRANSFER_EA_LIMIT")
                                // Both the stored limit and the amount are parsed as doubles.
                                // Example: stored "1000.0" minus amount "250" gives 750.0, saved
                                // back as "750.0".
                                val current_limit: Double = saved_limit.toDouble()
                                val newLimit2 = current_limit - transfer_amount.toDouble()

                                //save new limit to share pref
                                preference.putString("CUSTOMER_TRANSFER_EA_LIMIT",java.lang.Double.toString(newLimit2))

                                Timber.d("response newLimit2 $newLimit2")
                            }else {
                                //Google twofa
                                val saved_limit = preference.getString("CUSTOMER_TRANSFER_GA_LIMIT")
                                // The Google-mode limit is kept under its own key, so the two
                                // modes' limits are lowered separately.
                                val current_limit: Double = saved_limit.toDouble()
                                val newLimit3 = current_limit - transfer_amount.toDouble()

                                Timber.d("response newLimit3 $newLimit3")
                                //save new limit to share pref
                                preference.putString("CUSTOMER_TRANSFER_GA_LIMIT",java.lang.Double.toString(newLimit3))
                            }

                            //get transfer data
                            val jsonDataObject = jsonObject.getJSONObject("data")
                            // These locals hide the class fields of the same name, so the complete
                            // screen receives the values the server returned.
                            val transfer_reference_no =  jsonDataObject["reference_no"].toString()
                            val transfer_name =  jsonDataObject["fullname"].toString()
                            val transfer_wallet_address =  jsonDataObject["wallet_address"].toString()
                            val transfer_amount =  jsonDataObject["transfer_amount"].toString()
                            val transfer_date =  jsonDataObject["datetime"].toString()

                            //open the transfer complete screen
                            intent_transferComplete(transfer_reference_no ,transfer_name , transfer_wallet_address,transfer_amount , transfer_date)


                        } else {
                            // In this branch the reply must carry a string "message" for the
                            // failure dialog.
                            val message = jsonObject["message"] as String
                            showDialog_main("", "tag_button_close", true, "Transfer Failed",message, "", "Okay")
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }

                } else {
                    // api return !=200
                    showDialog_main2("", "tag_button_close", true, "ErrorCode: "+ response.code(),"Please contact customer service", "", "Okay")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                } else {
                }
            }
        })
    }

    /**
     * Only the "tag_button_done" tag leads back to the Transfer screen. "tag_button_close" and any
     * other tag leave the user here.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag != "tag_button_close") {
            if (requestTag == "tag_button_done") {
                intent_transferHome()
            }
        }
    }

    /**
     * Passes the server's receipt fields under fixed keys that Transfer_complete reads, then
     * finishes, so back cannot return to this confirmation.
     */
    private fun intent_transferComplete(reference:String,name: String, wallet:String, amount:String,date:String) {
        val intent =
            Intent(this, Transfer_complete::class.java)
        intent.putExtra("Transfer_reference",reference)
        intent.putExtra("Transfer_name",name)
        intent.putExtra("Transfer_Wallet",wallet)
        intent.putExtra("Transfer_Amount",amount)
        intent.putExtra("Transfer_Date",date)
        startActivity(intent)
        finish()
    }

    /**
     * Starts Transfer and finishes this activity instead of returning through the back stack.
     */
    private fun intent_transferHome() {
        val intent = Intent(this, Transfer::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Handles the back key on release and consumes it, so it goes to Transfer like the on-screen
     * back and cancel buttons.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            intent_transferHome()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

}
