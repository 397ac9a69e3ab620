/*
 * Shows each staking plan as a card and opens Staking_InputAmount when the stake button of an
 * active plan is tapped. RecyclerView calls onCreateViewHolder to inflate a card, then
 * onBindViewHolder, which passes the plan at that position to ViewHolder.bind. Because cards are
 * reused across positions, bind sets every text, visibility and click listener on each call.
 */
package com.example.mew.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.mew.R
import com.example.mew.base.stakingPlans_items
import com.example.mew.staking.Staking_InputAmount

class stakingPlanAdapter: RecyclerView.Adapter<stakingPlanAdapter.ViewHolder> {

    private val context: Context
    /**
     * Kept by reference, so its current size is the item count and positions index straight into
     * it.
     */
    private val staking_plans: ArrayList<stakingPlans_items>

    constructor(context: Context, staking_plans: ArrayList<stakingPlans_items>) : super(){
        this.context = context
        this.staking_plans = staking_plans
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(plan: stakingPlans_items) {
            itemView.findViewById<TextView>(R.id.stakingPlan_Name).setText(plan.staking_PlanName)
            // The raw rate gets a percent sign appended, so "12" shows as "12%".
            itemView.findViewById<TextView>(R.id.staking_InterestRate).setText(plan.staking_PlanInterestRate+"%")
            itemView.findViewById<TextView>(R.id.staking_Minholding).setText(plan.staking_PlanMin_holding)
            // The status must parse as an integer, and either the parsed value or the exact string
            // "1" counts as active.
            var status = plan.staking_PlanStatus.toInt()
            // A recycled card may come from an inactive plan, so the active branch shows the
            // stake button again.
            if (status == 1 || plan.staking_PlanStatus.equals("1")) {
                itemView.findViewById<CardView>(R.id.tbn_disable_stakeNow).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txt_inactive).text = ""
                itemView.findViewById<CardView>(R.id.tbn_stakeNow).visibility = View.VISIBLE
            } else {
                itemView.findViewById<CardView>(R.id.tbn_disable_stakeNow).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.txt_inactive).text = "Plan is not available"
                itemView.findViewById<CardView>(R.id.tbn_stakeNow).visibility = View.GONE
            }

            // A "NULL" value in any letter case, or an empty string, is shown as "Unlimited EDC",
            // and anything else is shown as sent. Cap amount and quota below follow the same rule.
            if(plan.staking_PlanMax_holding.equals("NULL", true) || plan.staking_PlanMax_holding.length == 0) {
                itemView.findViewById<TextView>(R.id.staking_Maxnholding).setText("Unlimited EDC")
            } else {
                itemView.findViewById<TextView>(R.id.staking_Maxnholding).setText(plan.staking_PlanMax_holding)
            }

            if(plan.staking_PlanCap_amount.equals("NULL", true) || plan.staking_PlanCap_amount.length == 0) {
                itemView.findViewById<TextView>(R.id.staking_CapAmount).setText("Unlimited EDC")
            } else {
                itemView.findViewById<TextView>(R.id.staking_CapAmount).setText(plan.staking_PlanCap_amount)
            }

            if(plan.staking_PlanQuota.equals("NULL", true) || plan.staking_PlanQuota.length == 0) {
                itemView.findViewById<TextView>(R.id.staking_Quota).setText("Unlimited EDC")
            } else {
                itemView.findViewById<TextView>(R.id.staking_Quota).setText(plan.staking_PlanQuota)
            }

            // Only values above 1 get the plural, so "30" shows "30 Days", while "1" and "0" show
            // "1 Day" and "0 Day".
            var duration = plan.staking_PlanDuration.toInt()
            if(duration > 1) {
                itemView.findViewById<TextView>(R.id.stakingPlan_duration).setText(plan.staking_PlanDuration +" Days")
            } else {
                itemView.findViewById<TextView>(R.id.stakingPlan_duration).setText(plan.staking_PlanDuration +" Day")
            }

            var btn_stakeNow = itemView.findViewById<CardView>(R.id.tbn_stakeNow)
            // The listener is set again on each bind, so it acts on the plan now shown in this
            // card, not one bound earlier.
            btn_stakeNow.setOnClickListener(View.OnClickListener {
                // Status is checked again when tapped, and a tap does nothing unless it equals 1.
                var status = plan.staking_PlanStatus.toInt()

                if (status == 1) {
                    val intent = Intent(context, Staking_InputAmount::class.java)

                    intent.putExtra("PlanID", plan.staking_PlanID)
                    intent.putExtra("PlanName", plan.staking_PlanName)
                    intent.putExtra("PlanInterest", plan.staking_PlanInterestRate)
                    intent.putExtra("PlanDuration", plan.staking_PlanDuration)
                    intent.putExtra("PlanMin", plan.staking_PlanMin_holding)
                    // Max holding is passed as the raw string, so a "NULL" or empty value arrives
                    // as it is, not as "Unlimited EDC".
                    intent.putExtra("PlanMax", plan.staking_PlanMax_holding)

                    context.startActivity(intent)
                }


            })
        }

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        var view = LayoutInflater.from(parent.context).inflate(R.layout.stakeplan_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return staking_plans.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(staking_plans.get(position))
    }


}
