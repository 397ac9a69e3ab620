/*
 * Lets a signed-in customer change their password. Each of the three password fields has an eye
 * toggle that switches it between masked and visible. Submit checks the fields in a fixed order
 * and sends the old, new and retyped passwords, with the stored customer id, through a Retrofit
 * call built from stored credentials. The JSON reply picks which dialog is shown, and the dialog's
 * tag decides in onDialogDismiss whether the screen stays open. The back button, the back key and
 * dismissing the success dialog all leave through intentProfile.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.AppUtility
import com.example.mew.base.BaseActivity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.android.synthetic.main.activity_reset_password.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import timber.log.Timber

class Reset_Password : BaseActivity() {
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * One flag per field records whether that field is shown in clear text. Each toggle reads its
     * flag to pick the icon and input type, so the flag, icon and input type must change together.
     */
    private var isOldPasswordVisible: Boolean = false
    private var isNewPasswordVisible: Boolean = false
    private var isConfirmPasswordVisible: Boolean = false
    private var Referral_Link: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        btn_changePass_back.setOnClickListener { view -> intentProfile() }

        btn_Submit_changePassword.setOnClickListener { view -> InitChangePasswordAPI() }

        // Each tap flips the flag, then swaps the icon and input type to match. setSelection puts
        // the cursor back at the end of the text after the input type changes.
        password_VisibilityOld.setOnClickListener {
            view ->
            if (this.isOldPasswordVisible) {
                this.isOldPasswordVisible = false
                password_VisibilityOld.setImageResource(R.drawable.ic_hidepassword)
                edit_oldPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                edit_oldPassword.setSelection(edit_oldPassword.text.length)
            } else {
                this.isOldPasswordVisible = true
                password_VisibilityOld.setImageResource(R.drawable.ic_showpassword)
                edit_oldPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                edit_oldPassword.setSelection(edit_oldPassword.text.length)
            }
        }

        // Same toggle as the old-password field, here driving edit_NewPassword and its own flag.
        password_VisibilityNew.setOnClickListener {
            view ->
            if (this.isNewPasswordVisible) {
                this.isNewPasswordVisible = false
                password_VisibilityNew.setImageResource(R.drawable.ic_hidepassword)
                edit_NewPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                edit_NewPassword.setSelection(edit_NewPassword.text.length)
            } else {
                this.isNewPasswordVisible = true
                password_VisibilityNew.setImageResource(R.drawable.ic_showpassword)
                edit_NewPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                edit_NewPassword.setSelection(edit_NewPassword.text.length)
            }
        }

        // Same toggle again, for the retyped-password field.
        password_VisibilityConfirm.setOnClickListener {
            view ->
            if (this.isConfirmPasswordVisible) {
                this.isConfirmPasswordVisible = false
                password_VisibilityConfirm.setImageResource(R.drawable.ic_hidepassword)
                edit_Retype_NewPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                edit_Retype_NewPassword.setSelection(edit_Retype_NewPassword.text.length)
            } else {
                this.isConfirmPasswordVisible = true
                password_VisibilityConfirm.setImageResource(R.drawable.ic_showpassword)
                edit_Retype_NewPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                edit_Retype_NewPassword.setSelection(edit_Retype_NewPassword.text.length)
            }
        }
    }

    /**
     * The checks run in this order: old password empty, new password empty, new password rejected
     * by AppUtility.isPasswordValid, retyped password empty, new password equal to old. The first
     * failure shows an inline error, focuses that field and returns before showProgress, so no
     * request is sent. The retyped password is only checked for being non-empty here and is sent
     * along with the other two.
     */
    private fun InitChangePasswordAPI() {
        val currentPassword: String = edit_oldPassword.text.toString().trim()

        // trim { it <= ' ' } strips spaces and control characters, so input made only of spaces
        // counts as empty.
        if (edit_oldPassword.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
            edit_oldPassword.setError("Please enter your old password.", null)
            edit_oldPassword.requestFocus()
            return
        }

        if (edit_NewPassword.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
            edit_NewPassword.setError("Please enter your new password.", null)
            edit_NewPassword.requestFocus()
            return
        } else if (!AppUtility.isPasswordValid(edit_NewPassword.text.toString().trim())) {
            edit_NewPassword.setError("Minimum of 8 Characters, must have at least 1 number and 1 uppercase letter.", null)
            edit_NewPassword.requestFocus()
            return
        }

        if (edit_Retype_NewPassword.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
            edit_Retype_NewPassword.setError("Please Confirm your new password.", null)
            edit_Retype_NewPassword.requestFocus()
            return
        }

        // The comparison ignores case. For example, old "Secret12" and new "secret12" are treated
        // as the same and rejected.
        if (edit_NewPassword.text.toString().trim { it <= ' ' }.equals(currentPassword, ignoreCase = true)) {
            this.edit_NewPassword.setError("Please enter new password", null)
            this.edit_NewPassword.requestFocus()
            return
        }

        // Every callback path below calls hideProgress first, so the progress shown here is always
        // cleared.
        showProgress()
        var accessCode: String = preference.getString("ACCESS_CODE");
        var currentTime: String = preference.getString("DATETIME")
        // The stored customer id must be a decimal integer string, because toInt() below throws
        // for anything else.
        var id: String = preference.getString("CUSTOMER_ID")
        // A new client is built for each submit from the stored access code and time, and
        // apiInterface is replaced each time.
        apiInterface = ApiClient.getClient(accessCode,currentTime).create(ApiInterface::class.java)
        val call = apiInterface.Change_Password(id.toInt(),
            edit_oldPassword.text.toString().trim(),edit_NewPassword.text.toString().trim(),edit_Retype_NewPassword.text.toString().trim())
        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                val responseData: ResponseBody?
                var responseString: String? = null
                var jsonObj: JSONObject? = null

                hideProgress()
                // Retrofit gives a null body for non-2xx responses, so an HTTP error ends here
                // with no dialog.
                if (response.body() == null) return
                try {
                    responseData = response.body()!!
                    // string() reads the whole body once. It can throw IOException, which the
                    // catch below takes without showing anything.
                    responseString = responseData.string()
                    jsonObj = JSONObject(responseString)
                    Timber.d("Here change password response --> $jsonObj")
                    // If "status" or "message" is missing, the lookup throws JSONException, which
                    // is caught silently.
                    val status:String = jsonObj["status"] as String
                    val message:String = jsonObj["message"] as String

                    if (status == "success") {
                        // This tag makes onDialogDismiss return to MainActivity once the user
                        // presses Okay.
                        showDialog_main("", "tag_button_back_profile", true, "", message, "", "Okay")
                    } else {
                        // A failed reply must carry "error_code". ED11 gets a fixed
                        // wrong-old-password message, and any other code shows the server's own
                        // message.
                        var error_code = jsonObj["error_code"] as String
                        if (error_code == "ED11") {
                            showDialog_main("", "tag_button_close_dialog", true, "", "Please enter your correct old Password", "", "Okay")
                        } else {
                            showDialog_main("", "tag_button_close_dialog", true, "", message, "", "Okay")
                        }
                    }
                } catch (e: JSONException) {

                } catch (e: IOException) {

                }

            }

            // Timeouts, connection errors and other failures only hide the progress and log. No
            // message is shown.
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
     * The tags matched here are the ones passed to showDialog_main above. The close tag leaves the
     * user on the form to try again.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag.equals("tag_button_back_profile")) {
            intentProfile()
        } else if (requestTag.equals("tag_button_close_dialog")) {
        }
    }


    /**
     * finish() removes this screen, so going back from MainActivity does not return to the form.
     */
    private fun intentProfile() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }


    /**
     * Returning true consumes the back key, so it goes to MainActivity instead of the default back
     * handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            intentProfile()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

}
