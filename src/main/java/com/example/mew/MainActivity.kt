/*
 * On creation, the activity subscribes to the RxBus main events and shows the Main fragment; the
 * subscription is disposed in onDestroy. Most keys open another screen through intentScreen, which
 * also finishes this activity. Logout runs in a fixed order: the confirm dialog's Yes tag reaches
 * onDialogDismiss, InitLogoutAPI calls the server, and only a "success" reply runs intentLogout.
 * intentLogout blanks the stored session and profile keys and opens Login. The CCO entry asks the
 * server for the customer's CCO KYC status and opens the screen that matches it.
 */
package com.example.mew

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.example.mew.CCO.CCO_guide
import com.example.mew.CCO.CCO_kyc_pending
import com.example.mew.CCO.CCO_kyc_rejected
import com.example.mew.CCO.CCO_main
import com.example.mew.NFT.nft_SplashScreen
import com.example.mew.TwoFA.TwoFA_EmailAuth_disabledScreen
import com.example.mew.TwoFA.TwoFA_EmailAuth_enabledScreen
import com.example.mew.TwoFA.TwoFA_GoogleAuth_QR
import com.example.mew.TwoFA.TwoFA_GoogleAuth_disabledScreen
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.common.main_bind_eda_switch
import com.example.mew.common.main_cannot_disable_both
import com.example.mew.common.main_copy_wallet_address
import com.example.mew.common.main_delete_account
import com.example.mew.common.main_email_auth_switch
import com.example.mew.common.main_email_disable
import com.example.mew.common.main_google_auth_switch
import com.example.mew.common.main_google_disable
import com.example.mew.common.main_logout
import com.example.mew.common.main_reset_password
import com.example.mew.common.main_service_View_more
import com.example.mew.common.main_service_conversion
import com.example.mew.common.main_service_deposit
import com.example.mew.common.main_service_staking
import com.example.mew.common.main_service_transact_Details
import com.example.mew.common.main_service_transfer
import com.example.mew.common.main_service_wallet
import com.example.mew.common.main_service_wallet_log
import com.example.mew.common.main_service_withdraw
import com.example.mew.common.main_update_profile
import com.example.mew.conversion.Conversion_main
import com.example.mew.fragment.Help
import com.example.mew.fragment.Main
import com.example.mew.fragment.Profile
import com.example.mew.fragment.Wallet
import com.example.mew.staking.StakingGuide
import com.example.mew.withdraw.Withdraw_main
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.reactivex.disposables.Disposable

import java.io.IOException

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
 * Home screen holding the Main, Wallet, Profile and Help fragments behind the bottom navigation.
 * The fragments publish RxEvent.EventMainActivity events with a key from common/Constant.kt, and
 * this activity opens the screen or does the action each key names.
 */
class MainActivity : BaseActivity() {

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * The subscription is kept so that onDestroy can dispose it; otherwise the bus would keep
     * calling into a destroyed activity.
     */
    private lateinit var mainEvents: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)

        // The listener is registered before the Main fragment is shown at the end of onCreate, so
        // events from that fragment are received.
        mainEvents = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe { event ->
            Timber.d("Here main event --> ${event.key}")
            onMainEvent(event.key)
        }

        findViewById<BottomNavigationView>(R.id.bottom_navigation_view).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Each selection creates a new fragment instance and replaces the one in the
                // container, so a tab's fragment state does not survive switching tabs.
                R.id.bottom_navigation_item_home -> showFragment(Main())
                R.id.bottom_navigation_item_wallet -> showFragment(Wallet())
                R.id.bottom_navigation_item_profile -> showFragment(Profile())
                R.id.bottom_navigation_item_help -> showFragment(Help())
                // The NFT item leaves the home screen entirely, because intentScreen finishes this
                // activity.
                R.id.bottom_navigation_item_NFT -> intentScreen(nft_SplashScreen::class.java)
            }
            // Returning true marks the tapped item as selected in the bar.
            true
        }
        findViewById<TextView>(R.id.main_cco_entry).setOnClickListener { InitCcoKycStatusAPI() }
        // On a recreated activity, this replace also swaps any restored fragment for a fresh Main.
        showFragment(Main())
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops events from arriving while the activity is torn
        // down.
        mainEvents.dispose()
        super.onDestroy()
    }

    private fun showFragment(fragment: Fragment) {
        // Replace removes whatever fragment is in the container, so only one tab fragment is
        // attached at a time.
        supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment).commit()
    }

    /**
     * Keys that match no branch are ignored.
     */
    private fun onMainEvent(key: String) {
        when (key) {
            main_copy_wallet_address -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The copied text is the wallet address that other screens stored under
                // get_wallet_address.
                clipboard.setPrimaryClip(ClipData.newPlainText("copy_walletaddress", preference.getString("get_wallet_address")))
            }
            main_bind_eda_switch -> intentScreen(BindEDANumberActivity::class.java)
            // The 2FA enable screens return to the screen named by last_activity.
            main_google_auth_switch -> {
                preference.putString("last_activity", "PROFILE")
                intentScreen(TwoFA_GoogleAuth_QR::class.java)
            }
            main_email_auth_switch -> {
                preference.putString("last_activity", "PROFILE")
                intentScreen(TwoFA_EmailAuth_enabledScreen::class.java)
            }
            main_google_disable -> intentScreen(TwoFA_GoogleAuth_disabledScreen::class.java)
            main_email_disable -> intentScreen(TwoFA_EmailAuth_disabledScreen::class.java)
            // Both tags are empty, so Okay only closes the dialog; onDialogDismiss has no branch
            // for "".
            main_cannot_disable_both -> showDialog_main("", "", true, "", "You cannot disable both email and google authentication", "", "Okay")
            main_update_profile -> intentScreen(Profile_settings::class.java)
            main_delete_account -> intentScreen(Delete_Account::class.java)
            main_reset_password -> intentScreen(Reset_Password::class.java)
            // Only Yes carries a tag that onDialogDismiss acts on; No has an empty tag and just
            // closes the dialog.
            main_logout -> showDialog_main("", "tag_button_logout_app", true, "Confirm logout", "Are you sure you want to logout?", "No", "Yes")
            // Both keys open the same transaction log screen.
            main_service_wallet_log, main_service_transact_Details -> intentScreen(Wallet_transaction_logs::class.java)
            main_service_wallet -> intentScreen(Wallet_main::class.java)
            main_service_staking -> intentScreen(StakingGuide::class.java)
            main_service_conversion -> intentScreen(Conversion_main::class.java)
            main_service_deposit -> intentScreen(Deposit_walletData::class.java)
            main_service_withdraw -> intentScreen(Withdraw_main::class.java)
            main_service_transfer -> intentScreen(Transfer::class.java)
            main_service_View_more -> intentScreen(Announcement::class.java)
        }
    }

    // The screens opened from here come back by starting MainActivity again, so this one finishes.
    private fun intentScreen(screen: Class<*>) {
        startActivity(Intent(this, screen))
        finish()
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        // Only the logout tag does anything; every other tag, including "", falls through.
        when (requestTag) {
            "tag_button_logout_app" -> {
                InitLogoutAPI()
            }
        }
    }

    private fun InitLogoutAPI() {
        showProgress()
        // A new client is built for each call from the access code and datetime stored at that
        // moment.
        apiInterface = ApiClient.getClient(preference.getString("ACCESS_CODE"), preference.getString("DATETIME")).create(ApiInterface::class.java)
        // CUSTOMER_ID must parse as an integer, because toInt runs before the request is sent.
        apiInterface.Logout(preference.getString("CUSTOMER_ID").toInt()).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()
                // With no body, or with a non-success HTTP status, the session is kept and the
                // user stays here.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val jsonObject = JSONObject(response.body()!!.string())
                    Timber.d("Here logout response --> $jsonObject")
                    // The login is cleared only after the server reports success.
                    if (jsonObject.get("status") as String == "success") {
                        intentLogout()
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A network failure only logs, so the stored session is left as it was.
                hideProgress()
                Timber.d("Logout fail here --> : %s", t.message)
            }
        })
    }

    // The CCO entry opens the screen for the CCO KYC status: none yet, "0" pending, "1" approved, "2" rejected.
    private fun InitCcoKycStatusAPI() {
        showProgress()
        apiInterface = ApiClient.getClient(preference.getString("ACCESS_CODE"), preference.getString("DATETIME")).create(ApiInterface::class.java)
        // The customer id is converted with toInt, so it must be numeric, as in the logout call.
        apiInterface.CCO_Kyc_status(preference.getString("CUSTOMER_ID").toInt()).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    val jsonObject = JSONObject(response.body()!!.string())
                    Timber.d("Here CCO KYC status response --> $jsonObject")
                    // A status other than "success" opens nothing, and this screen stays.
                    if (jsonObject.get("status") as String == "success") {
                        val data = jsonObject.getJSONObject("data")
                        // The value is compared through toString, so JSON 1 and "1" both become
                        // "1". A JSON null becomes "null", which falls to CCO_guide. A missing
                        // kyc_status throws JSONException and opens nothing.
                        when (data.get("kyc_status").toString()) {
                            "0" -> intentScreen(CCO_kyc_pending::class.java)
                            "1" -> intentScreen(CCO_main::class.java)
                            "2" -> {
                                // The rejection cause is stored before the rejected screen starts,
                                // so that screen can read it. If rejection_cause is missing, get
                                // throws and the navigation is skipped.
                                preference.putString("KYC_REASON", data.get("rejection_cause").toString())
                                intentScreen(CCO_kyc_rejected::class.java)
                            }
                            else -> intentScreen(CCO_guide::class.java)
                        }
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("CCO KYC status fail here --> : %s", t.message)
            }
        })
    }

    /**
     * The keys are overwritten with empty strings or false, not removed; any key not listed here
     * keeps its value after logout.
     */
    private fun intentLogout() {
        preference.putString("ACCESS_CODE", "")
        preference.putString("CUSTOMER_ID", "")
        preference.putString("kyc_status", "")
        preference.putString("rejected_reason", "")
        preference.putString("two_factor_auth_email_status", "")
        preference.putString("two_factor_auth_authy_status", "")
        preference.putBoolean("KEY_FIRST_TIME_LAUNCH", false)
        preference.putString("last_activity", "")
        preference.putString("Checker", "")

        preference.putString("DATE_OF_BIRTH", "")
        preference.putString("USER_FIRSTNAME", "")
        preference.putString("USER_MIDDLENAME", "")
        preference.putString("USER_LASTNAME", "")
        preference.putString("MOBILE_NUMBER", "")
        preference.putString("USER_REFERRAL", "")
        preference.putString("COUNTRY_ID", "")
        preference.putString("COUNTRY_CITY", "")
        preference.putString("USER_POSTAL_CODE", "")
        preference.putString("COUNTRY_NAME", "")
        preference.putString("ID_TYPE", "")
        preference.putString("ID_HAS_NO_EXPIRY", "")
        preference.putString("DISPLAY_TARGET", "")
        preference.putString("ID_NUMBER", "")
        preference.putString("ID_EXPIRY", "")
        preference.putString("MAX_AMOUNT", "")
        preference.putString("WITHDRAWAL_FEE", "")
        preference.putString("CUSTOMER_REMEMBER_DAYS", "")
        preference.putString("CUSTOMER_REMEMBER_DAYS_2FA", "")
        preference.putString("CUSTOMER_USERNAME", "")
        preference.putString("CUSTOMER_PASSWORD", "")
        preference.putString("get_contact_no", "")

        // Login is started before this activity finishes, so the app goes straight to the login
        // screen.
        startActivity(Intent(this, Login::class.java))
        finish()
    }
}
