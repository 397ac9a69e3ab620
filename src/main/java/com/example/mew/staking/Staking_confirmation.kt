/*
 * This activity confirms a staking plan. It shows the amount, interest rate, earnings and plan
 * name taken from intent extras, collects a 2FA secret code, and submits the stake through
 * Retrofit. Both network methods rely on the access code, datetime and customer id that onCreate
 * reads from AppPreference, so onCreate must run before either of them. Results appear as tagged
 * dialogs, and onDialogDismiss turns those tags into navigation to the completion screen or back
 * to Staking_main. In email mode the user can request a new code, which hides the resend link and
 * starts a five-minute countdown that brings it back.
 */
package com.example.mew.staking

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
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

class Staking_confirmation : BaseActivity() {
    private lateinit var preference : AppPreference

    private lateinit var apiInterface : ApiInterface
    /**
     * Credentials read once in onCreate and reused by every API client built in this activity.
     */
    private lateinit var get_Acode : String
    private lateinit var get_datetime : String
    private lateinit var customer_id : String
    /**
     * Plan values arrive as intent extras and are only displayed or forwarded, never parsed.
     */
    private lateinit var Plan_stakeAmount : String
    private lateinit var Plan_ID : String
    private lateinit var Plan_Min : String
    private lateinit var Plan_Max : String
    private lateinit var Plan_name : String
    private lateinit var Plan_stakeEarn : String
    private lateinit var Plan_interestRate : String
    private lateinit var TwoFAmode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staking_confirmation)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        // Each key must already be stored, because a missing value makes !! throw and onCreate
        // stops there.
        get_Acode = preference.getString("ACCESS_CODE")!!
        get_datetime = preference.getString("DATETIME")!!
        customer_id = preference.getString("CUSTOMER_ID")!!
        val extra = intent.extras
        if (extra == null) {
            Timber.d("response extrasextras$extra")
        } else {
            // Calling toString() on an absent extra gives the text "null", not a Kotlin null, so
            // these fields still receive a value.
            Plan_stakeAmount = extra.getString("PlanStakeAmount").toString()
            Plan_ID = extra.getString("PlanType").toString()
            Plan_Min = extra.getString("PlanMin").toString()
            Plan_Max = extra.getString("PlanMax").toString()
            Plan_name = extra.getString("PlanName").toString()
            Plan_stakeEarn = extra.getString("PlanStakeEarn").toString()
            Plan_interestRate = extra.getString("PlanInterestRate").toString()
            TwoFAmode = extra.getString("TwoFA_mode").toString()

        }

        // The match ignores case, so "Email" also counts. Any other mode, including the text
        // "null", hides the resend link, so a new code can only be requested in email mode.
        if(TwoFAmode.equals("email",true)) {
            findViewById<TextView>(R.id.Staking_txt_instruction1).text = "* Login to your email and check the inbox regarding Request 2FA Transaction."
            findViewById<TextView>(R.id.Staking_txt_instruction2).text = "* Copy the code within time limit"
        }else{
            findViewById<TextView>(R.id.stake_text_resend).visibility = View.GONE
        }

        val amt_view = findViewById<TextView>(R.id.amount_stake)
        // Values are shown exactly as received, with the unit appended and no number formatting.
        amt_view.text = "$Plan_stakeAmount EDC"
        val interest_view = findViewById<TextView>(R.id.InterestRate)
        interest_view.text = "$Plan_interestRate %"
        val earn_view = findViewById<TextView>(R.id.earnings)
        earn_view.text = "$Plan_stakeEarn EDC"
        val plan_view = findViewById<TextView>(R.id.planName_lock)
        plan_view.text = Plan_name

        // onDialogDismiss maps tag_button_BackMain to a return to Staking_main and does nothing
        // for tag_button_close_dialog.
        findViewById<LinearLayout>(R.id.btn_staking_cancel).setOnClickListener {
            showDialog_main("tag_button_close_dialog", "tag_button_BackMain", true, "", "Are you sure you want to cancel Staking transaction ?", "No", "Yes")
        }
        findViewById<LinearLayout>(R.id.btn_gotoWallet).setOnClickListener {
            val secretCode = findViewById<EditText>(R.id.stake_secretcode).text.toString()
            // The input is trimmed before the check, so blank or whitespace-only input sets a
            // field error and sends no request.
            if (secretCode.trim().equals("",true)) {
                findViewById<EditText>(R.id.stake_secretcode).error =
                    "Please enter Secret code"
                findViewById<EditText>(R.id.stake_secretcode).requestFocus()
            }
            else{
                initStakeAPI()
            }
        }

        findViewById<TextView>(R.id.stake_text_resend).setOnClickListener {
            initAPI_RequestEmailCode()
        }

    }

    private fun startTimer(){
        // Counts down 300000 ms (five minutes), ticking every 1000 ms.
        object : CountDownTimer(300000, 1000) {
            // Callback function, fired
            // on regular interval
            override fun onTick(millisUntilFinished: Long) {
                // Integer division on the Long: 185000 ms gives minute = 3 and second = 5000 /
                // 1000 = 5, which shows as "3 min 5 sec".
                val minute = millisUntilFinished / (60 * 1000)
                val second = (millisUntilFinished % (60 * 1000)) / 1000
                findViewById<TextView>(R.id.stake_text_resend_timer).text = "$minute min $second sec"
            }

            // Callback function, fired
            // when the time is up
            override fun onFinish() {
                // Once time is up the timer text is hidden and the resend link reappears, so the
                // user can request another code.
                findViewById<TextView>(R.id.stake_text_resend_timer).visibility = View.GONE
                findViewById<TextView>(R.id.stake_text_resend).visibility = View.VISIBLE
            }
        }.start()
    }


    private fun initAPI_RequestEmailCode(){
        showProgress()
        // A fresh client is built on every call from the stored credentials, and it overwrites the
        // apiInterface field each time.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java
        )
        // toInt() throws NumberFormatException if the stored customer id is not numeric.
        val call = apiInterface.twoFA_email_request(customer_id.toInt(),"3")
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                // A null body is only logged; the progress indicator has already been hidden
                // above.
                try { if (response.body() == null) { Timber.d("response body NULL") }
                    else {
                    // string() consumes the body and may throw IOException, which the catch below
                    // absorbs.
                    val mResponse = response.body()!!.string()
                    val json = JSONObject(mResponse)
                    Timber.d("Here 2FA email request response -->${json}")
                    // A missing status key throws JSONException, which is caught silently and
                    // leaves the screen unchanged.
                    val status = json["status"] as String
                    // Only "success" changes the UI. "fail" and any other status leave the resend
                    // link as it is.
                    when (status) {
                        "success" -> {
                            findViewById<TextView>(R.id.stake_text_resend).visibility = View.GONE
                            findViewById<TextView>(R.id.stake_text_resend_timer).visibility = View.VISIBLE
                            startTimer()
                            showDialog_main("tag_button_close_dialog", "", true, "", "New 2FA Secret code has been sent to your email inbox", "Okay", "")
                        }
                        "fail" -> {
                        }
                    }
                }
                } catch (e: JSONException){ }
                catch (e: IOException){ }
            }
            // Network failures are only logged; the user gets no dialog here.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })


    }
    private fun initStakeAPI(){

        showProgress()
        Timber.d("call call initStakeAPI")
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java
        )
        // Sends the same trimmed code that passed the blank check, along with the plan id taken
        // from the "PlanType" extra.
        val call = apiInterface.stakeSaved(
            customer_id, Plan_ID, Plan_stakeAmount,
            findViewById<EditText>(R.id.stake_secretcode).text.toString().trim(), TwoFAmode)

        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                try { if (response.body() == null) { Timber.d("initStakeAPI response body NULL") }
                    else {
                    val mResponse = response.body()!!.string()
                    val json = JSONObject(mResponse)
                    Timber.d("Here stake response --> $json")
                    val status = json["status"] as String
                    // The message is read before status is checked, so both keys must be present.
                    // Otherwise JSONException is swallowed and no dialog appears, even on success.
                    val message = json["message"] as String
                    when (status) {
                        "success" -> {
                            // Dismissing this dialog triggers intentComplete through
                            // onDialogDismiss.
                            show_icon_dialog("tag_button_nextScreen", "You successfully staked a plan.", status, true)
                        }
                        else -> {
                            // Any non-success status shows the server's message. Its close tag has
                            // no branch in onDialogDismiss, so the user stays on this screen to
                            // retry.
                            show_icon_dialog("tag_button_close", message, status, true)
                        }
                    }
                }
                } catch (e: JSONException){ }
                catch (e: IOException){ }
            }
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                // Any transport failure shows a generic message with the same close tag, leaving
                // the entered code in place.
                show_icon_dialog("tag_button_close", "Something wrong", "fail", true)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Forwards amount, min, max and name but not earnings or interest rate. finish() removes this
     * screen, so Back from the completion screen does not return here.
     */
    private fun intentComplete(){
        val intent = Intent(this, Staking_complete::class.java)
        intent.putExtra("PlanStakeAmount",Plan_stakeAmount)
        intent.putExtra("PlanMin",Plan_Min)
        intent.putExtra("PlanMax",Plan_Max)
        intent.putExtra("PlanName",Plan_name)
        startActivity(intent)
        finish()
    }

    private fun intentBackToMain(){
        val intent = Intent(this, Staking_main::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Tags with no branch, such as "tag_button_close" or an empty tag, fall through and do
     * nothing.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_button_nextScreen" -> {
                intentComplete()
            }
            "tag_button_BackMain" -> {
                intentBackToMain()
            }
            "tag_button_close_dialog" -> {
            }
        }
    }
    /**
     * Back is handled on key release. It goes to Staking_main and consumes the event, so the
     * default back behaviour never runs; other keys use the default.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            intentBackToMain()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

}
