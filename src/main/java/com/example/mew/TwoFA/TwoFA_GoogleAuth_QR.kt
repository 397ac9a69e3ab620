/*
 * Shows the setup data for authenticator-based two-factor authentication. onCreate reads the
 * stored credentials and customer id, then requests a QR code and secret from the server. On
 * "success" the SVG QR markup is rendered into an image view and the secret is shown as text; on
 * "fail" the server message appears in a dialog. The enable button moves on to
 * TwoFA_GoogleAuth_enabledScreen. The back button and the back key route to the screen stored as
 * "last_activity".
 */
package com.example.mew.TwoFA

import android.content.Intent
import android.graphics.drawable.PictureDrawable
import android.os.Bundle
import android.view.KeyEvent

import com.bumptech.glide.Glide
import com.caverock.androidsvg.SVG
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

import kotlinx.android.synthetic.main.activity_two_fa_google_auth_qr.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class TwoFA_GoogleAuth_QR: BaseActivity() {

    /**
     * These fields are assigned in onCreate before the request is built;
     * initAPI_google_GenerateCode depends on that order.
     */
    private lateinit var preference  : AppPreference
    private lateinit var get_Acode   : String
    private lateinit var get_datetime: String
    private lateinit var apiInterface: ApiInterface
    private lateinit var customer_id : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_google_auth_qr)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference =     AppPreference.getInstance(this)
        get_Acode =      preference.getString("ACCESS_CODE")
        get_datetime =   preference.getString("DATETIME")
        customer_id =    preference.getString("CUSTOMER_ID")

        btn_GA_back.setOnClickListener{IntentLastActivity()}
        // The button works whether or not the QR request has finished. It finishes this screen, so
        // back from the next screen does not return here.
        btn_Enabled_GA.setOnClickListener {
            startActivity(Intent(this, TwoFA_GoogleAuth_enabledScreen::class.java))
            finish()
        }
        // The code is requested on every onCreate, including when the activity is recreated.
        initAPI_google_GenerateCode()
    }

    private fun initAPI_google_GenerateCode() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        // toInt() throws NumberFormatException unless the stored customer id is a decimal integer.
        val call = apiInterface.twoFA_google_generate_code(
                customer_id.toInt()
        )
        call.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()
                // Retrofit gives a null body for non-2xx responses, so an HTTP error leaves the QR
                // image and the code text unset.
                if(response.body() == null){
                    Timber.d("response body NULL")
                    return
                }
                try{
                    // A non-JSON body throws here and is caught below.
                    val responseJSON = JSONObject(response.body()!!.string())
                    Timber.d("Here 2FA google generate response -->" + responseJSON)
                    val status = responseJSON.get("status") as String

                    if (status == "success") {
                        // getJSONObject throws JSONException if "data" or one of its keys is
                        // missing. The catch below absorbs it, so nothing is displayed.
                        val data = responseJSON.getJSONObject("data")
                        val code_image = data.get("qr_code").toString()
                        val secret_code = data.get("2fa_code").toString()

                        // render the SVG QR code
                        val svg = SVG.getFromString(code_image)
                        val drawable = PictureDrawable(svg.renderToPicture())
                        Glide.with(applicationContext)
                                .load(drawable)
                                .into(GA_image_qrcode)
                        // The same secret is shown as plain text next to the image.
                        GA_Enabled_code.text = secret_code
                    }

                    // A status that is neither "success" nor "fail" changes nothing on screen.
                    if (status == "fail") {
                        val message = responseJSON.get("message") as String
                        // The tag "tag_button_pending_app" leads to a dismiss handler with no
                        // action, so the user stays on this screen.
                        showDialog_main("tag_button_pending_app", "", true, "", message, "OK" ,"")
                    }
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
    /**
     * This uses the same case-insensitive routing as the email screen. Each branch, including the
     * MainActivity fallback for unknown values, starts one activity and then calls finish().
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
     * Dismissing a dialog causes no navigation here, whatever its tag.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_pending_app") {

        }

    }

    /**
     * The back key is consumed on release and routed through IntentLastActivity instead of the
     * default back behaviour; every other key goes to the superclass.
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
