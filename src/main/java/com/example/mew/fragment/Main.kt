/*
 * Home screen fragment that first shows the name, referral code, balances and announcements cached
 * in AppPreference, then refreshes them through two chains of Retrofit calls that both start in
 * onViewCreated. One chain runs profile, then referral code, then the total-balance wallet, then
 * announcements. The other runs the USDT balance, then the USDT wallet address, then the points
 * balance. Each step starts the next one only when its reply is HTTP 200 with status "success",
 * and it writes to preferences and the view only when the cached value is empty or different. Menu
 * taps are not handled here: each one publishes an RxBus EventMainActivity with code 1001 and a
 * service key for the host activity.
 */
package com.example.mew.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.announcementAdapter_homepage
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.news
import com.facebook.shimmer.ShimmerFrameLayout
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
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

/**
 * Holds the views bound in initGUI, the session strings read from preferences, and the
 * announcement lists that the network callbacks fill. The callbacks change these views directly.
 */
class Main : Fragment(R.layout.fragment_main) {
    /**
     * Session values saved at login. The access code and datetime build each ApiClient.
     * customer_id is sent as an Int to the profile, referral and wallet endpoints and as a String
     * to the USDT and points endpoints.
     */
    private lateinit var  get_Acode : String
    private lateinit var  get_datetime: String
    private lateinit var  customer_id: String
    private lateinit var  user_name : TextView
    private lateinit var  apiInterface: ApiInterface
    private lateinit var  preference : AppPreference
    private lateinit var  recycleView_home : RecyclerView
    /**
     * Rebuilt from scratch on each setupAnnouncementData call and given to a new adapter, so no
     * rows carry over between renders.
     */
    private lateinit var  newArrayList : ArrayList<news>
    private lateinit var  Refferal_id : TextView
    private lateinit var  btn_wallet: LinearLayout
    private lateinit var  btn_staking: LinearLayout
    private lateinit var  btn_view_more : TextView
    private lateinit var  btn_withdraw: LinearLayout
    private lateinit var  btn_conversion: LinearLayout
    private lateinit var  textview_usdt_balance : TextView
    private lateinit var  textview_edpoints_balance : TextView
    private lateinit var  textview_total_balance : TextView
    private lateinit var  baseActivity: BaseActivity
    private lateinit var  btn_transfer: LinearLayout
    private lateinit var  main_button_profile_setting: LinearLayout
    private lateinit var  top_announcement: LinearLayout
    private lateinit var  btn_help: LinearLayout
    private lateinit var  fragment_home_no_data : LinearLayout
    private lateinit var  shimmer_layout: ShimmerFrameLayout
    private lateinit var  btn_deposit : LinearLayout
    private lateinit var  btn_transact_details : TextView
    private lateinit var  btn_bind_eda : TextView

    //arraylist for api
    var get_title = ArrayList<String>()
    /**
     * Each list holds one value per accepted announcement at the same index, so all seven stay the
     * same length. They belong to the fragment instance and not to its view, so they outlive a
     * destroyed view and onViewCreated can redraw from them before the fetch returns.
     */
    var get_content = ArrayList<String>()
    var get_event_date = ArrayList<String>()
    var get_image_link = ArrayList<String>()
    var get_status = ArrayList<String>()
    var get_country_list = ArrayList<String>()
    var get_event_expiry = ArrayList<String>()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Preferences act as the cache: every value shown below comes from here before any request
        // returns.
        preference = AppPreference.getInstance(requireActivity())

        //get session after login
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")


        // The host must be a BaseActivity, or this cast throws. Its showProgress and hideProgress
        // bracket the profile chain.
        baseActivity = activity as BaseActivity
        // The views used in the rest of this method and by every callback are bound only inside
        // initGUI, which runs here when the user-visible hint is set.
        if (getUserVisibleHint()){
            initGUI(view)
        }

        // A non-empty cached value is shown at once. The matching network step later overwrites it
        // only if the server returns a different value.
        if (preference.getString("NAME","").length > 0) {
            user_name.setText(preference.getString("NAME"))
        }

        if (preference.getString("REFERRAL_CODE","").length >0) {
            Refferal_id.setText("REF: " + preference.getString("REFERRAL_CODE"))
        }


        if (preference.getString("CUSTOMER_TOTAL_BALANCE", "").length > 0) {
            textview_total_balance.setText(preference.getString("CUSTOMER_TOTAL_BALANCE"))
        }

        if (preference.getString("CUSTOMER_USDT_BALANCE", "").length > 0) {
            textview_usdt_balance.setText(preference.getString("CUSTOMER_USDT_BALANCE"))
        }

        // A cached points balance means an account was bound earlier, so the balance is shown and
        // the bind button hidden. Otherwise the bind button is offered until getEdpointBalance
        // reports success.
        if (preference.getString("CUSTOMER_EDPOINTS_BALANCE", "").length > 0) {
            textview_edpoints_balance.visibility = View.VISIBLE
            btn_bind_eda.visibility = View.GONE
            textview_edpoints_balance.setText(preference.getString("CUSTOMER_EDPOINTS_BALANCE"))
        }
        else{
            textview_edpoints_balance.visibility = View.GONE
            btn_bind_eda.visibility = View.VISIBLE
        }



        // Clearing the stored count makes the first accepted entry in initAPIannouncement
        // trigger a render (in place of rows from an earlier view).
        preference.putString("title_count","")

        // A fragment instance that kept its lists from an earlier fetch shows those announcements
        // at once. With empty lists, the shimmer placeholder runs until initAPIannouncement
        // renders rows or shows the empty state.
        if (get_title.size>0){
            shimmer_layout.visibility = View.INVISIBLE
            btn_view_more.visibility = View.VISIBLE
            setupAnnouncementData(get_image_link,get_event_date,get_title,get_content,get_status,get_event_expiry)
        }
        else{
            btn_view_more.visibility = View.INVISIBLE
            shimmer_layout.visibility = View.VISIBLE
            shimmer_layout.startShimmer()
        }

        // The two chains run independently and their replies may arrive in any order, since they
        // use separate views and preference keys. The announcement step reads
        // CUSTOMER_COUNTRYCODE, which the profile step writes earlier in the same chain.
        InitAPIProfile()
        getUsdtBalance()
    }


    /**
     * Binds every view field and wires each menu button to an RxBus event. A null view leaves all
     * fields unbound and only logs.
     */
    private fun initGUI(view: View?) {
        if (view != null) {
            main_button_profile_setting = view.findViewById<View>(R.id.main_button_profile_setting) as LinearLayout
            top_announcement = view.findViewById<View>(R.id.top_announcement) as LinearLayout
            btn_wallet = view.findViewById<View>(R.id.main_button_wallet) as LinearLayout
            btn_withdraw = view.findViewById<View>(R.id.main_button_withdraw) as LinearLayout
            btn_view_more = view.findViewById<View>(R.id.view_all_announcement) as TextView
            btn_conversion = view.findViewById<View>(R.id.main_button_convension) as LinearLayout
            btn_staking = view.findViewById<View>(R.id.main_button_Staking) as LinearLayout
            btn_deposit = view.findViewById<View>(R.id.main_button_Deposit) as LinearLayout
            btn_transfer =  view.findViewById<View>(R.id.main_button_transfer) as  LinearLayout
            btn_transact_details = view.findViewById<View>(R.id.btn_transact_details) as  TextView


            Refferal_id = view.findViewById<View>(com.ed2e.mew.R.id.Refferal_id) as TextView
            user_name = view.findViewById<View>(R.id.user_name) as TextView
            recycleView_home = view.findViewById<View>(com.ed2e.mew.R.id.recycleView_home) as RecyclerView
            textview_total_balance  = view.findViewById<View>(R.id.textview_total_balance) as TextView
            textview_usdt_balance  = view.findViewById<View>(R.id.textview_usdt_balance) as TextView
            textview_edpoints_balance  = view.findViewById<View>(R.id.textview_edpoints_balance) as TextView
            btn_bind_eda  = view.findViewById<View>(R.id.btn_bind_eda) as TextView


            fragment_home_no_data = view.findViewById<View>(R.id.fragment_home_no_data) as LinearLayout
            shimmer_layout = view.findViewById<View>(R.id.shimmer_layout) as ShimmerFrameLayout



            // Each tap publishes EventMainActivity with code 1001 and a key naming the target. The
            // top banner and the view-more link send the same ANNOUNCEMENT_SERVICE key.
            top_announcement.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"ANNOUNCEMENT_SERVICE"))
            }

            btn_deposit.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"DEPOSIT_SERVICE"))
            }


            btn_wallet.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"WALLET_SERVICE"))
            }

            btn_view_more.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"ANNOUNCEMENT_SERVICE"))
            }

            btn_staking.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"STAKING_SERVICE"))
            }

            btn_withdraw.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"WITHDRAW_SERVICE"))
            }

            btn_conversion.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"CONVERSION_SERVICE"))


            }

            // Visible in place of the points balance when no bound account is known; its tap sends
            // BIND_EDA_SWITCH.
            btn_bind_eda.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"BIND_EDA_SWITCH"))


            }

            btn_transfer.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"TRANSFER_SERVICE"))
            }



            btn_transact_details.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001,"TRANSACT_SERVICE"))
            }
        }
        else {
            Timber.d("Triggered no profile_settings")
        }
    }

    /**
     * Second step of the profile chain. It fetches the referral code, caches it and shows it as
     * "REF: code" only when the code is new or changed, then starts displayWallet. A non-success
     * or non-200 reply hides the progress indicator and ends the chain.
     */
    private fun InitReferralcodeAPI()
    {
        //API call to get all refferal code
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        // customer_id must parse as an Int. toInt throws on a non-numeric value before any request
        // is made.
        var call : Call<ResponseBody> = apiInterface.Referral_code((customer_id).toInt())
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // takes the else branch.
                if (response.code().toString() == "200"){
                    // string() consumes the body, so it is parsed straight into a JSONObject and
                    // not read again.
                    val jobj = JSONObject(response.body()!!.string())
                    Timber.d("Here referral response --> $jobj")
                    // The cast requires "status" to be a JSON string.
                    val status = jobj["status"] as String
                    if (status == "success"){
                        val get_referral = jobj.getJSONObject("data")
                        val referralcode: String = get_referral["referral_code"].toString()
                        if (preference.getString("REFERRAL_CODE","").length == 0){
                            preference.putString("REFERRAL_CODE",referralcode)
                            Refferal_id.setText("REF: $referralcode")
                        }
                        else{
                            // Example: with "AB12" cached, a reply of "AB12" leaves the preference
                            // and the text alone, while "CD34" overwrites both.
                            if (referralcode!= preference.getString("REFERRAL_CODE")){
                                preference.putString("REFERRAL_CODE",referralcode)
                                Refferal_id.setText("REF: $referralcode")
                            }
                        }
                        displayWallet()
                    }
                    else {
                        baseActivity.hideProgress()
                    }
                }
                else {
                    baseActivity.hideProgress()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                baseActivity.hideProgress()
                // A transport failure ends the chain here, so the wallet total and announcements
                // are not loaded in this view.
                Timber.d("Access code fail here --> : %s", t.message )
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })
        //API call end
    }

    /**
     * First step of the profile chain. The progress indicator is shown only when no name is
     * cached, so with a cached name the refresh runs without it. A later step or failure path
     * hides it.
     */
    private fun InitAPIProfile()
    {
        if (preference.getString("NAME","").length == 0){
            baseActivity.showProgress()
        }
        //Profile API start here
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        var call : Call<ResponseBody> = apiInterface.Profile_data(customer_id.toInt())
        Timber.d("customer --> : %s", customer_id )
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.code().toString() == "200") {
                    val jobj = JSONObject(response.body()!!.string())
                    Timber.d("profile_responsehere --> : %s", jobj)

                    val status = jobj["status"] as String
                    if (status == "success") {
                        val details = jobj.getJSONObject("data")
                        val full_name: String = details["name"].toString()
                        // country_data must be an object with string fields country_code and
                        // country_name. The code is stored before the chain reaches
                        // initAPIannouncement, which filters announcements by it.
                        val country_data = details.getJSONObject("country_data")
                        val country_code: String = country_data["country_code"] as String
                        val country_name: String = country_data["country_name"] as String


                        //store country data
                        preference.putString("CUSTOMER_COUNTRYCODE", country_code)
                        preference.putString("CUSTOMER_COUNTRYNAME", country_name)


                        if (preference.getString("NAME", "").length == 0) {
                            preference.putString("NAME", full_name)
                            user_name.setText(full_name)
                        } else {
                            if (full_name != preference.getString("NAME")) {
                                preference.putString("NAME", full_name)
                                user_name.setText(full_name)
                            }
                        }

                        // The chain goes on only after the name and country are stored.
                        InitReferralcodeAPI()
                    } else {
                        baseActivity.hideProgress()
                        val message = jobj["message"] as String
                    }
                }
                else {
                    // A non-200 profile reply ends the whole chain, so the referral code, wallet
                    // total and announcements stay at their cached values.
                    baseActivity.hideProgress()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                baseActivity.hideProgress()
                Timber.d("Access code fail here --> : %s", t.message )
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })

    }

    /**
     * Last step of the profile chain and the one that hides the progress indicator on a normal
     * run. New list instances replace the fields, so entries from an earlier fetch are dropped
     * before the new ones are added.
     */
    private fun initAPIannouncement()
    {
        get_title = ArrayList()
        get_content = ArrayList()
        get_event_date = ArrayList()
        get_image_link = ArrayList()
        get_status = ArrayList()
        get_country_list = ArrayList()
        get_event_expiry = ArrayList()

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        var call : Call<ResponseBody> = apiInterface.getAnnouncement()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                baseActivity.hideProgress()
                if (response.code().toString() == "200"){
                    val responseString: String = response.body()!!.string()
                    // The first non-blank character sets the shape of the reply: '[' is read as a
                    // list of announcements and '{' as having none.
                    if (responseString.trim()[0] == '['){
                        //get announcement list here
                        try {
                            val jsonArray = JSONArray(responseString)
                            Timber.d("Country List here --> : %s", jsonArray)
                            // Only the first 10 entries are examined: a 25-entry array gives
                            // length 10 and a 4-entry array gives 4. Skipped entries still count
                            // toward the 10.
                            var length = 10
                            if (jsonArray.length() <=10){
                                length = jsonArray.length()
                            }
                            for (i in 0 until length){
                                //skip inactive announcements
                                val ads_status= jsonArray.getJSONObject(i).getString("ads_status")
                                // An entry whose status is 0 is skipped. Because toInt runs first,
                                // the status text must be numeric.
                                if (ads_status.toInt() == 0 || ads_status == "0"){
                                    continue
                                }
                                //skip announcements not meant for the customer's country
                                val announcement_countries= jsonArray.getJSONObject(i).getString("country_list")
                                val my_country= preference.getString("CUSTOMER_COUNTRYCODE")
                                // This is a substring test on the raw country_list text; for
                                // example, "PH,SG" contains "SG", so a customer with code SG gets
                                // that entry.
                                if (!announcement_countries.contains(my_country.toString())) {
                                    continue
                                }

                                // All seven lists grow together, so index i refers to the same
                                // announcement in every list.
                                get_title.add(jsonArray.getJSONObject(i).getString("title"))
                                get_content.add(jsonArray.getJSONObject(i).getString("content"))
                                get_status.add(jsonArray.getJSONObject(i).getString("ads_status"))
                                get_event_date.add(jsonArray.getJSONObject(i).getString("event_date"))
                                get_event_expiry.add(jsonArray.getJSONObject(i).getString("expiry_date"))
                                get_image_link.add(jsonArray.getJSONObject(i).getString("image"))
                                get_country_list.add(jsonArray.getJSONObject(i).getString("country_list"))


                                //check if got has change
                                val title_count = get_title.size
                                val get_titlecount= preference.getString("title_count","")
                                // An empty "title_count" means nothing has been rendered yet in
                                // this view. onViewCreated clears it for every new view, so the
                                // first accepted entry always triggers a render.
                                if (get_titlecount.length == 0){
                                    preference.putString("title_count",title_count.toString())
                                    setupAnnouncementData(get_image_link,get_event_date,get_title,get_content,get_status,get_event_expiry)
                                }
                                else {
                                    if (title_count != get_titlecount.toInt()){
                                        preference.putString("title_count",title_count.toString())
                                        setupAnnouncementData(get_image_link,get_event_date,get_title,get_content,get_status,get_event_expiry)
                                    }
                                }
                            }
                            // no entry is active for this country: the empty-state layout as for '{'
                            if (get_title.size == 0){
                                shimmer_layout.stopShimmer()
                                shimmer_layout.visibility = View.INVISIBLE
                                recycleView_home.visibility= View.INVISIBLE
                                fragment_home_no_data.visibility = View.VISIBLE
                                btn_view_more.visibility = View.INVISIBLE
                            }
                        }
                        catch (e: JSONException) {
                        } catch (e: IOException) {
                        }
                    }
                    else if (responseString.trim()[0] == '{'){
                        // An object reply shows the empty-state layout instead of the list.
                        // Progress was already hidden at the top of onResponse.
                        shimmer_layout.stopShimmer()
                        shimmer_layout.visibility = View.INVISIBLE
                        recycleView_home.visibility= View.INVISIBLE
                        fragment_home_no_data.visibility = View.VISIBLE
                        btn_view_more.visibility = View.INVISIBLE
                    }
                }
            }

            // A transport failure leaves the shimmer or any rows already shown as they were.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                baseActivity.hideProgress()
                Timber.d("Access code fail here --> : %s", t.message )
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })
    }

    /**
     * The parameters are passed in the order image, date, title, content, status, expiry. They
     * bind by position to get_imageLink, content_date, content_title, and so on, in the order of
     * the news fields they fill.
     */
    private fun setupAnnouncementData(
        get_imageLink:ArrayList<String>,
        content_date:ArrayList<String>,
        content_title:ArrayList<String>,
        content_description:ArrayList<String>,
        content_status:ArrayList<String>,
        content_expiry:ArrayList<String>)
    {
        // Can run several times per fetch; each call sets up the layout manager, rows and adapter
        // again from the start.
        btn_view_more.visibility = View.VISIBLE
        shimmer_layout.stopShimmer()
        shimmer_layout.visibility = View.INVISIBLE
        recycleView_home.visibility= View.VISIBLE
        //adding the recycler
        recycleView_home.layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        recycleView_home.setHasFixedSize(true)
        recycleView_home.setNestedScrollingEnabled(false);
        //define arraylist object here
        newArrayList = arrayListOf<news>()


        //here add for loop to arraylist the recycler content
        var title_count = get_title.size
        for (i in 0 until title_count) {
            val news = news(
                get_imageLink[i],
                content_date[i],
                content_title[i],
                content_description[i],
                content_status[i],
                content_expiry[i]
            )
            newArrayList.add(news)
        }

        //Adding the Adapter

        val adapter_homepage = context?.let { announcementAdapter_homepage(it, newArrayList) }
        recycleView_home.adapter = adapter_homepage
    }

    /**
     * Third step of the profile chain. It caches and shows the total balance from edc_balance,
     * then starts initAPIannouncement. An empty balance shows "00.00" without touching the cache.
     * A non-success or non-200 reply shows "00.00", hides progress and ends the chain.
     */
    private fun displayWallet()
    {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        var call : Call<ResponseBody> = apiInterface.Wallet_data((customer_id).toInt())
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.code().toString() == "200"){
                    val jobj = JSONObject(response.body()!!.string())
                    Timber.d("Here wallet data response --> $jobj")
                    val status = jobj["status"] as String
                    if (status == "success"){
                        val get_detail = jobj.getJSONObject("data")
                        val edc_balance: String = get_detail["edc_balance"].toString()
                        if (edc_balance.length >0){
                            if (preference.getString("CUSTOMER_TOTAL_BALANCE","").length == 0){
                                preference.putString("CUSTOMER_TOTAL_BALANCE",edc_balance)
                                textview_total_balance.setText(edc_balance)
                            }
                            else{
                                if (edc_balance!= preference.getString("CUSTOMER_TOTAL_BALANCE")){
                                    preference.putString("CUSTOMER_TOTAL_BALANCE",edc_balance)
                                    textview_total_balance.setText(edc_balance)
                                }
                            }
                        }
                        else{
                            textview_total_balance.setText("00.00")
                        }

                      // Announcements load only after the wallet step succeeds, so a wallet
                      // failure in a view with no stored lists leaves the shimmer running.
                      initAPIannouncement()
                    }
                    else {
                        baseActivity.hideProgress()
                        textview_total_balance.setText("00.00")
                    }
                }
                else {
                    baseActivity.hideProgress()
                    textview_total_balance.setText("00.00")
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                baseActivity.hideProgress()
                Timber.d("Access code fail here --> : %s", t.message )
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })
    }

    /**
     * Start of the second chain, which never shows or hides the progress indicator. An empty
     * balance stores "0.00" but displays "00.00", so the next onViewCreated shows "0.00" from the
     * cache.
     */
    private fun getUsdtBalance()
    {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        var call : Call<ResponseBody> = apiInterface.USDT_wallet_balance(customer_id)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.code().toString() == "200") {
                    val jobj = JSONObject(response.body()!!.string())
                    Timber.d("Here wallet data response --> $jobj")
                    val status = jobj["status"] as String
                    if (status == "success") {
                        val get_detail = jobj.getJSONObject("data")
                        val usdt_balance: String = get_detail["usdt_balance"].toString()
                        if (usdt_balance.length > 0) {
                            if (preference.getString("CUSTOMER_USDT_BALANCE", "").length == 0) {
                                preference.putString("CUSTOMER_USDT_BALANCE", usdt_balance)
                                textview_usdt_balance.setText(usdt_balance)
                            } else {
                                if (usdt_balance != preference.getString("CUSTOMER_USDT_BALANCE")) {
                                    preference.putString("CUSTOMER_USDT_BALANCE", usdt_balance)
                                    textview_usdt_balance.setText(usdt_balance)
                                }
                            }
                        } else {
                            preference.putString("CUSTOMER_USDT_BALANCE", "0.00")
                            textview_usdt_balance.setText("00.00")
                        }

                        // Only a successful balance reply moves on to the wallet address.
                        getUsdtWalletAddress()
                    } else {
                        preference.putString("CUSTOMER_USDT_BALANCE", "0.00")
                        textview_usdt_balance.setText("00.00")
                    }
                }
                else{
                    // A non-200 reply changes only the text; the cached balance stays for the next
                    // view.
                    textview_usdt_balance.setText("00.00")
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message )
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })

        //end usdt balance
    }

    /**
     * Caches the USDT wallet address in preferences without showing it here, then starts the
     * points balance. Any other status or HTTP code ends the second chain without changing the
     * view.
     */
    private fun getUsdtWalletAddress()
    {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        var call : Call<ResponseBody> = apiInterface.USDT_wallet_address(customer_id)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.code().toString() == "200") {
                    val jobj = JSONObject(response.body()!!.string())
                    Timber.d("Here wallet data response --> $jobj")
                    val status = jobj["status"] as String
                    if (status == "success") {
                        val get_detail = jobj.getJSONObject("data")
                        val wallet_address: String = get_detail["wallet_address"].toString()
                        if (wallet_address.length > 0) {
                            if (preference.getString("USDT_WALLET_ADDRESS", "").length == 0) {
                                preference.putString("USDT_WALLET_ADDRESS", wallet_address)
                            } else {
                                if (wallet_address != preference.getString("USDT_WALLET_ADDRESS")) {
                                    preference.putString("USDT_WALLET_ADDRESS", wallet_address)
                                }
                            }
                        } else {
                            // An empty address clears the cache, so no earlier address stays
                            // stored.
                            preference.putString("USDT_WALLET_ADDRESS", "")
                        }
                        getEdpointBalance()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message )
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })

        //end usdt wallet address
    }

    /**
     * Final step of the second chain. Its reply decides whether the points balance or the bind
     * button is shown, replacing the choice onViewCreated made from the cache.
     */
    private fun getEdpointBalance()
    {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        var call : Call<ResponseBody> = apiInterface.Edpoints_wallet_balance(customer_id)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.code().toString() == "200") {
                    val jobj = JSONObject(response.body()!!.string())
                    Timber.d("Here wallet data response --> $jobj")
                    val status = jobj["status"] as String
                    if (status == "success") {
                        val get_detail = jobj.getJSONObject("data")
                        val edpoints_balance: String = get_detail["edpoints_balance"].toString()
                        // A success reply counts as a bound account whatever the balance is.
                        btn_bind_eda.visibility = View.GONE
                        textview_edpoints_balance.visibility = View.VISIBLE
                        if (edpoints_balance.length > 0) {
                            if (preference.getString("CUSTOMER_EDPOINTS_BALANCE", "").length == 0) {
                                preference.putString("CUSTOMER_EDPOINTS_BALANCE", edpoints_balance)
                                textview_edpoints_balance.setText(edpoints_balance)
                            } else {
                                if (edpoints_balance != preference.getString("CUSTOMER_EDPOINTS_BALANCE")) {
                                    preference.putString("CUSTOMER_EDPOINTS_BALANCE", edpoints_balance)
                                    textview_edpoints_balance.setText(edpoints_balance)
                                }
                            }
                        } else {
                            // The cache is cleared while "0.00" is shown, so the next
                            // onViewCreated finds it empty and starts with the bind button until
                            // this reply arrives again.
                            preference.putString("CUSTOMER_EDPOINTS_BALANCE", "")
                            textview_edpoints_balance.setText("0.00")
                        }
                        // Records the bound state in preferences; the non-success branch clears
                        // it.
                        preference.putString("BIND_EDA_STATUS", "yes")

                    }
                    else {
                        // A non-success status is treated as unbound. A non-200 code or a
                        // transport failure leaves the views as onViewCreated set them.
                        preference.putString("BIND_EDA_STATUS", "")
                        btn_bind_eda.visibility = View.VISIBLE
                        textview_edpoints_balance.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message )
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })

        //end edpoints balance
    }
}
