/*
 * Fetches a customer's package logs from the server and shows them as a scrolling list of
 * certificate records. onCreate reads the access code, datetime and customer id from AppPreference
 * and then calls initCertificateLogs, which needs those three values to build the client and the
 * request. A successful reply's data array is split field by field into nine parallel string
 * lists, which setup_logsData joins by index into certificate_logs records for
 * certificate_log_adapter. An empty array shows the empty-state text instead. The back arrow and
 * the hardware back key both return to CCO_main, while the purchase button opens CCO_packages.
 */
package com.example.mew.CCO

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.certificate_log_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.certificate_logs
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

class CCO_certificate_logs : AppCompatActivity() {
    /**
     * Assigned in onCreate before any network call reads these lateinit values.
     */
    lateinit private var preference: AppPreference
    private lateinit var get_Acode: String

    private lateinit var get_datetime : String

    private lateinit var customer_id: String

    private lateinit var apiInterface: ApiInterface

    /**
     * The nine lists are parallel: index i of each holds one field of the same log entry. They are
     * only appended to, and one fetch runs per onCreate.
     */
    var get_planName = ArrayList<String>()
    var get_referralCode = ArrayList<String>()
    var get_paymentAmount = ArrayList<String>()
    var get_rebateAmount = ArrayList<String>()
    var get_startDate = ArrayList<String>()
    var get_endDate = ArrayList<String>()
    var get_status = ArrayList<String>()
    var get_txt1 = ArrayList<String>()
    var get_txt2 = ArrayList<String>()

    /**
     * Rebuilt from the parallel lists on each setup_logsData call and handed to the adapter.
     */
    private lateinit var newArrayList: ArrayList<certificate_logs>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_certificate_logs)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        findViewById<ImageView>(R.id.certificate_logs_btn_back).setOnClickListener {
            startActivity(Intent(this, CCO_main::class.java))
            finish()
        }

        findViewById<TextView>(R.id.purchase_btn).setOnClickListener {
            startActivity(Intent(this, CCO_packages::class.java))
            finish()
        }

        // The list is filled from the customer's package logs on the server.
        initCertificateLogs()

    }

    private fun initCertificateLogs(){

        // The client is built from the stored access code and datetime, so onCreate must load them
        // first.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        apiInterface.CCO_package_logs(customer_id).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Retrofit gives a null body for non-2xx replies, which only logs and leaves the
                // views as inflated.
                if (response.body() != null) {
                    try {
                        val string_resp = response.body()!!.string()
                        val jsonobj_data = JSONObject(string_resp)
                        Timber.d("Here Conversion logs  response123 --> $jsonobj_data")
                        // Only a "success" status is handled. Any other status string falls
                        // through the when, so nothing on screen changes.
                        val response_status = jsonobj_data["status"] as String
                        when (response_status) {
                            "success" -> {
                                val logs_array = jsonobj_data.getJSONArray("data")
                                val logs_text=logs_array.toString()
                                // Serialising the array and comparing it with "[]" means the same
                                // as the array having length zero. For example,
                                // {"status":"success","data":[]} takes this branch.
                                if(logs_text=="[]"){
                                    findViewById<RecyclerView>(R.id.recycleView_certificate_logs).visibility = View.GONE
                                    findViewById<TextView>(R.id.txt_certificate_empty).visibility = View.VISIBLE
                                }else {
                                    findViewById<RecyclerView>(R.id.recycleView_certificate_logs).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.txt_certificate_empty).visibility = View.GONE
                                    // Rows are appended to the lists, one per package log.
                                    for (i in 0 until logs_array.length()) {
                                        get_planName.add(logs_array.getJSONObject(i).getString("plan_name"))
                                        get_referralCode.add(logs_array.getJSONObject(i)
                                            .getString("referral_code"))
                                        get_paymentAmount.add(logs_array.getJSONObject(i)
                                            .getString("payment_amount"))
                                        get_rebateAmount.add(logs_array.getJSONObject(i)
                                            .getString("rebate_amount"))
                                        get_startDate.add(logs_array.getJSONObject(i).getString("start_date"))
                                        get_endDate.add(logs_array.getJSONObject(i).getString("end_date"))
                                        get_status.add(logs_array.getJSONObject(i).getString("status"))
                                        get_txt1.add(logs_array.getJSONObject(i).getString("txt_1"))
                                        get_txt2.add(logs_array.getJSONObject(i).getString("txt_2"))
                                    }

                                    // Each loop pass adds exactly one value to every list. Two
                                    // data objects therefore give nine lists of size 2 and two
                                    // rows.
                                    setup_logsData(get_planName, get_referralCode, get_paymentAmount, get_rebateAmount, get_startDate, get_endDate, get_status, get_txt1, get_txt2)
                                }
                            }
                        }
                    } catch (e: JSONException) {}
                    catch (e: IOException) {}
                } else {
                    Timber.d("response body NULL")
                }
            }
            // Network failures such as timeouts or refused connections are only logged. The list
            // stays hidden or empty.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {}
                else if (t is ConnectException){}
            }
        })
    }

    private fun setup_logsData(plan_name: ArrayList<String>, referral_code: ArrayList<String>, payment_amount: ArrayList<String>, rebate_amount: ArrayList<String>, start_date: ArrayList<String>, end_date: ArrayList<String>, status: ArrayList<String>, txt1: ArrayList<String>, txt2: ArrayList<String>){
        Timber.d("enter here withdrawal here -->")
        // The layout manager must be set before the adapter for rows to be laid out. Nested
        // scrolling is switched off so the list does not scroll inside a parent scroller.
        findViewById<RecyclerView>(R.id.recycleView_certificate_logs).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView_certificate_logs).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycleView_certificate_logs).isNestedScrollingEnabled = false
        newArrayList = arrayListOf<certificate_logs>()
        // The loop runs over referral_code's indices and reads the same index from the other eight
        // lists, so all nine lists must be the same length.
        for (i in referral_code.indices) {
            val logRecord = certificate_logs(
                plan_name[i],
                referral_code[i],
                payment_amount[i],
                rebate_amount[i],
                start_date[i],
                end_date[i],
                status[i],
                txt1[i],
                txt2[i]
            )
            newArrayList.add(logRecord)
        }
        findViewById<RecyclerView>(R.id.recycleView_certificate_logs).adapter = certificate_log_adapter(this, newArrayList)
    }

    // Removing the adapter recycles the rows, which cancels their countdown timers.
    override fun onDestroy() {
        // The adapter is detached while the activity's views still exist, before the superclass
        // teardown runs.
        findViewById<RecyclerView>(R.id.recycleView_certificate_logs).adapter = null
        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key returns to CCO_main and finishes this screen. Returning true consumes the
        // event, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this, CCO_main::class.java)
            startActivity(intent)
            finish()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
