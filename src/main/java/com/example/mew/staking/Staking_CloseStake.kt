/*
 * Confirms the closing of a staking plan. Plan id, name, EP amount and display texts come from
 * intent extras, and credentials come from stored preferences. Two buttons open
 * Staking_complete_closePlan with the same plan extras plus a TwoFA_mode of "email" or "google".
 * The email path first sends a request for an email code. The back arrow, the back key and the
 * close dialog all return to Staking_currentPlan through intentBackCurrentPlan.
 */
package com.example.mew.staking

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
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

class Staking_CloseStake : BaseActivity() {

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    /**
     * Set in onCreate and read again when the email code request is built.
     */
    private lateinit var customer_id: String
    /**
     * Plan fields are assigned only when the intent has extras; the button handlers read them, so
     * the screen must be started with extras.
     */
    private lateinit var plan_id: String
    private lateinit var plan_Name: String
    private lateinit var plan_EPamount: String

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staking_close_stake)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime =  preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        val extras = intent.extras
        if(extras == null) {
            Timber.d("response extrasextras$extras")
        } else {
            // A missing key makes getString return null, and toString() then gives the text "null"
            // rather than failing.
            plan_id = extras.getString("PlanID").toString()
            // The key is "PlaneName", as spelled here; the same key also fills the plan name label
            // below.
            plan_Name = extras.getString("PlaneName").toString()
            plan_EPamount = extras.getString("PlanEPamount").toString()
            //plan Details
            findViewById<TextView>(R.id.close_planName).text = extras.getString("PlaneName").toString()
            findViewById<TextView>(R.id.close_Earnings).text = extras.getString("PossibleEarnings").toString()
            findViewById<TextView>(R.id.close_EndDate).text = extras.getString("PlanEndDate").toString()
        }

        findViewById<LinearLayout>(R.id.tbn_ClosestakeNow_withEmail).setOnClickListener{
            // The request is enqueued asynchronously and the next screen starts at once without
            // waiting, so its callback runs after this activity has finished.
            initAPI_RequestEmailCode()
            val intent = Intent(this, Staking_complete_closePlan::class.java)
            intent.putExtra("Close_PlanID", plan_id)
            intent.putExtra("PlanName", plan_Name)
            intent.putExtra("EP_amount", plan_EPamount)
            // Staking_complete_closePlan receives "email" here and "google" from the other button.
            intent.putExtra("TwoFA_mode", "email")
            startActivity(intent)
            finish()
        }

        // The Google path sends no request from this screen.
        findViewById<LinearLayout>(R.id.tbn_ClosestakeNow_withGoogle).setOnClickListener {
            val intent = Intent(this, Staking_complete_closePlan::class.java)
            intent.putExtra("Close_PlanID", plan_id)
            intent.putExtra("PlanName", plan_Name)
            intent.putExtra("EP_amount", plan_EPamount)
            intent.putExtra("TwoFA_mode", "google")
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.btn_back_currentPlan).setOnClickListener { intentBackCurrentPlan() }
    }

    // API Function Group
    // request email code
    private fun initAPI_RequestEmailCode() {
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        // customer_id must parse as an Int; otherwise toInt() throws NumberFormatException on the
        // tap.
        val call = apiInterface.twoFA_email_request(customer_id.toInt(), "3")

        // Apart from logging, the response leaves the screen and the flow unchanged.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.body() == null) {
                    Timber.d("response body NULL")
                } else {
                    try {
                        val res = response.body()!!.string()
                        val jObject = JSONObject(res)
                        Timber.d("Here 2FA email request response -->$jObject")
                        // get API response
                        val status = jObject["status"] as String
                        if (status == "success") {
                        } else if (status == "fail") {

                        } else {

                        }
                    } catch (e: JSONException) {

                    } catch (e: IOException) {

                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A failed request is only logged here.
                Timber.d("2FA email fail here --> : %s", t.message)
                if(t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })
    }

    // BUTTON CONTROL
    private fun intentBackCurrentPlan() {
        // Shared by the back arrow, the back key and the close dialog; finishing removes this
        // screen from the back stack.
        startActivity(Intent(context, Staking_currentPlan::class.java))
        finish()
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        // Only "tag_button_close_dialog" is acted on; other tags are ignored.
        if (requestTag == "tag_button_close_dialog") { // CLOSE BUTTON
            intentBackCurrentPlan()
        }
    }

    // BUTTON CONTROL KEYCODE_BACK
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                intentBackCurrentPlan()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
