/*
 * Lists wallet ledger entries as rows showing the amount coloured by its sign, a reformatted
 * creation time and a description. Tapping a row opens Wallet_logs_view_details with the entry's
 * raw fields. RecyclerView inflates wallet_ledger_list rows in onCreateViewHolder and fills them
 * through ViewHolder.bind from onBindViewHolder. Every bind sets both the text colour and the
 * listener, so a reused row never keeps the values of an earlier entry.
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
import com.example.mew.Wallet_logs_view_details
import com.example.mew.base.walletLedger_logs_items

import java.text.SimpleDateFormat

class walletLedger_log_adapter: RecyclerView.Adapter<walletLedger_log_adapter.ViewHolder> {

    private val context: Context
    private val ledger_items: ArrayList<walletLedger_logs_items>

    constructor(context: Context, ledger_items: ArrayList<walletLedger_logs_items>) : super(){
        this.context = context
        this.ledger_items = ledger_items
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(item: walletLedger_logs_items) {
            // A leading '-' marks a debit. The amount text is the same in both branches, and only
            // the colour differs.
            if (item.ledger_EDCbalance.get(0).toString() == "-") {
                itemView.findViewById<TextView>(R.id.WalletLedger_stakedAmount).setText(item.ledger_EDCbalance)
                itemView.findViewById<TextView>(R.id.WalletLedger_stakedAmount).setTextColor(Color.parseColor("#EF3021"))
            }  else {
                itemView.findViewById<TextView>(R.id.WalletLedger_stakedAmount).setText(item.ledger_EDCbalance)
                itemView.findViewById<TextView>(R.id.WalletLedger_stakedAmount).setTextColor(Color.parseColor("#07C508"))

            }

            val ledger_createdDate = item.ledger_createdDate
            // The quoted 'Z' is matched as a literal, so the time is read in the default zone and
            // written back in that same zone, and the clock digits stay as sent.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val date = formatter.parse(ledger_createdDate)

            // The output shows the day, the short month name, the year, and then the time.
            val displayFormatter = SimpleDateFormat("dd-MMM-yyyy HH:mm:ss")
            val output = displayFormatter.format(date)

            itemView.findViewById<TextView>(R.id.walletLedger_logs_date).setText(output)
            itemView.findViewById<TextView>(R.id.walletLedger_description).setText(item.ledger_description)

            // The details screen gets the unformatted fields, including the original timestamp
            // string.
            this.itemView.setOnClickListener {
                val intent = Intent(context, Wallet_logs_view_details::class.java)

                intent.putExtra("extra_ledger_ID", item.ledger_ID)
                intent.putExtra("extra_ledger_EDCbalance", item.ledger_EDCbalance)
                intent.putExtra("extra_ledger_balanceStake", item.ledger_balanceStake)
                intent.putExtra("extra_ledger_balanceTotal", item.ledger_balanceTotal)
                intent.putExtra("extra_ledger_description", item.ledger_description)
                intent.putExtra("extra_ledger_createdDate", item.ledger_createdDate)

                context.startActivity(intent)
            }
        }

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.wallet_ledger_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return ledger_items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(ledger_items.get(position))
    }

}
