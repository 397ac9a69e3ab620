/*
 * Lists NFT categories in a RecyclerView, drawing the selected category as a card and every other
 * category as plain text, and reopens the main NFT screen for whichever category is tapped.
 * Selection is decided per item by comparing its own category_ID with its selected_Category field,
 * so the caller must set selected_Category on every item. Both views exist in each row's layout,
 * and bind only toggles which one is visible.
 */
package com.example.mew.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.mew.NFT.nft_main
import com.example.mew.R
import com.example.mew.base.NFTcategory_items

class NFTcategoryAdapter(
    private val context: Context,
    private val NFTcategories: ArrayList<NFTcategory_items>):
    RecyclerView.Adapter<NFTcategoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.nft_category_list,
                parent,false
            ))
    }


    override fun getItemCount(): Int {
        return NFTcategories.size

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(NFTcategories[position])
    }



    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(category: NFTcategory_items) {



            // Rows are recycled, so each branch sets both visibilities. Otherwise a reused row
            // could keep showing both the card and the text.
            if(category.category_ID == category.selected_Category){
                itemView.findViewById<TextView>(R.id.list_category_name).text = category.category_Name
                itemView.findViewById<CardView>(R.id.btn_selectedCategory).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.list_notSelected_category_name).visibility = View.GONE
            }else{
                itemView.findViewById<TextView>(R.id.list_notSelected_category_name).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.list_notSelected_category_name).text = category.category_Name
                itemView.findViewById<CardView>(R.id.btn_selectedCategory).visibility = View.GONE
            }


            // Listeners are set on both views even though only one is visible, and a GONE view
            // receives no taps.
            val btn_selectedCategory = itemView.findViewById<CardView>(R.id.btn_selectedCategory)
            btn_selectedCategory.setOnClickListener {
                // Tapping the category that is already selected still starts nft_main again with
                // the same SelectedCategory extra.
                val intent = Intent(context,nft_main::class.java)
                intent.putExtra("SelectedCategory",category.category_ID)
                context.startActivity(intent)
            }

            val btn_notSelectedCategory = itemView.findViewById<TextView>(R.id.list_notSelected_category_name)
            btn_notSelectedCategory.setOnClickListener {
                val intent = Intent(context,nft_main::class.java)
                intent.putExtra("SelectedCategory",category.category_ID)
                context.startActivity(intent)
            }
        }

    }
}
