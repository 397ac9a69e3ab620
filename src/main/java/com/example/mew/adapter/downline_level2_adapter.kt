/*
 * Shows the level 2 downline rows inside an opened level 1 row, and lets each of them open or
 * close its own nested level 3 list. It follows the same path as downline_level1_adapter:
 * onBindViewHolder hands each downline_logs entry to bind, and the tap listener flips openStatus
 * and the nested list's visibility. The listener then refills the adapter-wide get_ lists with one
 * fixed entry and passes them to setup_logsData, which wraps the rows in a
 * downline_level3_adapter.
 */
package com.example.mew.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.mew.R
import com.example.mew.base.downline_logs

import timber.log.Timber

class downline_level2_adapter(
    private val context: Context,
    private val downline_list: ArrayList<downline_logs>
): RecyclerView.Adapter<downline_level2_adapter.ViewHolder>() {
    /**
     * setup_logsData assigns this before each read; an earlier level 3 adapter keeps its own list
     * when a later tap replaces this one.
     */
    private lateinit var newArrayList: ArrayList<downline_logs>

    /**
     * All rows of this adapter share these parallel lists, which hold one entry per nested row,
     * and every tap replaces them.
     */
    var get_name = ArrayList<String>()
    var get_level = ArrayList<String>()
    var get_downlineLvl2 = ArrayList<String>()
    var get_downlineLvl3 = ArrayList<String>()
    var get_totalEarn = ArrayList<String>()
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Whether this row's level 3 list is open; one flag per row, just like in level 1.
         */
        var openStatus = false
        // Each rebind overwrites the five texts and the click listener, so a recycled holder shows
        // only its new entry's data.
        fun bind(downline: downline_logs) {
            itemView.findViewById<TextView>(R.id.downline_name).text = downline.name
            itemView.findViewById<TextView>(R.id.downline_level).text = downline.level
            itemView.findViewById<TextView>(R.id.downline_level_2_qty).text = downline.downline_lvl2
            itemView.findViewById<TextView>(R.id.downline_level_3_qty).text = downline.downline_lvl3
            itemView.findViewById<TextView>(R.id.total_edpoints_earned).text = downline.total_earn


            // Toggles the nested level 3 list and fills it with a sample entry
            itemView.findViewById<LinearLayout>(R.id.downline_card_view).setOnClickListener(View.OnClickListener {
                // The plus/minus text is looked up from itemView on every tap here, not kept in a
                // field as in level 1.
                if (openStatus){
                    openStatus = false
                    itemView.findViewById<RecyclerView>(R.id.recycleView_downline_level3).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.text_plus_minus).text = "+"
                }else{
                    openStatus = true
                    itemView.findViewById<RecyclerView>(R.id.recycleView_downline_level3).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.text_plus_minus).text = "-"
                }

                // Fresh lists with one value each keep the five lengths equal for the indexing in
                // setup_logsData.
                get_name = ArrayList<String>()
                get_level = ArrayList<String>()
                get_downlineLvl2 = ArrayList<String>()
                get_downlineLvl3 = ArrayList<String>()
                get_totalEarn = ArrayList<String>()
                get_name.add("Alex")
                get_level.add("3")
                get_downlineLvl2.add("1")
                get_downlineLvl3.add("3")
                get_totalEarn.add("1000 EP")
                // The nested adapter is rebuilt on both open and close; while closed, the list is
                // GONE and takes no space.
                setup_logsData(itemView.findViewById<RecyclerView>(R.id.recycleView_downline_level3),get_name,get_level,get_downlineLvl2,
                    get_downlineLvl3,get_totalEarn)
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // This uses the level 2 row layout, which must hold every id that bind and the listener
        // look up.
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.downline_list_level2, parent, false)
        )
    }

    override fun getItemCount() = downline_list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(downline_list[position])


    /**
     * get_name's length sets the row count, and each of the other lists needs an entry at every
     * index. The tap passes one entry, so the level 3 list shows one row: Alex, level "3", "1000
     * EP".
     */
    private fun setup_logsData( recyclerView: RecyclerView, get_name: ArrayList<String>,
                                get_level: ArrayList<String>, get_downlineLvl2: ArrayList<String>,
                                get_downlineLvl3: ArrayList<String>, get_totalEarn: ArrayList<String>){
        Timber.d("enter here withdrawal here -->")
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        // Nested scrolling is off so the outer list handles scrolling, and fixed size tells
        // RecyclerView that adapter changes do not change this list's size.
        recyclerView.isNestedScrollingEnabled = false


        newArrayList = arrayListOf<downline_logs>()
        for (i in get_name.indices) {
            val downline_data = downline_logs(
                get_name[i], get_level[i], get_downlineLvl2[i], get_downlineLvl3[i], get_totalEarn[i]
            )
            newArrayList.add(downline_data)
        }
        // Replaces any earlier level 3 adapter on this list, so repeated taps show one row, not
        // duplicates.
        recyclerView.adapter = downline_level3_adapter(context,newArrayList)
    }
}
