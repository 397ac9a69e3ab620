/*
 * Lists the user's current stakes in a RecyclerView, with a live countdown to the end of each
 * stake. onBindViewHolder passes each item to ViewHolder.bind. bind reformats the end date and
 * reads the plan name from the item's JSON plan data. It then restarts the row's CountDownTimer
 * and sets a close button that opens Staking_CloseStake with the stake's details. The timer
 * belongs to the ViewHolder, so rebinding a row cancels the countdown that row ran before.
 */
package com.example.mew.adapter

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.R
import com.example.mew.base.CurrentstakingPlans_items
import com.example.mew.staking.Staking_CloseStake
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CurrentStakedPlanAdapter(private val context: Context, private val staking_plans: ArrayList<CurrentstakingPlans_items>)
    : RecyclerView.Adapter<CurrentStakedPlanAdapter.ViewHolder>() {

    /**
     * This field is shared by every row and overwritten on each bind, so it holds only the name of
     * the plan bound most recently.
     */
    private lateinit var CurrentPlanName: String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.staking_profit_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return staking_plans.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val plan = staking_plans[position]

        holder.bind(plan)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The timer belongs to this row's view, not to a plan; bind cancels it and replaces it.
         */
        private var timer: CountDownTimer? = null

        fun bind(plan: CurrentstakingPlans_items) {
            // The end date is reformatted through several steps. The first parse uses the device
            // zone, and the second parse treats that text as UTC, so the end is shown in the
            // device's zone.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // DateFormat.parse throws ParseException if the stored text does not match yyyy-MM-dd
            // HH:mm:ss.
            val value: Date? = formatter.parse(plan.staking_CurrentEndDate)

            val dateFormatter: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm:ss")
            val dateStr: String? = value?.let { dateFormatter.format(it) }

            val parseFormat: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault())
            parseFormat.timeZone = TimeZone.getTimeZone("UTC")
            // The earlier steps keep the same wall-clock text, so this parse shifts it by the zone
            // offset: in a zone at UTC+8, a stored 10:00:00 is shown as 18:00:00.
            val date: Date? = parseFormat.parse(dateStr)

            val displayFormat: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm:ss")
            val formattedDate: String? = date?.let { displayFormat.format(it) }

            itemView.findViewById<TextView>(R.id.CurrentRef).text = "REF: ${plan.staking_CurrentRef}"
            itemView.findViewById<TextView>(R.id.CurrentEarnings).text =
                plan.staking_CurrentEDCearning
            itemView.findViewById<TextView>(R.id.CurrentEDCdeposit).text =
                plan.staking_CurrentEDCdeposit
            itemView.findViewById<TextView>(R.id.CurrentStakeEndDate).text =
                formattedDate.toString()
            itemView.findViewById<TextView>(R.id.stakingPlan_description).text =
                plan.staking_CurrentDescription

            // A closed date of "NULL", in any letter case, or an empty string leaves the label
            // blank; any other text is shown unchanged.
            if(plan.staking_CurrentClosedDate.equals("NULL",true) || plan.staking_CurrentClosedDate.length == 0){
                itemView.findViewById<TextView>(R.id.Current_StakeClosedDate).text =""
            }
            else{
                itemView.findViewById<TextView>(R.id.Current_StakeClosedDate).text =
                    plan.staking_CurrentClosedDate
            }

            val jsonObject = JSONObject(plan.staking_CurrentPlanDATA) //Convert to JSONObj
            // This throws JSONException if the "name" key is absent and ClassCastException if its
            // value is not a String.
            CurrentPlanName = jsonObject.get("name") as String // Convert to Object using key
            itemView.findViewById<TextView>(R.id.CurrentstakingPlan_Name).text =
                CurrentPlanName
            // plan name of this row, kept for its close button
            val planName = CurrentPlanName

            val currentTime: Date = Calendar.getInstance().time

            val end_date = plan.staking_CurrentEndDate
            // The stored 24-hour text is read as UTC and compared with the device's current time.
            val formatter_date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            formatter_date.timeZone = TimeZone.getTimeZone("UTC")

            // This parse gives the UTC instant of the end, so the countdown length is the same
            // whatever zone the device is in.
            val endDate = formatter_date.parse(end_date)


            // A recycled row cancels the timer of the plan it showed before, so only this plan's
            // countdown writes to it. If the end date is already past, the duration is negative
            // and onFinish runs at once.
            timer?.cancel()
            // The duration is the milliseconds from now to the end, and the timer ticks once per
            // second.
            timer = object : CountDownTimer(endDate.time - currentTime.time, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val second: Long = 1000
                    val minute = second * 60
                    val hour = minute * 60
                    val day = hour * 24
                    // Each unit comes from the remainder left by the larger unit: 90,061,000 ms
                    // gives 1 day, the remaining 3,661,000 ms give 1 hr, 61,000 ms give 1 min and
                    // 1,000 ms give 1 sec.
                    val days = millisUntilFinished / day
                    val hours = (millisUntilFinished % day) / hour
                    val minutes = ((millisUntilFinished % day) % hour) / minute
                    val seconds = (((millisUntilFinished % day) % hour) % minute) / second

                    itemView.findViewById<TextView>(R.id.txt_countdown).text =
                        "$days days $hours hrs $minutes min $seconds sec"
                }

                // Once the end is reached, the countdown text is replaced with a fixed message.
                override fun onFinish() {
                    itemView.findViewById<TextView>(R.id.txt_countdown).text =
                        "Staked Done"

                }
            }.start()

            // The close screen gets the captured planName and this plan's raw fields; the end date
            // goes as the stored yyyy-MM-dd HH:mm:ss text, not as the reformatted text shown on
            // the card.
            itemView.findViewById<CardView>(R.id.button_close_stake).setOnClickListener {

                val intent = Intent(
                    context,
                    Staking_CloseStake::class.java
                )
                intent.putExtra(
                    "PlaneName",
                    planName
                ) // Plane Name
                intent.putExtra(
                    "PlanID",
                    plan.staking_CurrentPlanID
                ) // Plan Id
                intent.putExtra(
                    "PlanEPamount",
                    plan.staking_CurrentEDCdeposit
                ) // Plan EPamount
                intent.putExtra(
                    "PossibleEarnings",
                    plan.staking_CurrentEDCearning
                ) // Plan Possible Earning
                intent.putExtra(
                    "PlanEndDate",
                    plan.staking_CurrentEndDate
                ) // Plan End Date
                context.startActivity(intent)


            }

        }

    }

}
