/*
 * Fetches the plan list from the packages endpoint and shows the active plans in a RecyclerView.
 * onCreate reads the access code and datetime from AppPreference, and initApiPackages passes them
 * to ApiClient to build the service. The asynchronous callback parses the JSON and appends each
 * field of every plan whose status is 1 to eleven parallel lists. setupCCOPlan then joins those
 * lists by index into CCO_packages_items for CCO_plans_adapter. A non-success status shows a
 * dialog whose tag makes onDialogDismiss return to CCO_main, and the back button and the back key
 * also go there.
 */
package com.example.mew.CCO

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.CCO_plans_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.CCO_packages_items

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

class CCO_packages : BaseActivity() {

    /**
     * Built in initApiPackages from values read in onCreate, so it exists only after those
     * preferences are loaded.
     */
    private lateinit var apiInterface: ApiInterface
    /**
     * Rows handed to the adapter, rebuilt by setupCCOPlan.
     */
    private lateinit var newArrayList: ArrayList<CCO_packages_items>
    private lateinit var preference: AppPreference
    /**
     * Read once in onCreate; get_Acode and get_datetime are passed to ApiClient.getClient for the
     * request.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String

    /**
     * Parallel lists with one entry per active plan: index i in every list belongs to the same
     * plan, because all eleven are appended in the same loop iteration.
     */
    var get_PlanId = ArrayList<String>()
    var get_PlanName = ArrayList<String>()
    var get_Price = ArrayList<String>()
    var get_MinEdcoin = ArrayList<String>()
    var get_MaxEdcoin = ArrayList<String>()
    var get_MinUsdt = ArrayList<String>()
    var get_MaxUsdt = ArrayList<String>()
    var get_EdcBonus = ArrayList<String>()
    var get_UsdtBonus = ArrayList<String>()
    var get_EdpBonus = ArrayList<String>()
    var get_MaturityDate = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_packages)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)


        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")


        findViewById<ImageView>(R.id.btn_back_main).setOnClickListener{
            startActivity(Intent(this, CCO_main::class.java))
            finish()
        }

        // The request starts after the back button listener is set, so the user can leave while
        // the request is still running.
        initApiPackages()




    }

    private fun initApiPackages() {
        // Paired with hideProgress as the first step of both onResponse and onFailure, so the
        // indicator is cleared whichever way the call ends.
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        // enqueue runs the call off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, which lets them touch views directly.
        apiInterface.getPackagesList().enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                hideProgress()
                // A null body (any non-2xx response) leaves the list empty.
                if (response.body() == null) return
                try {

                    // string() consumes the body, which can be read only once, so the text is kept
                    // in response_api for parsing.
                    val response_api = response.body()!!.string()

                    val jsonObject = JSONObject(response_api)
                    // Only the exact string success leads to the plan list; any other status value
                    // takes the dialog branch below.
                    val result = jsonObject["status"] as String

                    if(result == "success"){

                        // data must be a JSON array of plan objects, each carrying every field
                        // read below; getString throws JSONException if one is missing, which ends
                        // the loop and skips setupCCOPlan.
                        val planInfo = jsonObject.get("data") as JSONArray
                        Timber.d("respose here data plan $planInfo")

                        // Example: with three plans whose status values are 1, 0 and 1, only the
                        // first and third are appended, so each list ends with two entries and the
                        // adapter gets two rows.
                        for(i in 0 until planInfo.length()){
                            var planStatus = planInfo.getJSONObject(i).getString("status")
                            // planStatus.toInt() runs first and throws NumberFormatException on a
                            // non-numeric status, which the catch clauses below do not handle; the
                            // string comparison never decides the result.
                            if(planStatus.toInt() == 1 || planStatus == "1"){

                                //add plan to list
                                get_PlanId.add(planInfo.getJSONObject(i).getString("id"))
                                // Every field is appended in the same order for each plan, which
                                // keeps the lists the same length; setupCCOPlan depends on that
                                // when it indexes all of them by position.
                                get_PlanName.add(planInfo.getJSONObject(i).getString("plan_name"))
                                get_Price.add(planInfo.getJSONObject(i).getString("price"))
                                get_MinEdcoin.add(planInfo.getJSONObject(i).getString("min_edcoin_percentage"))
                                get_MaxEdcoin.add(planInfo.getJSONObject(i).getString("max_edcoin_percentage"))
                                get_MinUsdt.add(planInfo.getJSONObject(i).getString("min_usdt_percentage"))
                                get_MaxUsdt.add(planInfo.getJSONObject(i).getString("max_usdt_percentage"))
                                get_EdcBonus.add(planInfo.getJSONObject(i).getString("edc_bonus"))
                                get_UsdtBonus.add(planInfo.getJSONObject(i).getString("usdt_bonus"))
                                get_EdpBonus.add(planInfo.getJSONObject(i).getString("edp_bonus"))
                                get_MaturityDate.add(planInfo.getJSONObject(i).getString("maturity_date"))


                            }

                        }

                        // The member lists themselves are passed, so setupCCOPlan reads exactly
                        // what the loop just filled.
                        setupCCOPlan(
                            get_PlanId,
                            get_PlanName,
                            get_Price,
                            get_MinEdcoin,
                            get_MaxEdcoin,
                            get_MinUsdt,
                            get_MaxUsdt,
                            get_EdcBonus,
                            get_UsdtBonus,
                            get_EdpBonus,
                            get_MaturityDate
                        )

                    }else{
                        // The tag tag_button_close is what onDialogDismiss checks before sending
                        // the user back to CCO_main when this dialog closes.
                        showDialog_main2(
                            "",
                            "tag_button_close",
                            true,
                            "Something Wrong",
                            "Please contact customer service",
                            "",
                            "Okay"
                        )
                    }

                } catch (e: JSONException) { } catch (e: IOException) { }


            }

            // On network failure the progress indicator is hidden and the user is told.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                // This dialog uses a different tag from the status-error dialog, so closing it
                // keeps the user on this screen.
                showDialog_main(
                    "tag_button_close_dialog", "", true,
                    "",
                    "Something wrong. Please try again", "Okay", ""
                )
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                } else {
                }
            }
        })
    }

    /**
     * Builds one CCO_packages_items for each index of get_PlanId, taking the same index from every
     * other list, so each list must be at least as long as get_PlanId or an
     * IndexOutOfBoundsException follows. The parameters shadow the member lists of the same names.
     */
    private fun setupCCOPlan(
        get_PlanId: java.util.ArrayList<String>,
        get_PlanName: java.util.ArrayList<String>,
        get_Price: java.util.ArrayList<String>,
        get_MinEdcoin: java.util.ArrayList<String>,
        get_MaxEdcoin: java.util.ArrayList<String>,
        get_MinUsdt: java.util.ArrayList<String>,
        get_MaxUsdt: java.util.ArrayList<String>,
        get_EdcBonus: java.util.ArrayList<String>,
        get_UsdtBonus: java.util.ArrayList<String>,
        get_EdpBonus: java.util.ArrayList<String>,
        get_MaturityDate: java.util.ArrayList<String>
    ) {

        val packagesRecycleView = findViewById<RecyclerView>(R.id.recycleView_cco_packages)
        packagesRecycleView.layoutManager = LinearLayoutManager(this)
        // setHasFixedSize(true) lets RecyclerView skip measuring itself again when item content
        // changes, and disabling nested scrolling keeps it out of a parent's nested scroll.
        findViewById<RecyclerView>(R.id.recycleView_cco_packages).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycleView_cco_packages).isNestedScrollingEnabled = false

        // Starts from empty on each call before the rows are added.
        newArrayList = arrayListOf()

        for(i in get_PlanId.indices){
            val plan = CCO_packages_items(
                get_PlanId[i],
                get_PlanName[i],
                get_Price[i],
                get_MinEdcoin[i],
                get_MaxEdcoin[i],
                get_MinUsdt[i],
                get_MaxUsdt[i],
                get_EdcBonus[i],
                get_UsdtBonus[i],
                get_EdpBonus[i],
                get_MaturityDate[i]

            )
            newArrayList.add(plan)
        }

        // The adapter is attached only after every row is built, so it receives the full list at
        // once.
        findViewById<RecyclerView>(R.id.recycleView_cco_packages).adapter = CCO_plans_adapter(this, newArrayList)

    }

    /**
     * Any tag other than tag_button_close is ignored, including the tag of the network-failure
     * dialog.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {

        if(requestTag== "tag_button_close"){
            intentMain()
        }

    }

    /**
     * Shared by the status-error dialog and the back paths; finish removes this screen, so back
     * from CCO_main does not return here.
     */
    private fun intentMain(){
        startActivity(Intent(this, CCO_main::class.java))
        finish()
    }

    /**
     * The back key release is consumed and acts like the back button; other keys keep the default
     * handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            intentMain()
            true
        } else super.onKeyUp(keyCode, event)
    }


}
