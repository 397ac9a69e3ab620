/*
 * Shows the wallet balance and the latest withdrawal logs, and links to the log list, the withdraw
 * flow and the main screen. The two requests run in a chain. initAPIwallet shows the progress
 * indicator and fetches the balance, and only a successful reply starts initAPIWithdrawalLogs,
 * which hides the indicator again. Log fields are copied into parallel lists that share an index,
 * then turned into items for the RecyclerView adapter. Dialog dismissals come back through
 * onDialogDismiss, where the close tag reloads this screen.
 */
package com.example.mew.withdraw

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.withdrawal_log_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.withdraw_logs_item
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

class Withdraw_main : BaseActivity() {

    /**
     * Read once from preferences in onCreate; it must hold a whole number because initAPIwallet
     * parses it as an Int.
     */
    private lateinit var withdraw_customer_id: String
    private lateinit var get_datetime: String
    private lateinit var get_Acode: String

    private lateinit var newArrayList : ArrayList<withdraw_logs_item>

    /**
     * Parallel lists: each loop pass in initAPIWithdrawalLogs appends one value to every list it
     * fills, so index i across them describes the same log entry.
     */
    var get_reference_no: ArrayList<String> = arrayListOf()
    var get_txn_hash: ArrayList<String> = arrayListOf()
    var get_wallet_address: ArrayList<String> = arrayListOf()
    var get_description: ArrayList<String>  = arrayListOf()
    var get_edc_amount: ArrayList<String> = arrayListOf()
    var get_withdrawal_fee: ArrayList<String> = arrayListOf()
    var get_edc_actual_amount: ArrayList<String> = arrayListOf()
    var get_status: ArrayList<String> = arrayListOf()
    var get_created_date: ArrayList<String> = arrayListOf()

    private lateinit var preference : AppPreference
    /**
     * Rebuilt by each API method from the stored access code and datetime before its call.
     */
    private lateinit var apiInterface: ApiInterface


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_main)
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);

        preference = AppPreference.getInstance(this@Withdraw_main);
        get_Acode = preference.getString("ACCESS_CODE");
        get_datetime = preference.getString("DATETIME");
        withdraw_customer_id = preference.getString("CUSTOMER_ID");

        //--------------------------------------------
        initAPIwallet() //---> wallet

        // Each navigation button starts its target and finishes this screen, so going back never
        // returns here.
        findViewById<ImageView>(R.id.withdraw_btn_back).setOnClickListener {
                val intent = Intent(this, MainActivity::class.java);
                startActivity(intent);
                this.finish()
        }

        findViewById<LinearLayout>(R.id.show_all_logs).setOnClickListener {
                val intent = Intent(this, Withdrawal_logs::class.java);
                startActivity(intent);
                this.finish()
        }

        findViewById<TextView>(R.id.btn_withdraw).setOnClickListener {
                val intent = Intent(this, Withdraw_mode::class.java);
                startActivity(intent);
                this.finish()
        }


    }

        /**
         * Starts the progress indicator and fetches wallet data. On a success status it shows the
         * balance and leaves the indicator for initAPIWithdrawalLogs to hide.
         */
        private fun initAPIwallet(){
            showProgress()
            apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java);

            // Integer.parseInt throws NumberFormatException if the stored id is not a whole
            // number, before any request is sent.
            val call = apiInterface.Wallet_data(Integer.parseInt(withdraw_customer_id))
            call.enqueue(object: Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Only HTTP 200 is parsed. Any other code raises a dialog tagged
                    // tag_button_close, and dismissing it relaunches this screen through
                    // onDialogDismiss.
                    if (response.code().toString() == "200") {
                        //----------------------------------------
                        try {
                            val stringResponse = response.body()!!.string()
                            val jsonObject = JSONObject(stringResponse)
                            Timber.d("Here wallet data response --> $jsonObject")
                            // The status must be a JSON string; any other type makes this cast
                            // throw.
                            var v_status = jsonObject.get("status") as String
                            if (v_status == "success") {
                                //call api withdraw logs
                                initAPIWithdrawalLogs()

                                val edc_balance = jsonObject.getJSONObject("data").get("edc_balance").toString();
                                findViewById<TextView>(R.id.withdrawal_coins).text = edc_balance;

                            }else{
                                // A non-success status ends the chain here, so the indicator is
                                // hidden here instead.
                                hideProgress()
                            }
                        } catch (e: JSONException) {
                        } catch (e: IOException) {
                        }
                        //----------------------------------------
                    }else{
                        //--- sent error code -------------
                        showDialog_main2("", "tag_button_close", true, "Error Code " + response.code(), "Please contact customer service" , "", "Okay");
                    }
                }

                // Network failures only hide the indicator and log the message; no dialog is
                // shown.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    hideProgress()
                    Timber.d("Access code fail here --> : %s", t.message)
                    if (t is SocketTimeoutException) {
                    } else if (t is ConnectException) {
                    }
                }
            })
        }

        /**
         * Fetches withdrawal logs, copies up to ten entries into the parallel lists and hands them
         * to setupWithdrawal_logsData. An empty data array swaps the list for an empty-state text.
         */
        private fun initAPIWithdrawalLogs(){

            apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java);

            val call = apiInterface.Withdrawal_logs(withdraw_customer_id);
            call.enqueue(object: Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Hidden first, so the indicator started in initAPIwallet clears whatever this
                    // reply holds.
                    hideProgress()
                    // An error response has a null body, and leaves the list as it is.
                    if (response.body() == null) return
                    try {
                        val stringResponse_logs = response.body()!!.string()
                        val jsonObject_logs = JSONObject(stringResponse_logs)
                        Timber.d("Here withdrawal logs  response --> $jsonObject_logs")
                        var json_status: String? = jsonObject_logs.get("status") as String
                        if (json_status == "success") {
                            //-----------empty array------------------------
                            var withdraw_main_json_array: JSONArray? = jsonObject_logs.getJSONArray("data")
                            // An empty JSONArray serializes to exactly "[]", so this branch is the
                            // no-logs case.
                            if(withdraw_main_json_array.toString() == "[]"){
                                findViewById<RecyclerView>(R.id.recycleView_withdrawLogs).visibility = View.GONE
                                findViewById<TextView>(R.id.txt_main_Empty_logs).visibility = View.VISIBLE
                            }else{
                                //-----show at most 10 logs------------
                                var logCount : Int? = 0;
                                if (withdraw_main_json_array != null) {
                                    // Caps entries at ten: a 15-item array gives logCount 10, and
                                    // a 4-item array gives 4.
                                    if(withdraw_main_json_array.length() > 10){
                                        logCount = 10;
                                    }else{
                                        logCount = withdraw_main_json_array.length()
                                    }
                                    for(i in 0 until logCount!!){
                                        // getString throws JSONException when a field is absent,
                                        // which jumps to the catch below and skips the display
                                        // step.
                                        get_reference_no.add(withdraw_main_json_array.getJSONObject(i).getString("reference_no"));
                                        get_txn_hash.add(withdraw_main_json_array.getJSONObject(i).getString("txn_hash"));
                                        get_wallet_address.add(withdraw_main_json_array.getJSONObject(i).getString("wallet_address"));
                                        get_edc_amount.add(withdraw_main_json_array.getJSONObject(i).getString("edc_amount"));
                                        get_withdrawal_fee.add(withdraw_main_json_array.getJSONObject(i).getString("withdrawal_fee"));
                                        get_edc_actual_amount.add(withdraw_main_json_array.getJSONObject(i).getString("edc_actual_amount"));
                                        get_status.add(withdraw_main_json_array.getJSONObject(i).getString("status"))
                                        get_created_date.add(withdraw_main_json_array.getJSONObject(i).getString("created_date"))
                                    }
                                }
                                //--- to show data in recyclerview ---------
                                setupWithdrawal_logsData(get_status,get_edc_amount,get_withdrawal_fee,get_edc_actual_amount,get_reference_no,get_created_date,get_wallet_address);

                            }
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                }
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    hideProgress()
                    Timber.d("Access code fail here --> : %s", t.message)
                    if (t is SocketTimeoutException) {
                    } else if (t is ConnectException) {
                    }
                }
            })

        }

    /**
     * Builds one withdraw_logs_item per index and sets a new adapter. The size of reference_no
     * drives the loop, so every other list must be at least that long.
     */
    private fun setupWithdrawal_logsData(
        get_status: ArrayList<String>,
        get_edc_amount: ArrayList<String>,
        get_withdrawal_fee: ArrayList<String>,
        get_edc_actual_amount: ArrayList<String>,
        reference_no: ArrayList<String>,
        get_created_date: ArrayList<String>,
        get_wallet_address: ArrayList<String>
    ) {

        Timber.d("enter here withdrawal here -->");
            findViewById<RecyclerView>(R.id.recycleView_withdrawLogs).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.recycleView_withdrawLogs).setHasFixedSize(true)
            // Disabling nested scrolling stops this RecyclerView from passing nested scroll events
            // to a parent.
            findViewById<RecyclerView>(R.id.recycleView_withdrawLogs).setNestedScrollingEnabled(false)

            // A fresh list on each call, so the adapter receives only the entries passed in.
            newArrayList = arrayListOf()

            val sizeList = reference_no.size;
            for (i in 0 until sizeList) {
                val item = withdraw_logs_item(get_status[i],
                                              get_withdrawal_fee[i],
                                              get_created_date[i],
                                              reference_no[i],
                                              get_edc_amount[i],
                                              get_edc_actual_amount[i],
                                              get_wallet_address[i])
                newArrayList.add(item)
            }
        findViewById<RecyclerView>(R.id.recycleView_withdrawLogs).adapter = withdrawal_log_adapter(this,newArrayList);
    }

    /**
     * Reloads by starting a new instance and finishing this one, which runs both API calls again.
     */
    private fun RefreshScreen() {
        val intent = Intent(this, Withdraw_main::class.java);
        startActivity(intent);
        this.finish()
    }

    /**
     * Back opens MainActivity and finishes this screen; returning true marks the key as handled.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        //--- back button ---
        if(keyCode == KeyEvent.KEYCODE_BACK){
            val intent = Intent(this, MainActivity::class.java);
            startActivity(intent);
            this.finish()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Dispatches on the dialog tag. The ok and exit tags call finishAffinity, which finishes this
     * activity and those below it in the task with the same affinity. The close tag reloads this
     * screen.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {

        when(requestTag){
            "tag_request_button_ok" -> {

            finishAffinity()

            }
            "tag_button_close" -> {
                RefreshScreen()
            }
            "tag_button_exit_app" -> finishAffinity()
        }
    }
}
