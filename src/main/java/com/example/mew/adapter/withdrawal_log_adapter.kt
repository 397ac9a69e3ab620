/*
 * Lists withdrawal transactions with a status label, a formatted date and the withdrawn total
 * shown as negative. Tapping a row opens Withdrawal_logs_view_details. RecyclerView inflates
 * withdrawal_list rows and passes each item at its position to ViewHolder.bind. The status and
 * date derived in bind are used both for the row and for the extras sent to the details screen.
 */
package com.example.mew.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.mew.R
import com.example.mew.base.withdraw_logs_item
import com.example.mew.withdraw.Withdrawal_logs_view_details

import java.text.SimpleDateFormat

class withdrawal_log_adapter: RecyclerView.Adapter<withdrawal_log_adapter.ViewHolder> {

    private val context: Context
    private val withdraw_items: ArrayList<withdraw_logs_item>

    constructor(context: Context, withdraw_items: ArrayList<withdraw_logs_item>) : super(){
        this.context = context
        this.withdraw_items = withdraw_items
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(item: withdraw_logs_item) {

            // The string test comes first, and the integer test also accepts forms like "01".
            // Status 1 is Success, 0 is Pending, and any other value is Failed.
            if(item.transact_status.equals("1") || item.transact_status.toInt() == 1) {
                itemView.findViewById<TextView>(R.id.transact_status).setText("Success")
                itemView.findViewById<TextView>(R.id.transact_status).setTextColor(context.resources.getColor(R.color.green_color))
            } else if (item.transact_status.equals("0") || item.transact_status.toInt() == 0) {
                itemView.findViewById<TextView>(R.id.transact_status).setText("Pending")
                itemView.findViewById<TextView>(R.id.transact_status).setTextColor(context.resources.getColor(R.color.txt_blue))
            } else {
                itemView.findViewById<TextView>(R.id.transact_status).setText("Failed")
                itemView.findViewById<TextView>(R.id.transact_status).setTextColor(context.resources.getColor(R.color.red_color))
            }

            // The input has a space, not a 'T', between date and time, which is unlike the ledger
            // timestamps.
            val inputFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = inputFormatter.parse(item.TransactDate)

            val outputFormatter = SimpleDateFormat("dd-MMM-yyyy HH:mm:ss")
            val formattedDate = outputFormatter.format(date)

            itemView.findViewById<TextView>(R.id.logs_date).setText(formattedDate)
            // A minus sign is prepended to the fee-plus-amount string, so "5.5" shows as "-5.5".
            itemView.findViewById<TextView>(R.id.logs_amount).setText("-"+item.WithdrawalFee_and_AmountWithdraw)

            this.itemView.setOnClickListener {
                val intent = Intent(context, Withdrawal_logs_view_details::class.java)

                // The details screen only gets two states, so a pending status 0 is sent as "fail"
                // even though the row shows Pending.
                var status: String
                if (item.transact_status.equals("1") || item.transact_status.toInt() == 1) {
                     status = "success"
                } else {
                    status = "fail"
                }

                intent.putExtra("response_status", status)
                intent.putExtra("withdraw_fee", item.Withdrawal_fee)
                intent.putExtra("reference_no", item.Transact_Reference)
                intent.putExtra("receiver_address", item.address_Wallet)
                intent.putExtra("withdraw_amount", item.TransactAmount)
                // The date is sent already in display format, while the other extras are the
                // item's raw values.
                intent.putExtra("created_date", formattedDate)

                context.startActivity(intent)
            }
        }

    }
    /**
     * The row is inflated with attachToRoot false, and RecyclerView attaches it when the row is
     * placed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): withdrawal_log_adapter.ViewHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.withdrawal_list, parent, false)
        return ViewHolder(view)

    }

    override fun getItemCount(): Int {
        return withdraw_items.size
    }

    override fun onBindViewHolder(holder: withdrawal_log_adapter.ViewHolder, position: Int) {
        holder.bind(withdraw_items.get(position))
    }

}
