/*
 * Shows a customer's wallet balance and latest ledger entries, drawing cached values first and
 * then refreshing them through two chained network calls. onViewCreated reads the access code,
 * datetime and customer id from AppPreference, binds the views, and shows the balance stored under
 * CUSTOMER_TOTAL_BALANCE. It then shows either the ledger rows still held in the fragment's lists
 * or a shimmer, and starts InitAPI_Wallet. Only a successful balance response calls
 * InitAPI_WalletLedgerData, which refills six parallel lists with up to ten entries. The stored
 * ledger_count decides whether setupWallet_logsData rebuilds the RecyclerView from those lists.
 */
package com.example.mew.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.walletLedger_log_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.walletLedger_logs_items
import com.facebook.shimmer.ShimmerFrameLayout
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

class Wallet : Fragment(R.layout.fragment_wallet) {
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    /**
     * Read from preferences in onViewCreated and passed to ApiClient.getClient for every request;
     * customer_id is also sent as the numeric customer id.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    /**
     * Must hold digits only, because both requests call toInt on it, and that throws
     * NumberFormatException otherwise.
     */
    private lateinit var customer_id: String

    private lateinit var baseActivity: BaseActivity

    /**
     * Shows the balance text, either the cached preference value, a fresh server value, or "00.00"
     * when the server gives none.
     */
    private lateinit var EDC_wallet_balance: TextView

    private lateinit var txt_wallet_Empty_logs: LinearLayout
    private lateinit var show_all_wallet_logs: LinearLayout

    private lateinit var shimmer_layout: ShimmerFrameLayout
    private lateinit var recycleView_walletLedgerLogs: RecyclerView
    /**
     * Parallel lists: index i of each of the six lists belongs to the same ledger entry. They are
     * fields of the fragment, not of its view, so rows loaded earlier can be drawn at once when
     * the view is created again.
     */
    var get_ledgerID: ArrayList<String> = ArrayList()
    var get_EDCbalance: ArrayList<String> = ArrayList()
    var get_balanceStake: ArrayList<String> = ArrayList()
    var get_balanceTotal: ArrayList<String> = ArrayList()
    var get_description: ArrayList<String> = ArrayList()
    var get_createdDate: ArrayList<String> = ArrayList()

    /**
     * Rebuilt on each setupWallet_logsData call and handed to a new adapter, so later changes to
     * the six lists do not reach the rows already shown.
     */
    private lateinit var newArrayList: ArrayList<walletLedger_logs_items>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preference = AppPreference.getInstance(requireActivity())
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        // The cast fails if the fragment is hosted by an activity that is not a BaseActivity;
        // hideProgress is called on it from both callbacks.
        baseActivity = activity as BaseActivity

        // The view fields are set only by initGUI, and the steps below and both network callbacks
        // read them, so they depend on this call having run.
        if (userVisibleHint) {
            initGUI(view)
        }

        // The empty default separates "never stored" from a stored balance, so the cached value is
        // shown only when one exists.
        val check_CUSTOMER_TOTAL_BALANCE: String = preference.getString("CUSTOMER_TOTAL_BALANCE","")
        if (check_CUSTOMER_TOTAL_BALANCE.isNotEmpty()) {
            EDC_wallet_balance.text = preference.getString("CUSTOMER_TOTAL_BALANCE")
        }

        // Clearing the stored count makes the next ledger response count as the first one, so
        // it always draws the list (in place of rows from an earlier view) and hides the shimmer.
        preference.putString("ledger_count","")

        // Non-empty lists mean an earlier ledger response was kept by this fragment instance, so
        // its rows are drawn straight away while the refresh runs.
        if (get_ledgerID.isNotEmpty()) {
            shimmer_layout.visibility = View.INVISIBLE
            show_all_wallet_logs.visibility = View.VISIBLE
            setupWallet_logsData(
                get_ledgerID, get_EDCbalance, get_balanceStake, get_balanceTotal,
                get_description, get_createdDate
            )
        } else {
            show_all_wallet_logs.visibility = View.INVISIBLE
            shimmer_layout.visibility = View.VISIBLE
            shimmer_layout.startShimmer()
        }

        // Runs last so the cached balance and rows, or the shimmer, are already on screen when the
        // request starts.
        InitAPI_Wallet()
    }

    private fun initGUI(view: View?) {
        if (view != null) {
            //EDC wallet balance
            EDC_wallet_balance = view.findViewById(com.ed2e.mew.R.id.EDC_wallet_balance)

            //wallet ledger data
            txt_wallet_Empty_logs = view.findViewById(com.ed2e.mew.R.id.txt_wallet_Empty_logs)
            show_all_wallet_logs = view.findViewById(com.ed2e.mew.R.id.show_all_wallet_logs)
            recycleView_walletLedgerLogs = view.findViewById(com.ed2e.mew.R.id.recycleView_walletLedgerLogs)

            shimmer_layout = view.findViewById(R.id.shimmer_layout)

            // Publishes an RxBus EventMainActivity with code 1001 and "WALLET_LOG_SERVICE"; this
            // fragment does not act on the event itself.
            show_all_wallet_logs.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"WALLET_LOG_SERVICE"))
            }

        } else {
            // Reached only when no view is passed, in which case none of the view fields are set.
            Timber.d("Triggered no profile_settings")
        }
    }

    private fun InitAPI_Wallet() {
        // Builds a new client for each request, with the access code and datetime read from
        // preferences.
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)

        val walletData_call: Call<ResponseBody> = apiInterface.Wallet_data(customer_id.toInt())

        walletData_call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                try {
                    if (response.body()!=null){
                        try {
                            // body().string() reads the whole response body once, so the JSON is
                            // parsed from this single string.
                            val responseData = response.body()!!.string()
                            val jsonObject = JSONObject(responseData)
                            Timber.d("Here wallet data response --> $jsonObject")

                            // Only "success" goes on to the ledger request; "fail" and any other
                            // status show "00.00" and stop there.
                            val get_status = jsonObject.get("status") as String
                            if (get_status == "success") {
                                val data = jsonObject.getJSONObject("data")

                                // data.get throws JSONException when a key is missing; the catch
                                // below takes it, so neither the balance update nor the ledger
                                // request happens.
                                var get_edc_balance = data.get("edc_balance").toString()
                                var get_edc_balance_in_stake = data.get("edc_balance_in_stake").toString()
                                var get_edc_balance_total = data.get("edc_balance_total").toString()

                                // Writes and shows a new balance only when it differs from the
                                // stored one. For example, stored "12.50" and received "12.50"
                                // changes nothing, while received "13.00" is saved and shown.
                                if (get_edc_balance.isNotEmpty()) {
                                    val check_CUSTOMER_TOTAL_BALANCE: String = preference.getString("CUSTOMER_TOTAL_BALANCE","")
                                    if (check_CUSTOMER_TOTAL_BALANCE.isEmpty()) {
                                        preference.putString("CUSTOMER_TOTAL_BALANCE", get_edc_balance)
                                        EDC_wallet_balance.text = get_edc_balance
                                    } else {
                                        if (get_edc_balance !=preference.getString("CUSTOMER_TOTAL_BALANCE")) {
                                            preference.putString("CUSTOMER_TOTAL_BALANCE", get_edc_balance)
                                            EDC_wallet_balance.text = get_edc_balance
                                        }
                                    }
                                } else {
                                    // An empty server balance shows "00.00" but leaves the cached
                                    // preference value unchanged.
                                    EDC_wallet_balance.text = "00.00"
                                }

                                //wallet ledger data
                                InitAPI_WalletLedgerData()
                            }
                            else if (get_status == "fail") {
                                // Both non-success branches only clear the progress and zero the
                                // balance; the ledger list and shimmer keep their current state.
                                baseActivity.hideProgress()

                                EDC_wallet_balance.text = "00.00"
                            }
                            else {
                                baseActivity.hideProgress()

                                EDC_wallet_balance.text = "00.00"
                            }

                        } catch (e: JSONException) {

                        } catch (e: IOException) {

                        }
                    }
                    else {
                        baseActivity.hideProgress()

                        Timber.d("response body NULL")
                    }
                }
                finally {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
                // Logs the failure message only; the balance keeps its cached text and the ledger
                // request is not started.
                baseActivity.hideProgress()

                Timber.d("Access code fail here --> : %s", throwable.message)
                if (throwable is SocketTimeoutException) {
                } else if (throwable is ConnectException) {
                }
            }
        })

    }

    private fun InitAPI_WalletLedgerData() {
        // Fresh lists drop entries from the previous load before the new ones are added. The rows
        // already shown are unaffected, because the adapter holds its own item list.
        get_ledgerID = ArrayList()
        get_EDCbalance = ArrayList()
        get_balanceStake = ArrayList()
        get_balanceTotal = ArrayList()
        get_description = ArrayList()
        get_createdDate = ArrayList()

        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)

        val ledgerData_call : Call<ResponseBody>  = apiInterface.Wallet_ledger_data(customer_id.toInt())
        ledgerData_call.enqueue(object  : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                try {
                    // Hides progress first, so every response, whatever its body or status, clears
                    // it.
                    baseActivity.hideProgress()

                    if (response.body()!=null){
                        try {
                            val responseData = response.body()!!.string()
                            val jsonObject = JSONObject(responseData)
                            Timber.d("Here wallet ledger logs  response123 --> $jsonObject")

                            val get_status = jsonObject.get("status") as String
                            if (get_status == "success") {
                                val get_data = jsonObject.getJSONArray("data")

                                var totalResults: Int
                                // Caps the rows at ten. For example, 25 entries gives totalResults
                                // 10, 4 gives 4, and an empty array gives 0, so the loop adds
                                // nothing.
                                if (get_data.length() > 10) {
                                    totalResults = 10     // show from 0 to 9 items
                                } else {
                                    totalResults = get_data.length()  // show from 0 to total length of array
                                }

                                for (i in 0 until totalResults) {
                                    // All six lists get one value per entry in the same pass,
                                    // which keeps them the same length for setupWallet_logsData.
                                    // getString throws JSONException on a missing key, and the
                                    // catch below ends the pass part way.
                                    get_ledgerID.add(get_data.getJSONObject(i).getString("id"))
                                    get_EDCbalance.add(get_data.getJSONObject(i).getString("edc_balance"))
                                    get_balanceStake.add(get_data.getJSONObject(i).getString("edc_balance_in_stake"))
                                    get_balanceTotal.add(get_data.getJSONObject(i).getString("edc_balance_total"))
                                    get_description.add(get_data.getJSONObject(i).getString("description"))
                                    get_createdDate.add(get_data.getJSONObject(i).getString("created_at"))
                                }

                                //for ledger log count first time check
                                val entry_count: Int = get_ledgerID.size
                                val ledger_count: String = preference.getString("ledger_count","")
                                // An empty count means this is the first response since
                                // onViewCreated cleared it, so the list is drawn and the count
                                // stored whatever its value; zero entries draws an empty list.
                                if (ledger_count.isEmpty()) {
                                    preference.putString("ledger_count",entry_count.toString())
                                    setupWallet_logsData(
                                        get_ledgerID, get_EDCbalance, get_balanceStake, get_balanceTotal,
                                        get_description, get_createdDate
                                    )
                                } else {
                                    val last_ledger_count: String = preference.getString("ledger_count")

                                    // Later responses redraw only when the row count changes. For
                                    // example, stored "10" and a new count of 10 skips the redraw
                                    // even if the entries differ.
                                    if (entry_count != last_ledger_count.toInt()) {
                                        preference.putString("ledger_count",entry_count.toString())
                                        setupWallet_logsData(
                                            get_ledgerID, get_EDCbalance, get_balanceStake, get_balanceTotal,
                                            get_description, get_createdDate
                                        )
                                    }
                                }
                            }
                            else {
                                baseActivity.hideProgress()

                                // A non-success status ends the shimmer, hides the list and the
                                // "show all" link, and shows the empty-log view instead.
                                shimmer_layout.stopShimmer()
                                shimmer_layout.visibility = View.INVISIBLE

                                recycleView_walletLedgerLogs.visibility = View.INVISIBLE

                                txt_wallet_Empty_logs.visibility = View.VISIBLE
                                show_all_wallet_logs.visibility = View.INVISIBLE
                            }

                        } catch (e: JSONException) {

                        } catch (e: IOException) {

                        }
                    }
                    else {
                        Timber.d("response body NULL")
                    }
                }
                finally {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
                baseActivity.hideProgress()

                // Any failure shows a long toast; the shimmer and list stay as they were.
                Toast.makeText(baseActivity.applicationContext, " logs TIME OUT",Toast.LENGTH_LONG).show()

                if (throwable is SocketTimeoutException) {
                } else if (throwable is ConnectException) {
                }
            }

        })
    }

    /**
     * The parameters shadow the fields with the same names, and all six are read by the same index
     * i, so each must be at least as long as get_ledgerID.
     */
    private fun setupWallet_logsData(
        get_ledgerID: ArrayList<String>, get_EDCbalance: ArrayList<String>, get_balanceStake: ArrayList<String>,
        get_balanceTotal: ArrayList<String>, get_description: ArrayList<String>, get_createdDate: ArrayList<String>) {

        // Showing the list also stops and hides the shimmer, which covers both the cached-rows
        // path in onViewCreated and the network path.
        show_all_wallet_logs.visibility = View.VISIBLE

        shimmer_layout.stopShimmer()
        shimmer_layout.visibility = View.INVISIBLE

        recycleView_walletLedgerLogs.visibility = View.VISIBLE
        recycleView_walletLedgerLogs.apply {
            // Inside apply, this is the RecyclerView, so the fragment's context is reached through
            // this@Wallet.
            layoutManager = LinearLayoutManager(this@Wallet.context)
            // Tells the RecyclerView that adapter content changes do not change its own size.
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            newArrayList = arrayListOf()
            for (i in 0 until get_ledgerID.size) {
                val ledger = walletLedger_logs_items(
                    ledger_ID = get_ledgerID[i],
                    ledger_EDCbalance = get_EDCbalance[i],
                    ledger_balanceStake = get_balanceStake[i],
                    ledger_balanceTotal = get_balanceTotal[i],
                    ledger_description = get_description[i],
                    ledger_createdDate = get_createdDate[i]
                )
                newArrayList.add(ledger)
            }
            // If the fragment has no context at this point, let returns null and the list is left
            // with no adapter.
            adapter = this@Wallet.context?.let {
                walletLedger_log_adapter(
                    it,
                    newArrayList
                )
            }
        }
    }

}
