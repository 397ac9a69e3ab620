/*
 * Shows the NFT marketplace screen: four Retrofit requests fetch categories, items, the wallet
 * balance and the cart count, and their JSON replies fill parallel string lists, RecyclerView
 * adapters and a few TextViews. The category chosen on entry comes in the "SelectedCategory"
 * extra, or defaults to "0" for all. It decides both where the category strip scrolls to and which
 * items are listed. The requests are enqueued independently, so their callbacks can finish in any
 * order, and only the item request drives the progress dialog. Every way out (bottom bar, cart,
 * balance, back key, error dialog) starts another activity and finishes this one.
 */
package com.example.mew.NFT

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.mew.MainActivity
import com.example.mew.Profile
import com.example.mew.R
import com.example.mew.Wallet_main
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.NFT_itemListAdapter
import com.example.mew.adapter.NFTcategoryAdapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.NFTcategory_items
import com.example.mew.base.NFTitemList_items
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class nft_main : BaseActivity() {



    /**
     * Source of the stored credentials read in onCreate, and where the wallet request saves the
     * fetched balance.
     */
    private lateinit var preference: AppPreference

    /**
     * Read once in onCreate; get_Acode and get_datetime are passed to ApiClient.getClient by every
     * request method, while customer_id goes to the wallet request as an Int and to the cart
     * request as text.
     */
    private lateinit var get_Acode :String
    private lateinit var get_datetime :String
    private lateinit var customer_id :String
    /**
     * Category id the screen is filtered to, where "0" means all; it is compared as text against
     * the ids in the JSON replies.
     */
    private lateinit var CheckSelectedCategory :String
    /**
     * Index in the server's category array whose id equals CheckSelectedCategory, counted without
     * the prepended All entry; it stays 0 when nothing matches.
     */
    private var recycleviewPosition : Int = 0


    /**
     * Parallel lists: entry k of each describes the same category, and entry 0 is the All entry
     * with id "0".
     */
    var get_NFT_category_id = ArrayList<String>()
    var get_NFT_category_name = ArrayList<String>()

    /**
     * Seven parallel lists filled in the same order, so index k across all of them describes one
     * item; setupNFTitemList reads them by a shared index and needs them all the same length.
     */
    var get_NFT_id = ArrayList<String>()
    var get_NFT_item_category_id = ArrayList<String>()
    var get_NFT_name = ArrayList<String>()
    var get_NFT_image = ArrayList<String>()
    var get_NFT_description = ArrayList<String>()
    var get_NFT_price = ArrayList<String>()
    var get_USDT_price = ArrayList<String>()


    /**
     * Row objects built from the parallel lists and handed to the adapters, rebuilt from scratch
     * on each setup call.
     */
    private lateinit var newArrayList_NFTCategory : ArrayList<NFTcategory_items>
    private lateinit var newArrayList_NFTitemList : ArrayList<NFTitemList_items>


    /**
     * Reassigned by every request method, so it holds whichever service was created last.
     */
    private lateinit var apiInterface: ApiInterface


    /**
     * CheckSelectedCategory has to be set before InitGUI, because the category and item callbacks
     * compare against it as soon as their replies arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_main)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")


        val extras = intent.extras
        if (extras == null) {
            Timber.d("response extras wala")
            CheckSelectedCategory = "0" //by default is selected ALL
        } else {
            Timber.d("response extras meron")
            // The id is wrapped in a string template, so it is stored as text and matched by
            // string equality against the JSON "id" and "category_id" values.
            var selected_CategoryID =   extras.getString("SelectedCategory")
            CheckSelectedCategory = "${selected_CategoryID}"

        }




        InitGUI()


        // Opens checkout and tells it through LAST_ACTIVITY which screen it came from; this screen
        // is finished and rebuilt on return.
        findViewById<RelativeLayout>(R.id.btn_cart_item).setOnClickListener {
            val intent = Intent(this, nft_checkOut::class.java)
            intent.putExtra("LAST_ACTIVITY", "NFT_MAIN")
            startActivity(intent)
            finish()

        }

        findViewById<LinearLayout>(R.id.btn_nft_balance).setOnClickListener {
            startActivity(Intent(this, Wallet_main::class.java))
            finish()
        }

    }





    /**
     * Starts the four requests and wires up the bottom bar. Each InitAPI method only enqueues a
     * call and returns, so the coroutine ends almost at once and the real results arrive later in
     * the Retrofit callbacks.
     */
    private  fun InitGUI() {
        //Load NFT categories, items, wallet balance and cart
        CoroutineScope(Dispatchers.Main).launch {
            // start the requests on the main thread, where showProgress can open its dialog
            async {
                InitAPI_NFT_category()
                InitAPI_NFT_itemList()
                InitAPI_displayWallet()
                InitAPI_cart_items()

            }.await()
        }



        // The NFT tab is marked as selected before the listener is attached, so this assignment
        // doesn't trigger navigation.
        findViewById<BottomNavigationView>(R.id.nft_bottom_navigation_view).selectedItemId = R.id.bottom_navigation_item_NFT
        findViewById<BottomNavigationView>(R.id.nft_bottom_navigation_view).setOnNavigationItemSelectedListener { item -> // navigate "when" user select a bottom navigation option
            when (item.getItemId()) {
                R.id.bottom_navigation_item_NFT -> {
                    initBottomNavigation("NFT")
                }
                R.id.bottom_navigation_item_home -> {
                    initBottomNavigation("HOME")
                }
                R.id.bottom_navigation_item_profile -> {
                    initBottomNavigation("PROFILE")
                }
                R.id.bottom_navigation_item_wallet -> {
                    initBottomNavigation("WALLET")
                }
            }
            // Returning true lets the tapped item show as selected.
            true
        }

    }


    //----------------------------- Bottom Navigation ---------------------------------------//
    private fun initBottomNavigation(target: String) {
        // Every target starts a fresh activity and finishes this one; "NFT" restarts this screen
        // without extras, so its category goes back to "0" (all).
        when (target) {
            "WALLET" -> {
                val i = Intent(this@nft_main, Wallet_main::class.java)
                startActivity(i)
                finish()
            }
            "NFT" -> {
                val i = Intent(this@nft_main, nft_main::class.java)
                startActivity(i)
                finish()
            }
            "HOME" -> {
                val i = Intent(this@nft_main, MainActivity::class.java)
                startActivity(i)
                finish()
            }
            "PROFILE" -> {
                val i = Intent(this@nft_main, Profile::class.java)
                startActivity(i)
                finish()
            }

        }
    }





    /**
     * Fetches the category list and builds the horizontal category strip, adding an All entry with
     * id "0" before the server's categories.
     */
    internal fun InitAPI_NFT_category() {
        // For Access Code
        val service = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        apiInterface = service

        val call = service.NFT_Category()

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                Timber.d("Here NFT_Category HTTP CODE -->" + response.code())

                if (response.body() == null) {
                    Timber.d("NFT_Category response body NULL")
                } else {
                    val mJson = response.body()!!.string()
                    val resp = JSONObject(mJson)
                    Timber.d("Here NFT_Category response --> $resp")

                    // The All entry is added on every reply with a body, before the status check,
                    // but the strip is only built when the status is "success".
                    get_NFT_category_id.add("0")
                    get_NFT_category_name.add("   All   ")

                    if (resp["status"] as String == "success") {
                        val data = resp["data"] as JSONArray
                        try {
                            for (i in 0 until data.length()) {
                                // Example: selection "7" and server ids ["3","7"] give
                                // recycleviewPosition 1, and the lists become ids ["0","3","7"]
                                // with names ["   All   ", …].
                                if (CheckSelectedCategory== data.getJSONObject(i).getString("id")) {
                                    recycleviewPosition = i
                                }
                                get_NFT_category_id.add(data.getJSONObject(i).getString("id"))
                                get_NFT_category_name.add(data.getJSONObject(i).getString("category_name"))
                            }

                            setupNFTcategory(get_NFT_category_id, get_NFT_category_name, recycleviewPosition)

                        } catch (e: JSONException) {
                        } catch (e: IOException) {
                        }

                    }
                }

            }

            // On failure the error is only logged and the category strip stays empty.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                } else {
                }

            }
        })


    }

    /**
     * Lays out a horizontal, non-nested-scrolling strip and gives each row its own id and name
     * plus the currently selected id.
     */
    private fun setupNFTcategory(get_NFT_category_id: ArrayList<String>,
                                 get_NFT_category_name: ArrayList<String>,
                                 recycleviewPosition: Int) {
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycleView_NFTcategory).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.recycleView_NFTcategory).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycleView_NFTcategory).isNestedScrollingEnabled = false
        // LinearLayoutManager keeps this pending position and applies it at the next layout, so it
        // can be set before the adapter is attached.
        findViewById<RecyclerView>(R.id.recycleView_NFTcategory).scrollToPosition(recycleviewPosition)


        newArrayList_NFTCategory = arrayListOf<NFTcategory_items>()
        for (i in get_NFT_category_id.indices) {
            val category_id = get_NFT_category_id[i] // get id
            val category_name = get_NFT_category_name[i] // get name

            val list_items = NFTcategory_items( category_id , category_name , CheckSelectedCategory )
            newArrayList_NFTCategory.add(list_items)
        }
        findViewById<RecyclerView>(R.id.recycleView_NFTcategory).adapter = NFTcategoryAdapter(this@nft_main, newArrayList_NFTCategory)
    }




    /**
     * Fetches every item, keeps those of the selected category (or all of them for "0"), and shows
     * them in a horizontal list; the progress dialog opened here is closed in both onResponse and
     * onFailure.
     */
    internal fun InitAPI_NFT_itemList() {
        showProgress()
        // For Access Code
        val service = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        apiInterface = service
        val call = service.NFT_itemList()
        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
              hideProgress()
                // Any HTTP code other than 200 leads to the error dialog in the else branch, whose
                // dismissal sends the user to Profile.
                if (response.code().toString() == "200") {
                    Timber.d("Here NFT_item HTTP CODE -->" + response.code())
                    val mJson = response.body()!!.string()
                    val resp = JSONObject(mJson)
                    Timber.d("Here NFTitem_response response --> $resp")
                    if (resp["status"] as String == "success") {

                        val data = resp["data"] as JSONArray

                        try {



                            // Example: selection "3" and item category_ids ["3","5","3"] add items
                            // 0 and 2; selection "0" adds all three through the else branch.
                            for (i in 0 until data.length()) {
                                Timber.d("SelectedCategory " +  CheckSelectedCategory)
                                Timber.d("optionCategory " + data.getJSONObject(i).getString("category_id"))

                                if(CheckSelectedCategory == data.getJSONObject(i).getString("category_id")){
                                    get_NFT_id.add(data.getJSONObject(i).getString("id"))
                                    get_NFT_item_category_id.add(data.getJSONObject(i).getString("category_id"))
                                    get_NFT_name.add(data.getJSONObject(i).getString("name"))
                                    get_NFT_image.add(data.getJSONObject(i).getString("image"))
                                    get_NFT_description.add(data.getJSONObject(i).getString("description"))
                                    get_NFT_price.add(data.getJSONObject(i).getString("price"))
                                    get_USDT_price.add( data.getJSONObject(i).getString("usdt_price"))
                                }
                                else if(CheckSelectedCategory == "0" || CheckSelectedCategory.toInt() == 0) {
                                    get_NFT_id.add(data.getJSONObject(i).getString("id"))
                                    get_NFT_item_category_id.add(data.getJSONObject(i).getString("category_id"))
                                    get_NFT_name.add(data.getJSONObject(i).getString("name"))
                                    get_NFT_image.add(data.getJSONObject(i).getString("image"))
                                    get_NFT_description.add(data.getJSONObject(i).getString("description"))
                                    get_NFT_price.add(data.getJSONObject(i).getString("price"))
                                    get_USDT_price.add( data.getJSONObject(i).getString("usdt_price"))
                                }

                            }

                            setupNFTitemList(get_NFT_id,get_NFT_item_category_id, get_NFT_name, get_NFT_image, get_NFT_description, get_NFT_price, get_USDT_price)

                        } catch (e: JSONException) {
                        } catch (e: IOException) {
                        }


                    }
                    else{
                        //No Item Found
                        findViewById<TextView>(R.id.txt_noNFT_Items).visibility = View.VISIBLE
                        // A non-"success" status shows the empty message in place of the list.
                        findViewById<RecyclerView>(R.id.NFT_itemList_recycleView).visibility =View.GONE

                    }


                } else {
                    // The tag "tag_button_report_error" is the one onDialogDismiss checks to call
                    // intentProfile.
                    showDialog_main2("","tag_button_report_error",true,"ErrorCode: ${response.code()}","Please contact customer service","","Okay")

                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                } else {
                }

            }
        })


    }

    /**
     * Builds one NFTitemList_items per index from the seven parallel lists, in the order the items
     * were kept, and attaches a new adapter.
     */
    private fun setupNFTitemList(get_NFT_id: ArrayList<String>,
                                 get_NFT_item_category_id: ArrayList<String>,
                                 get_NFT_name: ArrayList<String>,
                                 get_NFT_image: ArrayList<String>,
                                 get_NFT_description: ArrayList<String>,
                                 get_NFT_price: ArrayList<String>,
                                 get_USDT_price: ArrayList<String>

    ) {
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.NFT_itemList_recycleView).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.NFT_itemList_recycleView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.NFT_itemList_recycleView).isNestedScrollingEnabled = false

        newArrayList_NFTitemList = arrayListOf<NFTitemList_items>()
        for (i in get_NFT_id.indices) {

            val list_items = NFTitemList_items( get_NFT_id[i] ,
                                                get_NFT_item_category_id[i] ,
                                                get_NFT_name[i] ,
                                                get_NFT_image[i] ,
                                                get_NFT_description[i] ,
                                                get_NFT_price[i],
                                                get_USDT_price[i])
            newArrayList_NFTitemList.add(list_items)
        }
        findViewById<RecyclerView>(R.id.NFT_itemList_recycleView).adapter = NFT_itemListAdapter(this@nft_main, newArrayList_NFTitemList)

    }


    /**
     * Fetches the customer's wallet, saves edc_balance under CUSTOMER_TOTAL_BALANCE in
     * preferences, and shows it on the balance button.
     */
    internal fun InitAPI_displayWallet() {
        // For Access Code
        val service = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        apiInterface = service

        val call = service.Wallet_data(customer_id.toInt())

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                if (response.body() == null) {
                    Timber.d("response body NULL")
                } else {
                    val mJson = response.body()!!.string()
                    val resp = JSONObject(mJson)
                    Timber.d("Here wallet data response --> $resp")

                    try {
                        if (resp["status"] as String == "success") {
                            // toString lets edc_balance display whether the JSON holds it as a
                            // number or as a string.
                            var get_EDC_balance = resp.getJSONObject("data").get("edc_balance").toString()
                            preference.putString("CUSTOMER_TOTAL_BALANCE", get_EDC_balance)
                            findViewById<TextView>(R.id.txt_nft_balance).text = get_EDC_balance
                        }
                    } catch (e: JSONException) {
                    }catch (e: IOException) {
                    }
                }


            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                } else {
                }

            }
        })
    }


    /**
     * Fetches the cart and shows how many purchased items it holds on the cart badge, or hides the
     * badge when the status isn't "success".
     */
    internal fun InitAPI_cart_items() {
        // For Access Code
        val service = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        apiInterface = service

        val call = service.cartItem(customer_id)

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                if (response.body() == null) {
                    Timber.d("NFT cart response body NULL")
                } else {
                val mJson = response.body()!!.string()
                val resp = JSONObject(mJson)
                try {
                    if (resp["status"] as String == "success") {
                        findViewById<TextView>(R.id.txt_cart_item_number).visibility = View.VISIBLE

                        val cart_data = resp["cart_data"] as JSONArray
                        // The badge is overwritten on each pass, so it ends up with the count from
                        // the last cart entry. Example: entries holding 2 and 3 items show "3". An
                        // empty cart_data leaves the badge visible with its previous text.
                        for (i in 0 until cart_data.length()){
                            val item = cart_data.getJSONObject(i)
                            val nft_purchased_item_data = item.getJSONArray("nft_purchased_item_data")
                            findViewById<TextView>(R.id.txt_cart_item_number).text = nft_purchased_item_data.length().toString()

                        }

                    } else {
                        // hide the cart item counter

                        findViewById<TextView>(R.id.txt_cart_item_number).visibility = View.GONE

                    }
                } catch (e: JSONException) {
                }catch (e: IOException) {
                }

                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                } else {
                }

            }
        })



    }





    /**
     * Handles dialogs opened by this screen: "tag_button_back" does nothing, and
     * "tag_button_report_error" (from the item list error dialog) leads to Profile.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {

        if(requestTag == "tag_button_back"){
        } else if(requestTag == "tag_button_report_error"){
            intentProfile()

        }
    }

    /**
     * Opens Profile and finishes this screen, so going back from Profile doesn't return here.
     */
    private fun intentProfile() {
        startActivity(Intent(this@nft_main, Profile::class.java)  )
        finish()
    }


    /**
     * On release of the back key, opens MainActivity and finishes this screen, returning true so
     * the default back handling doesn't run; other keys use the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this@nft_main, MainActivity::class.java))
            finish()
            true
        } else super.onKeyUp(keyCode, event)
    }


}
