/*
 * Runs the sign-in screen. It takes a username and password, builds a SHA-256 hash over them,
 * sends them with the stored device token, and sends the user to the next screen based on the
 * account state the server returns. onCreate requests camera and storage permissions, blocks
 * spaces in both fields and wires the buttons. The login button calls InitLoginAPI, whose callback
 * stores the token, KYC, two-factor and limit values in AppPreference before it chooses the next
 * activity. Errors and unverified accounts show dialogs whose tags come back through
 * onDialogDismiss, where one tag calls initEmailVerificationAPI and the exit tags close the task.
 */
package com.example.mew

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mew.TwoFA.TwoFA_Authentication
import com.example.mew.TwoFA.TwoFA_code_Validation
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity
import com.example.mew.base.PermissionUtils
import com.example.mew.kyc.KYC_Registration
import com.example.mew.kyc.Kyc_pending_user
import com.example.mew.kyc.Kyc_rejected_user
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Uses showProgress, hideProgress, the dialog helpers and the onDialogDismiss callback from
 * BaseActivity.
 */
class Login : BaseActivity() {
    private lateinit var auth: String
    /**
     * Read once from the "DATETIME" preference in onCreate. The same value goes into the login
     * hash and is also passed to every API client built here.
     */
    private lateinit var get_datetime: String
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    /**
     * The KYC, two-factor and rejection fields are assigned only inside a successful login
     * response. The routing helpers that read them run only after that point, so reading them
     * earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var get_kyc_status: String
    private lateinit var get_twofa_email_Status: String
    private lateinit var get_twofa_google_Status: String
    private lateinit var get_rejection_reason: String
    /**
     * Access token from the last successful login. initEmailVerificationAPI builds its client with
     * it, so before any success it still holds its initial value.
     */
    private var get_Acode: String = ""
    /**
     * Starts false to match the masked password field; the toggle flips it on each click.
     */
    private var isPasswordVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        // Must be set before any login, because InitLoginAPI both hashes and sends this value.
        get_datetime = preference.getString("DATETIME")


        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Asks for camera and storage access under request code 1001, before any login happens.
        PermissionUtils.RequestPermissions(this, 1001, *permissions)

        //Can't write space in Password EditText
        EditTextRemoveSpace(findViewById<EditText>(R.id.login_1_editText_ticket_password))
        //Can't write space in username EditText
        EditTextRemoveSpace(findViewById<EditText>(R.id.login_1_editText_ticket_username))

        // Wires the create-account, forgot-password and login buttons. The login flow starts only
        // from the click handler set up there.
        IntentNextScreen()

        findViewById<ImageView>(R.id.password_Visibility).setOnClickListener {
            val passwordEditText =
                findViewById<EditText>(R.id.login_1_editText_ticket_password)

            // Switches between masked and visible text. Each branch also swaps the icon so it
            // shows the new state.
            if (isPasswordVisible) {
                isPasswordVisible = false
                findViewById<ImageView>(R.id.password_Visibility).setImageResource(R.drawable.ic_hidepassword)
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                // Changing the input type can move the cursor, so it is put back at the end of the
                // typed text.
                passwordEditText.setSelection(passwordEditText.text.length)
            } else {
                isPasswordVisible = true
                findViewById<ImageView>(R.id.password_Visibility).setImageResource(R.drawable.ic_showpassword)
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                passwordEditText.setSelection(passwordEditText.text.length)
            }
        }

    }

    /**
     * Checks both fields, builds a client carrying the hash and sends the login request; the reply
     * is handled asynchronously in the callback. The hash input joins auth, username, password and
     * datetime with no separators, so username "ab" and password "cd" give auth, then "abcd", then
     * the datetime.
     */
    private fun InitLoginAPI(username: String, password: String) {

        auth = "YOUR_AUTH_KEY"
        // Built from the trimmed parameters before the checks run. If a check fails, the string is
        // simply discarded.
        val concat = StringBuilder().append(auth).append(username).append(password)
            .append(get_datetime).toString()
        val usernameInput = findViewById<EditText>(R.id.login_1_editText_ticket_username).text.toString()

        // Rereads the field instead of using the parameter. Trimming every char up to ' ' means a
        // field holding only spaces or control characters counts as empty.
        if (usernameInput.trim { it <= ' ' }.equals("", ignoreCase = true)) {
            findViewById<EditText>(R.id.login_1_editText_ticket_username).error =
                "Please enter your email / username."
            findViewById<EditText>(R.id.login_1_editText_ticket_username).requestFocus()
            return
        }

        val passwordInput = findViewById<EditText>(R.id.login_1_editText_ticket_password).text.toString()
        if (passwordInput.trim { it <= ' ' }.equals("", ignoreCase = true)) {
            findViewById<EditText>(R.id.login_1_editText_ticket_password).error =
                "Please enter your password."
            findViewById<EditText>(R.id.login_1_editText_ticket_password).requestFocus()
            return
        }

        // The progress indicator stays visible until onResponse or onFailure hides it; both call
        // hideProgress first.
        showProgress()

        val hash = hash(concat)
        // Passes the uppercase hex hash and the same datetime to getAuthClient, which supplies the
        // client for the login call.
        apiInterface = ApiClient.getAuthClient(hash, get_datetime).create(ApiInterface::class.java)
        val device_token = preference.getString("CUSTOMER_DEVICE_TOKEN")

        Timber.d("device_token here --->  $device_token")

        val call = apiInterface.Login(username, password, device_token)

        // enqueue runs the request asynchronously, and on Android Retrofit delivers these
        // callbacks on the main thread. That is why they can update views and start activities.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>, response: Response<ResponseBody>
            ) {
                hideProgress()

                Timber.d("Here login response http code --> ${response.code()}")
                // Retrofit leaves body() null for non-2xx responses. So an HTTP error status only
                // reaches the log here, and no dialog appears.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                } else {
                    try {
                        // string() reads the body stream once. A malformed body raises
                        // JSONException and a read failure raises IOException; both are caught
                        // below without any message to the user.
                        val response_obj = JSONObject(response.body()!!.string())
                        Timber.d("Here login response --> $response_obj")
                        if ((response_obj.get("status") as String) == "success") {
                            val access_token = response_obj.get("token") as String
                            val data = response_obj.getJSONObject("data")
                            // JSON null values become the text "null" through toString(), which is
                            // why the checks below compare with "null" and not Kotlin null. A
                            // missing key throws JSONException and stops the rest of the handling.
                            val email_verified = data.get("email_verified_at").toString()
                            val customer_ID = data.get("id").toString()
                            get_kyc_status = data.get("kyc_verified").toString()
                            get_rejection_reason =(data.get("kyc_rejection_cause")).toString()
                            get_twofa_email_Status = data.get("two_factor_auth_email_verified").toString()
                            get_twofa_google_Status =  data.get("two_factor_auth_authy_verified").toString()

                            preference.putString("CUSTOMER_ID",customer_ID)

                            // Turns missing two-factor flags into "0" so the later toInt() calls
                            // receive an integer string. Any other non-numeric value would still
                            // fail at those calls.
                            if (get_twofa_email_Status.length == 0 || get_twofa_email_Status == "null") get_twofa_email_Status = "0"
                            if (get_twofa_google_Status.length == 0 || get_twofa_google_Status == "null") get_twofa_google_Status = "0"

                            preference.putString("ACCESS_CODE", access_token)
                            get_Acode=access_token
                            preference.putString("kyc_status", get_kyc_status)
                            preference.putString("rejected_reason",  get_rejection_reason)
                            preference.putString(
                                "two_factor_auth_email_status",
                                get_twofa_email_Status

                            )
                            preference.putString(
                                "two_factor_auth_authy_status",
                                get_twofa_google_Status
                            )
                            preference.putString("CUSTOMER_TRANSFER_EA_LIMIT", data.get("transfer_email_limit").toString())
                            preference.putString("CUSTOMER_TRANSFER_GA_LIMIT", data.get("transfer_google_limit").toString())
                            preference.putString("CUSTOMER_WITHDRAWAL_EA_LIMIT", data.get("withdrawal_email_limit").toString())
                            preference.putString("CUSTOMER_WITHDRAWAL_GA_LIMIT", data.get("withdrawal_google_limit").toString())

                            // Runs after the token is stored and before routing. So a checked box
                            // saves the credentials even when the account turns out to be
                            // unverified.
                            RememberMe()

                            // Routing order: an unverified email shows a resend dialog. Otherwise
                            // a null or empty KYC status opens KYC registration, "0" opens the
                            // pending screen, "1" enters the two-factor flow, and any other value,
                            // such as "2", opens the rejected screen.
                            if (email_verified == "null") {
                                show_login_error_dialog(
                                    "tag_button_init_emailVerAPI",
                                    "The account is not yet verified.",
                                    "Resend verification email",
                                    true
                                )
                            } else {
                                if (get_kyc_status == "null" || get_kyc_status == "") {
                                    intentSetupKYC()
                                } else {
                                    if (get_kyc_status.equals("0", true) || get_kyc_status.equals(0)) {
                                        //Pending
                                        KYCpendingUser()

                                    } else if (get_kyc_status.equals("1", true) || get_kyc_status.equals(1)) {
                                        //Approved

                                        if(get_twofa_email_Status.toInt() == 0 && get_twofa_google_Status.toInt() == 0){
                                            // Both flags "0" sends the user to set up two-factor.
                                            // Every other pair goes to intent_validate_2FA_Code.
                                            intentEnabled_2FA_email()

                                        }else{
                                            intent_validate_2FA_Code()

                                        }

                                    } else {
                                        KYCrejectedUser()

                                    }
                                }
                            }

                        } else {

                            // Both keys are required here. If either is missing, JSONException is
                            // thrown and no dialog appears.
                            val msg = response_obj.get("message").toString()
                            val error_code = response_obj.get("error_code").toString()

                            // ED10 and ED24 offer to resend the verification email through the
                            // tag_button_init_emailVerAPI tag. ED11 replaces the server message
                            // with a fixed password text. ED09 and all other codes show the server
                            // message with a close button.
                            when (error_code) {
                                "ED09" -> {
                                    show_login_error_dialog(
                                        "tag_button_close_dialog", msg, "Okay", true
                                    )
                                }
                                "ED10" -> {
                                    show_login_error_dialog(
                                        "tag_button_init_emailVerAPI",
                                        msg,
                                        "Resend verification email",
                                        true
                                    )
                                }
                                "ED11" -> {
                                    show_login_error_dialog(
                                        "tag_button_close_dialog",
                                        "Please enter the correct password.",
                                        "Okay",
                                        true
                                    )
                                }

                                "ED24" -> {
                                    show_login_error_dialog(
                                        "tag_button_init_emailVerAPI",
                                        msg,
                                        "Resend verification email",
                                        true
                                    )
                                }
                                else -> {
                                    show_login_error_dialog(
                                        "tag_button_close_dialog", msg, "Okay", true
                                    )
                                }
                            }

                        }

                    } catch (e: JSONException) {

                    } catch (e: IOException) {

                    }

                }
            }

            // A network failure only hides the progress and logs the message. The timeout and
            // connection branches take no action, so the user sees no dialog.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }

    /**
     * Saves the username, password and an expiry seven days ahead only when the box is checked. An
     * unchecked box leaves any values saved earlier unchanged.
     */
    private fun RememberMe() {

        val customersaveLoginCheckBox =
            findViewById<CheckBox>(R.id.saveLoginCheckBox)

        if (customersaveLoginCheckBox.isChecked) {
            // Set the number of days to add
            val currentCalendar = Calendar.getInstance()
            // Adding to DAY_OF_YEAR rolls over month and year ends. A login at 23:15 stores 23:15
            // on the seventh day after.
            currentCalendar.add(Calendar.DAY_OF_YEAR, 7)

            // The formatter uses the device's default time zone, so the stored text is local time.
            val formattedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                currentCalendar.time
            )

            //days 7 added
            preference.putString("CUSTOMER_REMEMBER_DAYS", formattedDate)

            //username
            preference.putString(
                "CUSTOMER_USERNAME", findViewById<EditText>(
                    R.id.login_1_editText_ticket_username
                ).text.toString().trim()
            )

            //password
            preference.putString(
                "CUSTOMER_PASSWORD", findViewById<EditText>(
                    R.id.login_1_editText_ticket_password
                ).text.toString().trim()
            )

        }
    }

    private fun IntentNextScreen() {

        // Finishing Login after the start means pressing back on the new screen does not return to
        // this form; the forgot-password button below does the same.
        findViewById<TextView>(R.id.button_create_account).setOnClickListener {
            val intent = Intent(
                this, Create_Account::class.java
            )
            startActivity(intent)
            finish()
        }

        findViewById<TextView>(R.id.activity_login_textView_forgot_password).setOnClickListener {
            val intent = Intent(
                this, Forgot_Password::class.java
            )
            startActivity(intent)
            finish()
        }

        findViewById<LinearLayout>(R.id.button_login).setOnClickListener {

                    // HOME is stored before the request is sent, so it is stored even if the login
                    // then fails.
                    preference.putString("last_fragment", "HOME")
                 // The trimmed text is passed, so leading or trailing spaces never reach the hash
                 // or the request.
                 InitLoginAPI (findViewById<EditText>(R.id.login_1_editText_ticket_username).text.toString().trim(),
                    findViewById<EditText>(R.id.login_1_editText_ticket_password).text.toString().trim())

        }
    }

    /**
     * Resends the verification email using the current field values and the token from the last
     * successful login. Only a "success" status shows a confirmation dialog; any other reply, an
     * empty body or a network failure only hides the progress.
     */
    private fun initEmailVerificationAPI() {

        Timber.d("initEmailVerificationAPI body NULL")
        showProgress()
        // Uses getClient with the stored access token, not getAuthClient with a hash as the login
        // does.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val username = findViewById<EditText>(R.id.login_1_editText_ticket_username).text.toString().trim()
        val password = findViewById<EditText>(R.id.login_1_editText_ticket_password).text.toString().trim()
        val call = apiInterface.Email_verification(username, password)

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>, response: Response<ResponseBody>
            ) {
                hideProgress()

                Timber.d("Here emailVer response http code --> ${response.code()}")
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                } else {
                    try {
                        val response_obj = JSONObject(response.body()!!.string())
                        Timber.d("Here emailVer response --> $response_obj")
                        if ((response_obj.get("status") as String) == "success") {
                            showDialog_main(
                                "",
                                "tag_button_close_dialog",
                                true,
                                "",
                                "New Email Verification sent. Please check your inbox.",
                                "",
                                "Okay"
                            )
                        }


                    } catch (e: JSONException) {

                    } catch (e: IOException) {

                    }

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
        // Logged straight after enqueue, before any response arrives, because the call runs
        // asynchronously.
        Timber.d("initEmailVerificationAPI body NULL2")
    }

    /**
     * Like every routing helper here, this starts its screen and finishes Login, so back does not
     * reopen the sign-in form.
     */
    private fun KYCpendingUser(){
        val intent = Intent(this, Kyc_pending_user::class.java)
        startActivity(intent)
        finish()
    }

    private fun KYCrejectedUser(){
        val intent = Intent(this, Kyc_rejected_user::class.java)
        // Passes the rejection cause taken from the login response. A JSON null arrives as the
        // text "null".
        intent.putExtra("reason",get_rejection_reason)
        startActivity(intent)
        finish()
    }

    private fun intentEnabled_2FA_email(){
        val intent = Intent(this, TwoFA_Authentication::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Picks the code-entry mode from the two flags. Email only gives "email"; Google only or both
     * give "google". Any other pair, for example "2" and "0", starts nothing and leaves Login
     * open.
     */
    private fun intent_validate_2FA_Code() {
        if (get_twofa_email_Status.toInt() == 1 && get_twofa_google_Status.toInt() == 0) {
            val intent = Intent(this, TwoFA_code_Validation::class.java)

            intent.putExtra("TwoFA_code_mode", "email")
            startActivity(intent)
            finish()

        }else if (get_twofa_email_Status.toInt() == 0 && get_twofa_google_Status.toInt() == 1) {
            val intent = Intent(this, TwoFA_code_Validation::class.java)

            intent.putExtra("TwoFA_code_mode", "google")
            startActivity(intent)
            finish()
        }else if(get_twofa_email_Status.toInt() == 1 && get_twofa_google_Status.toInt() == 1) {
            val intent = Intent(this, TwoFA_code_Validation::class.java)

            intent.putExtra("TwoFA_code_mode", "google")
            startActivity(intent)
            finish()
        }
    }

    private fun intentSetupKYC(){
        val intent = Intent(this, KYC_Registration::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Consumes the back key on release and asks for confirmation instead of closing. The
     * "tag_button_exit_app" tag comes back through onDialogDismiss.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog_main(
                "",
                "tag_button_exit_app",
                true,
                "Confirm Exit",
                "Are you sure you want to exit?",
                "No",
                "Yes"
            )
            true
        } else super.onKeyUp(keyCode, event)
    }

    /**
     * Acts on the tags given to dialogs in this activity. The email-verification tag resends the
     * email, and the ok and exit tags close every activity in the task through finishAffinity. The
     * close tag and unknown tags trigger nothing further.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_button_init_emailVerAPI" -> {
                initEmailVerificationAPI()
            }
            "tag_request_button_ok" -> {
                finishAffinity()
            }
            "tag_button_exit_app" -> {
                finishAffinity()
            }
            "tag_button_close_dialog" -> {
                if (requestTag.equals("tag_button_close_dialog")) {

                }
            }
            else -> {
                //No actions
            }
        }
    }

    /**
     * Returns the SHA-256 digest as uppercase hex, so 32 bytes become 64 characters. %02x treats a
     * negative Byte as unsigned, so -1 becomes "ff" and 10 becomes "0a", which are then uppercased
     * to "FF" and "0A".
     */
    private fun hash(input: String): String {
        val bytes = input.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        val sha =  digest.fold("", { hex, byte -> hex + "%02x".format(byte) })


        Timber.d("SHA256 --> : %s", sha.uppercase(Locale.ROOT))
        return sha.uppercase(Locale.ROOT)
    }

}
