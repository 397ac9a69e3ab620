/*
 * Help screen fragment with five cards that open support resources. onViewCreated binds the cards
 * through initGUI only when userVisibleHint is true, then always calls intentVisitWebsite to
 * attach click handlers. That method reads the lateinit card fields, so it depends on initGUI
 * having assigned them first. One card and the privacy card open in-app activities, while the
 * other three send https links to whatever app handles them.
 */
package com.example.mew.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.example.mew.R
import com.example.mew.help_privacy_website
import com.example.mew.help_visit_website

import timber.log.Timber

class Help : Fragment(R.layout.fragment_help) {

    private lateinit var btn_visit_website: CardView
    private lateinit var btn_chat_with_us: CardView
    private lateinit var btn_Email_us: CardView
    private lateinit var btn_FAQ: CardView
    private lateinit var btn_privacy_policy: CardView
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Card lookup happens only while the fragment is marked visible to the user. Otherwise the
        // lateinit fields stay unassigned.
        if (userVisibleHint){

            initGUI(view)

        }


        intentVisitWebsite()
    }

    private fun intentVisitWebsite() {

        btn_visit_website.setOnClickListener{
            // help_visit_website hands the link in "Help_links" to a browser or app that handles it.
            val intent = Intent(context, help_visit_website::class.java)
            intent.putExtra("Help_links", "https://www.walletapp.example/")
            startActivity(intent)
        }

        // An ACTION_VIEW intent with an https Uri lets the system choose a browser or an app
        // registered for that link. The email and FAQ cards work the same way.
        btn_chat_with_us.setOnClickListener{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://t.me/example_channel")
            startActivity(intent)
        }

        btn_Email_us.setOnClickListener{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.walletapp.example/contact-us/")
            startActivity(intent)
        }

        btn_FAQ.setOnClickListener{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://helpdesk.example/support/home")
            startActivity(intent)
        }

        // Unlike the visit-website card, this one passes no link extra.
        btn_privacy_policy.setOnClickListener{
            startActivity(Intent(context, help_privacy_website::class.java))
        }

    }

    /**
     * A null view only logs a debug line and leaves every card field unassigned.
     */
    private fun initGUI(view: View?) {

        if (view != null) {
            btn_visit_website = view.findViewById(R.id.btn_visit_website)
            btn_chat_with_us = view.findViewById(R.id.btn_chat_with_us)
            btn_Email_us = view.findViewById(R.id.btn_Email_us)
            btn_FAQ = view.findViewById(R.id.btn_FAQ)
            btn_privacy_policy = view.findViewById(R.id.btn_privacy_policy)
        } else{
            Timber.d("Triggered no profile_settings")
        }
    }

}
