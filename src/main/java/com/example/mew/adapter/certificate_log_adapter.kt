/*
 * Lists certificate records in a RecyclerView, each row showing plan amounts, a QR code of the
 * referral code, the start and end times reformatted for display, and a status. Rows whose status
 * is 1 run a one-second CountDownTimer to the end time, which updates the countdown texts and the
 * progress bar; other rows show a full bar and zeros. The holder keeps its timer so that rebinding
 * and onViewRecycled can cancel it before the view shows another record. Tapping the card opens
 * CCO_certificate with the record's fields as extras, and tapping the QR card opens a larger QR
 * code in a dialog built by the adapter.
 */
package com.example.mew.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.mew.CCO.CCO_certificate
import com.example.mew.R
import com.example.mew.base.certificate_logs
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the caller's list by position on each bind and never copies it, so the caller's changes
 * show only after the caller notifies the adapter.
 */
class certificate_log_adapter(private val context: Context, private val certificate_list : ArrayList<certificate_logs>)
    : RecyclerView.Adapter<com.example.mew.adapter.certificate_log_adapter.ViewHolder>() {

    /**
     * Reassigned on each show_qrcode_dialog call, so it refers only to the most recently opened
     * dialog, and it stays uninitialized until the first QR tap.
     */
    private lateinit var dialog : Dialog
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): com.example.mew.adapter.certificate_log_adapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.certificate_list,
                parent,false)
        )
    }

    override fun getItemCount(): Int {
        return certificate_list.size
    }

    override fun onBindViewHolder(holder: com.example.mew.adapter.certificate_log_adapter.ViewHolder, position: Int) {
        val certificate = certificate_list[position]
        holder.bind(certificate)
    }

    /**
     * Stops the row's countdown once the row leaves the screen, so a timer does not keep ticking
     * against a detached view until the next bind cancels it.
     */
    override fun onViewRecycled(holder: com.example.mew.adapter.certificate_log_adapter.ViewHolder) {
        holder.countDownTimer?.cancel()
    }

    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The countdown of this row's last bind, cancelled when the row is rebound or recycled so
         * an old timer never writes another row's time into these views.
         */
        var countDownTimer : CountDownTimer? = null
        /**
         * Fills every field of the row from one record. Holders are reused, so both status
         * branches set the status, the progress bar and all four countdown texts, and nothing from
         * a previous record remains.
         */
        fun bind(certificate : certificate_logs) {
            // Cancelled before any parsing that could throw, so the previous record's timer stops
            // even if this bind fails part way.
            countDownTimer?.cancel()

            // A QR encoding failure is only logged, and the image view then keeps whatever bitmap
            // an earlier bind set.
            try { bitmapQr(certificate) }
            catch (e: WriterException) { e.printStackTrace() }

            itemView.findViewById<TextView>(R.id.plan_name).text = certificate.plan_name
            itemView.findViewById<TextView>(R.id.payment_amount).text = certificate.payment_amount
            itemView.findViewById<TextView>(R.id.rebate_amount).text = certificate.rebate_amount
            itemView.findViewById<TextView>(R.id.referral_code).text = certificate.referral_code
            itemView.findViewById<TextView>(R.id.txt1).text = certificate.txt_1
            itemView.findViewById<TextView>(R.id.txt2).text = certificate.txt_2


            // Both stored dates must match this pattern, or parse throws a ParseException that
            // bind does not catch.
            val inputSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val start_date = inputSdf.parse(certificate.start_date)
            val end_date = inputSdf.parse(certificate.end_date)
            // "HH" is the 24-hour clock, so 13:00 and 01:00 render apart.
            val outputSdf = SimpleDateFormat( "dd/MM/yyyy HH:mm:ss")
            val start_shown = outputSdf.format(start_date)
            val end_shown = outputSdf.format(end_date)
            itemView.findViewById<TextView>(R.id.start_date).text = start_shown
            itemView.findViewById<TextView>(R.id.end_date).text = end_shown



            // The listener captures this bind's record, and rebinding replaces the listener, so a
            // tap opens the record currently shown.
            val certificate_card = itemView.findViewById<LinearLayout>(R.id.certificate_card_view)
            certificate_card.setOnClickListener() {
                val intent = Intent(context, CCO_certificate::class.java)
                intent.putExtra("plan_name",certificate.plan_name)
                intent.putExtra("payment_method",certificate.payment_amount)
                intent.putExtra("rebate_amount",certificate.rebate_amount)
                intent.putExtra("status_plan",certificate.status)
                intent.putExtra("start_date",certificate.start_date)
                intent.putExtra("end_date",certificate.end_date)
                intent.putExtra("txt_1",certificate.txt_1)
                intent.putExtra("txt_2",certificate.txt_2)
                context.startActivity(intent)
            }

            // Shows the referral code at 800 by 800 pixels in a dialog, larger than the 700 by 700
            // image in the row.
            val qr_code_enlarge = itemView.findViewById<CardView>(R.id.qr_code_cardview)
            qr_code_enlarge.setOnClickListener() {
                show_qrcode_dialog(certificate.referral_code)
            }

            // set status
            if (certificate.status.equals("1", ignoreCase = true) || certificate.status.toInt() == 1) {
                // The status must be an integer string. A value of "1" matches directly; any other
                // value goes through toInt, which throws NumberFormatException on non-numeric
                // text, and every integer other than 1 is shown as Matured.
                itemView.findViewById<TextView>(R.id.status).text = "Active"
                itemView.findViewById<TextView>(R.id.status).setTextColor(context.resources.getColor(R.color.green_color))
                //---------- count down timer -----------
                val myFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
                    Locale.getDefault())
                // Re-parses the displayed strings rather than the originals, in the same 24-hour
                // pattern, so an afternoon time comes back unchanged.
                val dateFirst = myFormat.parse(start_shown)
                val dateSecond = myFormat.parse(end_shown)


                // seconds elapsed since the start date, one more per tick, driving the progress bar
                var elapsedSeconds = (System.currentTimeMillis() - dateFirst!!.time) / 1000

                // Starts from 0 until the timer's first tick sets the real percentage.
                itemView.findViewById<ProgressBar>(R.id.progressbar).progress = 0


                // plan length in milliseconds; the countdown runs only the time left to the end
                val timeDiff = dateSecond!!.time - dateFirst.time

                // The timer runs for the time left until the end date. If the end has already
                // passed, this length is zero or negative, CountDownTimer calls onFinish straight
                // away, and the row shows a full bar.
                countDownTimer =
                    object : CountDownTimer(dateSecond.time - System.currentTimeMillis(), 1000) {   // tick once per second
                        override fun onTick(millisUntilFinished: Long) {
                            // Splits the remaining time into whole units and leaves days
                            // unbounded: 90061000 ms gives 90061 s, 1501 min, 25 h and 1 day,
                            // displayed as 1 days, 1 hours, 1 min, 1 sec.
                            val seconds = millisUntilFinished / 1000
                            val minutes = seconds / 60
                            val hours = minutes / 60
                            val days = hours / 24

                            val secondsDisplay: Long = seconds % 60
                            val minutesDisplay: Long = minutes % 60
                            val hoursDisplay: Long = hours % 24

                            elapsedSeconds += 1
                            // Each tick adds one second, so the percentage is elapsed over total
                            // seconds. With timeDiff of 100000 ms, second 25 gives 25 * 100 / 100 =
                            // 25. If timeDiff is under 1000 ms, the divisor is 0 and this throws
                            // ArithmeticException.
                            itemView.findViewById<ProgressBar>(R.id.progressbar).progress = ((elapsedSeconds * 100) / (timeDiff/1000)).toInt()


                            itemView.findViewById<TextView>(R.id.countdown_timer_day).text = "$days days"
                            itemView.findViewById<TextView>(R.id.countdown_timer_hour).text = "$hoursDisplay hours"
                            itemView.findViewById<TextView>(R.id.countdown_timer_minutes).text = "$minutesDisplay min"
                            itemView.findViewById<TextView>(R.id.countdown_timer_second).text = "$secondsDisplay sec"

                        }

                        // Leaves the row in the same final state as a Matured record, although the
                        // status text still reads Active.
                        override fun onFinish() {
                            elapsedSeconds += 1
                            itemView.findViewById<ProgressBar>(R.id.progressbar).progress = 100
                            itemView.findViewById<TextView>(R.id.countdown_timer_day).text = "0 days"
                            itemView.findViewById<TextView>(R.id.countdown_timer_hour).text = "0 hours"
                            itemView.findViewById<TextView>(R.id.countdown_timer_minutes).text = "0 min"
                            itemView.findViewById<TextView>(R.id.countdown_timer_second).text = "0 sec"
                        }
                    }.start()
                //---------- count down timer -----------

            } else {
                // No timer starts here, and the holder's countDownTimer still points to the one
                // cancelled at the top of bind.
                itemView.findViewById<TextView>(R.id.status).text = "Matured"
                itemView.findViewById<TextView>(R.id.status).setTextColor(context.resources.getColor(R.color.red_color))

                itemView.findViewById<ProgressBar>(R.id.progressbar).progress = 100
                itemView.findViewById<TextView>(R.id.countdown_timer_day).text = "0 days"
                itemView.findViewById<TextView>(R.id.countdown_timer_hour).text = "0 hours"
                itemView.findViewById<TextView>(R.id.countdown_timer_minutes).text = "0 min"
                itemView.findViewById<TextView>(R.id.countdown_timer_second).text = "0 sec"
            }
            //End set status

        }



        /**
         * Draws the 700 by 700 QR code for the row and leaves any WriterException to the catch in
         * bind.
         */
        private fun bitmapQr(certificate: certificate_logs) {
            val qr = itemView.findViewById<ImageView>(R.id.qr_code_iv)

            val writer = BarcodeEncoder()
            val bitmap = writer.encodeBitmap(certificate.referral_code,BarcodeFormat.QR_CODE,700,700)
            qr.setImageBitmap(bitmap)

        }




    }



    /**
     * Builds a new dialog on every call, each with its own QR bitmap of the referral code.
     */
    fun show_qrcode_dialog(referral_code: String){

        //Initialize Dialog
        dialog = Dialog(context,R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Dialog.getWindow may return null, hence the check; the transparent background means only
        // the layout's content is drawn.
        if (dialog.window != null){
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.setContentView(R.layout.dialog_qrcode)

        val qr_code = dialog.findViewById<ImageView>(R.id.qr_code_big)

        try {
            val barcodeEncoder = BarcodeEncoder()
            val bitmap = barcodeEncoder.encodeBitmap(
                referral_code, BarcodeFormat.QR_CODE,
                800, 800
            )
            qr_code.setImageBitmap(bitmap)
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        //dialog cancelable
        dialog.setCancelable(true)
        // The back key can close the dialog, but a touch outside it cannot.
        dialog.setCanceledOnTouchOutside(false)
        // A failure to show the dialog is logged instead of ending the app.
        try{
            dialog.show()
        }catch (e: Exception){
            e.printStackTrace()
        }


    }


}
