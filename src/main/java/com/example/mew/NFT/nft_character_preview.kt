/*
 * Shows a full-size picture of one NFT character and sends the user back to the character info
 * screen. onCreate copies seven string extras into fields and loads the image with Glide. The back
 * button and the hardware back key each build an Intent to nft_char_info that carries those same
 * seven values under the same keys. Each then finishes this activity after starting that screen.
 * The fields are assigned only when extras are present, and both back paths read all seven of
 * them.
 */
package com.example.mew.NFT

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.example.mew.R
import timber.log.Timber

class nft_character_preview : AppCompatActivity() {

    /**
     * Each field holds an extra as it was received; a missing key becomes the text "null", because
     * toString() is called on a nullable String.
     */
    private lateinit var id: String
    private lateinit var categoryID: String
    private lateinit var Name: String
    private lateinit var imageLink: String
    private lateinit var Description: String
    private lateinit var Price: String
    private lateinit var usdtPrice: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_character_preview)
        // Replaces the default window animation with a fade for the transition into this screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        val extras = intent.extras

        if (extras == null) {
            Timber.d("response extras" + extras)
        } else {
            // For example, if NFT_Price was never put, Price holds "null", and that text is
            // forwarded on the way back.
            id = extras.getString("NFT_ID").toString()
            categoryID = extras.getString("NFT_itemID").toString()
            Name = extras.getString("NFT_Name").toString()
            imageLink = extras.getString("NFT_Image").toString()
            Description = extras.getString("NFT_Description").toString()
            Price = extras.getString("NFT_Price").toString()
            usdtPrice = extras.getString("USDT_PRICE").toString()

            //    to put picture for me to see the image
            Glide
                .with(applicationContext)
                .load(extras.getString("NFT_Image").toString())
                .placeholder(R.drawable.ic_logo_size1)
                .into(findViewById<ImageView>(R.id.img_CharacterPreview))
        }

        // Navigates by starting nft_char_info with the forwarded extras rather than returning
        // through the back stack, so the info screen gets the values it was originally opened
        // with.
        findViewById<ImageView>(R.id.btn_previewBack).setOnClickListener {
            val intent = Intent(this, nft_char_info::class.java)
            intent.putExtra("NFT_ID", id)
            intent.putExtra("NFT_itemID", categoryID)
            intent.putExtra("NFT_Name", Name)
            intent.putExtra("NFT_Image", imageLink)
            intent.putExtra("NFT_Description", Description)
            intent.putExtra("NFT_Price", Price)
            intent.putExtra("USDT_PRICE",usdtPrice)
            startActivity(intent)
            finish()
        }
    }
    /**
     * Returning true for KEYCODE_BACK consumes the key, so only this explicit navigation runs;
     * every other key falls through to the superclass handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent) :Boolean{
        when(keyCode){
            KeyEvent.KEYCODE_BACK->{

                val intent = Intent(this, nft_char_info::class.java)
                intent.putExtra("NFT_ID", id)
                intent.putExtra("NFT_itemID", categoryID)
                intent.putExtra("NFT_Name", Name)
                intent.putExtra("NFT_Image", imageLink)
                intent.putExtra("NFT_Description", Description)
                intent.putExtra("NFT_Price", Price)
                intent.putExtra("USDT_PRICE",usdtPrice)
                startActivity(intent)
                finish()
                return(true)
            }
        }
        return super.onKeyUp(keyCode, event)
    }
}
