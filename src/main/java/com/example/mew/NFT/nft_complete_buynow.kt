/*
 * Shows a purchase summary for one NFT and lets the user confirm it or go back. onCreate reads
 * eight string extras into fields, fills the name, description, price, EDC amount, USD amount and
 * ID labels, and loads the picture with Glide. Confirming sends only the item id list and the EDC
 * price, as total_amount, to nft_enter_metamask, tagged with lastActivity "COMPLETE_BUYNOW". Going
 * back, by button or by hardware key, runs through intentBack to nft_char_info. Each path finishes
 * this activity after starting the next one.
 */
package com.example.mew.NFT

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.example.mew.R
import timber.log.Timber

class nft_complete_buynow : AppCompatActivity() {

    private lateinit var id: String
    private lateinit var name: String
    private lateinit var price: String
    private lateinit var USDprice: String
    private lateinit var description: String
    private lateinit var imagelink: String
    private lateinit var categoryId: String
    /**
     * Passed through unchanged from the incoming extras to both the confirm destination and the
     * back destination.
     */
    private lateinit var item_id_list: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_complete_buynow)

        val extras = intent.extras

        if (extras == null) {
            Timber.d(" complete buy now extras null " + extras)
        } else {
            // Extras are read under upper-case keys such as NFT_NAME; a missing key yields the
            // text "null".
            id = extras.getString("NFT_ID").toString()
            name = extras.getString("NFT_NAME").toString()
            price = extras.getString("NFT_PRICE").toString()
            description = extras.getString("NFT_DESCRIPTION").toString()
            imagelink = extras.getString("NFT_IMAGELINK").toString()
            categoryId = extras.getString("NFT_CATEGORY").toString()
            item_id_list = extras.getString("item_id_list").toString()
            USDprice = extras.getString("USDT_PRICE").toString()

            findViewById<TextView>(R.id.txt_complete_nftDescription).text = description
            findViewById<TextView>(R.id.txt_complete_nftName).text = name
            findViewById<TextView>(R.id.txt_complete_nftPrice).text = price
            // Kotlin's string template turns a price of "30" into "30 EDC".
            findViewById<TextView>(R.id.txt_Complete_EDCamount).text = "$price EDC"
            // The first $ is a literal character and the second starts the template, so a USDprice
            // of "12.5" displays as "$12.5".
            findViewById<TextView>(R.id.txt_Complete_USDamount).text = "$$USDprice"
            findViewById<TextView>(R.id.txt_complete_nftID).text = "NFT ID: $id"

            //    to put picture for me to see the image
            Glide
                .with(applicationContext)
                .load(imagelink)
                .placeholder(R.drawable.ic_logo_size1)
                .into(findViewById<ImageView>(R.id.img_complete_nftPicture))
        }

        //Button
        findViewById<CardView>(R.id.btn_ConfirmPurchase).setOnClickListener {
            val intent = Intent(this, nft_enter_metamask::class.java)
            intent.putExtra("lastActivity", "COMPLETE_BUYNOW")
            intent.putExtra("item_id_list", item_id_list)
            // total_amount is the EDC price string, not the USD one.
            intent.putExtra("total_amount", price)
            startActivity(intent)
            finish()
        }

        //Back intent
        findViewById<ImageView>(R.id.btn_complete_charInfo_Back).setOnClickListener {
            intentBack()
        }
    }

    /**
     * Outgoing keys use mixed case, such as NFT_Name, matching what the preview screen sends to
     * nft_char_info, rather than the upper-case keys read in onCreate. The category goes out as
     * NFT_categoryID, and the item id list rides along.
     */
    private fun intentBack() {
        val intent = Intent(this, nft_char_info::class.java)
        intent.putExtra("NFT_ID", id)
        intent.putExtra("NFT_Name", name)
        intent.putExtra("NFT_Price", price)
        intent.putExtra("NFT_Description", description)
        intent.putExtra("NFT_Image", imagelink)
        intent.putExtra("NFT_categoryID", categoryId)
        intent.putExtra("item_id_list", item_id_list)
        startActivity(intent)
        finish()
    }

    /**
     * Consumes the back key by returning true after intentBack, so the default back behaviour does
     * not also run; other keys use the superclass handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                intentBack()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }
}
