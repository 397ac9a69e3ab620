/*
 * Lists staking plans in a RecyclerView, one card per plan, and opens the CCO_payment screen for
 * the plan whose select button is tapped. onBindViewHolder hands each plan to ViewHolder.bind,
 * which fills the card's text views and attaches a click listener that packs the plan's fields,
 * and the bonus sentences shown on the card, into the intent extras.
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
import com.example.mew.CCO.CCO_payment
import com.example.mew.R
import com.example.mew.base.CCO_packages_items

class CCO_plans_adapter(private val context: Context, private val plan_list: ArrayList<CCO_packages_items>)
    : RecyclerView.Adapter<CCO_plans_adapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cco_packages_list,
            parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return plan_list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val plan = plan_list[position]

        holder.bind(plan)

    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(plan: CCO_packages_items) {
            itemView.findViewById<TextView>(R.id.plan_name).text = plan.planName
            // The same maturity date fills two separate views on the card.
            itemView.findViewById<TextView>(R.id.maturity_date).text = plan.maturityDate
            itemView.findViewById<TextView>(R.id.maturity_date2).text = plan.maturityDate
            // The bonus number is wrapped in a sentence: a usdtBonus of 5 shows "On Maturity:
            // Principal +5% USDT + Potential upside".
            itemView.findViewById<TextView>(R.id.usdt_bonus).text =
                "On Maturity: Principal +"+plan.usdtBonus+"% USDT + Potential upside"

            itemView.findViewById<TextView>(R.id.edp_bonus).text =
            "Rebate of +"+plan.edpBonus+"% EDPOINTS"

            itemView.findViewById<TextView>(R.id.edc_bonus).text =
                "On Maturity: Principal +"+plan.edcBonus+"% EDC + Potential upside"


            // Each bind replaces the listener, so a recycled card always launches with the plan it
            // now shows.
            itemView.findViewById<CardView>(R.id.btn_select_plan).setOnClickListener {
                val intent = Intent(context, CCO_payment::class.java)
                intent.putExtra("plan_id",plan.planId)
                intent.putExtra("plan_name",plan.planName)
                intent.putExtra("price",plan.price)
                intent.putExtra("min_edc",plan.minEdcoin)
                intent.putExtra("max_edc",plan.maxEdcoin)
                intent.putExtra("min_usdt",plan.minUsdt)
                intent.putExtra("max_usdt",plan.maxUsdt)
                // The three bonus extras are the full sentences read back from the card's views,
                // not the raw bonus numbers, so an edcBonus of 3 arrives as "On Maturity:
                // Principal +3% EDC + Potential upside".
                intent.putExtra("edc_bonus",itemView.findViewById<TextView>(R.id.edc_bonus).text)
                intent.putExtra("usdt_bonus",itemView.findViewById<TextView>(R.id.usdt_bonus).text)
                intent.putExtra("edp_bonus",itemView.findViewById<TextView>(R.id.edp_bonus).text)
                intent.putExtra("maturity_date",plan.maturityDate)
                context.startActivity(intent)
            }

        }

    }


}
