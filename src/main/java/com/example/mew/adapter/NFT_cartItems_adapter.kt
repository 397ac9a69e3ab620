/*
 * Shows NFT cart items in a RecyclerView and lets the user remove one through a confirmation
 * dialog. Tapping a row's remove icon records the item id in SelectedRemovedItem, dismisses any
 * earlier dialog and shows a new one. Confirming calls onDialogDismiss with "Yes", which runs
 * RefreshScreen to open nft_checkOut with that id; cancelling only closes the dialog. The dialog
 * and the selected id are adapter fields shared by all rows, so only the item from the latest tap
 * is acted on.
 */
package com.example.mew.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.mew.NFT.nft_checkOut
import com.example.mew.R
import com.example.mew.base.NFT_Cart_items

class NFT_cartItems_adapter(private val context: Context,
                             private val NFT_cart_items: ArrayList<NFT_Cart_items>) : RecyclerView.Adapter<NFT_cartItems_adapter.ViewHolder>() {

    /**
     * Cleared to an empty string before each dialog opens and passed to onDialogDismiss, which
     * does not read it.
     */
    var input_data: String = "Hello"
    /**
     * Set in every bind, so the field is initialized before any tap can reach RefreshScreen.
     */
    private lateinit var SelectedRemovedItem: String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.nft_cart_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return NFT_cart_items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cart_item = NFT_cart_items[position]

        holder.bind(cart_item)
    }

    /**
     * The removal is handed to nft_checkOut through the RemoveCartItemID extra; this adapter does
     * not change its own list.
     */
    fun RefreshScreen(){
        val intent = Intent(context, nft_checkOut::class.java)
        intent.putExtra("RemoveCartItemID", SelectedRemovedItem)
        context.startActivity(intent)
    }

    protected var dialog : Dialog? = null
    protected var dialog2 : Dialog? = null
    /**
     * Any exception from dismiss, including one from a null dialog, is caught and printed instead
     * of being thrown.
     */
    fun hideDialog() {
        try {
            dialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Only the "Yes" tag acts; any other tag leaves the cart unchanged.
     */
    fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "Yes" -> RefreshScreen()
            else -> {
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cart_item: NFT_Cart_items) {
            itemView.findViewById<TextView>(R.id.txt_cart_EDCprice).text =
                cart_item.cart_item_price

            itemView.findViewById<TextView>(R.id.txt_NFT_ID).text =
                "Cart ID: ${cart_item.cart_item_ItemId}"

            itemView.findViewById<TextView>(R.id.txt_NFT_NAME).text =
                cart_item.cart_item_name

            // Both fields are numeric strings: a price of "2" and a rate of "1.5" give 3.0, shown
            // as "$3.0"; non-numeric text throws NumberFormatException.
            val total_USDTprice= cart_item.cart_item_price.toDouble() * cart_item.cart_usdt_price.toDouble()
            itemView.findViewById<TextView>(R.id.txt_cartUSDTprice).text = "$"+total_USDTprice

            Glide.with(context)
                .load(cart_item.cart_item_image)
                .placeholder(R.drawable.ic_logo_size1)
                .into(itemView.findViewById<ImageView>(R.id.img_NFT_pic))

            // The click listener sets this again, so the id sent is the one for the row that was
            // tapped, not the row bound last.
            SelectedRemovedItem = cart_item.cart_item_ItemId
            itemView.findViewById<ImageView>(R.id.img_RemoveItem).setOnClickListener {
                // the item whose remove button was tapped
                SelectedRemovedItem = cart_item.cart_item_ItemId

                // A dialog left over from an earlier tap is closed before a new one replaces the
                // field.
                if (dialog != null || dialog2 !=null) {
                    hideDialog()
                }
                input_data = ""
                dialog = Dialog(context, R.style.DialogTheme)
                dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                if (dialog!!.window != null) {
                    dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                dialog!!.setContentView(R.layout.dialog_remove_cart_item)

                val btn_confirm_Cancel = dialog!!.findViewById<TextView>(R.id.btn_CancelRemove)
                val btn_confirm_Remove = dialog!!.findViewById<TextView>(R.id.btn_YesRemove)

                btn_confirm_Cancel.setOnClickListener{
                    hideDialog()
                    onDialogDismiss("", input_data)
                }

                btn_confirm_Remove.setOnClickListener {
                    hideDialog()
                    onDialogDismiss("Yes", input_data)
                }
                // Touches outside the dialog do not close it.
                dialog!!.setCanceledOnTouchOutside(false)

                try {
                    dialog!!.show()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

    }


}
