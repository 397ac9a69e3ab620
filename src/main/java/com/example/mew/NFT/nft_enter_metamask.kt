/*
 * Collects a wallet address and submits the NFT purchase through one of two server calls, chosen
 * by the "lastActivity" extra the caller passes in. onCreate reads the access code, timestamp and
 * customer id from AppPreference and the amount and item list from the intent, and both request
 * methods share these fields. The "COMPLETE_BUYNOW" origin sends a JSON body with the items and
 * total, while any other origin sends only customer id and address. A "success" status opens
 * nft_success_checkout; any other status shows the server message in a dialog, and back navigation
 * asks for confirmation before returning to nft_main.
 */
package com.example.mew.NFT

import android.content.Intent
import android.net.Uri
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class nft_enter_metamask : BaseActivity() {
    /**
     * Read from preferences in onCreate and passed with get_datetime to ApiClient.getClient on
     * every request.
     */
    private lateinit var get_Acode: String
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    private lateinit var get_datetime: String
    private lateinit var customer_id: String


    /**
     * Starts as an empty array and is sent unchanged as "item_id_list" in the buy-now request
     * body.
     */
    var item_id_list = JSONArray()
   /**
    * Set from the "lastActivity" extra; the continue button uses it to choose which request to
    * send.
    */
   private lateinit var LastActivity :String
    /**
     * Set from the "total_amount" extra and sent only in the buy-now request.
     */
    private lateinit var PriceAmount :String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_enter_metamask)

        preference = AppPreference.getInstance(this@nft_enter_metamask)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
         customer_id = preference.getString("CUSTOMER_ID")

        val bundle = intent.extras
        if (bundle != null) {
            // A missing extra becomes the text "null" through toString(), which does not equal
            // "COMPLETE_BUYNOW", so the continue button then takes the checkout branch.
            LastActivity = bundle.getString("lastActivity").toString()
            PriceAmount = bundle.getString("total_amount").toString()
            val listString = intent.getStringExtra("item_id_list")
             // The item list is only parsed when extras exist; otherwise item_id_list stays the empty
             // array created with the field.
             item_id_list = JSONArray(listString)
        }


        findViewById<TextView>(R.id.txt_create_metamask).setOnClickListener {
            // Hands the download page to whichever app handles ACTION_VIEW for that URI.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://metamask.io/download/"))
            startActivity(i)
        }

        findViewById<TextView>(R.id.btn_continueMetamask).setOnClickListener {

            val edit_metamask = findViewById<EditText>(R.id.edit_metamaskAddress)

            // Strips leading and trailing characters up to and including space, so input such as "
            // " trims to "" and is rejected with an error on the field instead of being sent.
            if (edit_metamask.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
                findViewById<EditText>(R.id.edit_metamaskAddress).setError("Please enter wallet address.", null)
                findViewById<EditText>(R.id.edit_metamaskAddress).requestFocus()
            } else {

                // For example, "COMPLETE_BUYNOW" calls InitAPI_CreateRequest with the parsed
                // items, and any other value calls InitAPI_Checkout.
                if (LastActivity == "COMPLETE_BUYNOW"){

                    InitAPI_CreateRequest(item_id_list)

                }else{
                    InitAPI_Checkout()
                }





            }

        }
        findViewById<ImageView>(R.id.btn_MetamaskBack).setOnClickListener {
            // The tag "tag_dialog_back_NFT_Main" is matched in onDialogDismiss, which then opens
            // nft_main.
            showDialog_main(
                "",
                "tag_dialog_back_NFT_Main",
                true,
                "",
                "Are you sure you want to cancel this transaction? ",
                "No",
                "Okay"
            )
        }
    }

    /**
     * Sends the buy-now request asynchronously; showProgress here is paired with hideProgress in
     * both callbacks.
     */
    private fun InitAPI_CreateRequest(jsonArray: JSONArray) {
        showProgress()

        val checkoutList_wrapper = JSONObject()
        val jsonParams = JSONObject()
        jsonParams.put("customer_id", customer_id)
        jsonParams.put("metamask_address", findViewById<EditText>(R.id.edit_metamaskAddress).text.toString().trim())
        jsonParams.put("item_id_list", jsonArray)
        jsonParams.put("total_amount", PriceAmount)
        checkoutList_wrapper.put("checkoutList", jsonParams)


        // The org.json params are serialised and re-parsed into a Gson JsonObject because
        // createNftTransactionRequest takes that type; the body is the flat object, e.g.
        // {"customer_id":…, "metamask_address":…, "item_id_list":[…], "total_amount":…}.
        val requestBody: JsonObject = JsonParser.parseString(jsonParams.toString()).asJsonObject

        // A new client is built for each call from the stored access code and timestamp.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.createNftTransactionRequest(requestBody)
        call.enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody?>) {
                // Hiding the progress first ends the spinner on every outcome, including a null
                // body.
                hideProgress()
                Timber.d("Here checkout HTTP CODE -->${response.code()}")
                // Retrofit gives a null body for non-2xx responses, so those end here after only a
                // log line.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                } else {
                    val jsonObject =
                        JSONObject(response.body()!!.string())

                    Timber.d("Here checkout response --> $jsonObject")
                    try {
                        // Both keys are cast to String; only a status of exactly "success" counts
                        // as success.
                        val status = jsonObject["status"] as String
                        val message = jsonObject["message"] as String

                        if (status == "success") {

                            intentSuccess()
                        } else {
                            // onDialogDismiss has no branch for "tag_button_close_dialog", so
                            // dismissing this dialog leaves the user on this screen to retry.
                            showDialog_main(
                                "",
                                "tag_button_close_dialog",
                                true,
                                "",
                                message,
                                "",
                                "Okay"
                            )
                        }
                    } catch (e: JSONException) {

                    } catch (e: IOException) {

                    }
                }
            }

            // Runs when no HTTP response arrives; apart from hiding progress it only logs the
            // throwable's message.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("CHECKOUT FAILFAIL --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                } else {

                }
            }

        })

    }


    /**
     * Passes customer id and trimmed address as call arguments instead of a JSON body; handling of
     * the response matches InitAPI_CreateRequest.
     */
    private fun InitAPI_Checkout() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.Checkout(customer_id, findViewById<EditText>(R.id.edit_metamaskAddress).text.toString().trim())
        call.enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody?>) {
                hideProgress()
                Timber.d("Here checkout HTTP CODE -->${response.code()}")
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                } else {
                    val jsonObject =
                        JSONObject(response.body()!!.string())

                    Timber.d("Here checkout response --> $jsonObject")
                    try {
                        val status = jsonObject["status"] as String
                        val message = jsonObject["message"] as String

                        if (status == "success") {

                            intentSuccess()
                        } else {
                            showDialog_main(
                                "",
                                "tag_button_close_dialog",
                                true,
                                "",
                                message,
                                "",
                                "Okay"
                            )
                        }
                    } catch (e: JSONException) {

                    } catch (e: IOException) {

                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("CHECKOUT FAILFAIL --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                } else {

                }
            }

        })

    }


    /**
     * finish() drops this screen from the back stack, so back from the success screen does not
     * return to the address form.
     */
    private fun intentSuccess() {
        startActivity(Intent(this, nft_success_checkout::class.java))
        finish()
    }

    private fun intentMain() {
        startActivity(Intent(this, nft_main::class.java))
        finish()
    }

    /**
     * Only "tag_dialog_back_NFT_Main" navigates, to nft_main; every other tag leaves the screen as
     * it is.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {


        when (requestTag) {

            "tag_button_backLogin" -> {

            }
            "tag_dialog_back_NFT_Main" -> {

                intentMain()
            }

        }
    }

    /**
     * The back key on release shows the same confirmation as the back icon.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {

                showDialog_main(
                    "",
                    "tag_dialog_back_NFT_Main",
                    true,
                    "",
                    "Are you sure you want to cancel this transaction? ",
                    "No",
                    "Okay"
                )
                // Returning true marks the key as handled, so the default back behaviour does not
                // also close the screen.
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }

    }
}
