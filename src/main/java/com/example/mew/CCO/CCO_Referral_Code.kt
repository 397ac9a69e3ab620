/*
 * When Next is pressed, the activity reads the access code, datetime and customer id that onCreate
 * loaded from the preference, and sends the trimmed referral code for that customer. A reply with
 * status "success" moves on to CCO_kyc and closes this screen. Any other reply shows the server's
 * message in a dialog whose only button closes it, so the code can be edited and sent again. Both
 * the on-screen arrow and the hardware back key go through intentBack.
 */
package com.example.mew.CCO

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity

import java.io.IOException

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Referral code step of the CCO sign-up, between the terms and the KYC form. A code the server
 * accepts is kept under "REFERRAL_CODE", which CCO_kyc sends with the registration.
 */
class CCO_Referral_Code : BaseActivity() {

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * These three are set only in onCreate, which runs before the Next button can call
     * InitAPI_ReferralCode.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the layout is inflated with it.
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_referral_code)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        // CUSTOMER_ID must hold a decimal integer, because the request converts it with toInt.
        customer_id = preference.getString("CUSTOMER_ID")

        findViewById<TextView>(R.id.btn_referral_next).setOnClickListener {
            InitAPI_ReferralCode()
        }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            intentBack()
        }
    }

    private fun InitAPI_ReferralCode() {
        // Trimming keeps surrounding spaces out of both the request and the stored value; an empty
        // field is still sent.
        val referral_code = findViewById<EditText>(R.id.edit_referral_code).text.toString().trim()
        showProgress()

        // A new client is built for each request, so the headers carry the access code and
        // datetime read in onCreate.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        apiInterface.CCO_Referral_code(customer_id.toInt(), referral_code).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()

                // Retrofit leaves body() null for an unsuccessful HTTP status, so such a reply
                // only hides the progress and logs.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    // string() consumes the body, so it is read exactly once and the parsed object
                    // is used from then on.
                    val jsonObject = JSONObject(response.body()!!.string())
                    Timber.d("Here CCO referral code response --> $jsonObject")

                    // Only the exact status "success" advances; any other value takes the dialog
                    // branch.
                    if (jsonObject.get("status") as String == "success") {
                        // The code is stored before CCO_kyc is started, so the next screen can
                        // read it.
                        preference.putString("REFERRAL_CODE", referral_code)
                        startActivity(Intent(this@CCO_Referral_Code, CCO_kyc::class.java))
                        // Finishing removes this screen from the back stack.
                        finish()
                    } else {
                        // The negative button has empty text and is hidden, and the positive tag
                        // is ignored in onDialogDismiss, so Okay only closes the dialog.
                        showDialog_main("", "tag_button_close_dialog", true, "", jsonObject.getString("message"), "", "Okay")
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A network failure is only logged, and the user stays on this screen.
                hideProgress()
                Timber.d("CCO referral code fail here --> : %s", t.message)
            }
        })
    }

    // Back returns to the terms screen.
    private fun intentBack() {
        startActivity(Intent(this, CCO_terms_conditions::class.java))
        finish()
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        // "tag_button_close_dialog" only closes the dialog, so the user can correct the code.
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true stops the default back handling, so the hardware key goes to the terms
        // screen like btn_back does.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            intentBack()
            true
        } else super.onKeyUp(keyCode, event)
    }
}
