/*
 * Feeds a spinner of country dial prefixes, drawing each entry as a flag image, the country name
 * with its code, and the prefix. The closed spinner and its dropdown use the same row builder, so
 * both look alike.
 */
package com.example.mew.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.example.mew.R

class PrefixAdapter(ctx:Context, list:ArrayList<String>):ArrayAdapter<String>(ctx,0,list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        return myView(position,convertView,parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        return myView(position,convertView,parent)
    }


    // Each item is "name||code||prefix||flagUrl"
    private fun myView(position: Int, convertView: View?, parent: ViewGroup): View{
        // Each item must be non-null and must split on "||" into at least four parts. Otherwise
        // the !! or one of the index reads throws.
        val item = getItem(position)
        // Reuses convertView when one is given and inflates spinner_prefix only for a new row.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.spinner_prefix,parent,false)
        val parts = item!!.split("||")
        val country_name = parts[0]
        val country_code = parts[1]
        val country_prefix = parts[2]
        val country_flag = parts[3]

        val txt_countryCode = view.findViewById<TextView>(R.id.country_code)
        val txt_countryPrefix = view.findViewById<TextView>(R.id.country_prefix)
        val img_flag = view.findViewById<ImageView>(R.id.country_flags)

        Glide.with(context).load(country_flag).
        placeholder(R.drawable.ic_logo_size1)
            .into(img_flag)


        // Example: "Malaysia||MY||+60||url" shows "Malaysia  (MY)" here and "+60" below.
        txt_countryCode.text =country_name +"  ("+ country_code +")"
        txt_countryPrefix.text =country_prefix


        return view
    }
}
