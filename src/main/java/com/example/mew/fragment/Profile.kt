/*
 * Shows the signed-in user's profile, referral details and two-factor switches. Its account
 * buttons publish RxBus events instead of acting themselves. On view creation it reads the session
 * values from AppPreference, binds the views and starts three asynchronous requests (profile,
 * referral code, 2FA status). While those run, it fills the screen from values cached in the same
 * preferences. Each success handler writes fresh values back into the preferences, so the next
 * visit can show them at once, and it changes only the views whose data changed. The view fields
 * are lateinit, so initGUI must run before any listener or callback uses them, and the 2FA
 * switches are built only after the status response has been stored.
 */
package com.example.mew.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.facebook.shimmer.ShimmerFrameLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Passing the layout id to the Fragment constructor lets the base class inflate it, so
 * onViewCreated receives the finished view.
 */
class Profile : Fragment(R.layout.fragment_profile){

    private lateinit var preference: AppPreference
    /**
     * Each request method reassigns this with a fresh client built from the session values; every
     * enqueued Call is a local, so a reassignment does not disturb a request already in flight.
     */
    private lateinit var apiInterface: ApiInterface
    private lateinit var baseActivity: BaseActivity
    /**
     * Session values read once in onViewCreated and used by the referral and 2FA requests;
     * InitProfileAPI reads its own copies instead.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var get_customer_id: String

    private lateinit var txt_app_version: TextView
    private lateinit var btn_update_profile: CardView
    private lateinit var activity_profile_circleImageView_photo: CircleImageView
    private lateinit var profile_name: TextView
    private lateinit var profile_email: TextView
    private lateinit var profile_contact_number: TextView
    private lateinit var main_layout: ScrollView
    private lateinit var shimmer_layout : ShimmerFrameLayout
    private lateinit var btn_delete_account: LinearLayout
    private lateinit var btn_resetPassword: LinearLayout
    private lateinit var btn_logout: LinearLayout
    private lateinit var bind_eda_switch : SwitchCompat

    private lateinit var profile_referral_code: TextView
    private lateinit var copy_referral_code: ImageView

    private lateinit var profile_referral_link: TextView
    private lateinit var copy_referral_link: ImageView
    private var Referral_Link: String? = null

    private lateinit var profile_wallet_address: TextView
    private lateinit var copy_wallet_address: ImageView

    private lateinit var ga_switch : SwitchCompat
    private lateinit var Email_switch : SwitchCompat

    private lateinit var ambassador_badge: ImageView
    private lateinit var normal_user: ImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preference = AppPreference.getInstance(requireActivity())

        // CUSTOMER_ID must hold a decimal integer, because each request passes it through toInt,
        // which throws NumberFormatException otherwise.
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        get_customer_id = preference.getString("CUSTOMER_ID")

        baseActivity = activity as BaseActivity

        // Everything below reads the view fields that initGUI assigns here.
        if (this.userVisibleHint) {
            initGUI(view)
        }
        // The three requests are only enqueued here; Retrofit delivers their callbacks later on
        // the main thread, after the cached prefill below has been drawn.
        InitProfileAPI()
        InitReferralcodeAPI()
        initTwoFAstatus()

        // With flags 0, getPackageInfo returns the manifest versionName; if context is null the
        // safe calls yield null and the label reads "Version null".
        val version = context?.packageManager?.getPackageInfo(requireContext().packageName, 0)?.versionName
        txt_app_version.text = "Version $version"

        // Account actions are not carried out here: each button publishes an event with the same
        // code and its own tag, and whatever subscribes decides what happens.
        btn_update_profile.setOnClickListener {
            RxBus.publish(RxEvent.EventMainActivity(1001, "UPDATE_PROFILE"))
        }

        btn_delete_account.setOnClickListener {
            RxBus.publish(RxEvent.EventMainActivity(1001, "DELETE_ACCOUNT"))
        }

        btn_resetPassword.setOnClickListener {
            RxBus.publish(RxEvent.EventMainActivity(1001, "RESET_PASSWORD"))
        }

        btn_logout.setOnClickListener {
            RxBus.publish(RxEvent.EventMainActivity(1001, "LOGOUT"))
        }

        copy_referral_code.setOnClickListener{
            val text ="Copied referral code"
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            // The toast is shown before the clipboard is reached, so it appears even if the copy
            // step that follows throws.
            toast.show()
            // The "as" cast is non-null, so a detached fragment (null context) throws here, before
            // the clip is made.
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is only a description; the copied value is whatever the view shows at
            // tap time, which the referral request may already have replaced.
            val clip = ClipData.newPlainText("copy_referral_code", profile_referral_code.text.toString())
            clipboard.setPrimaryClip(clip)
        }

        copy_wallet_address.setOnClickListener{
            val text ="Copied wallet address"
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            toast.show()
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("copy_walletaddress", profile_wallet_address.text.toString())
            clipboard.setPrimaryClip(clip)
            // Unlike the two referral copy buttons, this one also publishes an event after the
            // clip is set.
            RxBus.publish(RxEvent.EventMainActivity(1001, "COPY_WALLET_ADDRESS"))
        }

        copy_referral_link.setOnClickListener{
            val text ="Copied referral link"
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            toast.show()
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("copy_referral_link", profile_referral_link.text.toString())
            clipboard.setPrimaryClip(clip)
        }

        // The two-argument getString gives an explicit "" default for the emptiness test; a cached
        // code shows immediately, and InitReferralcodeAPI replaces it only if the server returns a
        // different one.
        if (preference.getString("get_referral_code","").isNotEmpty()) {
            profile_referral_code.setText(preference.getString("get_referral_code"))
        }

        if (preference.getString("get_referral_link","").isNotEmpty()) {
            profile_referral_link.setText(preference.getString("get_referral_link"))
        }

        // The cached contact number decides the whole profile prefill: when present, every profile
        // field and the picture come from preferences with no placeholder; when absent, the
        // shimmer runs until a request hides it.
        if (preference.getString("get_contact_no","").isNotEmpty()) {
            shimmer_layout.visibility = View.INVISIBLE
            main_layout.visibility = View.VISIBLE

            profile_name.setText(preference.getString("get_name"))
            profile_email.setText(preference.getString("get_email"))
            profile_contact_number.setText(preference.getString("get_contact_no"))
            profile_wallet_address.setText(preference.getString("get_wallet_address"))
            Glide.with(requireContext())
                .load(preference.getString("get_imagePro_url"))
                .placeholder(R.drawable.ic_profile_pic)
                .into(activity_profile_circleImageView_photo)
        } else {
            // Only the 2FA success handler stops this shimmer; the profile response fills the text
            // views but leaves the visibility set here.
            main_layout.visibility = View.INVISIBLE
            shimmer_layout.visibility = View.VISIBLE
            shimmer_layout.startShimmer()
        }
    }

    /**
     * The elvis branch below runs only for a null view, because the let block ends in an
     * assignment, which yields Unit and never null.
     */
    private fun initGUI(view: View?) {

        view?.let {
            txt_app_version = view.findViewById<TextView>(R.id.txt_app_version)
            btn_update_profile = view.findViewById(R.id.btn_update_profile)
            btn_delete_account = view.findViewById(R.id.btn_delete_account)
            btn_resetPassword = view.findViewById(R.id.btn_resetPassword)
            btn_logout = view.findViewById(R.id.btn_logout)
            copy_referral_code = view.findViewById<ImageView>(R.id.copy_referral_code)
            profile_referral_code = view.findViewById<TextView>(R.id.profile_referral_code)
            copy_wallet_address = view.findViewById<ImageView>(R.id.copy_wallet_address)
            profile_wallet_address = view.findViewById<TextView>(R.id.profile_wallet_address)
            copy_referral_link = view.findViewById<ImageView>(R.id.copy_referral_link)
            ga_switch = view.findViewById<SwitchCompat>(R.id.ga_switch)
            Email_switch = view.findViewById<SwitchCompat>(R.id.Email_switch)
            bind_eda_switch = view.findViewById<SwitchCompat>(R.id.bind_eda_switch)

            profile_referral_link = view.findViewById<TextView>(R.id.profile_referral_link)
            profile_name = view.findViewById<TextView>(R.id.profile_name)
            profile_email = view.findViewById<TextView>(R.id.profile_email)
            profile_contact_number = view.findViewById<TextView>(R.id.profile_contact_number)
            activity_profile_circleImageView_photo = view.findViewById<CircleImageView>(R.id.activity_profile_circleImageView_photo)
            ambassador_badge = view.findViewById<ImageView>(R.id.ambassador_badge)
            normal_user = view.findViewById<ImageView>(R.id.normal_user)
            shimmer_layout = view.findViewById(R.id.shimmer_layout)
            main_layout = view.findViewById<ScrollView>(R.id.main_layout)

        } ?: Timber.d("Triggered no profile_settings")
    }

    /**
     * Stores both 2FA flags in preferences and then builds the switches from them. initTwoFASwitches
     * therefore always sees the values just fetched.
     */
    private fun initTwoFAstatus() {
        // All three request methods share this pattern: build a client from the stored access code
        // and datetime, enqueue the call, and in onResponse parse the raw body as JSON by hand.
        val call: Call<ResponseBody>
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        call = apiInterface.twoFA_status(get_customer_id.toInt())
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Retrofit leaves body null for unsuccessful HTTP statuses, so that case only
                // hides the progress and logs.
                if (response.body() == null) {
                    baseActivity.hideProgress()
                    Timber.d("response body NULL")
                    return
                }
                baseActivity.hideProgress()
                try {
                    // string() consumes the body stream, so it is read once into a string; a read
                    // error lands in the IOException catch and a missing key in the JSONException
                    // catch, and both leave the screen unchanged.
                    val twofa_status_data = response.body()!!.string()
                    val json_response = JSONObject(twofa_status_data)
                    Timber.d("Here 2FA status request response -->$json_response")
                    // A status other than "success" matches no branch, so nothing is stored and a
                    // running shimmer keeps going.
                    when (val status = json_response["status"] as String) {
                        "success" -> {
                            val data = json_response.getJSONObject("data")
                            // A JSON null here becomes the string "null", which the empty-string
                            // fallbacks below leave as it is.
                            var authenticator = data["two_factor_auth_authy_verified"].toString()
                            var email_auth = data["two_factor_auth_email_verified"].toString()
                            // "0" means not verified. initTwoFASwitches treats every other value as enabled.
                            if (authenticator.isEmpty()) {
                                authenticator = "0"
                            }
                            if (email_auth.isEmpty()) {
                                email_auth = "0"
                            }
                            preference.putString(
                                "two_factor_auth_email_status",
                                email_auth
                            )
                            preference.putString(
                                "get_twofa_google_Status",
                                authenticator
                            )
                            // Whichever prefill path ran, a successful status response ends with
                            // the content shown and the shimmer stopped, even while the profile
                            // request is still pending.
                            main_layout.visibility = View.VISIBLE
                            shimmer_layout.stopShimmer()
                            shimmer_layout.visibility = View.INVISIBLE
                            // This must run after both putString calls, because initTwoFASwitches reads the
                            // flags back from preferences.
                            initTwoFASwitches()
                        }
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                baseActivity.hideProgress()
                Timber.d("2FA email fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Reads both flags once into locals; the listeners below close over these values, so a later
     * toggle compares against the state at setup time rather than a fresh preference read.
     */
    private fun initTwoFASwitches() {

        val two_factor_auth_email_status = preference.getString("two_factor_auth_email_status")
        val get_twofa_google_status = preference.getString("get_twofa_google_Status")

        // Reflect the stored 2FA state on the switches
        if (!(get_twofa_google_status == "0" && get_twofa_google_status.toInt() == 0)) {
            ga_switch.isChecked = true
        }

        // The listener is attached after the initial isChecked assignment, so restoring the stored
        // state does not publish GOOGLE_AUTH_SWITCH.
        ga_switch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                RxBus.publish(RxEvent.EventMainActivity(1001, "GOOGLE_AUTH_SWITCH"))
            } else {
                // Example: the email flag is "0" and the user turns Google auth off; both would
                // then be off, so CANNOT_DISABLE_BOTH is published and the switch is turned back
                // on.
                if (two_factor_auth_email_status == "0" && two_factor_auth_email_status.toInt() == 0) {
                    RxBus.publish(RxEvent.EventMainActivity(1001, "CANNOT_DISABLE_BOTH"))
                    // Re-checking the switch inside this listener does not run it again
                    // (CompoundButton skips nested calls), so no enable event is published.
                    ga_switch.isChecked = true
                } else {
                    RxBus.publish(RxEvent.EventMainActivity(1001, "GOOGLE_DISABLE"))
                }
            }
        }

        // Same test as for the Google switch, applied to the email flag.
        if (!(two_factor_auth_email_status == "0" && two_factor_auth_email_status.toInt() == 0)) {
            Email_switch.isChecked = true
        }

        // Mirrors the Google listener with the roles swapped: turning email off is refused while
        // the Google flag read at setup is "0".
        Email_switch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                RxBus.publish(RxEvent.EventMainActivity(1001, "EMAIL_AUTH_SWITCH"))
            } else {
                if (get_twofa_google_status == "0" && get_twofa_google_status.toInt() == 0) {
                    RxBus.publish(RxEvent.EventMainActivity(1001, "CANNOT_DISABLE_BOTH"))
                    Email_switch.isChecked = true
                } else {
                    RxBus.publish(RxEvent.EventMainActivity(1001, "EMAIL_DISABLE"))
                }
            }
        }
    }

    /**
     * Fetches the referral code and link; on success it either seeds the cache when no code is
     * stored, or updates each value separately when it differs.
     */
    private fun InitReferralcodeAPI() {
        val call: Call<ResponseBody>
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        call = apiInterface.Referral_code(get_customer_id.toInt())
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.body() == null) {
                    baseActivity.hideProgress()
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val referral_data = response.body()!!.string()
                    val json_response = JSONObject(referral_data)
                    Timber.d("Here referral response --> $json_response")

                    when (val status = json_response["status"] as String) {
                        "success" -> {
                            val data = json_response.getJSONObject("data")
                            val get_referral_code = data["referral_code"].toString()
                            val get_referral_link = data["referral_link"].toString()
                            Timber.d("Here referral_code --> $get_referral_code")
                            Timber.d("Here referral_link --> $get_referral_link")
                            Referral_Link = get_referral_link

                            // Example: stored code "A1", and the response has code "A1" with a new
                            // link; the else path runs and rewrites only the link preference and
                            // view.
                            if (preference.getString("get_referral_code","").isEmpty()) {
                                preference.putString("get_referral_code",get_referral_code)
                                preference.putString("get_referral_link",get_referral_link)

                                profile_referral_code.setText(get_referral_code)
                                profile_referral_link.setText(get_referral_link)

                            } else {
                                if (get_referral_link != preference.getString("get_referral_link")) {
                                    preference.putString("get_referral_link",get_referral_link)
                                    profile_referral_link.setText(get_referral_link)
                                }

                                if (get_referral_code != preference.getString("get_referral_code")) {
                                    preference.putString("get_referral_code",get_referral_code)
                                    profile_referral_code.setText(get_referral_code)
                                }
                            }
                        }
                        else -> baseActivity.hideProgress()
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            // Failure only hides the progress and logs; timeout and connection errors get no extra
            // handling, so the cached values or the shimmer remain.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                baseActivity.hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                    return
                } else {
                }
            }
        })
    }

    /**
     * Re-reads the session values into locals that shadow the fields of the same names, so this
     * request uses whatever the preferences hold when it is called.
     */
    private fun InitProfileAPI() {
        val get_Acode = preference.getString("ACCESS_CODE")
        val get_DateTime = preference.getString("DATETIME")
        val get_customer_id = preference.getString("CUSTOMER_ID")
        val call: Call<ResponseBody>
        apiInterface = ApiClient.getClient(get_Acode, get_DateTime).create(ApiInterface::class.java)
        call = apiInterface.Profile_data(get_customer_id.toInt())
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.body() == null) {
                    baseActivity.hideProgress()
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val profile_data = response.body()!!.string()
                    val json_response = JSONObject(profile_data)
                    Timber.d("Here profile data response --> $json_response")

                    when (val status = json_response["status"] as String) {
                        "success" -> {
                            val data = json_response.getJSONObject("data")
                            val get_name = data["name"].toString()
                            val get_email = data["email"].toString()
                            val get_contact_no = data["contact_no"].toString()
                            val get_walletaddress = data["wallet_address"].toString()
                            val get_userType = data["user_type"].toString()
                            val get_imagePro_url = data["image_profile"].toString()

                            // The cached contact number marks the profile as cached: when absent,
                            // all six fields are stored and shown; when present, only the picture
                            // URL and contact number are compared and refreshed, and the name,
                            // email, wallet address and user type keep their cached values.
                            if (preference.getString("get_contact_no","").isEmpty()) {

                                preference.putString("get_name",get_name)
                                preference.putString("get_email",get_email)
                                preference.putString("get_contact_no",get_contact_no)
                                preference.putString("get_wallet_address",get_walletaddress)
                                preference.putString("get_user_type",get_userType)
                                preference.putString("get_imagePro_url",get_imagePro_url)

                                profile_name.setText(get_name)
                                profile_email.setText(get_email)
                                profile_contact_number.setText(get_contact_no)
                                profile_wallet_address.setText(get_walletaddress)

                                // A response that arrives after the fragment has detached has no
                                // context, and the picture is not loaded.
                                context?.let {
                                    Glide.with(it)
                                        .load(get_imagePro_url)
                                        .placeholder(R.drawable.ic_profile_pic)
                                        .into(activity_profile_circleImageView_photo)
                                }
                            } else {
                                // Reloading only on a changed URL avoids a second Glide load of
                                // the picture already drawn from cache in onViewCreated.
                                if (get_imagePro_url != preference.getString("get_imagePro_url")) {
                                    preference.putString("get_imagePro_url",get_imagePro_url)
                                    context?.let {
                                        Glide.with(it)
                                            .load(get_imagePro_url)
                                            .placeholder(R.drawable.ic_profile_pic)
                                            .into(activity_profile_circleImageView_photo)
                                    }
                                }

                                if (get_contact_no != preference.getString("get_contact_no")) {
                                    preference.putString("get_contact_no",get_contact_no)
                                    profile_contact_number.setText(get_contact_no)
                                }
                            }

                            // Any user type other than "Normal" (case ignored, so "NORMAL" also
                            // counts as normal) shows the badge and hides the normal icon; nothing
                            // here switches them back.
                            if (!get_userType.equals("Normal", ignoreCase = true)) {
                                ambassador_badge.visibility = View.VISIBLE
                                normal_user.visibility = View.GONE
                            }
                        }
                        else -> baseActivity.hideProgress()
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            // Same handling as the referral failure: hide the progress, log, and leave the screen
            // as it is.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                baseActivity.hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                    return
                } else {
                }
            }
        })

    }
}
