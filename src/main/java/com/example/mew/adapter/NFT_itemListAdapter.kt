package com.example.mew.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.mew.NFT.nft_char_info
import com.example.mew.R
import com.example.mew.base.NFTitemList_items

import org.json.JSONObject

/**
 * Binds each NFT list entry to its price, name and image, and opens nft_char_info with that
 * entry's fields when its details button is tapped.
 */
class NFT_itemListAdapter(private val context: Context, private val NFTitemList_contact: ArrayList<NFTitemList_items>):
    RecyclerView.Adapter<NFT_itemListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.nft_item_list,
                parent,false
            ))
    }


    override fun getItemCount(): Int {

        return NFTitemList_contact.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(NFTitemList_contact[position])
    }



    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {



        fun bind(contact: NFTitemList_items){

            // Holds one JSON string of the form {"id": ...}; it is built on every bind but never
            // read afterwards.
            var NFT_selectedItem_QR = arrayListOf<String>()
            var arrayList = JSONObject()

            arrayList.put("id",contact.itemList_ID)
            NFT_selectedItem_QR.add(arrayList.toString())

            // Only the part before the first "." is kept, so "12.75" shows as "12 EDC". With no
            // "." the whole string is kept, and an empty price gives an empty result.
            val NFT_price_split =contact.itemList_Price.split(".")
            val NFT_price = NFT_price_split[0]

            itemView.findViewById<TextView>(R.id.txt_EDCprice).text = "${NFT_price} EDC"
            itemView.findViewById<TextView>(R.id.txt_USDTprice).text = "$" + contact.USDT_rate
            itemView.findViewById<TextView>(R.id.txt_CharacterName).text = contact.itemList_Name


            Glide.with(context).load(contact.itemList_Image).
            placeholder(R.drawable.ic_logo_size1)
                .into(itemView.findViewById<ImageView>(R.id.image_character))


            val btncheckDetails = itemView.findViewById<LinearLayout>(R.id.btn_checkDetails)
            btncheckDetails.setOnClickListener {

                val intent = Intent(context, nft_char_info::class.java)
                intent.putExtra("NFT_ID",contact.itemList_ID)
                intent.putExtra("NFT_categoryID",contact.itemList_ItemID)
                intent.putExtra("NFT_Name",contact.itemList_Name)
                intent.putExtra("NFT_Image",contact.itemList_Image)
                intent.putExtra("NFT_Description",contact.itemList_Description)
                // The details screen gets the same whole-number price that the list shows, not the
                // raw price string.
                intent.putExtra("NFT_Price",NFT_price)
                intent.putExtra("USDT_PRICE",contact.USDT_rate)
                // Each tap starts a fresh activity, so quick repeated taps can open several detail
                // screens.
                context.startActivity(intent)


            }


        }

    }
}
