/*
 * Shows a list of downline entries in a RecyclerView, built from five parallel string lists that
 * each hold one column. onCreate reads the stored access code, timestamp and customer id, seeds
 * two rows, and passes the lists to setup_logsData. setup_logsData joins them by index into
 * downline_logs objects and installs a fresh adapter. initCertificateLogs requests package logs
 * with the stored values, appends each returned element to the same lists and calls setup_logsData
 * again, so the adapter is rebuilt from every row gathered so far. The back button and the Back
 * key both start CCO_main and finish this activity.
 */
package com.example.mew.CCO

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.downline_level2_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.downline_logs
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.android.synthetic.main.activity_cco_downline_details.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class CCO_downline_details : BaseActivity()
{
    /**
     * The access code and timestamp read from preferences together configure the API client in
     * initCertificateLogs.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    /**
     * Replaced on each setup_logsData call, and this is the list handed to the adapter.
     */
    private lateinit var newArrayList: ArrayList<downline_logs>
    /**
     * The five lists are parallel, so index i of each forms one row; they must grow together,
     * because setup_logsData reads the others at name's indices.
     */
    var get_name:  ArrayList<String> = ArrayList()
    var get_level:  ArrayList<String> = ArrayList()
    var get_downlineLvl2:  ArrayList<String> = ArrayList()
    var get_downlineLvl3:  ArrayList<String> = ArrayList()
    var get_totalEarn:  ArrayList<String> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_downline_details)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        // The !! makes onCreate throw a NullPointerException if getString yields null for any of
        // these three keys.
        get_Acode = preference.getString("ACCESS_CODE")!!
        get_datetime = preference.getString("DATETIME")!!
        customer_id = preference.getString("CUSTOMER_ID")!!

        btn_back_downline_details.setOnClickListener {
            startActivity(Intent(this, CCO_main::class.java))
            finish()
        }

        // Each row adds one value to every list in the same order, which keeps the two seeded rows
        // aligned at indices 0 and 1.
        get_name.add("Mira")
        get_level.add("Level 2")
        get_downlineLvl2.add("1")
        get_downlineLvl3.add("4")
        get_totalEarn.add("1000 EP")
        get_name.add("Tobias")
        get_level.add("Level 2")
        get_downlineLvl2.add("1")
        get_downlineLvl3.add("3")
        get_totalEarn.add("1000 EP")

        setup_logsData(
            get_name,
            get_level,
            get_downlineLvl2,
            get_downlineLvl3,
            get_totalEarn
        )
    }

    /**
     * Only the "tag_button_okay" tag has an effect, storing CCO_APPROVED as "yes"; any other tag
     * is ignored.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if(requestTag == "tag_button_okay"){
            preference.putString("CCO_APPROVED", "yes")
        }
    }

    private  fun initCertificateLogs(){
        // A new client is built on each call from values loaded in onCreate, so this must run only
        // after onCreate has set them.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val userCall: Call<ResponseBody> = apiInterface.CCO_package_logs(
            customer_id
        )

        // enqueue runs the request asynchronously; on Android, Retrofit delivers these callbacks
        // on the main thread, which lets onResponse change views.
        userCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {

                // Retrofit leaves body() null for unsuccessful responses, so those are only logged
                // and the list stays as it is.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                }
                else {


                    // parse response
                    try {
                        // A ResponseBody can only be read once.
                        val strResponse = response.body()!!.string()
                        val jsonResponse = JSONObject(strResponse)
                        Timber.d("Here Conversion logs  response123 --> $jsonResponse")
                        // Indexing a missing "status" key throws JSONException, which is caught
                        // below; any status other than "success" leaves the list unchanged.
                        val status: String = jsonResponse["status"] as String
                        if (status == "success") {

                            val resp_data = jsonResponse.getJSONArray("data")
                            // An empty data array serializes to "[]", so this hides the list and
                            // shows the empty message instead.
                            if (resp_data.toString() == "[]") {
                                recycleView_cco_downline.visibility = View.GONE
                                txt_downline_empty.visibility = View.VISIBLE
                            }
                            else {
                                recycleView_cco_downline.visibility = View.VISIBLE
                                txt_downline_empty.visibility = View.GONE

                                // Returned rows are appended after rows already in the lists,
                                // including the two seeded in onCreate, so two results would
                                // produce four rows.
                                for (i in 0 until resp_data.length()) {


                                    get_name.add(resp_data.getJSONObject(i).getString("referral_code"))
                                    get_level.add(resp_data.getJSONObject(i).getString("referral_code"))
                                    get_downlineLvl2.add(resp_data.getJSONObject(i).getString("referral_code"))
                                    get_downlineLvl3.add(resp_data.getJSONObject(i).getString("referral_code"))
                                    get_totalEarn.add(resp_data.getJSONObject(i).getString("referral_code"))

                                }

                                // The adapter is rebuilt from the full lists, not just from the
                                // rows added by this response.
                                setup_logsData(get_name,
                                    get_level,
                                    get_downlineLvl2,
                                    get_downlineLvl3,
                                    get_totalEarn)
                            }
                        }
                    }
                    catch (e: JSONException) {
                    }
                    catch (e: IOException) {
                    }
                }
            }

            // Failures are only logged, and the list keeps whatever it showed before.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {

                // Log error here since request failed
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                }
                else if (t is ConnectException) {

                }
                else {

                }
            }
        })

    }

    private fun setup_logsData(
        name: ArrayList<String>,
        level: ArrayList<String>,
        downlineLvl2: ArrayList<String>,
        downlineLvl3: ArrayList<String>,
        totalEarn: ArrayList<String>,
    ) {
        Timber.d("enter here withdrawal here -->")
        // Disabling nested scrolling keeps this RecyclerView from joining nested scrolling with a
        // parent view.
        recycleView_downline_level2.layoutManager = LinearLayoutManager(this)
        recycleView_downline_level2.setHasFixedSize(true)
        recycleView_downline_level2.setNestedScrollingEnabled(false)


        // A new list on each call means earlier rows are not duplicated, and the result depends
        // only on the argument lists.
        newArrayList = arrayListOf<downline_logs>()

        // Rows follow name's indices, so a shorter list among the others throws
        // IndexOutOfBoundsException; with the seeded data, i takes the values 0 and 1, giving two
        // rows.
        for (i in name.indices) {

            val downlineLog = downline_logs(
                name[i],
                level[i],
                downlineLvl2[i],
                downlineLvl3[i],
                totalEarn[i]
            )
            newArrayList.add(downlineLog)
        }

        recycleView_downline_level2.adapter = downline_level2_adapter(this, newArrayList)
    }

    /**
     * The Back key is consumed and goes to CCO_main like the back button; other keys get default
     * handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?):Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, CCO_main::class.java))
            finish()
            true
        }
        else {
            super.onKeyUp(keyCode, event)
        }
    }
}
