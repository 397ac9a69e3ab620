/*
 * Shows one announcement whose image link, title, description, start date and expiry date arrive
 * as intent extras. When extras are present, the image loads through Glide with a placeholder, and
 * both dates are reformatted before being placed in their text views. Without extras, only a log
 * line is written. The back button and back key both start Announcement anew and finish this
 * screen.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import timber.log.Timber

class Announcement_View : AppCompatActivity() {
    private lateinit var announcementPicture: String
    private lateinit var announcementTitle: String
    private lateinit var announcementDesc: String
    private lateinit var announcementDate: String
    private lateinit var announcementExpiry: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_view)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        val extras = intent.extras
        if (extras == null) {
            Timber.d("response extrasextras$extras")
        } else {

            // Calling toString on a missing extra gives the text "null" rather than failing here.
            announcementPicture = extras.getString("imageContent").toString()
            announcementDate = extras.getString("date").toString()
            announcementExpiry = extras.getString("expiry").toString()
            announcementTitle = extras.getString("title").toString()
            announcementDesc = extras.getString("descrip").toString()

            Glide.with(applicationContext).load(announcementPicture)
                .placeholder(R.drawable.ic_logo_size1)
                .into(findViewById<ImageView>(R.id.announcement_Image))

            // Reformat start and expiry dates for display
            val inputFormat = SimpleDateFormat("yyyy-MM-dd")
            // The stored dates must follow the year-month-day pattern with hyphens to be parsed.
            val startDate: Date? = inputFormat.parse(announcementDate)
            val expiryDate = inputFormat.parse(announcementExpiry)

            // The output shows the day, short month name and four-digit year separated by " - ".
            // The month name follows the device's default locale.
            val outputFormat = SimpleDateFormat("dd - MMM - yyyy")
            val startDateText = outputFormat.format(startDate)
            val expiryDateText = outputFormat.format(expiryDate)

            findViewById<TextView>(R.id.view_announcement_Startdate).text = startDateText
            findViewById<TextView>(R.id.view_announcement_Enddate).text = expiryDateText
            findViewById<TextView>(R.id.view_announcement_title).text = announcementTitle
            findViewById<TextView>(R.id.view_announcement_desc).text = announcementDesc

        }

        val img_back = findViewById<ImageView>(R.id.btn_back_announcementView)
        img_back.setOnClickListener {
            startActivity(Intent(this, Announcement::class.java))
            // Finishing after starting Announcement removes this screen, so it is not returned to
            // later.
            finish()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the back key, so the default handling does not also close the
        // screen.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, Announcement::class.java))
            finish()
            true

        } else super.onKeyUp(keyCode, event)

    }
}
