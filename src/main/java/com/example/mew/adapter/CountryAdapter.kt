/*
 * Backs a spinner of countries, showing each entry's name next to a flag image loaded by Glide.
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

//This file is used to show the country flag and abbreviation
class CountryAdapter(ctx: Context, list: ArrayList<String>) :
    ArrayAdapter<String>(ctx, 0, list) {
    /**
     * The closed spinner and its drop-down list both use myView, so they show the same name and
     * flag row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return myView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return myView(position, convertView, parent)
    }

    private fun myView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val item: String? = getItem(position)

        // A recycled row is reused as it is; a new spinner_country row is inflated only when
        // convertView is null.
        if (convertView == null) {
            convertView =
                LayoutInflater.from(context).inflate(R.layout.spinner_country, parent, false)
        }

        // item format: name||id||flag url
        val token: List<String> = item!!.split("||")
        // Kotlin's split with a String delimiter matches "||" literally, not as a pattern; an
        // entry with fewer than three parts throws IndexOutOfBoundsException here, and a null item
        // throws at the split.
        val name: String = token[0]
        // The id is parsed but only the name and the flag are shown.
        val id: String = token[1]
        val flag: String = token[2]

        val tvCode = convertView!!.findViewById<TextView>(R.id.lvl2country_code)
        val imgFlag = convertView.findViewById<ImageView>(R.id.lvl2country_flags)

        // The placeholder logo stays in place until the flag image has loaded.
        Glide.with(context)
            .load(flag)
            .placeholder(R.drawable.ic_logo_size1)
            .into(imgFlag)

        tvCode.text = name

        return convertView
    }
}
