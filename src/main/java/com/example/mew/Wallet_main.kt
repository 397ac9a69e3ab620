/*
 * Shows a customer's wallet balance and up to ten recent ledger entries. onCreate reads the access
 * code, datetime and customer id from AppPreference, then starts two independent asynchronous
 * Retrofit calls. One call reads the wallet summary, puts the balance in a TextView and saves it
 * back to preferences. The other copies ledger rows into six parallel string lists and passes them
 * to setupWallet_logsData, which builds the RecyclerView. Every way of leaving the screen starts
 * another activity and finishes this one.
 */
package com.example.mew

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

import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.walletLedger_log_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.walletLedger_logs_items

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import okhttp3.ResponseBody

import timber.log.Timber

class Wallet_main : BaseActivity()
{
    /**
     * The six lists are parallel: index i in each one holds a field of the same ledger entry.
     * Nothing here clears them, so each successful ledger response appends to what they already
     * hold.
     */
    var get_ledgerID = ArrayList<String>();
    var get_EDCbalance = ArrayList<String>();
    var get_balanceStake = ArrayList<String>();
    var get_balanceTotal = ArrayList<String>();
    var get_description = ArrayList<String>();
    var get_createdDate = ArrayList<String>();

    /**
     * These are set in onCreate before either request is built, and the requests read them;
     * reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var get_Acode: String;
    private lateinit var get_datetime: String;
    private lateinit var customer_id: String;
    /**
     * Both InitAPI methods assign this field, and the second assignment replaces the first. By
     * then the first request has already been enqueued on its own Call.
     */
    private lateinit var apiInterface: ApiInterface;
    /**
     * This list is rebuilt from scratch on every setupWallet_logsData call.
     */
    private lateinit var newArrayList: ArrayList<walletLedger_logs_items>;
    private lateinit var preference: AppPreference;


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_main);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this);

        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        // Both requests are enqueued back to back without waiting. Their callbacks can arrive in
        // either order, and each one updates different views.
        InitAPI_Wallet();
        InitAPI_WalletLedgerData();

        // Opening the full log list replaces this screen, because finish removes it from the back
        // stack.
        findViewById<LinearLayout>(R.id.show_all_wallet_logs).setOnClickListener {
            this.startActivity(Intent(this, Wallet_transaction_logs::class.java));
            finish();
        }

        // The on-screen back button behaves the same as the hardware back key handled in onKeyUp.
        findViewById<ImageView>(R.id.wallet_btn_back).setOnClickListener {
            this.startActivity(Intent(this, MainActivity::class.java));
            finish();
        }
    }


    override fun onDialogDismiss(requestTag: String, input_data: String)
    {
        TODO("Not yet implemented")
    }


    //Here to get data for wallet ledger logs
    private fun InitAPI_WalletLedgerData()
    {
        // The progress indicator is hidden on both the response path and the failure path. The
        // wallet-summary request never shows or hides it.
        showProgress();

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java);

        // toInt throws NumberFormatException if the stored id is not a decimal integer, and this
        // happens before any request is sent.
        val call: Call<ResponseBody> = apiInterface.Wallet_ledger_data(customer_id.toInt())
        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>)
            {
                hideProgress();

                // Retrofit returns a null body for non-2xx responses, because their content goes
                // to errorBody. In that case nothing on screen changes apart from the hidden
                // progress indicator.
                if (response.body() == null)
                {
                    Timber.d("response body NULL");
                    return;
                }

                val actual_response: ResponseBody = response.body() as ResponseBody

                try
                {
                    // A body that is not valid JSON lands in the JSONException handler below.
                    val jObject_ELedger: JSONObject = JSONObject(actual_response.string())
                    Timber.d("Here wallet ledger logs  response123 --> $jObject_ELedger")

                    val status = jObject_ELedger.get("status") as String

                    // Any status other than "success" hides the list and shows the empty-state
                    // text instead.
                    if (status == "success") {
                        val jsonArray: JSONArray = jObject_ELedger.getJSONArray("data")

                        // get 10 items only
                        var jsonArrayLengths = 10;
                        // This caps the loop at ten rows. A 25-entry array gives 10 iterations, a
                        // 4-entry array gives 4, and an empty array gives 0, which still produces
                        // an empty adapter.
                        if (jsonArray.length() <= 10) {
                            jsonArrayLengths = jsonArray.length();
                        }

                        for (i in 0 until jsonArrayLengths)
                        {
                            // If a row lacks any of the six keys, getString throws JSONException.
                            // The catch then skips setupWallet_logsData, and any values already
                            // added for that row and earlier rows stay in the lists.
                            get_ledgerID.add(jsonArray.getJSONObject(i).getString("id"))
                            get_EDCbalance.add(jsonArray.getJSONObject(i).getString("edc_balance"))
                            get_balanceStake.add(jsonArray.getJSONObject(i).getString("edc_balance_in_stake"))
                            get_balanceTotal.add(jsonArray.getJSONObject(i).getString("edc_balance_total"))
                            get_description.add(jsonArray.getJSONObject(i).getString("description"))
                            get_createdDate.add(jsonArray.getJSONObject(i).getString("created_at"))
                        }


                        //init data to recycleView
                        setupWallet_logsData( get_ledgerID, get_EDCbalance, get_balanceStake, get_balanceTotal,get_description, get_createdDate,);
                    }else
                    {
                        findViewById<RecyclerView>(R.id.recycleView_walletLedgerLogs).visibility = View.GONE;
                        findViewById<TextView>(R.id.txt_wallet_Empty_logs).visibility = View.VISIBLE;
                    }
                }
                catch (e: JSONException)
                {
                }
                catch (e: IOException)
                {
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable)
            {
                hideProgress();
                Toast.makeText(applicationContext, " logs TIME OUT", Toast.LENGTH_LONG).show()

                when (t)
                {
                    is SocketTimeoutException -> {}
                    is ConnectException -> {}
                }
            }
        })
    }

    // Here to put DATA into RECYCLER_VIEW of WALLET LEDGERLOGS
    private fun setupWallet_logsData(
        ledgerID: ArrayList<String>,
        EDCbalance: ArrayList<String>,
        balanceStake: ArrayList<String>,
        balanceTotal: ArrayList<String>,
        description: ArrayList<String>,
        createdDate: ArrayList<String>
    ) {
        // Disabling nested scrolling lets the list scroll together with its parent layout.
        // setHasFixedSize tells RecyclerView that adapter changes do not resize it.
        findViewById<RecyclerView>(R.id.recycleView_walletLedgerLogs).layoutManager = LinearLayoutManager(this);
        findViewById<RecyclerView>(R.id.recycleView_walletLedgerLogs).setHasFixedSize(true);
        findViewById<RecyclerView>(R.id.recycleView_walletLedgerLogs).setNestedScrollingEnabled(false);

        newArrayList = arrayListOf<walletLedger_logs_items>();

        // The loop walks the indices of ledgerID and reads the same index from the other five
        // lists. Each of those must be at least as long as ledgerID, otherwise an
        // IndexOutOfBoundsException is thrown.
        for (i in ledgerID.indices) {
            val items = walletLedger_logs_items(
                ledgerID[i],
                EDCbalance[i],
                balanceStake[i],
                balanceTotal[i],
                description[i],
                createdDate[i],
            )

            newArrayList.add(items);
        }

        // Each call installs a new adapter, replacing any earlier one instead of notifying it of
        // changes.
        findViewById<RecyclerView>(R.id.recycleView_walletLedgerLogs).adapter = walletLedger_log_adapter(this, newArrayList);
    }


    //Here to get data for wallet
    private fun InitAPI_Wallet()
    {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java);

        val call: Call<ResponseBody> = apiInterface.Wallet_data(customer_id.toInt())
        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>)
            {
                // With a null body the balance TextView keeps whatever it showed before.
                if (response.body() == null) {
                    Timber.d("response body NULL");
                    return;
                }

                val actual_response: ResponseBody = response.body() as ResponseBody

                try
                {
                    val jObject: JSONObject = JSONObject(actual_response.string())
                    Timber.d("Here wallet data response --> $jObject")

                    val status = jObject.get("status") as String

                    if (status == "success") {

                        val data: JSONObject = jObject.getJSONObject("data")

                        // get throws JSONException if any of the three keys is missing, so all
                        // three must be present before the balance is shown or stored. toString
                        // accepts either a JSON number or a JSON string.
                        val edc_balance = data.get("edc_balance").toString()
                        val edc_balance_in_stake = data.get("edc_balance_in_stake").toString()
                        val edc_balance_total = data.get("edc_balance_total").toString()

                        // The value saved under CUSTOMER_TOTAL_BALANCE is edc_balance, and it is
                        // written before the TextView is updated.
                        preference.putString("CUSTOMER_TOTAL_BALANCE", edc_balance)

                        findViewById<TextView>(R.id.EDC_wallet_balance).text = edc_balance

                    } else if (status == "fail")
                    {
                    }
                }
                catch (e: JSONException)
                {
                }
                catch (e: IOException)
                {
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A failed request is only logged, and the balance view is left unchanged.
                Timber.d("Access code fail here --> : %s", t.message);

                when (t)
                {
                    is SocketTimeoutException -> {}
                    is ConnectException -> {}
                }
            }
        })
    }







    /**
     * On release, the back key opens MainActivity and finishes this screen. Returning true
     * consumes the event, while every other key goes to the superclass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.startActivity(Intent(this, MainActivity::class.java));
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event)
    }
}
