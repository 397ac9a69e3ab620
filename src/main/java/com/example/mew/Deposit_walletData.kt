/*
 * Shows the signed-in customer's deposit wallet address as text and as a QR code, with a button to
 * copy the address and back navigation to MainActivity. onCreate loads the access code, datetime
 * and customer id from AppPreference into fields before InitProfileAPI runs, because that method
 * builds the API client and the request from them. The profile request is asynchronous: the
 * progress indicator is shown before the request is queued and hidden in either callback. On a
 * success status the callback fills both the QR image and the address text that the copy button
 * later reads.
 */
package com.example.mew

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder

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

class Deposit_walletData : BaseActivity() {

    private lateinit var preference : AppPreference
    private lateinit var apiInterface: ApiInterface

    /**
     * These are cached from AppPreference in onCreate and must be set before InitProfileAPI is
     * called, or the lateinit access throws.
     */
    private lateinit var get_Acode : String
    private lateinit var get_datetime : String
    private lateinit var customer_id : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deposit_wallet_data)
        overridePendingTransition(R.anim.fadein,R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        InitProfileAPI()


        val btn_walletcopy = findViewById<ImageView>(R.id.deposit_copyWallet)
        // The button copies whatever txt_walletAddress shows at the moment it is tapped, so before
        // the profile response arrives, or after a fail status, it copies that text rather than an
        // address.
        btn_walletcopy.setOnClickListener {
            Toast.makeText(this@Deposit_walletData.applicationContext,"copied Wallet address",Toast.LENGTH_SHORT).show()
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            //create a clipboard data
            val clip: ClipData =  ClipData.newPlainText("copy_referral_link",
                findViewById<TextView>(R.id.txt_walletAddress).text.toString()
            )

            //set it to clipboard
            clipboard.setPrimaryClip(clip)
        }


        val btn_back = findViewById<ImageView>(R.id.btn_back_deposit)
        // Back navigation starts a new MainActivity and finishes this one instead of returning
        // through the back stack, and onKeyUp does the same for the hardware back key.
        btn_back.setOnClickListener {
            val intent= Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        TODO("Not yet implemented")
    }

    /**
     * Only KEYCODE_BACK is intercepted and consumed by returning true; every other key gets the
     * default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent):Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val intent= Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }

    /**
     * The client is built on each call from the cached access code and datetime, and customer_id
     * must parse as an Int, or toInt throws before any request is sent.
     */
    private fun InitProfileAPI() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        //Profile
        apiInterface.Profile_data(customer_id.toInt()).enqueue( object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()
                // Retrofit leaves the body null for non-2xx responses, so those are only logged
                // and the screen keeps its earlier text.
                if (response.body()==null) {
                    Timber.d("response body NULL")
                } else {
                    val jsonObject = JSONObject(response.body()!!.string())
                    Timber.d("Here profile data response --> " + jsonObject)
                    try {
                        // The status field must hold a string, and any value other than success or
                        // fail leaves the screen unchanged.
                        val status = jsonObject.get("status") as String

                        if (status == "success") {
                            val wallet_address = jsonObject.getJSONObject("data").get("wallet_address").toString()

                            // The address is encoded as plain-text QR content at a dimension of
                            // 800 pixels.
                            val qrgEncoder = QRGEncoder(wallet_address, null, QRGContents.Type.TEXT, 800)
                            // on below line we are getting
                            // our bitmap from qr encoder.
                            val bitmap = qrgEncoder.bitmap
                            // on below line we are setting
                            // bitmap to our image view.
                            findViewById<ImageView>(R.id.image_qrcode).setImageBitmap(bitmap)
                            findViewById<TextView>(R.id.txt_walletAddress).text = wallet_address

                        } else if (status == "fail") {
                            findViewById<TextView>(R.id.txt_walletAddress).text = "Something wrong"

                         }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }

            }

            // Network-level failures such as timeouts and refused connections only hide the
            // progress indicator and log the message, and nothing is shown to the user.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                    // connection timeout, nothing further is done
                } else if (t is ConnectException) {
                    // connection failed, nothing further is done
                }
            }
        })

    }
}
