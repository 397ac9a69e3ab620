/*
 * Shows the details of one plan passed in through the launching intent's extras: its name, payment
 * method, rebate amount, optional info lines, and start and end times. The status extra picks one
 * of two displays. Code "1" starts a countdown that updates day, hour, minute and second labels
 * and a progress bar each second. Any other value shows a finished state with zeros and a full
 * bar. The timer is created only in the active case, so onDestroy checks that it exists before
 * cancelling it, and both back buttons and the back key lead to onBackPressed.
 */
package com.example.mew.CCO

import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.mew.R
import com.example.mew.base.BaseActivity
import kotlinx.android.synthetic.main.activity_cco_certificate_details.*
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale

class CCO_certificate : BaseActivity() {

    private lateinit var copy_referral_code :ImageView
    private lateinit var referral_code_tv :TextView
    private lateinit var qr_code_iv :ImageView
    private lateinit var  referral_code:String
    private lateinit var countdown_text:TextView



    /**
     * Assigned only on the active-plan path and left uninitialized otherwise, which is why
     * onDestroy guards the cancel with isInitialized.
     */
    private lateinit var countDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

            setTheme(R.style.Theme_DarkPurple)

        setContentView(R.layout.activity_cco_certificate_details)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        btn_back_main.setOnClickListener{

            onBackPressed()
        }
        btn_back_cert_details.setOnClickListener{
            onBackPressed()
        }

        val extras = intent.extras

        // Without extras nothing is filled in, and the layout keeps whatever text it declares.
        if (extras == null) {
            Timber.d("response extrasextras" + extras)
        }else
        {
            plan_name.text ="${extras.getString("plan_name")}"
            payment_method.text ="${extras.getString("payment_method")}"
            rebate_amount.text ="${extras.getString("rebate_amount")}"
            status_plan.text = "${extras.getString("status_plan")}"

            // A missing key interpolates to the text "null", so the check passes and that word is
            // shown; only an empty string hides the row.
            if ("${extras.getString("txt_1")}".length>0){
                layout_txt1.visibility = View.VISIBLE
                info_txt1.text = "${extras.getString("txt_1")}"
            }else{
                layout_txt1.visibility = View.GONE
            }
            if ("${extras.getString("txt_2")}".length>0){
                layout_txt2.visibility = View.VISIBLE
                info_txt2.text = "${extras.getString("txt_2")}"
            }else{
                layout_txt2.visibility = View.GONE
            }

            val start_extra = "${extras.getString("start_date")}"
            // Converts input shaped like "yyyy-MM-dd HH:mm:ss" into "dd/MM/yyyy HH:mm:ss" for
            // display; parse throws ParseException when the extra does not match the first
            // pattern, which includes a missing key read as "null".
            val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
            val start_parsed = parser.parse(start_extra)
            val start_shown = formatter.format(start_parsed)

            val end_extra = "${extras.getString("end_date")}"
            val end_parsed = parser.parse(end_extra)
            val end_shown = formatter.format(end_parsed)

            start_date.text = start_shown
            end_date.text = end_shown

            // The status is read back from the label set above, so the raw extra "1" decides the
            // branch; the label is then replaced with a word and a colour.
            if (status_plan.text == "1"){

                status_plan.setTextColor(resources.getColor(R.color.green_color))
                status_plan.text = "Active"

                // Reparses the displayed strings to get millisecond times; both patterns keep
                // seconds, so the round trip loses no precision.
                val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                val firstDate = format.parse(start_shown)
                val secondDate = format.parse(end_shown)
                // Milliseconds from start to end, e.g. a one-hour plan gives 3,600,000, which scales
                // the progress; the countdown runs only the time left until the end date.
                var planMillis: Long = secondDate.getTime() - firstDate.getTime()
                var elapsedSeconds:Long = (System.currentTimeMillis() - firstDate.getTime()) / 1000

                progressbar.progress = 0
                // Runs for the time left until the end date, ticking every 1000 ms; if the end is
                // already past, the duration is zero or negative and CountDownTimer calls onFinish
                // at once.
                countDownTimer = object : CountDownTimer(secondDate.getTime() - System.currentTimeMillis(), 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val second = 1000L
                        val minute = 60 * 1000L
                        val hour = 60 * 60 * 1000L
                        val day = 24 * 60 * 60 * 1000L

                        // Splits the remaining time by repeated division and remainder: 90,061,000
                        // ms gives 1 day with 3,661,000 left, then 1 hour with 61,000 left, then 1
                        // minute and 1 second.
                        val inDays: Long = millisUntilFinished / day
                        val remainingInDayMillis = millisUntilFinished % day
                        val inHours: Long = remainingInDayMillis / hour
                        val remainingHourMillis: Long = remainingInDayMillis % hour
                        val inMinutes: Long = remainingHourMillis / minute
                        val remainingMinutesMillis: Long = remainingHourMillis % minute
                        val inSeconds: Long = remainingMinutesMillis / second



                        // elapsedSeconds counts the seconds since the start date, one per tick, so
                        // progress is elapsed over total seconds: for 3,600 s, second 36 shows 1%.
                        ++elapsedSeconds
                        progressbar.progress = (elapsedSeconds *100 / (planMillis/1000)).toInt()
                        countdown_timer_day.text = inDays.toString() +" days"
                        countdown_timer_hour.text = inHours.toString() +" hours"
                        countdown_timer_minutes.text = inMinutes.toString() +" min"
                        countdown_timer_second.text = inSeconds.toString() +" sec"


                    }
                    // Leaves the same final display as the matured branch: a full bar and all
                    // units at zero.
                    override fun onFinish() {

                        ++elapsedSeconds
                        progressbar.progress = 100
                        countdown_timer_day.text = "0 days"
                        countdown_timer_hour.text = "0 hours"
                        countdown_timer_minutes.text = "0 min"
                        countdown_timer_second.text = "0 sec"
                    }
                }.start()

            }else{
                status_plan.setTextColor(resources.getColor(R.color.red_color))
                status_plan.text = "Matured"

                progressbar.progress = 100
                countdown_timer_day.text = "0 days"
                countdown_timer_hour.text = "0 hours"
                countdown_timer_minutes.text = "0 min"
                countdown_timer_second.text = "0 sec"

            }
        }

    }

    override fun onDestroy() {
        // Stops further ticks from writing to this activity's views after it is destroyed.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        super.onDestroy()
    }

    public override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        TODO("Not yet implemented")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Consumes the back key release by returning true after onBackPressed, so the
            // superclass does not handle it as well; every other key goes to the default handling.
            KeyEvent.KEYCODE_BACK -> {
                onBackPressed()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

}
