/*
 * Shows announcements in a RecyclerView with an image, a title, and start and end dates, and opens
 * Announcement_View with the announcement's fields when a row is tapped. The dates are reformatted
 * on each bind, but the extras carry the raw strings, so the viewing screen receives them
 * unformatted.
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

class announcementAdapter(
    private val context: Context,
    private val announcements: ArrayList<news>): RecyclerView.Adapter<announcementAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.announcement_list,
                parent,false
            )
        )
    }

    override fun getItemCount(): Int {
        return announcements.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(announcements[position])
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bind(announcement: news) {
            Glide.with(context).load(announcement.imageContent).
            placeholder(R.drawable.ic_logo_size1)
                .into(itemView.findViewById<ImageView>(R.id.list_announcement_image))

            // Both date and DateExpiry must be in yyyy-MM-dd form. SimpleDateFormat.parse throws
            // ParseException on text it cannot read, which fails the bind.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd")
            val date_start =  inputFormat.parse(announcement.date)
            val date_end = inputFormat.parse(announcement.DateExpiry)

            // MMM writes the month as a short name in the device's default locale, so yyyy-MM-dd
            // text is shown as day - month name - year.
            val outputFormat = SimpleDateFormat("dd - MMM - yyyy")
            val date_start_formatted = outputFormat.format(date_start)
            val date_end_formatted = outputFormat.format(date_end)


            itemView.findViewById<TextView>(R.id.list_announcement_Startdate).text = date_start_formatted
            itemView.findViewById<TextView>(R.id.list_announcement_Enddate).text = date_end_formatted

            itemView.findViewById<TextView>(R.id.list_announcement_title).text = announcement.title

            // The whole row is clickable. The listener captures this announcement, and rebinding a
            // recycled row replaces it.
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
