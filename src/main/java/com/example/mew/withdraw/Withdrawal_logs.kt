/*
 * Loads one customer's withdrawal history from the server and shows it as a scrolling list.
 * onCreate reads the session values from AppPreference and starts initAPIWithdrawalLogs, which
 * sends an asynchronous Retrofit request and parses the JSON reply. For a "success" reply, each
 * record's fields are copied into parallel string lists, and setupWithdrawal_logsData joins them
 * by index into withdraw_logs_item objects for withdrawal_log_adapter. An empty data array shows
 * the empty-logs text instead of the list. Both the on-screen back button and the hardware back
 * key open Withdraw_main and finish this screen.
 */
package com.example.mew.withdraw

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.withdrawal_log_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.withdraw_logs_item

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

class Withdrawal_logs : BaseActivity() {

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var withdraw_customer_id: String
    /**
     * Parallel lists filled in response order: entry i of each list belongs to the same record, so
     * they have to grow together.
     */
    var get_reference_no = ArrayList<String>()
    var get_txn_hash = ArrayList<String>()
    var get_wallet_address = ArrayList<String>()
    var get_description  = ArrayList<String>()
    var get_edc_amount  = ArrayList<String>()
    var get_withdrawal_fee = ArrayList<String>()
    var get_edc_actual_amount = ArrayList<String>()
    var get_status  = ArrayList<String>()
    var get_created_date  = ArrayList<String>()
    private lateinit var newArrayList: ArrayList<withdraw_logs_item>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal_logs)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        // The !! throws NullPointerException when a key returns null, so a stored access code,
        // datetime and customer id are preconditions for opening this screen.
        get_Acode              = preference.getString("ACCESS_CODE")!!
        get_datetime           = preference.getString("DATETIME")!!
        withdraw_customer_id   = preference.getString("CUSTOMER_ID")!!

        // enqueue returns without waiting, so the back listener below is registered while the
        // request is still in flight.
        initAPIWithdrawalLogs()

        val btnWithdrawBack : ImageView = findViewById(R.id.withdraw_logs_btn_back)
        btnWithdrawBack.setOnClickListener {
            startActivity(Intent(this, Withdraw_main::class.java))
            finish()
        }
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        TODO("Not yet implemented")
    }

    private fun initAPIWithdrawalLogs() {
        showProgress()
        // The client is built from the stored access code and datetime on each call.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.Withdrawal_logs(withdraw_customer_id)
        // On Android, Retrofit delivers these callbacks on the main thread, which is why the views
        // can be changed directly inside them.
        call.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // The progress indicator is hidden first so that it goes away on every outcome,
                // including a null body.
                hideProgress()
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    // A response body can be read only once; a read error throws IOException,
                    // which is caught below.
                    val jsonString = response.body()!!.string()
                    val json = JSONObject(jsonString)
                    Timber.d("Here withdrawal logs  response --> $json")
                    // json.get throws JSONException when "status" is absent, and that exception is
                    // caught below.
                    val status = json.get("status") as String
                    if (status == "success") {
                        val data: JSONArray = json.getJSONArray("data")
                        // The serialized array is compared with "[]" to detect zero records:
                        // {"status":"success","data":[]} hides the list and shows the empty
                        // message.
                        if (data.toString() == "[]"){
                            findViewById<RecyclerView>(R.id.recycleView_withdrawLogs_showAll).visibility = View.GONE
                            findViewById<TextView>(R.id.txt_Empty_logs).visibility = View.VISIBLE
                        } else {
                            // getString throws JSONException on a missing key, which stops the
                            // loop at that record.
                            for (i in 0 until data.length()) {
                                get_reference_no.add(data.getJSONObject(i).getString("reference_no"))
                                get_txn_hash.add(data.getJSONObject(i).getString("txn_hash"))
                                get_wallet_address.add(data.getJSONObject(i).getString("wallet_address"))
                                get_edc_amount.add(data.getJSONObject(i).getString("edc_amount"))
                                get_withdrawal_fee.add(data.getJSONObject(i).getString("withdrawal_fee"))
                                get_edc_actual_amount.add(data.getJSONObject(i).getString("edc_actual_amount"))
                                get_status.add(data.getJSONObject(i).getString("status"))
                                get_created_date.add(data.getJSONObject(i).getString("created_date"))
                            }
                            // Arguments are positional, so this order has to match the parameter
                            // order of setupWithdrawal_logsData.
                            setupWithdrawal_logsData(get_status,get_edc_amount, get_withdrawal_fee,get_edc_actual_amount,get_reference_no,get_created_date,get_wallet_address)
                        }
                    }
                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            override fun onFailure(
                call: Call<ResponseBody>,
                t: Throwable
            ) {
                // The progress indicator is hidden on network failure as well, and the failure
                // message is logged.
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                    else -> {}
                }
            }

        })

    }

    /**
     * Builds one item per index of reference_no, so each of the other lists has to be at least as
     * long, or indexing throws IndexOutOfBoundsException.
     */
    private fun setupWithdrawal_logsData(get_status: ArrayList<String>, get_edc_amount: ArrayList<String>, get_withdrawal_fee: ArrayList<String>, get_edc_actual_amount: ArrayList<String>, reference_no: ArrayList<String>, get_created_date: ArrayList<String>,get_wallet_address: ArrayList<String>) {
        Timber.d("enter here withdrawal here -->")
        findViewById<RecyclerView>(R.id.recycleView_withdrawLogs_showAll).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView_withdrawLogs_showAll).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycleView_withdrawLogs_showAll).setNestedScrollingEnabled(false);

        // A fresh list is created on each call and handed to a new adapter, which replaces any
        // adapter set earlier.
        newArrayList = ArrayList()
        for (i in reference_no.indices){
            val status              = get_status[i]
            val withdrawal_fee      = get_withdrawal_fee[i]
            val created_date        = get_created_date[i]
            // This local shadows the list parameter only inside the loop body; the loop range was
            // already taken from the list before the body ran.
            val reference_no        = reference_no[i]
            val withdraw_amount     = get_edc_amount[i]
            val actual_amount       = get_edc_actual_amount[i]
            val wallet_address      = get_wallet_address[i]

            // The constructor is called positionally, so swapping two of these strings would put a
            // value in the wrong field without any error.
            val item = withdraw_logs_item(status, withdrawal_fee, created_date,reference_no,withdraw_amount,actual_amount,wallet_address)
            newArrayList.add(item)
        }
        findViewById<RecyclerView>(R.id.recycleView_withdrawLogs_showAll).adapter = withdrawal_log_adapter(this, newArrayList)

    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Handles the back key on release: it opens Withdraw_main, finishes this screen and
        // returns true so the event counts as handled.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, Withdraw_main::class.java))
            finish()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }




}
