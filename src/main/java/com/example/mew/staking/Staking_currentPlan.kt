/*
 * Fetches the signed-in customer's staking plans and lists only those whose status is 0 in a
 * RecyclerView, or shows an empty-state text instead. onCreate reads the access code, datetime and
 * customer id from AppPreference and then starts the request, so those values must be set before
 * initAPIcurrentStaked runs. The request is asynchronous: its success callback parses the JSON,
 * fills ten parallel string lists with one entry per matching plan, and then hands them to
 * setupCurrentStakingPlan. That method joins the lists by index into CurrentstakingPlans_items for
 * CurrentStakedPlanAdapter. The back arrow and the hardware back key both open Staking_main and
 * finish this screen.
 */
package com.example.mew.staking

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
import com.example.mew.adapter.CurrentStakedPlanAdapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.CurrentstakingPlans_items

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

@Suppress(
    "DEPRECATION", "BlockingMethodInCoroutine", "NAME_SHADOWING", "SameParameterValue",
    "SpellCheckingInspection", "UNUSED_VARIABLE", "LocalVariableName", "PropertyName"
)
class Staking_currentPlan : BaseActivity() {

    /**
     * Set from preferences in onCreate and used to build the API client, so they must be assigned
     * before initAPIcurrentStaked is called.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    private lateinit var newArrayList: ArrayList<CurrentstakingPlans_items>

    /**
     * Parallel lists: index i of every list describes the same plan, so they must be appended
     * together and stay the same length, because setupCurrentStakingPlan reads all of them using
     * get_PlanID's indices.
     */
    var get_PlanID = ArrayList<String>()
    var get_CustomerID = ArrayList<String>()
    var get_PlanRef = ArrayList<String>()
    var get_PlanDescription = ArrayList<String>()
    var get_PlanEDCdeposit = ArrayList<String>()
    var get_PlanEDCearning = ArrayList<String>()
    var get_PlanStatus = ArrayList<String>()
    var get_PlanEndDate = ArrayList<String>()
    var get_PlanClosedDate = ArrayList<String>()
    var get_PlanDATA = ArrayList<String>()


    /**
     * hasData means the returned array was non-empty, and hasStatus means at least one entry had
     * status 0. Together they choose whether the list or the empty text is shown.
     */
    var hasData: Boolean = false
    var hasStatus: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staking_current_plan)

        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        // Read before the request starts, because getClient needs the access code and datetime and
        // the call needs the customer id.
        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")


        // The back arrow starts Staking_main explicitly rather than relying on the back stack,
        // then closes this screen.
        findViewById<ImageView>(R.id.btn_back_main).setOnClickListener {
            val intent = Intent(this, Staking_main::class.java)
            startActivity(intent)
            finish()
        }
        // Runs after the preference fields are assigned, since the lateinit values are read
        // inside.
        initAPIcurrentStaked()

    }

    private fun initAPIcurrentStaked() {
        Timber.d("trigerred initAPIcurrentStaked ")
        // A client is built on each call from the stored access code and datetime.
        apiInterface =
            ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        apiInterface.CurrentStaked(customer_id).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Log error here since request failed
                Timber.d("Access code fail here --> : %s", t.message)
                // Failures are only logged, and both exception branches are empty, so the layout
                // stays in its initial state.
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }

            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                Timber.d("respose here initAPIcurrentStaked ")
                // A null body, such as on an HTTP error, returns without touching any view.
                if (response.body() == null) return
                try {
                    // The body stream can be read only once, so the text is kept in a local for
                    // parsing.
                    val jsonresponse = response.body()!!.string()
                    val json_response_object = JSONObject(jsonresponse)
                    Timber.d("respose here currentStaked_response $json_response_object")
                    val status = json_response_object["status"] as String

                    // Only "success" and "fail" are handled, and any other status leaves the views
                    // unchanged.
                    if (status == "success") {
                        val json_data = json_response_object["data"] as JSONArray
                        Timber.d("respose here data Current plan $json_data")

                        // First pass over the array: it only sets the flags, and no data is copied
                        // yet.
                        if (json_data.length() > 0) {
                            hasData = true
                            for (i in 0 until json_data.length()) {
                                val index_status = json_data.getJSONObject(i).getString("status")
                                // Accepts any numeric form of zero, for example "00" gives toInt()
                                // 0 and matches, while "1" does not.
                                if (index_status.toInt() == 0 || index_status == "0") {
                                    hasStatus = true
                                }
                            }
                        } else {
                            // An empty data array shows the empty text and skips copying.
                            // setupCurrentStakingPlan still runs with whatever the lists hold.
                            hasData = false
                            findViewById<RecyclerView>(R.id.recycleView_Currentstakeplan).visibility = View.GONE
                            findViewById<TextView>(R.id.txt_currentPlan_Empty_logs).visibility = View.VISIBLE
                        }

                        if (hasData) {
                            if (hasStatus) {
                                // Second pass copies the ten fields of each status-0 plan. For
                                // example, statuses ["1","0","0"] add two entries to every list,
                                // taken from elements 1 and 2.
                                for (i in 0 until json_data.length()) {
                                    val index_status = json_data.getJSONObject(i).getString("status")
                                    if (index_status.toInt() == 0 || index_status == "0") {
                                        // Runs again for every matching plan, and the repeated
                                        // visibility setting has the same effect each time.
                                        findViewById<RecyclerView>(R.id.recycleView_Currentstakeplan).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.txt_currentPlan_Empty_logs).visibility = View.GONE

                                        get_PlanID.add(json_data.getJSONObject(i).getString("id"))
                                        get_CustomerID.add(json_data.getJSONObject(i).getString("customer_id"))
                                        get_PlanRef.add(json_data.getJSONObject(i).getString("reference_no"))
                                        get_PlanDescription.add(json_data.getJSONObject(i).getString("description"))
                                        get_PlanEDCdeposit.add(json_data.getJSONObject(i).getString("edc_deposit"))
                                        get_PlanEDCearning.add(json_data.getJSONObject(i).getString("edc_earning"))
                                        get_PlanStatus.add(json_data.getJSONObject(i).getString("status"))
                                        get_PlanEndDate.add(json_data.getJSONObject(i).getString("end_date"))
                                        get_PlanClosedDate.add(json_data.getJSONObject(i).getString("closed_date"))
                                        get_PlanDATA.add(json_data.getJSONObject(i).getString("plan_data"))

                                        Timber.d("respose planplanstatus ${json_data.getJSONObject(i).getString("status")}")
                                    }
                                    Timber.d("respose here status $index_status")
                                }
                            } else {
                                // The array has plans, but none has status 0, so the empty text is
                                // shown instead.
                                findViewById<RecyclerView>(R.id.recycleView_Currentstakeplan).visibility = View.GONE
                                findViewById<TextView>(R.id.txt_currentPlan_Empty_logs).visibility = View.VISIBLE
                            }
                        }


                        // Called whenever status is "success", even when nothing was copied, in
                        // which case the adapter receives an empty list.
                        setupCurrentStakingPlan(
                            get_PlanID,
                            get_CustomerID,
                            get_PlanRef,
                            get_PlanDescription,
                            get_PlanEDCdeposit,
                            get_PlanEDCearning,
                            get_PlanStatus,
                            get_PlanEndDate,
                            get_PlanClosedDate,
                            get_PlanDATA
                        )


                    } else if (status == "fail") {
                        val message = json_response_object["message"] as String
                        val error_code = json_response_object["error_code"] as String

                        // Only error code ED31 switches to the empty text, and other failure codes
                        // leave the views as they are.
                        if (error_code == "ED31") {
                            findViewById<RecyclerView>(R.id.recycleView_Currentstakeplan).visibility = View.GONE
                            findViewById<TextView>(R.id.txt_currentPlan_Empty_logs).visibility = View.VISIBLE
                        }

                    }

                } catch (e: JSONException) {
                } catch (e: IOException) {
                }

            }
        })


    }


    /**
     * The parameters shadow the fields of the same names, and the caller passes those same field
     * lists.
     */
    private fun setupCurrentStakingPlan(
        get_PlanID: ArrayList<String>,
        get_CustomerID: ArrayList<String>,
        get_PlanRef: ArrayList<String>,
        get_PlanDescription: ArrayList<String>,
        get_PlanEDCdeposit: ArrayList<String>,
        get_PlanEDCearning: ArrayList<String>,
        get_PlanStatus: ArrayList<String>,
        get_PlanEndDate: ArrayList<String>,
        get_PlanClosedDate: ArrayList<String>,
        get_PlanDATA: ArrayList<String>
    ) {


        // The list gets a vertical linear layout. Nested scrolling is turned off so the list does
        // not take part in a parent's nested scrolling.
        findViewById<RecyclerView>(R.id.recycleView_Currentstakeplan).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView_Currentstakeplan).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycleView_Currentstakeplan).isNestedScrollingEnabled = false

        // A new item list is built on every call, so the adapter sees only the items made here.
        newArrayList = arrayListOf<CurrentstakingPlans_items>()

        // Iterates get_PlanID's indices, so every other list must have at least as many entries or
        // indexing throws.
        for (i in get_PlanID.indices) {
            val items = CurrentstakingPlans_items(
                get_PlanID[i],
                get_CustomerID[i],
                get_PlanRef[i],
                get_PlanDescription[i],
                get_PlanEDCdeposit[i],
                get_PlanEDCearning[i],
                get_PlanStatus[i],
                get_PlanEndDate[i],
                get_PlanClosedDate[i],
                get_PlanDATA[i]
            )
            newArrayList.add(items)
        }
        // A new adapter replaces any earlier one on each call.
        findViewById<RecyclerView>(R.id.recycleView_Currentstakeplan).adapter =
            CurrentStakedPlanAdapter(this,newArrayList)
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        TODO("Not yet implemented")
    }

    /**
     * Back is handled on key release. It opens Staking_main, finishes this screen, and returns
     * true so the event is consumed, while other keys go to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                startActivity(Intent(this, Staking_main::class.java))
                finish()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
