/*
 * Shows a customer's conversion screen with the wallet balance, the current conversion rate and up
 * to ten recent conversion logs. In onCreate it reads the access code, datetime and customer id
 * from AppPreference, then queues three separate Retrofit requests (logs, wallet, rate) without
 * waiting for any of them. Each callback parses the JSON body, acts only when "status" is
 * "success", and writes the result to views or preferences. The logs callback fills fifteen
 * parallel string lists, which setupConversion_logsData joins by index into conversion_logs_items
 * for the RecyclerView adapter. Buttons and the back key open another activity and finish this
 * one.
 */
package com.example.mew.conversion

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.conversion_log_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.conversion_logs_items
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

/**
 * Activity built on BaseActivity, which supplies showDialog_main2 and the onDialogDismiss hook
 * overridden below.
 */
class Conversion_main : BaseActivity(){

    /**
     * Set in onCreate before any request is built, because every init method reads the fields
     * loaded from it.
     */
    private lateinit var preference: AppPreference

    /**
     * Passed, along with get_Acode, to ApiClient.getClient for all three requests.
     */
    private lateinit var get_datetime: String
    private lateinit var get_Acode: String
    /**
     * Each init method assigns a new instance here; calls already queued keep the Call object they
     * were created with, so the reassignment does not affect them.
     */
    private lateinit var apiInterface: ApiInterface

    /**
     * Stored as text; the wallet request converts it with toInt(), which throws
     * NumberFormatException if it is not a plain integer.
     */
    private lateinit var customer_id: String

    /**
     * These lists run in parallel: index i of every list describes the same log entry, so all of
     * them must grow together.
     */
    var get_referenceNO = ArrayList<String>()
    var get_appType =ArrayList<String>()
    var get_accountName =ArrayList<String>()
    var get_verificationNo = ArrayList<String>()
    var get_ConversionAmount = ArrayList<String>()

    //data from api
    var get_ConversionBonus = ArrayList<String>()
    var get_ConvertedAmount = ArrayList<String>()
    var get_EDCrate = ArrayList<String>()
    var get_EPrate = ArrayList<String>()
    var get_ConversionRate = ArrayList<String>()
    var get_status = ArrayList<String>()

    /**
     * For an entry whose extension_logs is null, these three lists hold "-" instead of a server
     * value.
     */
    var get_BonusPercentage = ArrayList<String>()
    var get_BonusAmount = ArrayList<String>()
    var get_EdpointsNoBonus = ArrayList<String>()

    var get_dateCreate = ArrayList<String>()

    /**
     * Rebuilt from scratch on each call to setupConversion_logsData.
     */
    private lateinit var newArrayList: ArrayList<conversion_logs_items>

   /**
    * The preference reads must come before the three init calls, because those calls use
    * get_Acode, get_datetime and customer_id at once.
    */
   override fun onCreate(savedInstanceState: Bundle?)  {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.conversion_home)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

       preference = AppPreference.getInstance(this)
       get_Acode = preference.getString("ACCESS_CODE")
       get_datetime = preference.getString("DATETIME")
       customer_id = preference.getString("CUSTOMER_ID")

       // All three requests are queued here and may finish in any order. Retrofit on Android runs
       // callbacks on the main thread by default, so the callbacks can touch views directly.
       initConversionLogs()
       initAPIwallet()
       initGetRate()

       // Each navigation handler finishes this activity after starting the next one, so this
       // screen is not left on the back stack.
       val btnConversion: TextView = findViewById (R.id.btn_convert)
       btnConversion.setOnClickListener(){
           startActivity(Intent (this, Conversion_mode::class.java))
           finish()
       }

       val btn_back: ImageView = findViewById(R.id.conversion_btn_back)
       btn_back.setOnClickListener() {
           startActivity(Intent(this, MainActivity::class.java))
           finish()
       }

       val show_allLogs: LinearLayout = findViewById(R.id.show_all_conversionLogs)
       show_allLogs.setOnClickListener() {
           startActivity(Intent(this, Conversion_logs::class.java))
           finish()
       }
    }

    /**
     * Fetches the wallet for the numeric customer id, then shows and caches the edc_balance value.
     */
    private fun initAPIwallet() {
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java);
        val call: Call<ResponseBody> = apiInterface.Wallet_data(customer_id.toInt())

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Retrofit returns a null body for non-2xx responses, so those end here with only
                // a log line.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    // string() consumes the body stream, so it can be read only once; a read
                    // failure raises the IOException caught below.
                    val jsonData: String = response.body()!!.string()
                    val json = JSONObject(jsonData)
                    Timber.d("Here wallet data response --> $json")
                    // If the "status" key is missing, a JSONException is thrown and the catch
                    // below ends the callback quietly.
                    val status = json["status"] as String

                    if (status == "success") {

                        val getWalletdata = json.getJSONObject("data")
                        // toString() turns either a numeric or a string balance into display text,
                        // for example 12.5 becomes "12.5".
                        val get_edc_balance = getWalletdata["edc_balance"].toString()

                        preference.putString("wallet_balance", get_edc_balance)
                        findViewById<TextView>(R.id.wallet_balance).text = get_edc_balance
                    } else {
                        // Clears the cached balance and opens a dialog tagged "tag_button_close"
                        // that shows the HTTP code, for example "Error Code 200" when the server
                        // answered with a status other than success.
                        preference.putString("wallet_balance", "")
                        showDialog_main2(
                            "",
                            "tag_button_close",true,
                            "Error Code "+response.code(),
                            "Please contact customer service",
                            "",
                            "Okay"
                        )
                    }

                } catch (e: JSONException) {} 
                catch (e: IOException) {}
            }

            // Any transport failure shows the toast; the when branches below add nothing for
            // timeouts or connection errors.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                Toast.makeText(
                    applicationContext,
                    " Conversion logs TIME OUT",
                    Toast.LENGTH_LONG
                ).show()
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                }
            }
        })
    }

    /**
     * Fetches the currency rate for customer_id and shows it in txt_conversionRate.
     */
    private fun initGetRate() {
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java);

        val country_code: String = if (!preference.getString("CUSTOMER_COUNTRYCODE").equals("MY")) {
            preference.getString("CUSTOMER_COUNTRYCODE")
        } else {
            "MY"
        }

        // The rate endpoint takes customer_id as a string, unlike the wallet endpoint, which takes
        // an Int.
        val call: Call<ResponseBody> = apiInterface.Currency_rate(customer_id)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.body() == null) {
                    Timber.d("Rate response body NULL")
                    return
                }

                try {
                    val jsonData: String = response.body()!!.string()
                    val json = JSONObject(jsonData)
                    Timber.d("Here Rate response --> $json")
                    val status = json["status"] as String

                    if (status == "success") {

                        val rateData = json.getJSONObject("data")
                        // edc_edp is read as text; for example 2.5 shows as "1 EDC = 2.5 EP".
                        val getEDCrate = rateData["edc_edp"].toString()

                        findViewById<TextView>(R.id.txt_conversionRate).text = "1 EDC = $getEDCrate EP"


                    } else {

                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                }
            }
        })
    }

    /**
     * Loads the customer's conversion logs, fills the parallel lists and hands them to
     * setupConversion_logsData, or shows the empty-state text when there are none.
     */
    private fun initConversionLogs() {

        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java);
        val call: Call<ResponseBody> = apiInterface.Conversion_logs(customer_id)

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    val jsonData: String = response.body()!!.string()
                    val json = JSONObject(jsonData)
                    Timber.d("Here Conversion logs  response123 --> $json")
                    val status = json["status"] as String
                    if (status == "success") {

                        // Throws JSONException when "data" is missing or is not an array, which
                        // skips the list setup.
                        val conversionLogs = json.getJSONArray("data")

                        // An empty array serializes to "[]", so this hides the list and shows the
                        // empty message in that case.
                        if (conversionLogs.toString() == "[]"){
                            findViewById<RecyclerView>(R.id.recycleView_conversionLogs_).visibility = View.GONE
                            findViewById<TextView>(R.id.txt_con_Empty).visibility = View.VISIBLE
                        }else {

                            // show at most the 10 latest entries
                            var logCount: Int = 10

                            // For example, 25 entries give logCount = 10 and 4 entries give logCount = 4.
                            // Only the first logCount entries of the array are read, in the order the
                            // server sent them.
                            if (conversionLogs.length() > 10) {
                                logCount = 10
                            } else {
                                logCount = conversionLogs.length()
                            }

                            // getString throws JSONException on a missing key. That stops the loop
                            // partway, leaving the lists filled only up to that entry, and
                            // setupConversion_logsData is never called.
                            for (i in 0 until logCount) {
                                get_referenceNO.add(conversionLogs.getJSONObject(i).getString("reference_no"))
                                get_appType.add(conversionLogs.getJSONObject(i).getString("app_type"))
                                get_accountName.add(conversionLogs.getJSONObject(i).getString("account_name"))
                                get_verificationNo.add(conversionLogs.getJSONObject(i).getString("verification_number"))
                                get_ConversionAmount.add(conversionLogs.getJSONObject(i).getString("amount"))
                                get_ConversionBonus.add(conversionLogs.getJSONObject(i).getString("conversion_bonus"))
                                get_ConvertedAmount.add(conversionLogs.getJSONObject(i).getString("converted_amount"))
                                get_EDCrate.add(conversionLogs.getJSONObject(i).getString("edcoin_rate"))
                                get_EPrate.add(conversionLogs.getJSONObject(i).getString("edpoints_rate"))
                                get_ConversionRate.add(conversionLogs.getJSONObject(i).getString("conversion_rate"))
                                get_status.add(conversionLogs.getJSONObject(i).getString("status"))
                                get_dateCreate.add(conversionLogs.getJSONObject(i).getString("created_date"))

                                // With org.json, getString on a JSON null yields the text "null",
                                // so this test separates a null extension_logs from an object
                                // holding bonus fields.
                                if ( conversionLogs.getJSONObject(i).getString("extension_logs").toString() != "null") {

                                    get_BonusPercentage.add(conversionLogs.getJSONObject(i).getJSONObject("extension_logs").getString("edpoints_percentage"))
                                    get_BonusAmount.add(conversionLogs.getJSONObject(i).getJSONObject("extension_logs").getString("edpoints_bonus_per_edcoin"))
                                    get_EdpointsNoBonus.add(conversionLogs.getJSONObject(i).getJSONObject("extension_logs").getString("edpoints_converted_without_bonus"))

                                } else {
                                    // Adding placeholders keeps the three bonus lists the same
                                    // length as the other twelve, which the index-based join
                                    // needs.
                                    get_BonusPercentage.add("-")
                                    get_BonusAmount.add("-")
                                    get_EdpointsNoBonus.add("-")
                                }


                            }

                            // Passes the same member lists that were just filled; the parameter
                            // order must match the one setupConversion_logsData reads.
                            setupConversion_logsData(
                                get_referenceNO,
                                get_appType,
                                get_accountName,
                                get_verificationNo,
                                get_ConversionAmount,
                                get_ConversionBonus,
                                get_ConvertedAmount,
                                get_EDCrate,
                                get_EPrate,
                                get_ConversionRate,
                                get_status,
                                get_dateCreate,
                                get_BonusPercentage,
                                get_BonusAmount,
                                get_EdpointsNoBonus
                            )
                        }

                    } else {

                    }

                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(
                    applicationContext,
                    " logs TIME OUT",
                    Toast.LENGTH_LONG
                ).show()
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                }
            }
        })
    }

    /**
     * Joins the parallel lists into one item per index of get_reference_no. Every other list must
     * be at least that long, or indexing throws IndexOutOfBoundsException. For example, three
     * references give three conversion_logs_items built from index 0, 1 and 2 of each list.
     */
    private fun setupConversion_logsData(
        get_reference_no: ArrayList<String>,
        get_app_type: ArrayList<String>,
        get_account_name: ArrayList<String>,
        get_verification_no: ArrayList<String>,
        get_convertEDC: ArrayList<String>,
        conversion_bonus: ArrayList<String>,
        converted_amount: ArrayList<String>,
        get_EDC_rate: ArrayList<String>,
        get_EP_rate: ArrayList<String>,
        conversion_rate: ArrayList<String>,
        get_status: ArrayList<String>,
        get_dateCreated: ArrayList<String>,
        edpoints_percentage: ArrayList<String>,
        edpoints_bonus_per_edcoin: ArrayList<String>,
        edpoints_converted_without_bonus: ArrayList<String>
    ) {
        Timber.d("enter here withdrawal here -->")

        // Configures the list as a vertical linear layout with fixed size and nested scrolling
        // turned off, before the adapter is attached.
        findViewById<RecyclerView>(R.id.recycleView_conversionLogs_).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView_conversionLogs_).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycleView_conversionLogs_).setNestedScrollingEnabled(false)

        // A new list is built here, so items from a previous call are not carried over.
        newArrayList = arrayListOf<conversion_logs_items>()

        for (i in get_reference_no.indices){

            val items = conversion_logs_items(
                get_reference_no[i],
                get_app_type[i],
                get_account_name[i],
                get_verification_no[i],
                get_convertEDC[i],
                conversion_bonus[i],
                converted_amount[i],
                get_EDC_rate[i],
                get_EP_rate[i],
                conversion_rate[i],
                get_status[i],
                get_dateCreated[i],
                edpoints_percentage[i],
                edpoints_bonus_per_edcoin[i],
                edpoints_converted_without_bonus[i]
            )
            newArrayList.add(items)
        }

        // Setting the adapter last means the adapter receives the list already filled.
        findViewById<RecyclerView>(R.id.recycleView_conversionLogs_).adapter = conversion_log_adapter(this,newArrayList)
    }

    /**
     * Hook for dialog dismissal; the wallet error dialog is opened with the tag "tag_button_close"
     * that is checked here.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {

        if(requestTag == "tag_button_close"){

        }
    }


    /**
     * On release of the back key, returns to MainActivity and finishes this screen; returning true
     * consumes the event, and every other key goes to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            startActivity(Intent(this,MainActivity::class.java))
            finish()

            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
