/*
 * Runs the sign-up screen. onClick routes taps to the two password-visibility toggles, to
 * navigation back to Login, or to initAPIregister. initAPIregister checks the form fields in a
 * fixed order and stops at the first failure with an inline error. If all checks pass, it signs
 * the request with a SHA-256 value from hash() and sends it through an ApiClient auth client. The
 * asynchronous callback hides the progress indicator and shows a dialog; onDialogDismiss matches
 * the success dialog's tag and moves to Login.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.AppUtility
import com.example.mew.base.BaseActivity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlinx.android.synthetic.main.activity_create_account.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class Create_Account : BaseActivity() {

    /**
     * Assigned in onCreate before any tap can reach initAPIregister, which reads the stored
     * "DATETIME" value from it.
     */
    private lateinit var preference: AppPreference
    /**
     * Starts false, so the first tap on the create-password toggle shows the text; the confirm
     * field has its own flag, so the two toggle independently.
     */
    private var isCreatePasswordVisible = false
    private var isConfirmPasswordVisible = false
    private var checkLanguage: String? = null
    /**
     * Rebuilt on every sign-up attempt, because the auth client it comes from depends on that
     * attempt's hash and date-time.
     */
    private lateinit var apiInterface: ApiInterface


    /**
     * The preference instance must be set here before the user can press sign up, or the lateinit
     * read in initAPIregister would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        preference = AppPreference.getInstance(this)
        initGui()
    }

    /**
     * Dispatches on the tapped view's id; ids not listed fall through and do nothing.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun onClick(v: View) {
        when (v.id) {
            // A visible field goes back to masked input, otherwise it switches to the visible
            // variation; after either change, setSelection puts the cursor back at the end of the
            // text.
            R.id.Createpass_Visibility -> if (isCreatePasswordVisible) {
                isCreatePasswordVisible = false
                Createpass_Visibility.setImageResource(R.drawable.ic_hidepassword)
                create_edittext_Password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                create_edittext_Password.setSelection(create_edittext_Password.text.length)
            } else {
                isCreatePasswordVisible = true
                Createpass_Visibility.setImageResource(R.drawable.ic_showpassword)
                // The visible-password variation shows the text in plain form.
                create_edittext_Password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                create_edittext_Password.setSelection(create_edittext_Password.text.length)
            }
            R.id.Createpass_ConfirmVisibility -> if (isConfirmPasswordVisible) {
                isConfirmPasswordVisible = false
                Createpass_ConfirmVisibility.setImageResource(R.drawable.ic_hidepassword)
                create_edittext_ConfirmPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                create_edittext_ConfirmPassword.setSelection(create_edittext_ConfirmPassword.text.length)
            } else {
                isConfirmPasswordVisible = true
                Createpass_ConfirmVisibility.setImageResource(R.drawable.ic_showpassword)
                create_edittext_ConfirmPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                create_edittext_ConfirmPassword.setSelection(create_edittext_ConfirmPassword.text.length)
            }
            // This and the sign-in text both open Login and finish this activity, so the sign-up
            // screen leaves the back stack.
            R.id.btn_backlogin -> {
                val intent = Intent(this, Login::class.java)
                startActivity(intent)
                finish()
            }
            R.id.Textview_sign_in -> {
                val intent = Intent(this, Login::class.java)
                startActivity(intent)
                finish()
            }
            R.id.btn_sign_up -> initAPIregister()
        }
    }

    /**
     * Checks run in order: username, email, password, then confirmation. Each failing check sets
     * an error on one field, focuses it and returns, so only one message shows at a time and no
     * request is sent.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun initAPIregister() {

        // The trim lambda strips leading and trailing characters whose code is at or below a
        // space, so control characters go too; for example "  abc\t" becomes "abc".
        if (create_edittext_Username.text.toString().trim { it <= ' ' }.isEmpty()) {
            create_edittext_Username.setError("Username is required", null)
            create_edittext_Username.requestFocus()
            return
        }
        // Allowed characters and minimum length are decided by AppUtility; this method only maps
        // each rejection to its message.
        if (!AppUtility.isUsername_Valid(
                create_edittext_Username.text.toString().trim { it <= ' ' })
        ) {
            create_edittext_Username.setError("White space and symbols are not allowed", null)
            create_edittext_Username.requestFocus()
            return
        }
        if (!AppUtility.islength_eight(
                create_edittext_Username.text.toString().trim { it <= ' ' })
        ) {
            create_edittext_Username.setError("Minimum of 8 Characters", null)
            create_edittext_Username.requestFocus()
            return
        }
        if (!AppUtility.isEmailValid(create_edittext_Email.text.toString().trim { it <= ' ' })) {
            create_edittext_Email.setError("Please input a valid email", null)
            create_edittext_Email.requestFocus()
            return
        }
        if (create_edittext_Email.text.toString().trim { it <= ' ' }.isEmpty()) {
            create_edittext_Email.setError("Email is required", null)
            create_edittext_Email.requestFocus()
            return
        }

        if (create_edittext_Password.text.toString().trim { it <= ' ' }.isEmpty()) {
            create_edittext_Password.setError("password is required", null)
            create_edittext_Password.requestFocus()
            return
        }
        if (!AppUtility.isPasswordValid(create_edittext_Password.text.toString().trim { it <= ' ' })
        ) {
            create_edittext_Password.setError(
                "Minimum of 8 Characters, must have at least 1 number and 1 uppercase letter.",
                null
            )
            create_edittext_Password.requestFocus()
            return
        }

        // Both sides are trimmed before comparing, so "Abcdefg1" and "Abcdefg1 " count as equal; a
        // mismatch is reported on the password field.
        if (create_edittext_Password.text.toString().trim { it <= ' ' } !=
            create_edittext_ConfirmPassword.text.toString().trim { it <= ' ' }
        ) {
            create_edittext_Password.setError("Password and confirm password not match", null)
            create_edittext_Password.requestFocus()
            return
        }

        if (create_edittext_ConfirmPassword.text.toString().trim { it <= ' ' }.isEmpty()) {
            create_edittext_ConfirmPassword.error = "password Confirmation is required"
            create_edittext_ConfirmPassword.requestFocus()
            return
        }


        // Values are trimmed the same way as in the checks, so what is sent matches what was
        // checked.
        val str_Email_Address: String =
            create_edittext_Email.text.toString().trim { it <= ' ' }
        val str_Password: String =
            create_edittext_Password.text.toString().trim { it <= ' ' }
        val str_Username: String = create_edittext_Username.text.toString().trim { it <= ' ' }
        val str_Referral_Code: String = referral_code.text.toString().trim { it <= ' ' }
        // Both callback paths call hideProgress, so the indicator shown here is cleared on any
        // outcome.
        showProgress()

        val dateTime = preference.getString("DATETIME")

        // Request signature: SHA-256 of the API key, the e-mail and the stored date-time
        val hash =
            hash("YOUR_API_KEY" + str_Email_Address + dateTime)

        // The same dateTime goes into the hash and into getAuthClient, so the signature and the
        // date-time sent with it stay consistent.
        apiInterface = ApiClient.getAuthClient(hash, dateTime).create(ApiInterface::class.java)

        // The password value fills both password arguments; the confirm field is only compared on
        // the device.
        val call =
            apiInterface.register_account(
                str_Username,
                str_Email_Address, str_Password,
                str_Password, 2, str_Referral_Code
            )

        // enqueue returns at once; the response or failure is delivered later to one of the two
        // callbacks below.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                hideProgress()
                Timber.d("Here register response http code --> " + response.code())
                // Retrofit leaves body() null for non-2xx responses, so those outcomes are only
                // logged and no dialog appears.
                if (response.body() != null) {
                    try {
                        // string() consumes the body stream, so it is read once here and parsed
                        // from the saved text.
                        val jsonData = response.body()!!.string()
                        val jsonObject = JSONObject(jsonData)
                        Timber.d("Here register response --> %s", jsonObject)
                        // Only "success" and "fail" lead to a dialog; any other status value shows
                        // nothing.
                        val status = jsonObject["status"] as String
                        if (status == "success") {
                            // This tag is the one onDialogDismiss checks, so dismissing the
                            // success dialog opens Login.
                            showDialog_main(
                                "tag_button_back_login",
                                "",
                                true,
                                "",
                                "Account created successfully. Please verify your email address.",
                                "Okay",
                                ""
                            )
                        } else if (status == "fail") {
                            val message = jsonObject["message"] as String
                            // Error code "ED18" gets a fixed referral-code message; any other code
                            // shows the server's own message text.
                            val error_code = jsonObject["error_code"] as String
                            when {
                                error_code == "ED18" -> showDialog_main(
                                    "",
                                    "",
                                    true,
                                    "",
                                    "Referral code is invalid. Please try again",
                                    "Okay",
                                    ""
                                )
                                else -> showDialog_main("", "", true, "", message, "Okay", "")
                            }
                            Timber.d("Here Register status fail")
                        }
                    } catch (e: JSONException) {
                    } catch (e: IOException) {
                    }
                } else {
                    Timber.d("response body NULL")
                }
            }

            // Called when the request cannot complete, such as on a timeout or connection error;
            // it clears the progress indicator and logs the cause.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("Register  fail here --> : %s", t.message)
                when (t) {
                    is SocketTimeoutException -> {
                    }
                    is ConnectException -> {
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Only the success dialog's tag triggers navigation; other dialogs close and leave the form
     * open for correction.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag.equals("tag_button_back_login")) {
            intentLogin()
        }
    }

    /**
     * finish() removes this screen, so back from Login does not return to the form.
     */
    private fun intentLogin() {
        val intent = Intent(this@Create_Account, Login::class.java)
        startActivity(intent)
        finish()
    }

    private fun initGui() {
    }

    // The back key returns to the login screen
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key-up, so the default back handling does not also run;
        // other keys go to super.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                intentLogin()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Digests the input bytes with SHA-256, formats each of the 32 bytes as two hex digits and
     * uppercases them, always giving 64 characters; for example byte 0x0a becomes "0A" and byte -1
     * becomes "FF".
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun hash(input: String): String {
        return MessageDigest
            .getInstance("SHA-256")
            .digest(input.toByteArray())
            .fold("", { hex, byte -> hex + "%02x".format(byte) })
            .toUpperCase(Locale.ROOT)
    }

}
