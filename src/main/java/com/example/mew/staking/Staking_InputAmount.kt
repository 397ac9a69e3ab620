/*
 * Collects a stake amount for one plan, shows the projected earnings and sends the user on to
 * stake confirmation or to two-factor setup. onCreate reads the session values from AppPreference
 * and the plan fields from the intent extras, starts the wallet balance request and then wires the
 * views. Each edit of the amount field resets the earnings label and sends a compute request, and
 * its reply fills both that label and Plan_stakeEarn. The two stake buttons act only after the
 * statements radio button has set Radiochecker. They then check the amount against the plan limits
 * and branch on the email or Google two-factor status, and every path that leaves starts a new
 * screen and finishes this one.
 */
package com.example.mew.staking

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.example.mew.R
import com.example.mew.TwoFA.TwoFA_main
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class Staking_InputAmount  : BaseActivity() {

    private lateinit var preference: AppPreference
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var apiInterface: ApiInterface
    /**
     * Whole-number part of the entered amount. Each stake button tap rewrites it just before its
     * limit checks, and nothing else reads it.
     */
    private var amount: Int = 0
    private lateinit var TwoFA_emailStatus: String
    private lateinit var TwoFA_googleStatus: String
    /**
     * Stays 0 until onRadioButtonClicked sees the statements radio button checked. Until then a
     * stake button tap parses the amount and stores last_activity, but it shows no message and
     * goes nowhere.
     */
    private var Radiochecker = 0
    /**
     * The lateinit plan fields are assigned only from the intent extras in onCreate and are read
     * right after, so the screen needs those extras to open.
     */
    private lateinit var Plan_ID: String
    private lateinit var Plan_duration: String
    private lateinit var Plan_Min: String
    private lateinit var Plan_Max: String
    private lateinit var Plan_interestRate: String
    private lateinit var Plan_Name: String
    /**
     * Holds the earnings from the last successful compute reply. A failed reply leaves it
     * unchanged, so it need not match the amount now typed, and it is still empty if no reply has
     * succeeded.
     */
    private var Plan_stakeEarn = ""
    private lateinit var customer_id: String
    /**
     * Set only when the wallet request succeeds; the max button checks isInitialized before using
     * it.
     */
    private lateinit var AvailableBalance: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staking_input_amount)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        // The access code and datetime are read once here and passed to ApiClient.getClient by
        // every request this screen sends.
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")
        // The two-factor statuses stay strings: the stake handlers compare them with "0" and
        // otherwise parse them as integers.
        TwoFA_emailStatus =
            preference.getString("two_factor_auth_email_status")
        TwoFA_googleStatus =
            preference.getString("two_factor_auth_authy_status")

        // The wallet request is asynchronous, so the balance label and AvailableBalance are filled
        // only after onCreate has returned.
        initAPIwallet()

        EditText_limit_six_decimal(findViewById<EditText>(R.id.Staking_amount))
        val txt_statements = findViewById<TextView>(R.id.txt_statements)
        // Turns only the word "statements" into a link; the rest of the sentence stays plain text.
        setClickableString("statements","I have read and agreed with all statements",txt_statements)

        // Without extras the plan fields are never set, and the reads just below would fail on the
        // unset lateinit properties.
        var extras: Bundle? = intent.extras
        if (extras == null) {
            Timber.d( "response extrasextras" +extras)
        } else {
            // getString returns null for a missing key and toString turns that into the text
            // "null", so a missing PlanMax later reads as "NULL" and shows as Unlimited.
            Plan_ID = extras.getString("PlanID").toString()
            Plan_Name = extras.getString("PlanName").toString()
            Plan_duration = extras.getString("PlanDuration").toString()
            Plan_Min = extras.getString("PlanMin").toString()
            Plan_Max = extras.getString("PlanMax").toString()
            Plan_interestRate = extras.getString("PlanInterest").toString()
        }
        findViewById<TextView>(R.id.planName).text = Plan_Name
        findViewById<TextView>(R.id.staking_interest).text = Plan_interestRate+" %"
        findViewById<TextView>(R.id.minimum).text = Plan_Min+ " EDC"

        // The duration must be an integer string; "30" shows "30 Days", while "1" and "0" both
        // show the singular "Day".
        if (Plan_duration.toInt() > 1) {
            findViewById<TextView>(R.id.stakingPlan_duration).text = Plan_duration+ " Days"
        } else {
            findViewById<TextView>(R.id.stakingPlan_duration).text = Plan_duration+ " Day"
        }

        // "NULL" in any letter case and the empty string both show Unlimited. Only the text of
        // another value, with " EDC" added, is displayed as the maximum.
        if (Plan_Max.equals("NULL",ignoreCase = true)) {
            findViewById<TextView>(R.id.maximum).text = "Unlimited EDC"
        } else
        {
            if (Plan_Max.isNotEmpty()) {
                findViewById<TextView>(R.id.maximum).text = Plan_Max+ " EDC"
            } else
            {
                findViewById<TextView>(R.id.maximum).text = "Unlimited EDC"
            }
        }

        // Copies the raw balance string. The text watcher then sends a compute request for it.
        // Until the wallet request has succeeded there is no balance and the tap does nothing.
        findViewById<ImageView>(R.id.btn_Stake_MaxWallet).setOnClickListener {

            if (::AvailableBalance.isInitialized) findViewById<EditText>(R.id.Staking_amount).setText(AvailableBalance)

        }

        // Back goes to Staking_main and finishes this screen, the same as the hardware back key
        // and the error dialog.
        findViewById<ImageView>(R.id.btn_back_main).setOnClickListener {

            startActivity(Intent(this, Staking_main::class.java))
            finish()

        }

        // Email stake: rejects blank input, takes the whole-number amount, checks the limits once
        // statements are accepted, then asks for an email code or sends the user to email
        // two-factor setup.
        findViewById<LinearLayout>(R.id.btn_stakeNow_withEmail).setOnClickListener {

            val edtStakeAmt = findViewById<EditText>(R.id.Staking_amount).text.toString()
            // The trim predicate drops every character up to the space, so text made only of
            // spaces or control characters counts as empty.
            if(edtStakeAmt.trim { it <= ' ' }.isEmpty())
            {
                findViewById<EditText>(R.id.Staking_amount).setError("Please enter amount", null)
                findViewById<EditText>(R.id.Staking_amount).requestFocus()
                return@setOnClickListener

            }
            // Plan limits keep only the part before the first period, so a minimum of "100.50" is
            // compared as 100. In the bounded branch Plan_Max is neither "NULL" nor empty, so its
            // integer part is what the maximum check there uses.
            val Plan_MinSplit = Plan_Min.split(".").toTypedArray()
            val Plan_MaxSplit = Plan_Max.split(".").toTypedArray()
            // split always returns at least one piece, so index 0 exists; "100" gives "100" and
            // "100.50" gives "100".
            val str_Plan_Min = Plan_MinSplit[0]
            val str_Plan_Max = Plan_MaxSplit[0]

            val str_planAmount: String = findViewById<EditText>(R.id.Staking_amount).text.toString()

            // The entered amount is also cut to its integer part and not rounded: "12.9" becomes
            // 12, and ".5" becomes 0. All limit checks in this handler compare against this
            // whole-number value, while the text sent to confirmation keeps the decimals.
            if(str_planAmount.contains("."))
            {
                @SuppressLint("SuspiciousIndentation") val amountSplitter = str_planAmount.split(".").toTypedArray()
                amount = amountSplitter[0].ifEmpty { "0" }.toInt()
            }
            else
            {
                // Without a period the whole text is parsed at once, so "250" gives 250.
                amount = str_planAmount.toInt()
            }
            // Stored before the Radiochecker test, so it is written even when the tap does nothing
            // else.
            preference.putString("last_activity", "Staking")

            var intent: Intent

                if(Radiochecker > 0)
                {
                    // A plan max of "NULL" or an empty one means there is no upper bound, so this
                    // path checks only the minimum. The other path checks both minimum and maximum.
                    if (Plan_Max.equals("NULL",ignoreCase = true) || Plan_Max.isEmpty())
                    {
                        // Blank text already returned above, so this check matters only if the
                        // field changes between the two reads.
                        val fetchAmt = findViewById<EditText>(R.id.Staking_amount).text.toString().trim { it <= ' ' }
                        if(fetchAmt.isEmpty())
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        // Any minus sign rejects the text, wherever it appears.
                        if (fetchAmt.contains("-"))
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter valid amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        // The amount was already taken from the text above: "1..5" splits into
                        // "1", "" and "5", which gave amount 1, but the text is rejected here.
                        if (fetchAmt.contains(".."))
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter valid amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        // Worked example: minimum "100.50" becomes 100, so "99.99" (99) is
                        // rejected and "100.2" (100) passes.
                        if (amount < str_Plan_Min.toInt())
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter minimum stake amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        // A status that is not "0" means email two-factor is on. The code request
                        // is only enqueued, and intentConfirmStake starts confirmation and
                        // finishes this screen without waiting for its reply.
                        if ((!TwoFA_emailStatus.equals("0", ignoreCase = true) && TwoFA_emailStatus.toInt() != 0))
                        {
                            initAPI_RequestEmailCode()
                            intentConfirmStake("email")

                        } else
                        {
                            // Email two-factor is off, so the user goes to TwoFA_main in email
                            // mode and does not reach confirmation.
                            intent = Intent(this, TwoFA_main::class.java)
                            intent.putExtra("TwoFA_code_mode", "email")
                            startActivity(intent)
                            finish()

                        }
                    } else
                    {
                        val fetchAmt = findViewById<EditText>(R.id.Staking_amount).text.toString().trim { it <= ' ' }
                        if(fetchAmt.isEmpty())
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener
                        }
                        // Amount must not be negative
                        if (fetchAmt.contains("-"))
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter valid amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        // Ignore two integer in one string - Blocking duplicate period
                        if (fetchAmt.contains(".."))
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter valid amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        if(amount < str_Plan_Min.toInt())
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter minimum stake amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener
                        }
                        else if(amount > str_Plan_Max.toInt())
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter maximum stake amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener
                        }
                        // Same decision as the unbounded path with the branches swapped: "0" leads
                        // to setup and any other value leads to the email code and confirmation.
                        if ((TwoFA_emailStatus.equals("0", ignoreCase = true) || TwoFA_emailStatus.toInt() == 0))
                        {
                            intent = Intent(this, TwoFA_main::class.java)
                            intent.putExtra("TwoFA_code_mode", "email")
                            startActivity(intent)
                            finish()

                        } else
                        {

                            initAPI_RequestEmailCode()
                            intentConfirmStake("email")
                        }
                    }
                }

        }

        // Google stake: same parsing and limit checks as the email button except that it has no
        // minus-sign check, and it sends no code request before confirmation.
        findViewById<LinearLayout>(R.id.btn_stakeNow_withGoogle).setOnClickListener {

            val edtStakeAmt = findViewById<EditText>(R.id.Staking_amount).text.toString()
           if(edtStakeAmt.trim { it <= ' ' }.isEmpty())
            {
                findViewById<EditText>(R.id.Staking_amount).setError("Please enter amount", null)
                findViewById<EditText>(R.id.Staking_amount).requestFocus()
                return@setOnClickListener

            }
            val Plan_MinSplit = Plan_Min.split(".").toTypedArray()
            val Plan_MaxSplit = Plan_Max.split(".").toTypedArray()
            val str_Plan_Min = Plan_MinSplit[0]
            val str_Plan_Max = Plan_MaxSplit[0]

            val str_planAmount: String = findViewById<EditText>(R.id.Staking_amount).text.toString()

            if(str_planAmount.contains("."))
            {
                @SuppressLint("SuspiciousIndentation") val amountSplitter = str_planAmount.split(".").toTypedArray()
                amount = amountSplitter[0].ifEmpty { "0" }.toInt()
            }
            else
            {
                amount = str_planAmount.toInt()
            }
            // Both log lines carry the email label but print the integer parts of the plan minimum
            // and maximum.
            Timber.d("Here 2FA email request response -->" +str_Plan_Min)
            Timber.d("Here 2FA email request response -->" +str_Plan_Max)
            preference.putString("last_activity", "Staking")

            var intent: Intent

                if(Radiochecker > 0)
                {
                    if (Plan_Max.equals("NULL",ignoreCase = true) || Plan_Max.isEmpty())
                    {
                        val fetchAmt = findViewById<EditText>(R.id.Staking_amount).text.toString().trim { it <= ' ' }
                        if(fetchAmt.isEmpty())
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        else if (fetchAmt.contains(".."))
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter valid amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        else if (amount < str_Plan_Min.toInt())
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter minimum stake amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        // Google two-factor on: confirmation opens straight away with mode
                        // "google", because no code is requested from the server on this path.
                        if ((!TwoFA_googleStatus.equals("0", ignoreCase = true) && TwoFA_googleStatus.toInt() != 0))
                        {
                            intentConfirmStake("google")
                        } else
                        {
                            // Google two-factor off: the user is sent to TwoFA_main in google
                            // mode.
                            intent = Intent(this, TwoFA_main::class.java)
                            intent.putExtra("TwoFA_code_mode", "google")
                            startActivity(intent)
                            finish()

                        }
                    } else
                    {
                        val fetchAmt = findViewById<EditText>(R.id.Staking_amount).text.toString().trim { it <= ' ' }
                        if(fetchAmt.isEmpty())
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        else if (fetchAmt.contains(".."))
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter valid amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener

                        }
                        else if (amount < str_Plan_Min.toInt())//Min
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter minimum stake amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener
                        }
                        else if (amount > str_Plan_Max.toInt())//Max
                        {
                            findViewById<EditText>(R.id.Staking_amount).setError("Please enter maximum stake amount", null)
                            findViewById<EditText>(R.id.Staking_amount).requestFocus()
                            return@setOnClickListener
                        }
                        // Mirror of the unbounded Google decision with the branches swapped.
                        if ((TwoFA_googleStatus.equals("0", ignoreCase = true) || TwoFA_googleStatus.toInt() == 0))
                        {
                            intent = Intent(this, TwoFA_main::class.java)
                            intent.putExtra("TwoFA_code_mode", "google")
                            startActivity(intent)
                            finish()

                        } else
                        {
                            intentConfirmStake("google")
                        }
                    }

                }


        }

        // Every change to the field sends its own compute request with no cancellation, so while
        // replies are pending the label shows whichever reply arrives last.
        findViewById<EditText>(R.id.Staking_amount).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                // All three callbacks reset the label to "00.00", so a stale value never stays
                // visible while the text changes.
                findViewById<TextView>(R.id.staking_earn).text =  "00.00"

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                findViewById<TextView>(R.id.staking_earn).text =  "00.00"

            }

            override fun afterTextChanged(editable: Editable) {

                findViewById<TextView>(R.id.staking_earn).text =  "00.00"

                // Sends the raw field text, decimals included, and sends it even when the field is
                // empty.
                initStakingComputeAPI(findViewById<EditText>(R.id.Staking_amount).text.toString())
            }

        })

    }

    /**
     * Only the first place where clickableValue occurs is linked, and that value must occur in
     * wholeValue. Here "statements" starts at index 32 of the 42-character sentence, so the span
     * covers 32 to 42.
     */
    fun setClickableString(clickableValue:String, wholeValue:String, yourTextView: TextView) {

        val ss = SpannableString(wholeValue)

        // Create a ClickableSpan to add to each string
        val clickableSpan = object : ClickableSpan() {
            // Opens the statement page in whichever app handles a view intent for that address.
            override fun onClick(textView: View) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://portal.example/privacy/policy/statement")
                    )
                )
            }
        }

        // Set up a Spannable
        val start_clickable = wholeValue.indexOf(clickableValue)
        val end_clickable = start_clickable + clickableValue.length
        ss.setSpan(clickableSpan, start_clickable, end_clickable, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE )

        // Finalize
        yourTextView.text = ss
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        yourTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    // ************************** WHEN INPUT CHANGE : COMPUTE AMOUNT **************************
    private fun initStakingComputeAPI(amount: String) {

        // A new client is built for each request from the access code and datetime read in
        // onCreate.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        // Sends the customer id, plan id and amount text as given. The server decides whether the
        // amount is valid, and its error codes drive the label text below.
        val call = apiInterface.stakingCompute(customer_id, Plan_ID, amount)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                val response_code = response.code().toString()
                // Only HTTP 200 is handled; any other code leaves the label at the "00.00" set by
                // the text watcher.
                if (response_code == "200") {

                    val responseBody = response.body()!!.string()

                    val jsonRESULTS = JSONObject(responseBody)

                    Timber.d("Here computation response --> $jsonRESULTS")

                    if((jsonRESULTS.get("status") as String) == "success") {
                        val result = jsonRESULTS.getJSONObject("data")
                        Plan_stakeEarn = result.get(
                            "earnings"
                        ).toString()

                        // The colour is set back to black because most error branches below turn
                        // the label red.
                        findViewById<TextView>(R.id.staking_earn).setTextColor(resources.getColor(R.color.txt_black))
                        findViewById<TextView>(R.id.staking_earn).text =  Plan_stakeEarn + " EDC"

                    }else
                    {
                        // Both fields are cast straight to String, so an error reply must carry
                        // error_code and message as JSON strings.
                        val error_code = jsonRESULTS.get("error_code") as String
                        val error_message = jsonRESULTS.get("message") as String

                        // The first two codes show fixed minimum and maximum hints in red, the
                        // third shows a correction hint in black, and the code in the next check
                        // shows a cap message. Any other code shows the server's message in red.
                        if (error_code.equals("ED54", ignoreCase = true))
                        {
                            findViewById<TextView>(R.id.staking_earn).text =  "Please enter minimum amount"
                            findViewById<TextView>(R.id.staking_earn).setTextColor(resources.getColor(R.color.red_color))
                        }
                        else if(error_code.equals("ED55", ignoreCase = true))
                        {
                            findViewById<TextView>(R.id.staking_earn).text =  "Please enter maximum amount"
                            findViewById<TextView>(R.id.staking_earn).setTextColor(resources.getColor(R.color.red_color))
                        }
                        else if(error_code.equals("ED04", ignoreCase = true))
                        {
                            findViewById<TextView>(R.id.staking_earn).text =  "Please enter correct amount"
                            findViewById<TextView>(R.id.staking_earn).setTextColor(resources.getColor(R.color.txt_black))
                        }
                        else if(error_code.equals("ED56", ignoreCase = true)) {
                            findViewById<TextView>(R.id.staking_earn).text = "You have reached the cap amount of the plan"
                            findViewById<TextView>(R.id.staking_earn).setTextColor(resources.getColor(R.color.red_color))
                        }

                        else if(error_code.equals("ED56", ignoreCase = true)) {
                            findViewById<TextView>(R.id.staking_earn).text = "You have reached the quota of the plan"
                            findViewById<TextView>(R.id.staking_earn).setTextColor(resources.getColor(R.color.red_color))
                        }
                        else if(error_code.equals("ED62", ignoreCase = true)) {
                            findViewById<TextView>(R.id.staking_earn).text = error_message
                            findViewById<TextView>(R.id.staking_earn).setTextColor(resources.getColor(R.color.red_color))
                        }
                        else {
                            findViewById<TextView>(R.id.staking_earn).text = error_message
                            findViewById<TextView>(R.id.staking_earn).setTextColor(resources.getColor(R.color.red_color))
                        }
                    }
                }


            }

            // A network failure of any kind shows "Something wrong". The timeout and connect
            // branches do nothing more than that.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                findViewById<TextView>(R.id.staking_earn).text =  "Something wrong"
                if (t is SocketTimeoutException || t is ConnectException) {

                } else {

                }
            }
        })
    }

    /**
     * Loads the wallet balance for the max button and the balance label; customer_id must parse as
     * an integer before the request is built.
     */
    private fun initAPIwallet() {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val Body_CustomerID = customer_id.toInt()

        val call = apiInterface.Wallet_data(Body_CustomerID)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {

                val response_code = response.code().toString()
                if (response_code == "200") {
                    // A 200 reply without a body is only logged: no dialog appears and
                    // AvailableBalance stays unset.
                    if (response.body() == null) {
                        //here null
                        Timber.d("response body NULL")
                    } else {
                        try {
                            val responseBody = response.body()!!.string()
                            val jsonRESULTS = JSONObject(responseBody)

                            Timber.d("Here wallet data response --> " +jsonRESULTS)
                            if((jsonRESULTS.get("status") as String) == "success")
                            {

                                val result = jsonRESULTS.getJSONObject("data")
                                val get_Balance = result.get(
                                    "edc_balance"
                                ).toString()

                                // The balance is shown with " EDC" added but is stored in raw
                                // form, so the max button puts exactly this text in the amount
                                // field.
                                findViewById<TextView>(R.id.txt_staking_balance).text = "$get_Balance EDC"

                                AvailableBalance = get_Balance


                            }else
                            {
                                // The status here is not "success", but response.code() is 200, so
                                // the dialog reads "ErrorCode: 200". Dismissing it goes back to
                                // Staking_main through onDialogDismiss.
                                showDialog_main2("", "tag_button_close", true, "ErrorCode: " + response.code()
                                    .toString(), "Please contact customer service", "", "Okay")
                            }

                        } catch (e: JSONException) {


                        } catch (e: IOException) {


                        }
                    }
                } else {
                    // Any HTTP code other than 200 shows that code in the same dialog, which also
                    // returns to Staking_main when dismissed.
                    showDialog_main2("", "tag_button_close", true, "ErrorCode: " + response.code()
                        .toString(), "Please contact customer service", "", "Okay")
                }

            }

            // Transport failures are only logged; the screen stays usable with no balance.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException || t is ConnectException) {

                } else {
                }
            }
        })
    }

    /**
     * Asks the server to send an email code for this customer with the fixed mode value "3"; the
     * screen moves on without waiting for the result.
     */
    private fun initAPI_RequestEmailCode() {

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)

        val Body_CustomerID = customer_id.toInt()
        val Body_CodeMode = "3"
        val call = apiInterface.twoFA_email_request(Body_CustomerID, Body_CodeMode)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {

                // A non-2xx reply has no body and is ignored, as a failed request is.
                if (response.body() == null) return
                val responseBody = response.body()!!.string()
                val jsonRESULTS = JSONObject(responseBody)
                Timber.d("Here 2FA email request response -->" +jsonRESULTS)
                // The success branch is empty, so the reply changes nothing on screen and has no
                // effect on navigation.
                if((jsonRESULTS.get("status") as String) == "success")
                {
                    //here success
                }



            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException || t is ConnectException) {

                } else {
                }
            }
        })
    }
    /**
     * Passes the trimmed amount text with its decimals, the plan id under "PlanType", the raw
     * minimum and maximum strings, and whatever Plan_stakeEarn holds, which may be empty. It then
     * finishes this screen.
     */
    private fun intentConfirmStake(mode: String) {
        val intent = Intent(this, Staking_confirmation::class.java)
        intent.putExtra("PlanStakeAmount", findViewById<EditText>(R.id.Staking_amount).text.toString().trim())
        intent.putExtra("PlanInterestRate", Plan_interestRate)
        intent.putExtra("PlanType", Plan_ID)
        intent.putExtra("PlanStakeEarn", Plan_stakeEarn)
        intent.putExtra("PlanMin", Plan_Min)
        intent.putExtra("PlanMax", Plan_Max)
        intent.putExtra("PlanName", Plan_Name)
        intent.putExtra("TwoFA_mode",mode)
        startActivity(intent)
        finish()
    }

    /**
     * Only the "tag_button_close" tag used by the wallet error dialogs leads back; dismissals with
     * any other tag are ignored.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_close")
        {
            BackIntent()

        }

    }
    /**
     * Only checking the statements radio button has an effect. Nothing resets Radiochecker or the
     * button backgrounds, so once set the stake buttons stay active for the life of this activity.
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {
            val checked = view.isChecked

            when (view.getId()) {
                R.id.radio_statements -> 	if (checked)
                {
                    Radiochecker = 1

                    // Both stake buttons get the same background to show they now respond.
                    findViewById<LinearLayout>(R.id.btn_stakeNow_withEmail).setBackgroundResource(
                        R.drawable.bg_rounded_button
                    );
                    findViewById<LinearLayout>(R.id.btn_stakeNow_withGoogle).setBackgroundResource(
                        R.drawable.bg_rounded_button)

                }
            }
        }
    }


    /**
     * Shared by the dialog dismissal and the back key: opens Staking_main and finishes this
     * activity, so the user never returns here through the back stack.
     */
    private fun BackIntent() {

        startActivity(Intent(this, Staking_main::class.java))
        finish()

    }

    /**
     * Back is handled on key release and returns true, which consumes it; every other key goes to
     * the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {

        //Interactive back button
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            BackIntent()
            return true
        }

        return super.onKeyUp(keyCode, event)
    }
}
