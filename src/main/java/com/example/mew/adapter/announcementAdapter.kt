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

/**
 * Full announcement list showing the start and expiry dates, which opens Announcement_View with
 * the raw fields on tap.
 */
class announcementAdapter(
    private val context: Context,
    private val contacts: ArrayList<news>): RecyclerView.Adapter<announcementAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.announcement_list,
                parent,false
            )
        )
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(contacts[position])
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bind(contact: news) {
            Glide.with(context).load(contact.imageContent).
            placeholder(R.drawable.ic_logo_size1)
                .into(itemView.findViewById<ImageView>(R.id.list_announcement_image))

            // The dates must be yyyy-MM-dd. parse throws ParseException on any other input, which
            // stops the bind.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val date_start =  sdf.parse(contact.date)
            val date_end = sdf.parse(contact.DateExpiry)

            // Both formatters use the default locale, so month names follow the device language.
            // For example, "2023-04-05" becomes "05 - Apr - 2023" in English.
            val sdf1 = SimpleDateFormat("dd - MMM - yyyy")
            val date_start_formated = sdf1.format(date_start)
            val date_end_formated = sdf1.format(date_end)


            itemView.findViewById<TextView>(R.id.list_announcement_Startdate).text = date_start_formated
            itemView.findViewById<TextView>(R.id.list_announcement_Enddate).text = date_end_formated

            itemView.findViewById<TextView>(R.id.list_announcement_title).text = contact.title

            itemView.setOnClickListener {

                val intent = Intent(context,Announcement_View::class.java)
                // The raw yyyy-MM-dd strings are passed on rather than the formatted ones, so the
                // receiver must parse them itself.
                intent.putExtra("imageContent",contact.imageContent)
                intent.putExtra("date",contact.date)
                intent.putExtra("expiry",contact.DateExpiry)
                intent.putExtra("title",contact.title)
                intent.putExtra("descrip",contact.descrip)
                context.startActivity(intent)
            }

        }
    }
}
