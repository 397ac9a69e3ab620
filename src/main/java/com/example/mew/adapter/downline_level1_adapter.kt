/*
 * Shows the level 1 rows of a downline tree in a RecyclerView, where tapping a row opens or closes
 * a nested level 2 list inside that row. onBindViewHolder passes each downline_logs entry to
 * ViewHolder.bind, which fills five text fields and sets the tap listener. The listener flips the
 * row's openStatus and shows or hides the nested RecyclerView. It then refills the adapter-wide
 * get_ lists with two fixed entries and hands them to setup_logsData, which turns them into rows
 * behind a new downline_level2_adapter.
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

/**
 * context is used only to build the nested list's layout manager and adapter, while downline_list
 * alone sets the row count and the data at each position.
 */
class downline_level1_adapter(
    private val context: Context,
    private val downline_list: ArrayList<downline_logs>
): RecyclerView.Adapter<downline_level1_adapter.ViewHolder>() {
    /**
     * Each setup_logsData call assigns this a fresh list before reading it, so the lateinit is
     * never read unset; a nested adapter keeps the list it was given even after a later tap
     * reassigns this field.
     */
    private lateinit var newArrayList: ArrayList<downline_logs>

    /**
     * These five parallel lists belong to the adapter, not to a row, so all rows share them: index
     * i in each list describes the same nested entry, and a tap on any row replaces all five.
     */
    var get_name = ArrayList<String>()
    var get_level = ArrayList<String>()
    var get_downlineLvl2 = ArrayList<String>()
    var get_downlineLvl3 = ArrayList<String>()
    var get_totalEarn = ArrayList<String>()
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Whether this row's level 2 list is open; one flag per row, so tapping one row never
         * reads another row's state.
         */
        var openStatus = false
        // Looked up while the level 2 list is empty: once its rows exist, their own text_plus_minus
        // comes first in a lookup from itemView.
        private val plusMinus: TextView = itemView.findViewById(R.id.text_plus_minus)
        // bind runs again each time the holder is rebound, so the listener set below replaces the
        // one from the previous entry instead of adding a second one.
        fun bind(downline: downline_logs) {
            itemView.findViewById<TextView>(R.id.downline_name).text = downline.name
            itemView.findViewById<TextView>(R.id.downline_level).text = downline.level
            itemView.findViewById<TextView>(R.id.downline_level_2_qty).text = downline.downline_lvl2
            itemView.findViewById<TextView>(R.id.downline_level_3_qty).text = downline.downline_lvl3
            itemView.findViewById<TextView>(R.id.total_edpoints_earned).text = downline.total_earn


            // Toggles the nested level 2 list and fills it with sample entries
            itemView.findViewById<LinearLayout>(R.id.downline_card_view).setOnClickListener(View.OnClickListener {
                // A closed row opens and shows "-", and an open row closes and shows "+". GONE,
                // unlike INVISIBLE, also frees the space the nested list took.
                if (openStatus){
                    openStatus = false
                    itemView.findViewById<RecyclerView>(R.id.recycleView_downline_level2).visibility = View.GONE
                    plusMinus.text = "+"
                }else{
                    openStatus = true
                    itemView.findViewById<RecyclerView>(R.id.recycleView_downline_level2).visibility = View.VISIBLE
                    plusMinus.text = "-"
                }

                // New lists are created instead of calling clear(), and the same number of values
                // is added to each, here two, so the five lengths match when setup_logsData
                // indexes them.
                get_name = ArrayList<String>()
                get_level = ArrayList<String>()
                get_downlineLvl2 = ArrayList<String>()
                get_downlineLvl3 = ArrayList<String>()
                get_totalEarn = ArrayList<String>()
                get_name.add("Jane")
                get_level.add("2")
                get_downlineLvl2.add("1")
                get_downlineLvl3.add("3")
                get_totalEarn.add("1000 EP")
                get_name.add("John")
                get_level.add("2")
                get_downlineLvl2.add("1")
                get_downlineLvl3.add("3")
                get_totalEarn.add("1000 EP")
                // This call runs on both branches, so closing also builds a new level 2 adapter,
                // which sits on a GONE list and is not shown.
                setup_logsData(itemView.findViewById<RecyclerView>(R.id.recycleView_downline_level2),get_name,get_level,get_downlineLvl2,
                    get_downlineLvl3,get_totalEarn)
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating against parent gives the row its layout params, and attachToRoot is false
        // because the RecyclerView adds the view itself.
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.downline_list, parent, false)
        )
    }

    override fun getItemCount() = downline_list.size

    /**
     * RecyclerView only asks for positions below getItemCount, so the index stays inside
     * downline_list.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(downline_list[position])


    /**
     * Builds one downline_logs per index of get_name, so the other four lists must be at least as
     * long or indexing throws. With the tap's two entries, index 0 gives Jane and index 1 gives
     * John, each with level "2" and "1000 EP".
     */
    private fun setup_logsData( recyclerView: RecyclerView, get_name: ArrayList<String>,
                                get_level: ArrayList<String>, get_downlineLvl2: ArrayList<String>, get_downlineLvl3: ArrayList<String>, get_totalEarn: ArrayList<String>){
        // Logs a debug line each time a nested list is built.
        Timber.d("enter here withdrawal here -->")
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        // The inner list does not scroll by itself, so scroll gestures go to the outer list.
        recyclerView.isNestedScrollingEnabled = false


        newArrayList = arrayListOf<downline_logs>()
        for (i in get_name.indices) {
            val downline_data = downline_logs(
                get_name[i], get_level[i], get_downlineLvl2[i], get_downlineLvl3[i], get_totalEarn[i]
            )
            newArrayList.add(downline_data)
        }
        // A new adapter replaces any earlier one on this nested list, so repeated taps show the
        // latest two rows and the list does not grow.
        recyclerView.adapter = downline_level2_adapter(context,newArrayList)
    }
}
