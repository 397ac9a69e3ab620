/*
 * Shows the level 3 downline rows, the deepest level of the tree: each row shows its five text
 * fields and opens no further list. onBindViewHolder passes the entry at each position to bind,
 * and getItemCount follows downline_list.
 */
package com.example.mew.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.mew.R
import com.example.mew.base.downline_logs

class downline_level3_adapter(
    private val context: Context,
    private val downline_list: ArrayList<downline_logs>
): RecyclerView.Adapter<downline_level3_adapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(downline: downline_logs) {
            itemView.findViewById<TextView>(R.id.downline_name).text = downline.name
            itemView.findViewById<TextView>(R.id.downline_level).text = downline.level
            itemView.findViewById<TextView>(R.id.downline_level_2_qty).text = downline.downline_lvl2
            itemView.findViewById<TextView>(R.id.downline_level_3_qty).text = downline.downline_lvl3
            itemView.findViewById<TextView>(R.id.total_edpoints_earned).text = downline.total_earn


            // Setting a listener makes the card clickable, but the listener body is empty, so a
            // tap on a level 3 row changes no state and no view.
            itemView.findViewById<LinearLayout>(R.id.downline_card_view).setOnClickListener(View.OnClickListener {

            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The level 3 layout must contain every id that bind looks up; otherwise findViewById
        // returns null and setting text on it throws.
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.downline_list_level3, parent, false)
        )
    }

    override fun getItemCount() = downline_list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(downline_list[position])
}
