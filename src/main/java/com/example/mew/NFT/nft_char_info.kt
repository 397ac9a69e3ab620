/*
 * Shows one NFT item's details, taken from intent extras, and reads the access code, datetime and
 * customer id from AppPreference for the API calls. On creation it also requests the customer's
 * cart to fill the cart badge. Buy now, preview, back and cart each start another activity and
 * call finish(). Buy now, preview and cart pass the item's fields on as extras, while back opens
 * nft_main with none. Add to cart posts the item and, on a success status, shows a dialog and
 * moves to checkout after one second.
 */
package com.example.mew.NFT

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import okhttp3.ResponseBody

class nft_char_info : BaseActivity() {

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * These three session values come from AppPreference in onCreate and feed every
     * ApiClient.getClient call and the customer id argument.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var customer_id: String
    /**
     * The item fields below are assigned only in the extras branch of onCreate, and every click
     * handler and intentCart reads them, so the activity expects to be started with extras.
     */
    private lateinit var id: String
    private lateinit var categoryID: String
    private lateinit var Name: String
    private lateinit var imageLink: String
    private lateinit var Description: String
    private lateinit var Price: String
    private lateinit var usdtPrice: String
    var item_object: JSONObject = JSONObject()
    var item_id_list: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_char_info)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this@nft_char_info)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")

        val extras: Bundle? = intent.extras
        if (extras == null) {
            Timber.d("response extras" + extras)
        } else {
            // String templates turn a missing extra into the text "null"; for example, an intent
            // without NFT_Price leaves Price as "null", and that text appears in the price view.
            id = "${extras.getString("NFT_ID")}"
            // The item list and buy-now send the category as NFT_categoryID; the preview and
            // checkout send it back as NFT_itemID.
            categoryID = "${extras.getString("NFT_categoryID") ?: extras.getString("NFT_itemID")}"
            Name = "${extras.getString("NFT_Name")}"
            imageLink = "${extras.getString("NFT_Image")}"
            Description = "${extras.getString("NFT_Description")}"
            Price = "${extras.getString("NFT_Price")}"
            usdtPrice = "${extras.getString("USDT_PRICE")}"
            val name = findViewById<TextView>(R.id.txt_Check_name)
            name.text = Name

            val price = findViewById<TextView>(R.id.txt_check_price)
            price.text = Price

            val description = findViewById<TextView>(R.id.txt_check_description)
            description.text = Description

            val nftId = findViewById<TextView>(R.id.txt_checkID)
            nftId.text = "NFT ID: $id"

            val character_image = findViewById<ImageView>(R.id.check_character)
            // The placeholder logo shows until Glide finishes loading imageLink, and it stays if
            // the load does not complete.
            Glide.with(applicationContext).load(imageLink)
                .placeholder(R.drawable.ic_logo_size1).into(character_image)

            // item_id_list holds one JSON object per entry, e.g. ["{\"id\":\"7\"}"], and is passed on
            // as its toString() form.
            item_object.put("id", id)
            item_id_list.add(item_object.toString())

        }
        // The cart request runs whether or not extras were present, because it needs only the
        // session values.
        InitAPI_cart_items()
        //BUY NOW
        val buyNow = findViewById<CardView>(R.id.btn_BuyNow)
        buyNow.setOnClickListener {
            val intent = Intent(this@nft_char_info, nft_complete_buynow::class.java)
            intent.putExtra("NFT_ID", id)
            intent.putExtra("NFT_NAME", Name)
            intent.putExtra("NFT_PRICE", Price)
            intent.putExtra("NFT_DESCRIPTION", Description)
            intent.putExtra("NFT_IMAGELINK", imageLink)
            intent.putExtra("NFT_CATEGORY", categoryID)
            intent.putExtra("item_id_list", item_id_list.toString())
            intent.putExtra("USDT_PRICE", usdtPrice)
            startActivity(intent)
            // Each navigation handler finishes this screen after starting the next one, so it does
            // not stay on the back stack.
            finish()
        }
        //PREVIEW
        val preview = findViewById<LinearLayout>(R.id.Image_Container)
        preview.setOnClickListener {
            val intent = Intent(this@nft_char_info, nft_character_preview::class.java)
            intent.putExtra("NFT_ID", id)
            intent.putExtra("NFT_itemID", categoryID)
            intent.putExtra("NFT_Name", Name)
            intent.putExtra("NFT_Image", imageLink)
            intent.putExtra("NFT_Description", Description)
            intent.putExtra("NFT_Price", Price)
            intent.putExtra("USDT_PRICE", usdtPrice)
            startActivity(intent)
            finish()
        }
        //BACK
        val back = findViewById<ImageView>(R.id.btn_checkBack)
        back.setOnClickListener {
            val intent = Intent(this@nft_char_info, nft_main::class.java)
            startActivity(intent)
            finish()
        }
        //CART
        val cart = findViewById<RelativeLayout>(R.id.btn_charInfo_cart)
        cart.setOnClickListener {
            intentCart()
        }
        //ADD TO CART
        val addToCart = findViewById<CardView>(R.id.btn_addToCart)
        addToCart.setOnClickListener {
            initAPIaddtocart()
        }
    }

    /**
     * Sends the current id to the add-to-cart endpoint; customer_id must be a numeric string,
     * because toInt() is called before the request is built.
     */
    private fun initAPIaddtocart() {
        showProgress()
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.Addtocart(customer_id.toInt(),id)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Progress is hidden first, so it closes on every response, including a null body.
                hideProgress()
                if(response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                val statusRequest: String
                val message: String

                try {
                    // The body stream can be read only once, so it is parsed here a single time
                    // into a JSONObject; a body that is not JSON ends in the catch below.
                    val res = JSONObject(response.body()!!.string())
                    Timber.d("Here addtocartResponse response -->" + res)
                    // res.get throws JSONException when status or message is absent, and the empty
                    // catch below ends the handler with no message to the user.
                    statusRequest = res.get("status") as String
                    message = res.get("message") as String

                    if (statusRequest == "success") {
                        show_Dialog_addedTocart()
                        val handler = Handler()
                        // The checkout screen opens 1000 ms after the success dialog is shown, so
                        // the dialog stays visible for about a second.
                        handler.postDelayed({ intentCart()}, 1000L)
                    }else{
                        // A non-success status shows the server's message in a dialog tagged
                        // tag_button_close_dialog.
                        showDialog_main("","tag_button_close_dialog",true,"",message,"","Okay")
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                // Only the progress is closed and the error logged; the timeout and connection
                // branches are empty, so the user gets no message.
                hideProgress()
                Timber.d("NFT add cart fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Fetches the customer's cart to set the badge; unlike add to cart, it passes customer_id as a
     * string and shows no progress.
     */
    private fun InitAPI_cart_items() {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val call = apiInterface.cartItem(customer_id)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if(response.body() == null) {
                    Timber.d("NFT cart response body NULL")
                    return
                }

                val statusRequest: String
                var get_cartList: JSONArray

try {
    val res = JSONObject(response.body()!!.string())
    statusRequest = res.get("status") as String

    if (statusRequest == "success") {
        // On success the badge is made visible before cart_data is read, so an empty cart_data
        // array leaves it visible with the layout's own text.
        findViewById<TextView>(R.id.txt_chartinfo_cartNumber).visibility = View.VISIBLE
        get_cartList = res.get("cart_data") as JSONArray
        for (i in 0 until get_cartList.length()) {
            val cart_entry = get_cartList.getJSONObject(i)
            val nft_char_data = cart_entry.getJSONArray("nft_purchased_item_data")

            // With one cart_data entry the badge shows the length of its nft_purchased_item_data;
            // with more, each pass overwrites the text and the last entry's count remains.
            findViewById<TextView>(R.id.txt_chartinfo_cartNumber).text = nft_char_data.length().toString()

        }
    }else{
        // Any status other than "success" hides the badge; a parse or read error leaves it as the
        // layout set it.
        findViewById<TextView>(R.id.txt_chartinfo_cartNumber).visibility = View.GONE

        }

} catch (e: JSONException) {
} catch (e: IOException) {}
}
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Every tag, including tag_button_backLogin, ends here without any action.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_backLogin") {
            return
        }
    }

    /**
     * Opens checkout with LAST_ACTIVITY set to "CHAR_INFO" and the item fields under the same keys
     * this screen reads, so checkout can send them back; it is used by the cart button and by the
     * delayed step after a successful add.
     */
    private fun intentCart(){
        val intent = Intent(this@nft_char_info, nft_checkOut::class.java)
        intent.putExtra("LAST_ACTIVITY", "CHAR_INFO")
        intent.putExtra("NFT_ID", id)
        intent.putExtra("NFT_itemID", categoryID)
        intent.putExtra("NFT_Name", Name)
        intent.putExtra("NFT_Image", imageLink)
        intent.putExtra("NFT_Description", Description)
        intent.putExtra("NFT_Price", Price)
        intent.putExtra("USDT_PRICE", usdtPrice)
        startActivity(intent)
        finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The back key opens nft_main and finishes this screen, and returning true keeps
                // the default back handling from running as well.
                startActivity(Intent(this@nft_char_info,nft_main::class.java))
                finish()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
