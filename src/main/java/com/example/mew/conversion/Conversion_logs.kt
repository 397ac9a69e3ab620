/*
 * Shows the customer's conversion history as a scrolling list. onCreate reads the access code,
 * datetime and customer id from AppPreference, then initConversionLogs requests the logs through
 * ApiClient and parses the JSON reply into fifteen parallel string lists, one per record field,
 * all filled in the same order. setupConversion_logsData joins those lists by index into
 * conversion_logs_items and hands them to conversion_log_adapter. An empty data array hides the
 * list and shows the empty-logs text instead. Both the back icon and the hardware back key open
 * Conversion_main and finish this screen.
 */
package com.example.mew.conversion

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.conversion_log_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.conversion_logs_items
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class Conversion_logs : AppCompatActivity() {

    /**
     * These four lateinit values are set in onCreate before initConversionLogs runs, because the
     * request needs all three stored strings.
     */
    private lateinit var preference: AppPreference
    private lateinit var get_Acode : String
    private lateinit var get_datetime : String
    private lateinit var customer_id : String

    private lateinit var apiInterface: ApiInterface
    private lateinit var newArrayList: ArrayList<conversion_logs_items>

    /**
     * Parallel lists: index i in every list holds a field of record i from the response's data
     * array, so all fifteen lists must grow together.
     */
    var get_referenceNO :  ArrayList<String> = ArrayList()
    var get_appType :  ArrayList<String> = ArrayList()
    var get_accountName :  ArrayList<String> = ArrayList()
    var get_verificationNo :  ArrayList<String> = ArrayList()

    var get_ConversionAmount :  ArrayList<String> = ArrayList()
    var get_ConversionBonus :  ArrayList<String> = ArrayList()
    var get_ConvertedAmount :  ArrayList<String> = ArrayList()
    var get_EDCrate :  ArrayList<String> = ArrayList()
    var get_EPrate :  ArrayList<String> = ArrayList()
    var get_ConversionRate :  ArrayList<String> = ArrayList()
    var get_status :  ArrayList<String> = ArrayList()
    var get_dateCreate :  ArrayList<String> = ArrayList()


    // extension logs
    var get_BonusPercentage :  ArrayList<String> = ArrayList()
    /**
     * The extension lists get a "-" entry for records without extension data, which keeps them the
     * same length as the other twelve lists.
     */
    var get_BonusAmount :  ArrayList<String> = ArrayList()
    var get_EdpointsNoBonus :  ArrayList<String> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion_logs)

        // Fades this screen in and the previous one out instead of using the default transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE") // Access code
        get_datetime = preference.getString("DATETIME") // Datetime
        customer_id =  preference.getString("CUSTOMER_ID")


        // Runs only after the preference values above are loaded, since the client and the request
        // use them.
        initConversionLogs()

        findViewById<ImageView>(R.id.conversion_logs_btn_back).setOnClickListener {
            val intent = Intent(this, Conversion_main::class.java)
            startActivity(intent)
            finish()
        }
    }

    private fun initConversionLogs() {
        // The client is built with the access code and datetime, and the request body carries only
        // the customer id.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.Conversion_logs(
            customer_id
        )
        // enqueue runs the request in the background, and Retrofit delivers callbacks on the
        // Android main thread, so the views can be changed inside them.
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // A missing body, for example on a non-success HTTP code, leaves the screen
                // exactly as it was inflated.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    // string() consumes the body stream, so it is read once and kept in jsonData.
                    val jsonData = response.body()!!.string()
                    val json = JSONObject(jsonData)

                    Timber.d("Here Conversion logs  response123 --> $json")

                    // Only a "success" status updates the views; any other status leaves the
                    // screen unchanged.
                    if (json["status"] as String == "success") {

                        val jArray: JSONArray = json.getJSONArray("data")

                        // Comparing the serialized array with "[]" detects a data array with no
                        // records.
                        if (jArray.toString() == "[]"){
                            findViewById<RecyclerView>(R.id.recycleView_conversionLogs_showAll).visibility = View.GONE
                            findViewById<TextView>(R.id.txt_con_Empty_logs).visibility = View.VISIBLE
                        }else{
                            // Each record adds one entry to every list; a missing key makes
                            // getString throw JSONException, which stops parsing before the
                            // adapter is set.
                            for (i in 0 until jArray.length()) {
                                get_referenceNO.add(jArray.getJSONObject(i).getString("reference_no"))
                                get_appType.add(jArray.getJSONObject(i).getString("app_type"))
                                get_accountName.add(jArray.getJSONObject(i).getString("account_name"))
                                get_verificationNo.add(jArray.getJSONObject(i).getString("verification_number"))
                                get_ConversionAmount.add(jArray.getJSONObject(i).getString("amount"))
                                get_ConversionBonus.add(jArray.getJSONObject(i).getString("conversion_bonus"))
                                get_ConvertedAmount.add(jArray.getJSONObject(i).getString("converted_amount"))
                                get_EDCrate.add(jArray.getJSONObject(i).getString("edcoin_rate"))
                                get_EPrate.add(jArray.getJSONObject(i).getString("edpoints_rate"))
                                get_ConversionRate.add(jArray.getJSONObject(i).getString("conversion_rate"))
                                get_status.add(jArray.getJSONObject(i).getString("status"))
                                get_dateCreate.add(jArray.getJSONObject(i).getString("created_date"))


                                //extension logs
                                if (jArray.getJSONObject(i).getString("extension_logs").toString() != "null"){

                                    // org.json's getString turns a JSON null into the text "null",
                                    // so the nested object is read only when extension_logs holds
                                    // real data.
                                    get_BonusPercentage.add(jArray.getJSONObject(i).getJSONObject("extension_logs").getString("edpoints_percentage"))
                                    get_BonusAmount.add(jArray.getJSONObject(i).getJSONObject("extension_logs").getString("edpoints_bonus_per_edcoin"))
                                    get_EdpointsNoBonus.add(jArray.getJSONObject(i).getJSONObject("extension_logs").getString("edpoints_converted_without_bonus"))

                                }else{
                                    // Placeholder shown in the list when a record has no
                                    // extension_logs object.
                                    get_BonusPercentage.add("-")
                                    get_BonusAmount.add("-")
                                    get_EdpointsNoBonus.add("-")
                                }


                            }

                            // Example: two records, the second with null extension_logs, give
                            // get_BonusPercentage as [first percentage, "-"] alongside two entries
                            // in every other list.
                            setupConversion_logsData(get_referenceNO,get_appType,get_accountName,get_verificationNo
                                                    ,get_ConversionAmount, get_ConversionBonus, get_ConvertedAmount, get_EDCrate
                                                    ,get_EPrate, get_ConversionRate, get_status,get_dateCreate
                                                    ,get_BonusPercentage, get_BonusAmount,get_EdpointsNoBonus)

                        }


                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            // Network errors such as timeouts or refused connections are only logged, so the list
            // stays as first inflated.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Builds one conversion_logs_items per record by reading the same index from all fifteen lists
     * and shows them in the RecyclerView.
     */
    private fun setupConversion_logsData(get_referenceNO: ArrayList<String>, get_appType: ArrayList<String>, get_accountName: ArrayList<String>,
                                        get_verificationNo: ArrayList<String>, get_ConversionAmount: ArrayList<String>, get_ConversionBonus: ArrayList<String>,
                                        get_ConvertedAmount: ArrayList<String>, get_EDCrate: ArrayList<String>, get_EPrate: ArrayList<String>,
                                        get_ConversionRate: ArrayList<String>, get_status: ArrayList<String>, get_dateCreate: ArrayList<String>,
                                        get_BonusPercentage: ArrayList<String>, get_BonusAmount: ArrayList<String>,get_EdpointsNoBonus: ArrayList<String>) {

        Timber.d("enter here withdrawal here -->")

        // A vertical LinearLayoutManager lays the items out in a single column.
        findViewById<RecyclerView>(R.id.recycleView_conversionLogs_showAll).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView_conversionLogs_showAll).setHasFixedSize(true)
        // With nested scrolling off, an enclosing scroll container handles scrolling rather than
        // the RecyclerView.
        findViewById<RecyclerView>(R.id.recycleView_conversionLogs_showAll).isNestedScrollingEnabled = false
        newArrayList = ArrayList<conversion_logs_items>()
        // The loop count comes from get_referenceNO, so every other list needs at least as many
        // entries; three references mean indices 0 to 2 are read from each list.
        for (i in get_referenceNO.indices) {
            val items = conversion_logs_items(
                get_referenceNO[i], get_appType[i], get_accountName[i], get_verificationNo[i],
                get_ConversionAmount[i], get_ConversionBonus[i], get_ConvertedAmount[i],get_EDCrate[i],
                get_EPrate[i], get_ConversionRate[i], get_status[i], get_dateCreate[i],
                get_BonusPercentage[i], get_BonusAmount[i],get_EdpointsNoBonus[i]
            )
            newArrayList.add(items)
        }

        // The adapter receives the finished list once, after all items have been built.
        findViewById<RecyclerView>(R.id.recycleView_conversionLogs_showAll).adapter = conversion_log_adapter(this, newArrayList)


    }


    // return to the conversion main screen when the physical back button is released
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        // Releasing the back key opens Conversion_main and finishes this screen; returning true
        // consumes the event, and other keys get the default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this, Conversion_main::class.java)
            startActivity(intent)
            finish()
            true
        } else super.onKeyUp(keyCode, event)

    }
}
