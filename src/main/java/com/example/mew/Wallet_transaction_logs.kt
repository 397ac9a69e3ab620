/*
 * Fetches one customer's wallet ledger from the API and lists it in a RecyclerView. onCreate reads
 * the access code, datetime and customer id from AppPreference, then InitAPI_WalletLedgerData
 * sends the request. The JSON reply is split into six parallel string lists, and
 * setupWallet_logsData joins them by index into walletLedger_logs_items and hands them to the
 * adapter. A status other than success hides the list and shows the empty-state text. The back
 * image and the hardware back key both open MainActivity and finish this screen.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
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

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class Wallet_transaction_logs : BaseActivity() {
    private lateinit var apiInterface: ApiInterface

    private lateinit var newArrayList: ArrayList<walletLedger_logs_items>
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String

    /**
     * These six lists run in parallel: index i in each holds one field of the i-th ledger entry,
     * and all six are filled in the same loop pass, so their lengths stay equal.
     */
    var get_ledgerID: ArrayList<String> = ArrayList()
    var get_EDCbalance: ArrayList<String> = ArrayList()
    var get_balanceStake: ArrayList<String> = ArrayList()
    var get_balanceTotal: ArrayList<String> = ArrayList()
    var get_description: ArrayList<String> = ArrayList()
    var get_createdDate: ArrayList<String> = ArrayList()
    private lateinit var preference: AppPreference


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_transaction_logs)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        // All three stored values must be read before InitAPI_WalletLedgerData runs, because it
        // uses each of them and reading an unset lateinit property throws.
        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        // The request starts at once, but rows appear only when the asynchronous reply arrives.
        InitAPI_WalletLedgerData()



        findViewById<ImageView>(R.id.walletHistory_logs_btn_back).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()


        }


    }

    private fun InitAPI_WalletLedgerData() {
        showProgress()
        // A client is built for each request from the stored access code and datetime.
        apiInterface =
            ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        // toInt() throws NumberFormatException if the stored customer id is not a number.
        val call: Call<ResponseBody> =
            apiInterface.Wallet_ledger_data(customer_id.toInt())

        // Retrofit on Android runs enqueued callbacks on the main thread, so these handlers can
        // change views directly.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {

                // The progress indicator is hidden before the null check, so it also goes away
                // when the body is missing.
                hideProgress()
                val body = response.body()
                // Retrofit gives a null body for non-2xx replies, so HTTP errors end here with
                // only a log line.
                if (body == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val jsonObject =
                        JSONObject(body.string()) //parse response's body


                    Timber.d("Here wallet ledger logs  response123 --> $jsonObject")
                    // Only the exact status "success" leads to the list; any other value shows the
                    // empty-state views.
                    if (jsonObject.get("status") as String == "success") {


                        val jsonArray: JSONArray = jsonObject.getJSONArray("data")
						
                        // Each element needs all six keys; a missing key makes getString throw
                        // JSONException, which the catch below takes, so no list is set up.
                        for (i in 0 until jsonArray.length()) {

                            get_ledgerID.add(jsonArray.getJSONObject(i).getString("id"))
                            get_EDCbalance.add(jsonArray.getJSONObject(i).getString("edc_balance"))
                            get_balanceStake.add(jsonArray.getJSONObject(i).getString("edc_balance_in_stake"))
                            get_balanceTotal.add(jsonArray.getJSONObject(i).getString("edc_balance_total"))
                            get_description.add(jsonArray.getJSONObject(i).getString("description"))
                            get_createdDate.add(jsonArray.getJSONObject(i).getString("created_at"))

                        }

                        // For example, a data array of two entries gives lists of size two and two
                        // rows. A success reply with an empty array still comes here and gives an
                        // empty list, not the empty-state text.
                        setupWallet_logsData(
                            get_ledgerID, get_EDCbalance, get_balanceStake,
                            get_balanceTotal, get_description, get_createdDate
                        )
                    } else {
                        findViewById<RecyclerView>(R.id.recycleView_wallet_showAll).visibility = View.GONE
                        findViewById<TextView>(R.id.txt_walletHistory_Empty_logs).visibility = View.VISIBLE

                    }

                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                // Every failure type shows this same toast.
                hideProgress()
                Toast.makeText(applicationContext, " logs TIME OUT", Toast.LENGTH_LONG).show()
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })

    }

    /**
     * The parameters have the same names as the fields and hide them; the only caller passes those
     * fields.
     */
    private fun setupWallet_logsData(
        get_ledgerID: ArrayList<String>, get_EDCbalance: ArrayList<String>,
        get_balanceStake: ArrayList<String>, get_balanceTotal: ArrayList<String>,
        get_description: ArrayList<String>, get_createdDate: ArrayList<String>
    ) {
        findViewById<RecyclerView>(R.id.recycleView_wallet_showAll).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView_wallet_showAll).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycleView_wallet_showAll).isNestedScrollingEnabled = false


        newArrayList = arrayListOf<walletLedger_logs_items>()


        // The loop uses get_ledgerID's indices, so the other lists must be at least as long;
        // filling them in one loop keeps them equal.
        for (i in get_ledgerID.indices) {
            val ledger = walletLedger_logs_items(
                get_ledgerID[i], get_EDCbalance[i], get_balanceStake[i],
                get_balanceTotal[i], get_description[i], get_createdDate[i]
            )

            newArrayList.add(ledger)

        }
        // The adapter gets the freshly built list.
        findViewById<RecyclerView>(R.id.recycleView_wallet_showAll).adapter = walletLedger_log_adapter(this, newArrayList)

    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        TODO("Not yet implemented")

    }

    /**
     * The back key replaces the default back step: it starts MainActivity and finishes this
     * screen, like the back image set up in onCreate.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()

            true
        } else super.onKeyUp(keyCode, event)
    }
}
