/*
 * Lets the user close a staking plan by entering a two-factor code. onCreate reads the session
 * values from AppPreference and the plan details from the intent extras, and shows them. On
 * submit, the customer id, plan id, typed code and 2FA mode go to ApiInterface.CloseCurrentStaked.
 * The JSON "status" in the reply picks the dialog to show. The back image, the back key and
 * dismissing the success dialog all go to Staking_currentPlan and finish this activity.
 */
package com.example.mew.staking

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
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

class Staking_complete_closePlan : BaseActivity() {

    private lateinit var preference: AppPreference
    /**
     * The access code and datetime are handed to ApiClient.getClient on every close request.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String
     private lateinit var apiInterface: ApiInterface

    /**
     * Both come from intent extras and are sent with the close request; TwoFA_mode also picks the
     * instruction text.
     */
    private lateinit var plan_id: String
    private lateinit var TwoFA_mode: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staking_complete_close_plan)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        var bundle = this.intent.extras

        if (bundle == null) {
            Timber.d("response extrasextras" + bundle)
        } else {
            // Calling toString on a missing extra gives the text "null" instead of throwing, so
            // that text is what gets sent or displayed.
            plan_id  =bundle.getString("Close_PlanID").toString()
            TwoFA_mode  =bundle.getString("TwoFA_mode").toString()

        val textView_PlanName = findViewById<TextView>(R.id.planName_lock)
        textView_PlanName.text = bundle.getString("PlanName").toString()

            val textView_EP_amount = findViewById<TextView>(R.id.amount_stake_lock)
        textView_EP_amount.text = bundle.getString("EP_amount").toString()

           }



        // Only "email" mode, matched in any case such as "EMAIL", rewrites the two instruction
        // lines; other modes keep the layout's own text.
        if (TwoFA_mode.equals("email",ignoreCase = true)
        ) {
            val text_ins_1 =  findViewById<TextView>(R.id.Staking_txt_instruction1)
            text_ins_1.text = "1. Open up Email and check your inbox"
            val text_ins_2 =  findViewById<TextView>(R.id.Staking_txt_instruction2)
            text_ins_2.text = "2. Copy the code within time limit"

                  }


        findViewById<ImageView>(R.id.btn_closeStake_back).setOnClickListener {
            intentCurrentPlan()
        }

        findViewById<LinearLayout>(R.id.btn_submitCloseStake).setOnClickListener {
            InitAPIcloseStake()
        }

    }

    private fun InitAPIcloseStake() {
        Timber.d("triggerInitAPIcloseStake ")
        showProgress()
        // The client is rebuilt on each submit from the stored access code and datetime.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        var get_secure_code = findViewById<EditText>(R.id.CloseStake_secretcode)
        var send_secure_code = get_secure_code.text.toString()

        apiInterface.CloseCurrentStaked(customer_id,plan_id,send_secure_code,TwoFA_mode).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
              hideProgress()
                Timber.d("triggerInitAPIcloseStake onresponse")
                // A null body, as Retrofit gives for non-2xx replies, only hides the progress and
                // logs; no dialog appears.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    // string() consumes the body stream, so it is read once into a local before
                    // parsing.
                    val responseBody = response.body()!!.string()
                    val jsonObjRes = JSONObject(responseBody)
                    Timber.d("respose here CloseCurrentStaked_response " + jsonObjRes)
                    // Both keys are read before status is checked, so a reply missing either key
                    // ends in the JSONException catch with no dialog.
                    var msg = jsonObjRes.get("message") as String
                    var status = jsonObjRes.get("status") as String

                    // A status other than "success" or "fail" shows nothing after the progress is
                    // hidden.
                    if ((status == "success") ) {
                        Timber.d("triggerInitAPIcloseStake onresponse success ")

                        // This tag is matched in onDialogDismiss to return to the current-plan
                        // screen.
                        showDialog_main("", "tag_button_Success_close", true, "",
                            "Staking Plan has been successfully closed!",
                            "","Okay" )

                    }//nested if status

                    else if ((status == "fail") ) {
                        Timber.d("triggerInitAPIcloseStake onresponse fail")
                        // The server's message is shown, and dismissing this tag keeps the user on
                        // this screen.
                        showDialog_main("", "tag_button_close_dialog", true, "",
                            msg,"","Yes" )

                    }
                } catch (e: JSONException) {
                     } catch (e: IOException) {
                }//catch IOException
            }//override fun onResponse

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("triggerInitAPIcloseStake onfail")
                // Any transport error, whether timeout, refused connection or another failure,
                // shows the same generic dialog.
                showDialog_main("", "tag_button_close_dialog", true, "Opps", "Something wrong", "", "Yes")

                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })
    }

    private fun intentCurrentPlan(){
        val intent = Intent(this@Staking_complete_closePlan, Staking_currentPlan::class.java)

        startActivity(intent)
        // Finishing removes this screen from the back stack, so the current-plan screen doesn't
        // return here.
        finish()
  }

    /**
     * Dialogs are told apart only by their string tag; "tag_button_close_dialog" does nothing on
     * dismiss.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_close_dialog") {

        }//if
        else if (requestTag == "tag_button_Success_close") {
            intentCurrentPlan()
         }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is handled on key-up and consumed by returning true, so the default back
        // handling doesn't also run.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            intentCurrentPlan()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

}
