/*
 * Shows each NFT item in a RecyclerView row with its price in EDC and USDT, its name and its
 * image, and opens the detail screen for that item when the row's details button is tapped. The
 * adapter reads the list it was given on every bind, so the caller owns that list and must notify
 * the adapter after changing it. Each bind sets a fresh click listener, so a recycled row always
 * launches with the data of the item it currently shows.
 */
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

class NFT_itemListAdapter(private val context: Context, private val NFTitemList: ArrayList<NFTitemList_items>):
    RecyclerView.Adapter<NFT_itemListAdapter.ViewHolder>() {

    /**
     * Rows are inflated without attaching them to the parent, which leaves RecyclerView to add
     * them itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.nft_item_list,
                parent,false
            ))
    }


    override fun getItemCount(): Int {

        return NFTitemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(NFTitemList[position])
    }



    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {



        fun bind(item: NFTitemList_items){

            var NFT_selectedItem_list = arrayListOf<String>()
            var item_object = JSONObject()

            item_object.put("id",item.itemList_ID)
            NFT_selectedItem_list.add(item_object.toString())

            // Only the text before the first dot is kept, so "12.50" shows as "12 EDC". A price
            // with no dot is shown whole, and an empty price shows as " EDC".
            val NFT_price_split =item.itemList_Price.split(".")
            val NFT_price = NFT_price_split[0]

            itemView.findViewById<TextView>(R.id.txt_EDCprice).text = "${NFT_price} EDC"
            itemView.findViewById<TextView>(R.id.txt_USDTprice).text = "$" + item.USDT_rate
            itemView.findViewById<TextView>(R.id.txt_CharacterName).text = item.itemList_Name


            // The placeholder logo stays in view while the image loads.
            Glide.with(context).load(item.itemList_Image).
            placeholder(R.drawable.ic_logo_size1)
                .into(itemView.findViewById<ImageView>(R.id.image_character))


            val btncheckDetails = itemView.findViewById<LinearLayout>(R.id.btn_checkDetails)
            btncheckDetails.setOnClickListener {

                val intent = Intent(context, nft_char_info::class.java)
                intent.putExtra("NFT_ID",item.itemList_ID)
                intent.putExtra("NFT_categoryID",item.itemList_CategoryID)
                intent.putExtra("NFT_Name",item.itemList_Name)
                intent.putExtra("NFT_Image",item.itemList_Image)
                intent.putExtra("NFT_Description",item.itemList_Description)
                // The detail screen receives the truncated whole-number price, not the raw
                // itemList_Price.
                intent.putExtra("NFT_Price",NFT_price)
                intent.putExtra("USDT_PRICE",item.USDT_rate)
                context.startActivity(intent)


            }


        }

    }
}
