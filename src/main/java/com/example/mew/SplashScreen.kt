/*
 * Runs the app's startup checks and picks the first screen. It fetches the Firebase Messaging
 * token and stores it in AppPreference, then checks connectivity. Next it compares the installed
 * versionName against the "android" field of Firestore "app_version" documents. On a match it
 * stamps DATETIME and sends the user to onboarding, login, KYC or two-factor screens, based on
 * stored preference flags. On a mismatch it shows an update dialog. Dialog buttons return through
 * onDialogDismiss by tag, and each tag retries, restarts this activity, opens the store page or
 * finishes. initScode and initAcode chain two Retrofit calls: the secret code from the first
 * becomes the credential for the second.
 */
package com.example.mew

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import com.example.mew.TwoFA.TwoFA_Authentication
import com.example.mew.TwoFA.TwoFA_code_Validation
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.kyc.KYC_Registration
import com.example.mew.kyc.Kyc_pending_user
import com.example.mew.kyc.Kyc_rejected_user
import com.example.mew.service.InternetUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SplashScreen : BaseActivity() {
    /**
     * Flipped on each offline pass through checkInternetConnection; either value leads to the same
     * no-internet dialog.
     */
    var isSecondTime = false
    /**
     * Chosen by initScode from BuildConfig.DEBUG just before the secret-code client is built with
     * it.
     */
    private lateinit var auth: String
    /**
     * Reassigned by initScode and again by initAcode, because each call needs a client built with
     * different credentials.
     */
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    private lateinit var mAuth: FirebaseAuth
    private lateinit var Fstore: FirebaseFirestore


    /**
     * preference must be assigned before the token callback writes to it. The connectivity,
     * version and routing steps start only after the token task completes, so nothing is routed
     * until Firebase Messaging answers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        Timber.plant(Timber.DebugTree())
        preference = AppPreference.getInstance(this)
        mAuth = FirebaseAuth.getInstance()
        Fstore = FirebaseFirestore.getInstance()
        // Resets the stored fragment name so the main screen opens on HOME after each launch.
        preference.putString("last_fragment", "HOME")

        FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val userNotificationToken = task.result
                        preference.putString("CUSTOMER_DEVICE_TOKEN", userNotificationToken)
                        Timber.d("TokenTokenTokenToken --->>$userNotificationToken")
                        // The version check runs only after a token has been stored, so later
                        // screens can read CUSTOMER_DEVICE_TOKEN.
                        checkInternetConnection()
                    } else {
                        // The tag_button_close tag maps to refresh() in onDialogDismiss, which
                        // relaunches this activity and asks for the token again.
                        showDialog_main2("", "tag_button_close", true, "Error Code : EDA01", "Please contact customer service", "", "Okay")
                    }
                }
    }


    /**
     * Opens the store listing with ACTION_VIEW when the update dialog returns tag_Update_apps;
     * this activity is not finished, so it stays underneath.
     */
    private fun update() {
        startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.wallet")))


    }

    /**
     * Acts on every app_version document that has a non-null "android" field, comparing it
     * case-insensitively with the installed versionName. If several documents carry the field,
     * each one triggers its own routing or dialog. If none does, nothing happens and the splash
     * stays on screen. A failed query shows a problem dialog instead.
     */
    private fun checkVersion() {
        Timber.d("SPLASHFLOW checkVersion()")
        val db = FirebaseFirestore.getInstance()

        db.collection("app_version")
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Timber.d("SPLASHFLOW isSuccessful()")
                    for (document in task.result!!.documents) {
                        if (document.get("android") != null) {
                            Timber.d("SPLASHFLOW android()")
                            if (
                                    document.getString("android")
                                            .equals(
                                                    context.packageManager.getPackageInfo(
                                                            context.packageName,
                                                            0
                                                    ).versionName, true
                                            )
                            ) {
                                // Stores the current time in epoch seconds as a string; for
                                // example, 1,700,000,000,123 ms becomes "1700000000".
                                val calendar = Calendar.getInstance()

                                preference.putString(
                                        "DATETIME",
                                        (calendar.timeInMillis / 1000).toString()
                                )
                                // A false ONBOARD_STATUS means onboarding has not been shown yet;
                                // intentOnboard sets it to true before leaving.
                                if (preference.getBoolean("ONBOARD_STATUS")) {
                                    // onboarding already seen
                                    if (preference.getString("CUSTOMER_REMEMBER_DAYS", "").isNullOrEmpty()) {
                                        intentLogin()
                                    } else {
                                        val currentDate: Date = Calendar.getInstance().time
                                        // Parses the stored date with the pattern yyyy-MM-dd
                                        // hh:mm:ss in the default locale. SimpleDateFormat.parse
                                        // throws ParseException if the stored text does not fit
                                        // that pattern.
                                        val rememberedDate: Date = SimpleDateFormat(
                                                "yyyy-MM-dd hh:mm:ss",
                                                Locale.getDefault()
                                        ).parse(preference.getString("CUSTOMER_REMEMBER_DAYS"))

                                        // Milliseconds from the remembered date to now. For
                                        // example, a remembered date one day ahead gives about
                                        // -86,400,000, so the user skips login and goes to the KYC
                                        // and 2FA routing. Once that date has passed, the
                                        // difference is zero or positive and the user goes to
                                        // login.
                                        val difference = currentDate.time - rememberedDate.time

                                        if (difference < 0) {

                                            // An empty kyc_status, or the literal text "null",
                                            // means no KYC record, so the user is sent to KYC
                                            // registration.
                                            if (preference.getString("kyc_status") != "" && preference.getString("kyc_status") != "null") {

                                                // "0" opens the pending screen and "1" continues to
                                                // two-factor routing; any other value opens the
                                                // rejection screen.
                                                if (preference.getString("kyc_status").equals("0", true)) {
                                                    KYCpendingUser()
                                                } else if (preference.getString("kyc_status").equals("1", true)) {

                                                    // If both stored 2FA flags are 0, no method is
                                                    // enabled and the user goes to the setup screen;
                                                    // otherwise a code must be validated. toInt throws
                                                    // NumberFormatException if either stored value is
                                                    // not numeric.
                                                    if (preference.getString("two_factor_auth_email_status").toInt() == 0 && preference.getString("two_factor_auth_authy_status").toInt() == 0) {
                                                        intentEnabled_2FA_email()
                                                    } else {
                                                        intent_validate_2FA_Code()
                                                    }

                                                } else {
                                                    KYCrejectedUser()
                                                }

                                            } else {
                                                intentSetupKYC()
                                            }
                                        } else {
                                            intentLogin()
                                        }
                                    }
                                } else {
                                    // first launch
                                    intentOnboard()
                                }
                            } else {
                                // In onDialogDismiss, the two tags passed here map to opening the
                                // store page (update) and to finish().
                                runOnUiThread {
                                    showDialog_main("tag_Update_apps", "tag_request_lower_android_button_exit", false, "", "Your app is not latest. Please update with the newest version.", "Update Now", "Update Later")

                                }
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        // Both tags are empty and match no branch in onDialogDismiss, so
                        // dismissing this dialog leaves the splash on screen.
                        showDialog_main("", "", false, "", "Your app currently have a problem, Please try again later", "okay", "")

                    }
                }

            }
    }

    /**
     * Online goes straight to checkVersion. Offline shows a dialog whose retry tag calls this
     * method again and whose exit tag finishes the activity.
     */
    private fun checkInternetConnection() {
        Timber.d("SPLASHFLOW checkInternetConnection()")
        val internetUtils = InternetUtils()
        Timber.d("checkInternetConnection %s", internetUtils.isInternetOn(this))
        if (internetUtils.isInternetOn(this)) {
            checkVersion()
        } else {
            if (isSecondTime) {
                isSecondTime = false


                showDialog_main("tag_request_no_internet_button_exit", "tag_request_no_internet_button_retry", false, resources.getString(R.string.dialog_no_internet_title), resources.getString(R.string.dialog_no_internet_message), "Exit ME Wallet", "Retry")
            } else {
                isSecondTime = true

                showDialog_main("tag_request_no_internet_button_exit", "tag_request_no_internet_button_retry", false, resources.getString(R.string.dialog_no_internet_title), resources.getString(R.string.dialog_no_internet_message), "Exit ME Wallet", "Retry")
            }
        }
    }

    /**
     * The same datetime value is sent here and passed unchanged to initAcode. Only a 200 response
     * whose JSON status is "success" continues; the secret_code inside its "data" object becomes
     * initAcode's credential.
     */
    private fun initScode(datetime: Int) {
        Timber.d("triggered initScode")
        if (BuildConfig.DEBUG) {
            auth = "YOUR_DEBUG_AUTH_KEY"
        } else {
            auth = "YOUR_RELEASE_AUTH_KEY"
        }

        apiInterface = ApiClient.getClientScode(auth).create(ApiInterface::class.java)
        val call = apiInterface.secret_code(datetime)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // A non-200 code, or any status other than "success", shows the error dialog whose
                // close tag relaunches the splash.
                if (response.code().toString() == "200") {
                    // The body can be read only once, so string() is called a single time and the
                    // result is parsed from there.
                    val responseJson = JSONObject(response.body()!!.string())
                    when (responseJson.get("status") as String) {
                        "success" -> {

                            val secretCode = responseJson.getJSONObject("data").get("secret_code").toString()
                            initAcode(secretCode, datetime)
                        }
                        "error" -> {
                            showDialog_main2("", "tag_button_close", true, "Error Code " + response.code(), "Please contact customer service", "", "Okay")
                        }
                        else -> {
                            showDialog_main2("", "tag_button_close", true, "Error Code " + response.code(), "Please contact customer service", "", "Okay")
                        }
                    }
                } else {
                    showDialog_main2("", "tag_button_close", true, "Error Code " + response.code(), "Please contact customer service", "", "Okay")
                }
            }

            // Failures, including timeouts and refused connections, are only logged; no dialog is
            // shown, so the screen stays as it is.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.d("Secret code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }

    /**
     * Builds a client from the secret code and datetime, then requests the access code. On success
     * it stores ACCESS_CODE and DATETIME, replacing any earlier DATETIME, and routes only by
     * ONBOARD_STATUS, without the KYC or 2FA checks.
     */
    private fun initAcode(scode: String, datetime: Int) {
        Timber.d("triggered initAcode")
        apiInterface = ApiClient.getClientaccessCode(scode, datetime.toString()).create(ApiInterface::class.java)
        val call = apiInterface.access_code(datetime)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.code().toString() == "200") {
                    val responseJson = JSONObject(response.body()!!.string())
                    when (responseJson.get("status") as String) {
                        "success" -> {

                            val accessCode = responseJson.getJSONObject("data").get("access_code").toString()
                            val savedate = datetime.toString()

                            preference.putString("ACCESS_CODE", accessCode)
                            preference.putString("DATETIME", savedate)
                            if (preference.getBoolean("ONBOARD_STATUS")) {
                                // onboarding already seen
                                intentLogin()
                            } else {
                                // first launch
                                intentOnboard()
                            }
                        }
                        "error" -> {
                            showDialog_main2("", "tag_button_close", true, "Error Code " + response.code(), "Please contact customer service", "", "Okay")
                        }
                        else -> {
                            showDialog_main2("", "tag_button_close", true, "Error Code " + response.code(), "Please contact customer service", "", "Okay")
                        }
                    }
                } else {
                    showDialog_main2("", "tag_button_close", true, "Error Code " + response.code(), "Please contact customer service", "", "Okay")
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
     * Routes dialog results by tag; unknown tags, including the empty string, do nothing.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_Update_apps" -> {
                update()
            }
            "tag_button_close" -> {
                refresh()
            }
            "tag_request_no_internet_button_retry" -> {
                checkInternetConnection()

            }
            "tag_request_no_internet_button_exit" -> {
                finish()

            }

            "tag_request_lower_android_button_exit" -> finish()

        }

    }

    private fun KYCpendingUser() {

        startActivity(Intent(this, Kyc_pending_user::class.java))
        finish()

    }

    /**
     * Passes the stored rejected_reason, or "" if none, to the rejection screen as the "reason"
     * extra.
     */
    private fun KYCrejectedUser() {

        val intent = Intent(this, Kyc_rejected_user::class.java)
        intent.putExtra("reason", preference.getString("rejected_reason", "").toString())
        startActivity(intent)
        finish()
    }

    private fun intentEnabled_2FA_email() {
        startActivity(Intent(this, TwoFA_Authentication::class.java))
        finish()
    }

    /**
     * Email only gives mode "email"; authy only, or both, gives "google". Any other pair of
     * values, such as a stored 2, starts no screen and leaves the splash open.
     */
    private fun intent_validate_2FA_Code() {
        if (preference.getString("two_factor_auth_email_status").toInt() == 1 && preference.getString("two_factor_auth_authy_status").toInt() == 0) {
            val intent = Intent(this, TwoFA_code_Validation::class.java)
            intent.putExtra("TwoFA_code_mode", "email")
            startActivity(intent)
            finish()
        } else if (preference.getString("two_factor_auth_email_status").toInt() == 0 && preference.getString("two_factor_auth_authy_status").toInt() == 1) {
            val intent = Intent(this, TwoFA_code_Validation::class.java)
            intent.putExtra("TwoFA_code_mode", "google")
            startActivity(intent)
            finish()
        } else if (preference.getString("two_factor_auth_email_status").toInt() == 1 && preference.getString("two_factor_auth_authy_status").toInt() == 1) {
            val intent = Intent(this, TwoFA_code_Validation::class.java)
            intent.putExtra("TwoFA_code_mode", "google")
            startActivity(intent)
            finish()
        }

    }

    private fun intentSetupKYC() {

        startActivity(Intent(this, KYC_Registration::class.java))
        finish()
    }

    /**
     * Marks onboarding as seen before starting it, so the next launch takes the login or KYC path.
     */
    internal fun intentOnboard() {
        preference.putBoolean("ONBOARD_STATUS", true)
        startActivity(Intent(this, Onboarding::class.java))
        finish()
    }

    /**
     * Starts a fresh SplashScreen and finishes this one, so the whole flow reruns from onCreate.
     */
    private fun refresh() {
        startActivity(Intent(this, SplashScreen::class.java))
        finish()
    }

    internal fun intentLogin() {
        startActivity(Intent(this, Login::class.java))
        finish()
    }

    /**
     * Returns true when the back key is released, so the event never reaches the superclass while
     * startup is routing; all other keys are passed through.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

}
