/*
 * An Android screen that requests the staking plans, sorts them by their day count and shows them
 * in a vertical RecyclerView, or shows an empty-state text when none come back. onCreate reads the
 * access code, timestamp and customer id from AppPreference, and the API calls need these values.
 * The plans request runs asynchronously. Its callback spreads each plan's fields across eleven
 * parallel string lists, and setupStakingPlan zips them back by index into stakingPlans_items for
 * the adapter. The back button, the hardware back key and the profits link open another activity
 * and finish this one.
 */
package com.example.mew.staking

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.stakingPlanAdapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.stakingPlans_items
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

class Staking_main: BaseActivity() {
    /**
     * Created again on each request from a client built with the stored access code and timestamp.
     */
    private lateinit var apiInterface: ApiInterface
    /**
     * The three lateinit strings are set only in onCreate, so any request method must run after
     * that point or it throws UninitializedPropertyAccessException.
     */
    private lateinit var get_Acode: String
    private lateinit var customer_id: String
    private lateinit var get_datetime: String
    /**
     * Rebuilt on each setupStakingPlan call and handed to the adapter.
     */
    private lateinit var newArrayList: ArrayList<stakingPlans_items>
    private lateinit var preference: AppPreference

    /**
     * Eleven parallel lists. Index i in every one of them describes the same plan, in the
     * day-sorted order built in the plans callback.
     */
    var get_PlanID = java.util.ArrayList<String>()
    var get_PlanName = java.util.ArrayList<String>()
    var get_PlanDuration = java.util.ArrayList<String>()
    var get_PlanInterestRate = java.util.ArrayList<String>()
    var get_PlanMin_holding = java.util.ArrayList<String>()
    var get_PlanMax_holding = java.util.ArrayList<String>()
    var get_PlanCap_amount = java.util.ArrayList<String>()
    var get_PlanQuota = java.util.ArrayList<String>()
    var get_PlanHighlight = java.util.ArrayList<String>()
    var get_Plantype = java.util.ArrayList<String>()
    var get_PlanStatus = java.util.ArrayList<String>()

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        TODO("Not yet implemented")
    }

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_staking_main)
        // Swaps the default activity transition for a fade in and fade out.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id= preference.getString("CUSTOMER_ID")

        // Only starts the request. The list is filled later on the Retrofit callback, after
        // onCreate has returned.
        initAPIstakingPlans()

        // finish() takes this screen off the back stack, so going back from the current-plan
        // screen does not return here.
        findViewById<TextView>(R.id.profits_details).setOnClickListener {
                val intent = Intent(this, Staking_currentPlan::class.java)
                startActivity(intent)
                finish()
        }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Reads the two two-factor flags for the stored customer. customer_id must parse as a decimal
     * integer, or toInt throws before any request is sent.
     */
    private fun initTwoFAstatus() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val customerID = customer_id.toInt()
        val call = apiInterface.twoFA_status(customerID)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                hideProgress()

                // A null body clears the spinner and stores nothing.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                } else {
                    try {
                        val res = response.body()!!.string()
                        val jsonObject = JSONObject(res)
                        Timber.d("Here 2FA status request response -->" + jsonObject)
                        // Only a "success" status reaches the preference writes. Any other status,
                        // and any JSON or read error, leaves the stored values unchanged.
                        if (jsonObject["status"] as String == "success") {
                            val data = jsonObject.getJSONObject("data")
                            var two_factor_auth_authy_verified =
                                data["two_factor_auth_authy_verified"].toString()
                            var two_factor_auth_email_verified =
                                data["two_factor_auth_email_verified"].toString()

                            // Only an empty string becomes "0". For example, a value of 1 stays
                            // "1".
                            if(two_factor_auth_authy_verified.isEmpty()){
                                two_factor_auth_authy_verified = "0"
                            }

                            if(two_factor_auth_email_verified.isEmpty()){
                                two_factor_auth_email_verified = "0"
                            }

                            preference.putString("two_factor_auth_email_status", two_factor_auth_authy_verified)
                            preference.putString("two_factor_auth_authy_status", two_factor_auth_email_verified)

                        }
                    } catch (e: JSONException) {

                    } catch (e: IOException) {

                    }
                }
            }
            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                // On failure the spinner is hidden and the message is logged. Timeouts and
                // connection errors get no further handling.
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)

                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }

    /**
     * Fetches the plan list, sorts it and either fills the RecyclerView or shows the empty-state
     * text.
     */
    private fun initAPIstakingPlans() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val call = apiInterface.getStakingPlan()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // The spinner is hidden before any early return, so it never stays on screen after
                // a response.
                hideProgress()
                if (response.body() == null) return
                // A body that is not a JSON array leaves the list empty, as an error status does.
                val jsonArray = try {
                    JSONArray(response.body()!!.string())
                } catch (e: JSONException) { return } catch (e: IOException) { return }
                // An empty array prints as "[]". In that case no adapter is attached and only the
                // empty-logs text is visible.
                if(jsonArray.toString().equals("[]")){
                    findViewById<RecyclerView>(R.id.recycleView_stakeplan).visibility = View.GONE
                    findViewById<TextView>(R.id.txt_staking_Empty_logs).visibility = View.VISIBLE
                }else {

                    // Elements are copied into a Kotlin list so they can be sorted. An element
                    // that is not an object is logged and skipped, so this list can be shorter
                    // than the array.
                    val jsonValues: ArrayList<JSONObject> = ArrayList<JSONObject>()
                    run {
                        var i = 0
                        val len = jsonArray.length()
                        while (i < len) {
                            try {
                                jsonValues.add(jsonArray.getJSONObject(i))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            i++
                        }
                    }

                    // Order plans by duration in days, shortest first
                    jsonValues.sortWith(Comparator<JSONObject> { lhs, rhs ->
                        val lid = lhs.getString("day").toInt()
                        // The "day" values are compared as integers, not as strings. For example,
                        // days "30", "7" and "90" sort to 7, 30, 90, while a string sort would
                        // give "30", "7", "90".
                        val rid = rhs.getString("day").toInt()
                        lid.compareTo(rid)
                    })

                    // The sorted objects are wrapped back into a JSONArray, so the index loop
                    // below follows the sorted order.
                    val jsonArraynew: JSONArray = JSONArray(jsonValues)
                    Timber.d("Here  FinalJSONarray --> $jsonArraynew")

                    // Each pass appends one value to every list, which keeps all eleven lists the
                    // same length and aligned by index.
                    var i = 0
                    while (i < jsonArraynew.length()) {
                        get_PlanID.add(jsonArraynew.getJSONObject(i).getString("id"))
                        get_PlanName.add(jsonArraynew.getJSONObject(i).getString("name"))
                        get_PlanDuration.add(jsonArraynew.getJSONObject(i).getString("day"))
                        get_PlanInterestRate.add(jsonArraynew.getJSONObject(i).getString("interest_rate"))
                        get_PlanMin_holding.add(jsonArraynew.getJSONObject(i).getString("min_holding"))
                        get_PlanMax_holding.add(jsonArraynew.getJSONObject(i).getString("max_holding"))
                        get_PlanCap_amount.add(jsonArraynew.getJSONObject(i).getString("cap_amount"))
                        get_PlanQuota.add(jsonArraynew.getJSONObject(i).getString("quota"))
                        get_PlanHighlight.add(jsonArraynew.getJSONObject(i).getString("highlight"))
                        get_Plantype.add(jsonArraynew.getJSONObject(i).getString("plan_type"))
                        get_PlanStatus.add(jsonArraynew.getJSONObject(i).getString("status"))

                        i++
                    }

                    // The field lists themselves are passed on, so the parameters below refer to
                    // the same objects.
                    setupStakingPlan(
                        get_PlanID,
                        get_PlanName, get_PlanDuration,get_PlanInterestRate,
                        get_PlanMin_holding,get_PlanMax_holding,
                        get_PlanCap_amount, get_PlanQuota,get_PlanHighlight,
                        get_Plantype, get_PlanStatus
                    )

                }
            }
            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)

                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }

    /**
     * Loops over the indices of get_PlanID and reads position i from every other list. Each list
     * must therefore hold at least as many entries as get_PlanID.
     */
    private fun setupStakingPlan(
        get_PlanID: ArrayList<String>, get_PlanName: ArrayList<String>,
        get_PlanDuration: ArrayList<String>,get_PlanInterestRate: ArrayList<String>,
        get_PlanMin_holding: ArrayList<String>,
        get_PlanMax_holding: ArrayList<String>,
        get_PlanCap_amount: ArrayList<String>, get_PlanQuota: ArrayList<String>,
        get_PlanHighlight: ArrayList<String>, get_Plantype: ArrayList<String>,
        get_PlanStatus: ArrayList<String>
    ) {
        Timber.d("enter here withdrawal here -->")
        val mRecyclerView = findViewById<RecyclerView>(R.id.recycleView_stakeplan)
        // A LinearLayoutManager with default arguments lays the plans out in one vertical column.
        mRecyclerView.layoutManager = LinearLayoutManager(this@Staking_main)
        findViewById<RecyclerView>(R.id.recycleView_stakeplan).setHasFixedSize(true)
        // Nested scrolling is turned off for this RecyclerView.
        findViewById<RecyclerView>(R.id.recycleView_stakeplan).isNestedScrollingEnabled = false

        newArrayList = arrayListOf<stakingPlans_items>()
        for (i in get_PlanID.indices) {
            val plan = stakingPlans_items(
                get_PlanID[i],
                get_PlanName[i],
                get_PlanDuration[i],
                get_PlanInterestRate[i],
                get_PlanMin_holding[i],
                get_PlanMax_holding[i],
                get_PlanCap_amount[i],
                get_PlanQuota[i],
                get_PlanHighlight[i],
                get_Plantype[i],
                get_PlanStatus[i],
            )

            newArrayList.add(plan)
        }

        // The adapter gets the activity as its context, along with the plan items in sorted order.
        val stakingPlanAdapter = stakingPlanAdapter(this@Staking_main, newArrayList)
        findViewById<RecyclerView>(R.id.recycleView_stakeplan).adapter = stakingPlanAdapter
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is handled on release. It opens MainActivity, finishes this screen and
        // returns true so the system does not also process the key. Other keys go to the default
        // handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this, MainActivity::class.java);
            startActivity(intent)
            finish()
            true
        } else super.onKeyUp(keyCode, event)
    }
}
