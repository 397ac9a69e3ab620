/*
 * Shows the signed-in customer's NFT cart with EDC and USD totals, then passes the EDC total and
 * the item ids to the MetaMask entry screen. onCreate reads the access code, timestamp and
 * customer id from preferences and keeps the product extras for the way back. It then starts a
 * chain of async calls: the EDC rate request, then either a removal of the item named in the
 * RemoveCartItemID extra followed by a cart load, or a cart load on its own. The cart load fills
 * five parallel lists and the totals, and setupNFT_cartItems turns them into rows. The on-screen
 * back button and the hardware Back key both return to the product info screen or the NFT main
 * screen.
 */
package com.example.mew.NFT

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.NFT_cartItems_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.NFT_Cart_items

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

class nft_checkOut : BaseActivity() {

    /**
     * Running sum of item prices in EDC, added to for each item in cart entries with status "0".
     * It is shown on screen and sent as total_amount on confirm.
     */
    private var totalAmount: Double =0.00
    /**
     * Running USD sum, built from each item's price multiplied by usdtRate.
     */
    private var totalUSDTAmount = 0.00
    /**
     * Holds the length of the purchased-item array of the last matching cart entry processed, not
     * a sum across entries. It chooses between "item" and "items" in the subtotal label.
     */
    private var totalItems = 0
    /**
     * Rate text taken from data.rate in the rate response and passed into every cart row. It is
     * lateinit, so reading it before the rate call succeeds throws.
     */
    private lateinit var usdtRate: String
    private lateinit var newArrayList_CARTitemList: ArrayList<NFT_Cart_items>

    // shared preferences
    private lateinit var preference: AppPreference
    /**
     * These are read with !! in onCreate, so a missing preference crashes the screen at start. The
     * access code and timestamp build the API client, and the customer id selects the cart.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String

    /**
     * Reassigned with a freshly built client before each request.
     */
    private lateinit var apiInterface: ApiInterface

    /**
     * Five parallel lists: index i in each one describes the same purchased item, in response
     * order. They are only appended to and are never cleared here.
     */
    var get_NFT_id = ArrayList<String>()
    var get_NFT_cart_name = ArrayList<String>()
    var get_NFT_cart_price = ArrayList<String>()
    var get_NFT_cart_item_id = ArrayList<String>()
    var get_NFT_cart_image = ArrayList<String>()


    /**
     * Only the value "CHAR_INFO" leads back to the product info screen; any other value opens the
     * NFT main screen.
     */
    private var last_activity = ""
    /**
     * Product fields copied from the extras only so they can be sent back to nft_char_info. They
     * stay unset when the screen opens without extras.
     */
    private lateinit var id : String
    private lateinit var categoryID : String
    private lateinit var Name : String
    private lateinit var imageLink : String
    private lateinit var Description : String
    private lateinit var usdtPrice : String
    private lateinit var Price : String
    /**
     * One JSON string per cart item, such as {"id":7}. The whole list is sent to the next screen
     * as a single string.
     */
    var item_id_list = ArrayList<String>()
    var item_object: JSONObject = JSONObject()



    /**
     * Loads credentials, reads the navigation extras, starts the rate call and wires the back and
     * confirm buttons. Confirm can be pressed before the cart loads; in that case it sends 0.0 and
     * an empty id list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_check_out)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")!!
        get_datetime = preference.getString("DATETIME")!!
        customer_id = preference.getString("CUSTOMER_ID")!!

        var extras : Bundle? = intent.extras
        if (extras == null) {
            Timber.d("checkout response extras$extras")
        }else{
            // These fields are only set when extras exist; without extras, last_activity stays empty
            // and going back opens the NFT main screen. The templates turn a missing extra into the
            // text "null".
            last_activity = "${extras.getString("LAST_ACTIVITY")}"

            id = "${extras.getString("NFT_ID")}"
            categoryID = "${extras.getString("NFT_itemID")}"
            Name = "${extras.getString("NFT_Name")}"
            imageLink = "${extras.getString("NFT_Image")}"
            Description = "${extras.getString("NFT_Description")}"
            Price = "${extras.getString("NFT_Price")}"
            usdtPrice = "${extras.getString("USDT_PRICE")}"
        }

        // Returns at once. Retrofit runs the callbacks later on the main thread, and those
        // callbacks fill the views.
        initAPIEDCrate()

        // Cart Back button to previous activity
        val btnBack = findViewById<ImageView>(R.id.btn_cartBack)
        btnBack.setOnClickListener {
            intentLast_activity()
        }

        val btn_confirmPurchase = findViewById<CardView>(R.id.btn_ConfirmPurchase)
        btn_confirmPurchase.setOnClickListener {

            val intent = Intent(this, nft_enter_metamask::class.java)
            intent.putExtra("lastActivity", "CHECK_OUT")
            // The EDC sum as Double text; for example, items priced 20 and 30 give "50.0".
            intent.putExtra("total_amount", totalAmount.toString())
            // item_id_list.toString() sends the list in Kotlin list form, e.g. [{"id":7}, {"id":9}],
            // not as a JSON array.
            intent.putExtra("item_id_list", item_id_list.toString())
            startActivity(intent)
            // Finishing here takes this screen off the back stack, so leaving the next screen does
            // not return to it.
            finish()
        }
    }

    //USDT Rate api
    private fun  initAPIEDCrate(){
        Timber.d("HereinitAPIEDCrate() -->")

        showProgress()

        // A new client is built from the stored access code and timestamp for every request in
        // this screen.
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        val call: Call<ResponseBody> = apiInterface.getEDCrate()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.body() == null) {
                    hideProgress()
                    Timber.d("EDC rate response body NULL")
                    return
                }
                try {
                    try {
                        val responseBody = response.body()!!.string()
                        val jsonObject = JSONObject(responseBody)
                        Timber.d("Here EDC Rate response -->$jsonObject")
                        // A body that is not JSON, a missing "status" or one that is not a string
                        // throws before success is checked; a JSONException is swallowed and the
                        // loader stays visible.
                        val status: String = jsonObject.get("status") as String
                        if (status == "success") {
                            val data = jsonObject.getJSONObject("data")
                            // toString keeps the rate as text whether the JSON holds a number or a
                            // string; for example, 0.5 becomes "0.5".
                            usdtRate = data.get("rate").toString()


                            // A pending cart item removal is passed in the intent extras
                            var extras : Bundle? = intent.extras
                            if (extras == null) {
                                // The cart is only loaded after the rate arrives, because the USD
                                // totals and each row depend on usdtRate.
                                InitAPI_cart_items()
                            }else{
                                Timber.d("Here call not null22  " + extras.getString("RemoveCartItemID"))
                                // The template turns a missing extra into the text "null", so this
                                // string comparison is what detects that no removal was requested.
                                if ("${extras.getString("RemoveCartItemID")}" != null && "${extras.getString("RemoveCartItemID")}" !="null"){
                                    // The removal call shows the loader again, and the cart reload
                                    // happens only after a successful removal.
                                    InitAPI_Remove_cart_items(extras.getString("RemoveCartItemID").toString())
                                }else{
                                    InitAPI_cart_items()
                                }
                            }
                        } else {
                            hideProgress()
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                } catch (e: Throwable) {
                    // Rethrowing means an error other than the caught ones crashes the callback
                    // instead of being ignored.
                    throw e
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }


    /**
     * Removes one cart item for the customer and reloads the cart only if the server reports
     * success. Any other outcome leaves the screen without cart rows and with the loader hidden.
     */
    private fun InitAPI_Remove_cart_items(RemoveCartID: String){
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        // customer_id is parsed to Int here, so a non-numeric id throws before the request is
        // sent.
        val request = apiInterface.Removetocart(customer_id.toInt(), RemoveCartID)
        request.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    // The loader is hidden before parsing, and InitAPI_cart_items does not show it
                    // again, so the reload that follows runs without a visible loader.
                    hideProgress() // hide loader
                    Timber.d("Here RemoveCart HTTP CODE -->" + response.code())
                    if (response.body() != null) {
                        try {
                            val responseBody = response.body()!!.string()
                            val jsonObject = JSONObject(responseBody)
                            Timber.d("Removecart_Item -- > $jsonObject")
                            val status: String = jsonObject.get("status") as String
                            if (status == "success") {
                                InitAPI_cart_items()
                            }
                        } catch (e: JSONException) {
                        } catch (e: IOException) {
                        }
                    } else {
                        Timber.d("NFT cart response body NULL")
                    }
                } catch (e: Throwable) {
                    throw e
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }

    //NFT cart Items api
    private fun InitAPI_cart_items(){
        Timber.d("InitAPI_cart_items() -->")
        apiInterface = ApiClient.getClient(get_Acode,get_datetime).create(ApiInterface::class.java)
        val call: Call<ResponseBody> = apiInterface.cartItem(customer_id)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    hideProgress() // hide loader
                    if (response.body() != null) {
                        val responseBody = response.body()!!.string()
                        val jsonObject = JSONObject(responseBody)
                        val status: String = jsonObject.get("status") as String
                        if (status == "success") {
                            Timber.d("check NFTcart_Item_response --->$jsonObject")
                            try {
                                val NFTcartData = jsonObject.get("cart_data") as JSONArray
                                Timber.d("check NFT_cart_data --->$NFTcartData")
                                // Entries with any status other than "0" are skipped completely,
                                // so their items count toward neither total nor the rows.
                                for (i in 0..NFTcartData.length() - 1) {
                                    if ("0".equals(NFTcartData.getJSONObject(i).getString("status")) || "0" == NFTcartData.getJSONObject(i).getString("status")){
                                            val cart_entry = NFTcartData.getJSONObject(i)
                                            val purchased_items = cart_entry.getJSONArray("nft_purchased_item_data")
                                            for (j in 0 until purchased_items.length()) {
                                                get_NFT_id.add(purchased_items.getJSONObject(j).getString("item_id"))
                                                get_NFT_cart_name.add(purchased_items.getJSONObject(j).getString("item_name"))
                                                get_NFT_cart_price.add(purchased_items.getJSONObject(j).getString("price"))
                                                get_NFT_cart_item_id.add(purchased_items.getJSONObject(j).getString("cart_item_id"))
                                                get_NFT_cart_image.add(purchased_items.getJSONObject(j).getString("image"))

                                                // get array Id to conversion nft check
                                                val item_id = purchased_items.getJSONObject(j).getString("item_id")
                                                // The same JSONObject is reused for every item, so
                                                // each entry in item_id_list is the string form of that
                                                // object at the time it was added, e.g. {"id":7};
                                                // toInt throws NumberFormatException if item_id is
                                                // not an integer.
                                                item_object.put("id", item_id.toInt())
                                                item_id_list.add(item_object.toString())

                                                //Get total Item Price
                                                val item_price = purchased_items.getJSONObject(j).getString("price")
                                                totalAmount += item_price.toDouble()
                                                totalItems = purchased_items.length()
                                                // usdtRate is set by the rate call before the cart
                                                // is fetched, so the rate is always known here; e.g.
                                                // rate 0.5 and price 20 adds 10.0 to the USD total.
                                                val item_USDT = usdtRate.toDouble() * item_price.toDouble()
                                                totalUSDTAmount += item_USDT


                                            }
                                        }
                                }
                                Timber.d("Here totalAmount --> $totalAmount")
                                // The totals use Kotlin's Double text. With rate 0.5 and prices 20
                                // and 30, this shows 50.0 EDC and $25.0.
                                findViewById<TextView>(R.id.txt_total_EDCamount).text = "$totalAmount EDC"
                                // The first $ is a literal dollar sign and the second starts the
                                // template, so 25.0 is shown as $25.0.
                                findViewById<TextView>(R.id.txt_cart_totalUSDTprice).text = "$$totalUSDTAmount"
                                // Only counts above one take the plural, so zero shows as "( 0
                                // item )".
                                if (totalItems > 1){
                                    findViewById<TextView>(R.id.txt_totalItems).text = "Subtotal: ( $totalItems items )"
                                }else{
                                    findViewById<TextView>(R.id.txt_totalItems).text = "Subtotal: ( $totalItems item )"
                                }

                                // Runs even when no entry matched; empty lists give an adapter
                                // with no rows.
                                setupNFT_cartItems(get_NFT_id, get_NFT_cart_name, get_NFT_cart_price,get_NFT_cart_item_id, get_NFT_cart_image)
                            } catch (e: JSONException) {
                            } catch (e: java.io.IOException) {
                            }
                        } else {
                            // Runs when the request succeeds but the status is not "success". The
                            // screen treats that as an empty cart and removes the confirm button.
                            findViewById<CardView>(R.id.btn_ConfirmPurchase).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.NFT_CartItem_recycleView).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.txt_emptyCart).visibility = View.VISIBLE
                        }
                    } else {
                        Timber.d("NFT cart response body NULL")
                    }
                } catch (e: JSONException) {
                    // A body that is not JSON, or one without a "status", shows no cart.
                } catch (e: Throwable) {
                    throw e
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }

    /**
     * Joins the five parallel lists by index into NFT_Cart_items rows, each also given usdtRate,
     * and attaches a new adapter. The size of cart_name sets the row count, so the other four
     * lists must be at least as long.
     */
    private fun setupNFT_cartItems(nft_ID: ArrayList<String>, cart_name: ArrayList<String>, cart_price: ArrayList<String>, cart_item_id: ArrayList<String>, cart_image: ArrayList<String>) {
        findViewById<RecyclerView>(R.id.NFT_CartItem_recycleView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.NFT_CartItem_recycleView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.NFT_CartItem_recycleView).isNestedScrollingEnabled = false
        // A fresh list on each call, so the rows reflect the current contents of the parallel
        // lists.
        newArrayList_CARTitemList = ArrayList()
        val get_arrayList_size = cart_name.size
        for (i in 0 until get_arrayList_size){
            Timber.d("Here get_NFT_cart_id response --> " + cart_name[i])
            Timber.d("Here get_NFT_cart_id response --> " + cart_name.indices)
            val nft_id = nft_ID[i]
            val NFTitemName = cart_name[i]
            val NFTitemPrice = cart_price[i]
            val cart_item_id = cart_item_id[i]
            val cart_item_image = cart_image[i]
            val cart_item = NFT_Cart_items(nft_id,NFTitemName, NFTitemPrice, cart_item_id, cart_item_image,usdtRate)
            newArrayList_CARTitemList.add(cart_item)

        }
        findViewById<RecyclerView>(R.id.NFT_CartItem_recycleView).adapter = NFT_cartItems_adapter(this, newArrayList_CARTitemList)
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_backL") {

        }
    }

        /**
         * Both back paths end here. When LAST_ACTIVITY was "CHAR_INFO", it rebuilds the product
         * info screen's extras from the stored fields; any other value, including no extras, opens
         * the NFT main screen. In both cases finish removes this screen.
         */
        private fun intentLast_activity(){

        if (last_activity == "CHAR_INFO"){
            val intent = Intent(this, nft_char_info::class.java)
            intent.putExtra("NFT_ID", id)
            intent.putExtra("NFT_itemID", categoryID)
            intent.putExtra("NFT_Name", Name)
            intent.putExtra("NFT_Image", imageLink)
            intent.putExtra("NFT_Description", Description)
            intent.putExtra("NFT_Price", Price)
            intent.putExtra("USDT_PRICE", usdtPrice)
            startActivity(intent)
            finish()
        }else{
            val intent = Intent(this, nft_main::class.java)
            startActivity(intent)
            finish()
        }

    }

    /**
     * Back is handled on key release and consumed by returning true, so the default back handling
     * does not also run. Other keys go to the base class.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if(keyCode == KeyEvent.KEYCODE_BACK) {
            intentLast_activity()
            true
        } else super.onKeyUp(keyCode, event)
    }
}
