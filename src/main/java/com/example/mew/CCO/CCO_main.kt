/*
 * Activity screen that shows the user's referral code as text and as a QR image, with the
 * introducer's code and name, and a list of downline members fetched from a server. It also plays
 * an entrance gate animation the first time it opens. onCreate reads the access code, datetime and
 * customer id from AppPreference, and ApiClient uses these for both Retrofit requests. If a
 * referral code is already cached in preference it is shown and drawn at once; otherwise
 * initGetReferralCode fetches it, stores it, shows it and then calls generateQR. The downline list
 * is first bound empty by setup_logsData, then initReferralTree fills the five parallel lists and
 * binds it again.
 */
package com.example.mew.CCO

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.downline_level1_adapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.downline_logs
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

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

class CCO_main : BaseActivity() {
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * get_Acode and get_datetime are read once in onCreate and passed to ApiClient.getClient on
     * every request. They must be assigned before initGetReferralCode or initReferralTree runs,
     * which onCreate does.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    /**
     * Sent as the only argument to both server calls, User_CCO_Referral_Code and
     * CCO_referral_tree.
     */
    private lateinit var customer_id: String

    /**
     * These five lists are parallel: index i in each describes the same downline member.
     * setup_logsData walks get_name.indices and reads the same index from the other four, so all
     * five must have the same length or it throws IndexOutOfBoundsException.
     */
    var get_name = ArrayList<String>()
    var get_level = ArrayList<String>()
    var get_downlineLvl2 = ArrayList<String>()
    var get_downlineLvl3 = ArrayList<String>()
    var get_totalEarn = ArrayList<String>()
    /**
     * Rebuilt from scratch on every setup_logsData call and handed to a new adapter.
     */
    private lateinit var newArrayList: ArrayList<downline_logs>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout inflates with it.
        this.setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_main)
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        this.preference = AppPreference.getInstance(this)
        this.get_Acode = preference.getString("ACCESS_CODE")
        this.get_datetime = preference.getString("DATETIME")
        this.customer_id = preference.getString("CUSTOMER_ID")

        // A cached referral code means no network call is needed; an empty one triggers
        // initGetReferralCode, which fills these same three views when the reply arrives.
        if (!TextUtils.isEmpty(preference.getString("referral_code"))){
            findViewById<TextView>(R.id.referral_code_tv_main).text = preference.getString("referral_code")
            findViewById<TextView>(R.id.introducer_referral_code).text = preference.getString("introducer_referral_code")
            findViewById<TextView>(R.id.introducer_name).text = preference.getString("introducer_name")

            generateQR()

        }else{
            initGetReferralCode()
        }

        Glide.with(applicationContext).load(R.drawable.ic_qrcode_ambient).into(findViewById(R.id.qr_code_ambient))
        Glide.with(applicationContext).load(R.drawable.ic_blockchain_back).into(findViewById(R.id.blockchain_background))
        Glide.with(applicationContext).load(R.drawable.ic_cco_logo).into(findViewById(R.id.animation_cco_logo))

        // The approval message shows while CCO_APPROVED is empty. onDialogDismiss stores "yes" for
        // this tag, which stops the message from appearing again.
        if (TextUtils.isEmpty(preference.getString("CCO_APPROVED"))){
            show_icon_dialog_approved("tag_button_okay", "Congratulations! Your CCO KYC is approved.")
        }

        findViewById<ImageView>(R.id.qr_code_iv_main).setOnClickListener{
            // The code is read from preference at click time, so a code stored later by
            // initGetReferralCode is the one shown.
            val referralCode = preference.getString("referral_code")
            show_qrcode_dialog(referralCode)
        }

        // The copy icon and the code text (below) both copy the same preference value, so they
        // behave the same.
        findViewById<ImageView>(R.id.copy_referral_code_main).setOnClickListener{
            Toast.makeText(applicationContext, "Copied referral code", Toast.LENGTH_SHORT).show()

            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("copy_referral_code", preference.getString("referral_code"))
            clipboard.setPrimaryClip(clip)
        }

        findViewById<TextView>(R.id.referral_code_tv_main).setOnClickListener{
            Toast.makeText(applicationContext, "Copied referral code", Toast.LENGTH_SHORT).show()

            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("copy_referral_code", preference.getString("referral_code"))
            clipboard.setPrimaryClip(clip)
        }

        findViewById<ImageView>(R.id.cco_main_btn_back).setOnClickListener{
            // Clearing the flag makes the gate animation play again the next time this screen
            // opens; the back key in onKeyUp does the same.
            preference.putString("CCO_SPLASH_SCREEN", "")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        findViewById<LinearLayout>(R.id.certificate_btn).setOnClickListener{
            startActivity(Intent(this, CCO_certificate_logs::class.java))
            finish()
        }

        findViewById<LinearLayout>(R.id.payment_btn).setOnClickListener{
            startActivity(Intent(this, CCO_packages::class.java))
            finish()
        }

        // The list is shown and the empty-state view hidden until the referral tree's reply tells
        // which of the two to show.
        findViewById<RecyclerView>(R.id.recycleView_cco_downline).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.txt_downline_empty).visibility = View.GONE

        // The RecyclerView gets its layout manager and an adapter over the still-empty lists
        // before the reply arrives, and initReferralTree rebinds it afterwards.
        setup_logsData(get_name, get_level, get_downlineLvl2, get_downlineLvl3, get_totalEarn)
        initReferralTree()

        // Gate animation plays only until it has been shown once
        if (TextUtils.isEmpty(preference.getString("CCO_SPLASH_SCREEN"))){
            // Timeline: the main layout is hidden, shown again at 2900 ms, the gate top slides
            // away at 3000 ms and the logo fades at 3100 ms. The flag is only written at 3000 ms,
            // so leaving the screen before then makes the animation play again on the next open.
            findViewById<CoordinatorLayout>(R.id.main_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_animation_gate).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.animation_cco_logo).visibility = View.VISIBLE

            Handler().postDelayed({
                findViewById<CoordinatorLayout>(R.id.main_layout).visibility = View.VISIBLE
            }, 2900)

            Handler().postDelayed({
                gateToTop(true)
                preference.putString("CCO_SPLASH_SCREEN", "yes")
            }, 3000)

            Handler().postDelayed({
                gateToFade(true)
            }, 3100)

        }else{
            findViewById<CoordinatorLayout>(R.id.main_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_animation_gate).visibility = View.GONE
            findViewById<ImageView>(R.id.animation_cco_logo).visibility = View.GONE
        }

    }

    /**
     * Only ever called with true here. TransitionManager.beginDelayedTransition must run before
     * the visibility change so that the change is animated: hiding the gate top makes it slide off
     * upward over 1500 ms.
     */
    private fun gateToTop(hide: Boolean) {
        val transition = Slide(Gravity.TOP)
        transition.duration = 1500
        transition.addTarget(findViewById<RelativeLayout>(R.id.animation_gate_top))
        TransitionManager.beginDelayedTransition(findViewById<RelativeLayout>(R.id.animation_gate_top), transition)
        findViewById<RelativeLayout>(R.id.animation_gate_top).visibility = if (hide) View.GONE else View.VISIBLE
    }

    /**
     * The fade is limited to the logo, while the whole gate layout is the scene root. Hiding the
     * logo fades it out over 1500 ms.
     */
    private fun gateToFade(hide: Boolean) {
        val transition = Fade(Fade.OUT)
        transition.duration = 1500
        transition.addTarget(findViewById<ImageView>(R.id.animation_cco_logo))
        TransitionManager.beginDelayedTransition(findViewById<LinearLayout>(R.id.layout_animation_gate), transition)
        findViewById<ImageView>(R.id.animation_cco_logo).visibility = if (hide) View.GONE else View.VISIBLE
    }

    /**
     * Encodes the cached referral code as a 600 by 600 pixel QR bitmap. It is called only after
     * that code is in preference, either in onCreate or after initGetReferralCode stores it.
     */
    private fun generateQR() {
        try {
            val referralCode = preference.getString("referral_code")
            val barcodeEncoder = BarcodeEncoder()
            val bitmap: Bitmap = barcodeEncoder.encodeBitmap(referralCode, BarcodeFormat.QR_CODE, 600, 600)
            findViewById<ImageView>(R.id.qr_code_iv_main).setImageBitmap(bitmap)

        } catch (ex: WriterException) {
            // On an encoding failure the image view keeps whatever it showed before.
            ex.printStackTrace()
        }
    }

    /**
     * Only "tag_button_okay" has an effect; any other tag is ignored.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_button_okay" ->{
                preference.putString("CCO_APPROVED", "yes")
            }
        }
    }

    private fun initGetReferralCode() {
        // A new ApiInterface is built for each request and replaces the field, so this call and
        // initReferralTree do not share the instance.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java)

        apiInterface.User_CCO_Referral_Code(customer_id).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {

                // Retrofit gives a null body for non-2xx replies, so those are only logged. The
                // body's string() is read once and then parsed.
                if (response.body() != null) {
                    try {
                        val strResponse = response.body()!!.string()
                        val jsonObject = JSONObject(strResponse)
                        Timber.d("Here Rate response --> %s", jsonObject)

                        val status = jsonObject["status"] as String
                        // Any status other than "success" leaves both the preference values and
                        // the views untouched.
                        if (status == "success") {
                            val mData: JSONObject = jsonObject.getJSONObject("data")
                            // mData[...] throws JSONException if a key is missing, and that
                            // exception is caught silently below. A JSON null value becomes the
                            // text "null" through toString and is stored as that text.
                            preference.putString("referral_code", mData["referral_code"].toString())
                            preference.putString("introducer_referral_code", mData["introducer_referral_code"].toString())
                            preference.putString("introducer_name", mData["introducer_name"].toString())

                            findViewById<TextView>(R.id.referral_code_tv_main).text = mData["referral_code"].toString()
                            findViewById<TextView>(R.id.introducer_referral_code).text = mData["introducer_referral_code"].toString()
                            findViewById<TextView>(R.id.introducer_name).text = mData["introducer_name"].toString()

                            // The QR is drawn only after the code is saved, because generateQR
                            // reads it back from preference.
                            generateQR()
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                } else {
                    Timber.d("response body NULL")

                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    private fun initReferralTree() {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(
            ApiInterface::class.java)

        val call = apiInterface.CCO_referral_tree(customer_id)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {

                if (response.body() != null) {
                    try {
                        val strResponse = response.body()!!.string()
                        val jsonObject = JSONObject(strResponse)
                        Timber.d("Here data response --> %s", jsonObject)

                        val status = jsonObject["status"] as String
                        if (status == "success") {
                            val mDataArray = jsonObject.getJSONObject(
                                "data"
                            ).getJSONArray("downline")

                            // An empty downline is detected by its JSON text, so an array holding
                            // one empty object still counts as non-empty.
                            if (mDataArray.toString() == "[]") {
                                findViewById<RecyclerView>(R.id.recycleView_cco_downline).visibility =
                                    View.GONE
                                findViewById<LinearLayout>(R.id.txt_downline_empty).visibility =
                                    View.VISIBLE

                            } else {
                                findViewById<RecyclerView>(R.id.recycleView_cco_downline).visibility =
                                    View.VISIBLE
                                findViewById<LinearLayout>(R.id.txt_downline_empty).visibility =
                                    View.GONE

                                // Rows are appended to the existing lists. Calling this again
                                // would add the same rows a second time.
                                for (i in 0 until mDataArray.length()) {
                                    // getString throws if a row lacks one of the five fields. The
                                    // catch below then ends the handling, so rows parsed before
                                    // that one stay in the lists and setup_logsData is not
                                    // reached.
                                    get_name.add(mDataArray.getJSONObject(i).getString("name"))
                                    get_level.add(mDataArray.getJSONObject(i).getString("level"))
                                    get_downlineLvl2.add(mDataArray.getJSONObject(i).getString("downline_lvl2"))
                                    get_downlineLvl3.add(mDataArray.getJSONObject(i).getString("downline_lvl3"))
                                    get_totalEarn.add(mDataArray.getJSONObject(i).getString("total_earn"))
                                }

                                // Rebinding builds a new adapter from the full lists rather than
                                // notifying the old one.
                                setup_logsData(get_name, get_level, get_downlineLvl2, get_downlineLvl3, get_totalEarn)
                            }
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                } else {
                    Timber.d("response body NULL")

                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * The parameters shadow the fields of the same names, and every caller here passes those
     * fields.
     */
    private fun setup_logsData(
        get_name: java.util.ArrayList<String>,
        get_level: java.util.ArrayList<String>,
        get_downlineLvl2: java.util.ArrayList<String>,
        get_downlineLvl3: java.util.ArrayList<String>,
        get_totalEarn: java.util.ArrayList<String>
    ) {
        Timber.d("enter here withdrawal here -->")

        // The layout manager and options are set again on each call. Nested scrolling is disabled
        // so the list scrolls with its parent layout.
        findViewById<RecyclerView>(R.id.recycleView_cco_downline).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView_cco_downline).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycleView_cco_downline).isNestedScrollingEnabled = false

        newArrayList = arrayListOf<downline_logs>()

        // Example: with two downline rows, index 0 and index 1 each produce one downline_logs from
        // the same position in all five lists, giving an adapter with two items.
        for (i in get_name.indices) {

            val name           = get_name[i]
            val level          = get_level[i]
            val downlineLvl2   = get_downlineLvl2[i]
            val downlineLvl3   = get_downlineLvl3[i]
            val totalEarn      = get_totalEarn[i]

            val downlineLogs = downline_logs(name, level, downlineLvl2, downlineLvl3, totalEarn)
            newArrayList.add(downlineLogs)
        }

        findViewById<RecyclerView>(R.id.recycleView_cco_downline).adapter =
            downline_level1_adapter(this, newArrayList)
    }

    /**
     * Consumes the back key: it clears the splash flag, opens MainActivity and finishes, matching
     * the back button. Every other key falls through to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                preference.putString("CCO_SPLASH_SCREEN", "")
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
