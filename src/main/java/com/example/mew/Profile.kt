/*
 * Shows the signed-in customer's profile, referral details, app version and two-factor switches,
 * and lets the user copy values, open other screens or log out. onCreate reads the access code,
 * datetime and customer id from AppPreference, then starts three separate Retrofit calls (profile,
 * referral and 2FA status). Their callbacks fill the views only when the server answers with
 * status "success". Only the 2FA status callback writes the two 2FA flags to preferences and then
 * calls InitGUI, so the switches get their state and listeners only after that answer arrives.
 * Logout runs from a confirmation dialog to onDialogDismiss, then the logout call, then
 * intentLogout, which blanks stored session and KYC values and opens Login.
 */
package com.example.mew

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.example.mew.TwoFA.TwoFA_EmailAuth_disabledScreen
import com.example.mew.TwoFA.TwoFA_EmailAuth_enabledScreen
import com.example.mew.TwoFA.TwoFA_GoogleAuth_QR
import com.example.mew.TwoFA.TwoFA_GoogleAuth_disabledScreen
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.BaseActivity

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

import timber.log.Timber

/**
 * Every navigation out of this activity starts the target and then calls finish(), so Profile
 * never stays under another screen. Coming back creates a new instance, and all three network
 * calls run again.
 */
class Profile : BaseActivity() {
    /**
     * Each API method replaces this with a freshly built instance. The calls don't depend on each
     * other, so earlier enqueued calls keep running after a later method replaces the field.
     */
    private lateinit var apiInterface: ApiInterface
    /**
     * These session values are copied from AppPreference in onCreate. They must be set before any
     * API method runs, because each method uses them to build the client and the request.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    /**
     * This is held as text and converted to an Int for each request. toInt throws
     * NumberFormatException when the stored id is not a decimal integer, and that throw happens
     * before the call is enqueued.
     */
    private lateinit var get_customer_id: String
    private lateinit var Referral_Link: String
    /**
     * It is assigned in onCreate before any other use; every API method, both switch setups and
     * intentLogout read and write through it.
     */
    private lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile) //show layout
        overridePendingTransition(R.anim.fadein,R.anim.fadeout) //animation - fade in-out

        // This must come before the preference reads below and before the API methods, which all
        // use the lateinit field.
        preference = AppPreference.getInstance(this)

        //get preference
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        get_customer_id = preference.getString("CUSTOMER_ID")

        // The three calls are enqueued back to back without waiting for each other, so their
        // callbacks may arrive in any order. Each callback only touches its own views, and each
        // call pairs one showProgress with one hideProgress.
        InitProfileAPI()
        InitReferralcodeAPI()


        //get 2fa status
        initTwoFAstatus()


        val version_name = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        findViewById<TextView>(R.id.txt_app_version).text = "Version "+ version_name

        //back button
        findViewById<ImageView>(R.id.btn_back).setOnClickListener{
            // This is the same target the hardware back key uses in onKeyUp, so both ways of
            // leaving behave alike.
            intentMain()
        }

        //go to update profile settings
        findViewById<CardView>(R.id.btn_update_profile).setOnClickListener{
            val i = Intent(this, Profile_settings::class.java)
            startActivity(i)
            // Because Profile finishes here, returning from the settings screen needs a new start
            // of Profile, which reloads the data.
            finish()
        }

        //go to delete account settings
        findViewById<LinearLayout>(R.id.btn_delete_account).setOnClickListener{
            val i = Intent(this, Delete_Account::class.java)
            startActivity(i)
            finish()
        }

        //go reset password
        findViewById<LinearLayout>(R.id.btn_resetPassword).setOnClickListener {
            val i = Intent(this, Reset_Password::class.java)
            startActivity(i)
            finish()
        }

        //logout button
        findViewById<LinearLayout>(R.id.btn_logout).setOnClickListener {
            // onDialogDismiss matches this tag to start InitLogoutAPI. The other arguments go to
            // the inherited dialog helper as they are.
            showDialog_main("", "tag_button_logout_app", true, "Confirm logout", "Are you sure you want to logout?", "No", "Yes")
        }

        findViewById<ImageView>(R.id.copy_referral_code).setOnClickListener {
            // The toast appears before the copy. The copied text is read from the TextView at tap
            // time, so a tap before InitReferralcodeAPI succeeds copies whatever text the layout
            // holds.
            Toast.makeText(applicationContext, "Copied referral code", Toast.LENGTH_SHORT).show()
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The first argument is only the ClipData label; the copied content is the second
            // argument.
            val clip = ClipData.newPlainText("copy_referral_code", findViewById<TextView>(R.id.profile_referral_code).text.toString())
            clipboard.setPrimaryClip(clip)
        }

        findViewById<ImageView>(R.id.copy_wallet_address).setOnClickListener {
            Toast.makeText(applicationContext, "Copied wallet address", Toast.LENGTH_SHORT).show()
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The wallet address TextView is filled by InitProfileAPI, so the same timing applies
            // as for the referral code.
            val clip = ClipData.newPlainText("copy_walletaddress", findViewById<TextView>(R.id.profile_wallet_address).text.toString())
            clipboard.setPrimaryClip(clip)

        }

        findViewById<ImageView>(R.id.copy_referral_link).setOnClickListener {
            Toast.makeText(applicationContext, "Copied referral link", Toast.LENGTH_SHORT).show()
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("copy_referral_link", findViewById<TextView>(R.id.profile_referral_link).text.toString())
            clipboard.setPrimaryClip(clip)

        }

    }
    /**
     * Fetches the customer's two 2FA flags, stores them in preferences and then builds the
     * switches through InitGUI.
     */
    private fun initTwoFAstatus() {
        //progress
        showProgress()

        //first api calling
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val getData = apiInterface.twoFA_status(get_customer_id.toInt())
        // enqueue runs the request asynchronously. On Android, Retrofit delivers onResponse and
        // onFailure on the main thread, which is why the callbacks can change views directly.
        getData.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                //hide progress
                hideProgress()

                // Retrofit returns a null body for non-2xx responses. A server error therefore
                // ends here with only a log entry, and the switches are never set up.
                if (response.body()==null){ //if response is null
                    Timber.d("response body NULL")
                }else{ //if response not null
                    // A JSONException (a body that is not JSON or a missing key) or an IOException
                    // while reading the body is caught, and the callback ends without calling
                    // InitGUI.
                    try {
                        //converting response to string
                        val jsonObject = JSONObject(response.body()!!.string())

                        Timber.d("Here 2FA status request response -->$jsonObject")

                        //getting status
                        val status: String = jsonObject.get("status") as String

                        // Only "success" goes on. "fail" and any other status leave the screen as
                        // it is.
                        if (status == "success") {

                            //getting the data JSON object
                            val data_object = jsonObject.getJSONObject("data")

                            //getting data items
                            val get_twofa_google_Status: String = data_object.get("two_factor_auth_authy_verified").toString()
                            val get_twofa_Email_Status: String = data_object.get("two_factor_auth_email_verified").toString()


                            // An empty value is stored as "0": "" becomes "0", while "1" is stored
                            // as "1".
                            val get_twofa_email = if (get_twofa_Email_Status.isEmpty()) "0" else get_twofa_Email_Status
                            val get_twofa_google = if (get_twofa_google_Status.isEmpty()) "0" else get_twofa_google_Status

                            //set preference
                            preference.putString("two_factor_auth_email_status", get_twofa_email)
                            // InitGUI reads these two keys back, so they must be written before
                            // the call below.
                            preference.putString("get_twofa_google_Status", get_twofa_google)


                            //initialize
                            InitGUI()


                        } else if (status.equals("fail")) {

                        }
                    } catch (e1: JSONException) {
                    } catch (e2: IOException) {
                    }
                }
            }


            // This covers transport failures such as timeouts or a refused connection. It hides
            // the progress indicator and logs. The when below picks out the two exception types
            // but takes no further action, so the screen stays without 2FA state.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                //hide progress
                hideProgress()

                Timber.d("2FA email fail here --> : %s", t.message)

                when (t){
                    is SocketTimeoutException ->{//if timeout exception happens
                    }
                    is ConnectException ->{//run if no internet connection
                    }
                }


            }
        })
    }
    /**
     * Sets the Google and email switches from the stored flags and attaches their listeners. Each
     * switch gets setChecked before its own listener is attached, so setting the initial state
     * never triggers navigation.
     */
    private fun InitGUI() {
        //getting all preference
        val get_twofa_email = preference.getString("two_factor_auth_email_status")
        val get_twofa_google = preference.getString("get_twofa_google_Status")

        // The result is that a stored value other than "0" checks the switch. For example, "1"
        // checks it, while "0" leaves the layout's default state.
        if (get_twofa_google == "0") {
            if (get_twofa_google.toInt() != 0) //if enable
                findViewById<SwitchCompat>(R.id.ga_switch).setChecked(true)
        } else {
            findViewById<SwitchCompat>(R.id.ga_switch).setChecked(true)
        }

        // Turning the switch on opens the QR screen. Turning it off opens the disabled screen,
        // unless the email flag read above is "0"; then a dialog is shown and the switch is turned
        // back on. Example: with email "0" and Google "1", switching Google off shows the dialog,
        // re-checks the switch and keeps Profile open.
        findViewById<SwitchCompat>(R.id.ga_switch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                //set preference
                preference.putString("last_activity","PROFILE")

                startActivity(Intent(this,TwoFA_GoogleAuth_QR::class.java))
                finish()

            } else { //if turn off
                //if both are disable
                if(get_twofa_email == "0"){
                    // get_twofa_email was read once when InitGUI ran. A change to the
                    // preference after that is not seen by this listener.
                    if (get_twofa_email.toInt() == 0){
                        showDialog_main("","",true,"","You cannot disable both email and google authentication","","Okay")
                        // Turning the switch back on inside its own listener does not call the
                        // listener again (CompoundButton skips nested calls), so Profile stays open.
                        findViewById<SwitchCompat>(R.id.ga_switch).setChecked(true)
                        return@setOnCheckedChangeListener
                    }
                }


                // This is reached when the email flag is anything but "0", for example "1".
                // Profile then finishes, as on the enable path.
                startActivity(Intent(this,TwoFA_GoogleAuth_disabledScreen::class.java))
                finish()
            }
        }

        if (get_twofa_email == "0") {
            // get_twofa_email is "0" here, so this setChecked never runs.
            if (get_twofa_email.toInt() != 0) //if enable
                findViewById<SwitchCompat>(R.id.Email_switch).setChecked(true)
        } else {
            // Any email value other than "0" checks this switch before its listener exists, as for
            // the Google switch.
            findViewById<SwitchCompat>(R.id.Email_switch).setChecked(true)
        }

        // This mirrors the Google switch. Enabling sets last_activity and opens
        // TwoFA_EmailAuth_enabledScreen. Disabling is blocked with a dialog when the Google flag
        // read above is "0"; otherwise TwoFA_EmailAuth_disabledScreen opens.
        findViewById<SwitchCompat>(R.id.Email_switch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                //set preference
                preference.putString("last_activity","PROFILE")

                startActivity(Intent(this,TwoFA_EmailAuth_enabledScreen::class.java))
                finish()

            } else { //if turn off
                //if both are disable
                if(get_twofa_google == "0"){
                    if (get_twofa_google.toInt() == 0){
                        showDialog_main("","",true,"","You cannot disable both email and google authentication","","Okay")
                        // Re-checking here does not call the listener again, as for the Google
                        // switch.
                        findViewById<SwitchCompat>(R.id.Email_switch).setChecked(true)
                        return@setOnCheckedChangeListener
                    }
                }


                startActivity(Intent(this,TwoFA_EmailAuth_disabledScreen::class.java))
                finish()
            }
        }

    }

    //override onDialogDismiss actions from dialog
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        // Only the logout tag is handled. Any other tag matches no branch and nothing happens.
        when(requestTag){
            "tag_button_logout_app" -> {
                InitLogoutAPI()
            }
        }
    }

    /**
     * Fetches the referral code and link and shows them. The callbacks follow the same null-body,
     * status and exception handling as initTwoFAstatus.
     */
    private fun InitReferralcodeAPI() {
        //progress
        showProgress()

        //first api calling
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val getData = apiInterface.Referral_code(get_customer_id.toInt())
        getData.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                //hide progress
                hideProgress()

                if (response.body()==null){ //if response is null
                    Timber.d("response body NULL")
                }else{ //if response not null
                    try {
                        //converting response to string
                        val jsonObject = JSONObject(response.body()!!.string())

                        Timber.d("Here referral response --> $jsonObject")

                        //getting status
                        val status: String = jsonObject.get("status") as String

                        if (status == "success") {

                            //getting the data JSON object
                            val data_object = jsonObject.getJSONObject("data")

                            //getting data items
                            val referral_code: String = data_object.get("referral_code").toString()
                            val referral_link: String = data_object.get("referral_link").toString()

                            //run if response data
                            Timber.d("Here referral_code --> $referral_code")
                            Timber.d("Here referral_link --> $referral_link")

                            Referral_Link = referral_link

                            //showing referral code
                            findViewById<TextView>(R.id.profile_referral_code).text = referral_code

                            //showing referral link
                            findViewById<TextView>(R.id.profile_referral_link).text = referral_link


                        } else if (status.equals("fail")) {

                        }
                    } catch (e1: JSONException) {
                    } catch (e2: IOException) {
                    }
                }
            }


            // As in initTwoFAstatus, this only hides the progress indicator and logs, and the
            // referral views keep their layout text.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()

                Timber.d("Access code fail here --> : %s", t.message)

                when (t){
                    is SocketTimeoutException ->{//if timeout exception happens
                    }
                    is ConnectException ->{//run if no internet connection
                    }
                }


            }
        })
    }

    /**
     * Loads the name, email, contact number, wallet address, photo and user type. The three
     * session values are read again into locals that shadow the fields; they use the same keys as
     * onCreate.
     */
    private fun InitProfileAPI() {
        //progress
        showProgress()

        //get preference
        val get_Acode = preference.getString("ACCESS_CODE")
        val get_datetime = preference.getString("DATETIME")
        val get_customer_id = preference.getString("CUSTOMER_ID")


        //first api calling
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val getData = apiInterface.Profile_data(get_customer_id.toInt())
        getData.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                //hide progress
                hideProgress()

                if (response.body()==null){ //if response is null
                    Timber.d("response body NULL")
                }else{ //if response not null
                    try {
                        //converting response to string
                        val jsonObject = JSONObject(response.body()!!.string())

                        Timber.d("Here profile data response --> $jsonObject")

                        //getting status
                        val status: String = jsonObject.get("status") as String

                        if (status == "success") {

                            //getting the data JSON object
                            val data_object = jsonObject.getJSONObject("data")

                            //getting data items
                            val user_name: String = "" + data_object.get("name")
                            val user_email: String = "" + data_object.get("email")
                            val user_contact: String = "" + data_object.get("contact_no")
                            val user_wallet: String = "" + data_object.get("wallet_address")
                            val user_type: String = "" + data_object.get("user_type")
                            val user_pictureUrl: String = "" + data_object.get("image_profile")


                            //showing name
                            findViewById<TextView>(R.id.profile_name).text = user_name

                            //showing email
                            findViewById<TextView>(R.id.profile_email).text = user_email

                            //showing contact
                            findViewById<TextView>(R.id.profile_contact_number).text = user_contact

                            //showing wallet
                            findViewById<TextView>(R.id.profile_wallet_address).text = user_wallet

                            //showing profile picture
                            Glide.with(applicationContext).load(user_pictureUrl).placeholder(R.drawable.ic_profile_pic).into(findViewById<CircleImageView>(R.id.activity_profile_circleImageView_photo))

                            //if not normal user display ambassador badge
                            if (!user_type.equals("Normal", ignoreCase = true)) {
                                findViewById<ImageView>(R.id.ambassador_badge).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.normal_user).visibility = View.GONE
                            }

                        } else if (status.equals("fail")) {

                        }
                    } catch (e1: JSONException) {
                    } catch (e2: IOException) {
                    }
                }
            }


            // This is the same handling as the other failure callbacks; the profile views keep
            // their layout content.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()

                Timber.d("Access code fail here --> : %s", t.message)

                when (t){
                    is SocketTimeoutException ->{//if timeout exception happens
                    }
                    is ConnectException ->{//run if no internet connection
                    }
                }


            }
        })
    }
    /**
     * Calls logout on the server. Local data is cleared only when the server answers "success", so
     * a non-2xx, "fail" or unreadable response leaves the stored session in place.
     */
    private fun InitLogoutAPI() {
        //progress
        showProgress()

        //first api calling
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val getData = apiInterface.Logout(get_customer_id.toInt())
        getData.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                //hide progress
                hideProgress()

                if (response.body()==null){ //if response is null
                    Timber.d("response body NULL")
                }else{ //if response not null
                    try {
                        //converting response to string
                        val jsonObject = JSONObject(response.body()!!.string())

                        Timber.d("Here referral response --> $jsonObject")

                        //getting status
                        val status: String = jsonObject.get("status") as String

                        if (status == "success") {

                            intentLogout()



                        } else if (status.equals("fail")) {

                        }
                    } catch (e1: JSONException) {
                    } catch (e2: IOException) {
                    }
                }
            }


            // On a transport failure, no local logout happens and the user stays on Profile.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()

                Timber.d("Access code fail here --> : %s", t.message)

                when (t){
                    is SocketTimeoutException ->{//if timeout exception happens
                    }
                    is ConnectException ->{//run if no internet connection
                    }
                }


            }
        })
    }


    /**
     * Overwrites the session, 2FA, KYC and stored credential keys in AppPreference with empty
     * strings, then opens Login. KEY_FIRST_TIME_LAUNCH is set to false instead.
     */
    private fun intentLogout() {
        //reset all preference
        preference.putString("ACCESS_CODE", "")
        preference.putString("CUSTOMER_ID", "")
        preference.putString("kyc_status", "")
        preference.putString("rejected_reason", "")
        preference.putString("two_factor_auth_email_status", "")
        preference.putString("two_factor_auth_authy_status", "")
        preference.putBoolean("KEY_FIRST_TIME_LAUNCH", false)
        preference.putString("last_activity", "")
        preference.putString("Checker", "")

        //delete kyc preference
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


        // Profile finishes, so pressing back from Login does not return to this screen.
        val intent = Intent(this, Login::class.java)
        startActivity(intent)
        finish()
    }

    //intent to main activity
    private fun intentMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    //override back key button action
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is handled on key up. It goes to MainActivity instead of the default
        // finish, and returning true marks the event as consumed. Other keys get the default
        // handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                intentMain()
                // This return exits onKeyUp directly from inside the when branch.
                return true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
