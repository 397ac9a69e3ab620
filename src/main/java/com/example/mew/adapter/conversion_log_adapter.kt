/*
 * Lists conversion records in a RecyclerView. Each row shows a Success or Failed status in green
 * or red, the creation time reformatted for display, and the converted amount with a minus sign in
 * front. Tapping a row opens Conversion_logs_view_details with the record's account, amounts,
 * reference number, bonus fields and the already formatted time as extras, plus a title extra of
 * "success" or "fail" chosen by the same status test.
 */
package com.example.mew.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.mew.R
import com.example.mew.base.conversion_logs_items
import com.example.mew.conversion.Conversion_logs_view_details

import java.text.SimpleDateFormat

/**
 * Binds rows straight from the caller's list by position; getItemCount is the list's size, so an
 * empty list shows no rows.
 */
class conversion_log_adapter(private val context: Context, private val conversion_items: ArrayList<conversion_logs_items>)
    : RecyclerView.Adapter<conversion_log_adapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversion_list,
                parent,false))
    }

    override fun getItemCount(): Int {
        return conversion_items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = conversion_items[position]
        holder.bind(item)
    }

    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each branch sets both the status text and its colour, because holders are reused across
         * records.
         */
        fun bind(item : conversion_logs_items) {

            // conversion status
            if (item.con_status.equals("1", ignoreCase = true) || item.con_status.toInt() == 1) {
                // A con_status of "1" means Success. Any other value goes through toInt, which
                // throws NumberFormatException on non-numeric text, and any integer other than 1
                // means Failed.
                itemView.findViewById<TextView>(R.id.conversion_transact_status).text = "Success"
                itemView.findViewById<TextView>(R.id.conversion_transact_status).setTextColor(
                    Color.parseColor("#1CD66C"))
            } else {
                itemView.findViewById<TextView>(R.id.conversion_transact_status).text = "Failed"
                itemView.findViewById<TextView>(R.id.conversion_transact_status).setTextColor(
                    Color.parseColor("#EF3021"))
            }


            //system datetime
            val inputSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // con_dateCreate must match this pattern, or parse throws a ParseException that bind
            // does not catch.
            val input = inputSdf.parse(item.con_dateCreate)
            // MMM writes the abbreviated month name in the device's default locale, so the shown
            // text differs between locales, and this same string is passed on as the time extra.
            val outputSdf = SimpleDateFormat( "dd-MMM-yyyy HH:mm:ss")
            val output = outputSdf.format(input)
            itemView.findViewById<TextView>(R.id.Conversion_logs_date).text = output


            //conversion payout amount
            itemView.findViewById<TextView>(R.id.Conversion_logs_converted_amount).text = "-"+" "+item.con_ConvertedAmount

            // Each bind sets a new listener that captures this item and its formatted time; the
            // two branches send the same extras apart from the title.
            itemView.setOnClickListener(){

                // Repeats the status test from bind, with the same rules, at the moment of the
                // tap.
                if(item.con_status.equals("1", ignoreCase = true) || item.con_status.toInt() == 1){
                    val intent = Intent(context, Conversion_logs_view_details::class.java).apply {
                        putExtra("conversion_logs_title","success")
                        putExtra("logs_txt_accountName",item.con_accountName)
                        putExtra("logs_txt_EPamount",item.con_ConversionAmount)
                        putExtra("logs_txt_ConvertedAmount",item.con_ConvertedAmount)
                        putExtra("logs_txt_dateTime",output)
                        putExtra("logs_txt_ref_no",item.con_referenceNO)

                        putExtra("logs_txt_bonus_percentage",item.con_bonusPercentage)
                        putExtra("logs_txt_bonus_amount",item.con_bonusAmount)
                        putExtra("logs_txt_edpoints_no_bonus",item.con_edpointsNoBonus)
                    }
                    context.startActivity(intent)

                }else{
                    val intent = Intent(context, Conversion_logs_view_details::class.java).apply {
                        putExtra("conversion_logs_title","fail")
                        putExtra("logs_txt_accountName",item.con_accountName)
                        putExtra("logs_txt_EPamount",item.con_ConversionAmount)
                        putExtra("logs_txt_ConvertedAmount",item.con_ConvertedAmount)
                        putExtra("logs_txt_dateTime",output)
                        putExtra("logs_txt_ref_no",item.con_referenceNO)

                        putExtra("logs_txt_bonus_percentage",item.con_bonusPercentage)
                        putExtra("logs_txt_bonus_amount",item.con_bonusAmount)
                        putExtra("logs_txt_edpoints_no_bonus",item.con_edpointsNoBonus)
                    }
                    context.startActivity(intent)
                }


            }
        }
    }
}
