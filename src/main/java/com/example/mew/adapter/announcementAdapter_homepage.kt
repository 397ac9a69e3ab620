/*
 * Shows announcements on the home page as rows with a cropped image, a single date and the title,
 * and opens Announcement_View with the same extras as announcementAdapter when a row is tapped.
 * Unlike that list, it shows only the start date, yet it still passes the raw expiry on to the
 * viewing screen.
 */
package com.example.mew.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.mew.Announcement_View
import com.example.mew.R
import com.example.mew.base.news

import java.text.SimpleDateFormat

class announcementAdapter_homepage(
    private val context: Context,
    private val announcements: ArrayList<news>): RecyclerView.Adapter<announcementAdapter_homepage.ViewHolder>() {
    private val TAG = "ContactAdapter"


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.announcement_list_homepage
            ,parent,false))
    }

    override fun getItemCount() = announcements.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        return holder.bind(announcements[position])
    }

    inner class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView) {


        fun bind(announcement:news) {
            // Each image is requested at 750 by 750 pixels and center-cropped to fill that size
            // before it is drawn into the row's logo view.
            Glide.with(context)
                .load(announcement.imageContent)
                .centerCrop()
                .override(750,750)
                .placeholder(R.drawable.ic_logo_size1)
                .into(itemView.findViewById<ImageView>(R.id.child_announcement_imageview_logo))


            // Only announcement.date is parsed here. A malformed date throws ParseException, but
            // dateExpiry is never parsed, so it cannot fail here.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd")
            val date_input =  inputFormat.parse(announcement.date)
            // MMM takes its month name from the device's default locale.
            val outputFormat = SimpleDateFormat("dd - MMM - yyyy")
            val date_text= outputFormat.format(date_input)

            itemView.findViewById<TextView>(R.id.child_announcement_textview_date).text = date_text
            itemView.findViewById<TextView>(R.id.child_announcement_textview_title).text = announcement.title
            // The date and expiry extras are the raw strings, not the formatted text shown in the
            // row.
            itemView.setOnClickListener {


                val intent = Intent(context,Announcement_View::class.java)
                intent.putExtra("imageContent",announcement.imageContent)
                intent.putExtra("date",announcement.date)
                intent.putExtra("expiry",announcement.DateExpiry)
                intent.putExtra("title",announcement.title)
                intent.putExtra("descrip",announcement.descrip)
                context.startActivity(intent)
            }

        }
    }
}
