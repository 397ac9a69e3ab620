/*
 * Runs a profile settings screen. On creation it reads the access code, datetime and customer id
 * from AppPreference, fetches the profile, and fills both the read-only and the editable fields.
 * The loaded email and number become the baseline for change detection. Text watchers and the
 * image picker switch between the disabled and enabled submit buttons by comparing against that
 * baseline. Submitting goes through a confirmation dialog; onDialogDismiss routes its tag to a
 * multipart update that carries the picked image file if there is one. Every update reply opens a
 * dialog whose dismissal restarts the activity, which fetches the profile again.
 */
package com.example.mew

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.AppUtility
import com.example.mew.base.BaseActivity

import kotlinx.android.synthetic.main.activity_profile_settings.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class Profile_settings : BaseActivity() {
    /**
     * A fixed name, so each picked image that has no provider path overwrites the same file in
     * cacheDir.
     */
    private val FILE_NAME = "profile_image.jpg"
    /**
     * Set from every picker result before the request code is checked, so a cancelled pick with no
     * data sets it back to null.
     */
    var pickedPhoto: Uri? = null
    var pickedBitmap: Bitmap? = null
    private var fos: FileOutputStream? = null
    private val baos = ByteArrayOutputStream()
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    /**
     * Points either at the provider's own file path or at the cache copy written in
     * onActivityResult.
     */
    private var picked_file: File? = null
    /**
     * The three credential values are set in onCreate before InitProfileAPI runs; reading a
     * lateinit before it is assigned throws, so any new caller of the API methods must come after
     * that point.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var get_customer_id: String
    /**
     * Reassigned on every InitUpdateAPI call before the request is built, so it never carries a
     * part from an earlier submit.
     */
    private lateinit var picture: MultipartBody.Part
    /**
     * Baselines from the last profile fetch; the watchers compare the trimmed field text against
     * these to decide which submit button shows.
     */
    private var oldEmail: String = ""
    private var oldNumber: String = ""
    private var getCountryCode: String? = null
    private var Mobile_NumberWithprefix: String? = null
    private var prefix: String? = null
    private var prefixRemove: String? = null
    /**
     * Receives one "name||code||prefix||flag" string per country from initAPIGetCountryList; list
     * then gets a copy after sorting.
     */
    private var listCountryPrefix = ArrayList<String>()
    private var list = ArrayList<String>()

    /* Main Method */
    @SuppressLint("SetTextI18n", "CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_settings)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        /* get current Access Code Token */
        preference = AppPreference.getInstance(this)
        // These values go to ApiClient.getClient in the profile fetch and update, and the customer
        // id goes into both requests.
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        get_customer_id = preference.getString("CUSTOMER_ID")

        /* Init API GetProfile */
        InitProfileAPI()

        /* Btn Open Gallery */
        btn_Upload_photo.setOnClickListener {
            // Returns an Int, either PERMISSION_GRANTED or PERMISSION_DENIED.
            val permissionCheck = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            if (!permissionCheck.equals("0") && permissionCheck !== PackageManager.PERMISSION_GRANTED) {
                // Without storage read access this dialog is shown; its tag makes onDialogDismiss
                // call PermissionStorage, which opens the app's settings page. Otherwise the
                // picker opens.
                showDialog_main(
                    "",
                    "tag_button_Access",
                    true,
                    "",
                    "Go to App permissions, Allow ME Wallet Storage access",
                    "",
                    "Okay"
                )
            } else {
                ChoosePicture()
            }
        }

        /* Edit button */
        btn_edit.setOnClickListener {
            // Background
            number_container.setBackground(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_rounded_line_corner_green
                )
            )

            // Show Edittext
            settings_phoneNumber.setVisibility(View.VISIBLE)

            // Hide Disabled Textfield
            settings_disabled_phoneNumber.setVisibility(View.GONE)

            // Cursor Position for Edittext
            settings_phoneNumber.requestFocus()
            // Puts the cursor after the last character so typing appends; an 11-digit number gives
            // position 11.
            settings_phoneNumber.setSelection(settings_phoneNumber.getText().length)

            // Enable Keyboard
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown,
            // so tapping Edit while the keyboard is open closes it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }

        /* Submit button */
        btn_submitUpdate.setOnClickListener {
            // Nothing is sent here; the Yes answer reaches onDialogDismiss with
            // tag_button_submit_update, which calls InitUpdateAPI.
            showDialog_main(
                "",
                "tag_button_submit_update",
                true,
                "",
                "Are you sure you want to save changes?",
                "No",
                "Yes"
            )
        }

        /* Btn Back */
        btn_settings_back.setOnClickListener {
            // Starts MainActivity and finishes this screen, the same path the hardware back key
            // takes in onKeyUp.
            val i = Intent(this, MainActivity::class.java)
            startActivity(i)
            finish()
        }

        /* Email Listener */
        settings_email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Runs after every change, including the setText calls made in InitProfileAPI.
            override fun afterTextChanged(editable: Editable) {
                val text = settings_email.text.toString()
                val trimmed: String = text.trim { it <= ' ' }
                if (trimmed.equals(oldEmail, ignoreCase = true)) {
                    btn_Disabled_submitUpdate.setVisibility(View.VISIBLE)
                    btn_submitUpdate.setVisibility(View.GONE)
                } else {
                    btn_Disabled_submitUpdate.setVisibility(View.GONE)
                    btn_submitUpdate.setVisibility(View.VISIBLE)
                }
            }
        })

        /* Mobile Listener */
        settings_phoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                val text = settings_phoneNumber.text.toString()
                val trimmed: String = text.trim { it <= ' ' }
                // Same rule as the email watcher but against oldNumber, so restoring the old
                // number shows the disabled button again.
                if (trimmed.equals(oldNumber, ignoreCase = true)) {
                    btn_Disabled_submitUpdate.setVisibility(View.VISIBLE)
                    btn_submitUpdate.setVisibility(View.GONE)
                } else {
                    btn_Disabled_submitUpdate.setVisibility(View.GONE)
                    btn_submitUpdate.setVisibility(View.VISIBLE)
                }
            }
        })

    }

    /* Pick image from gallery */
    private fun ChoosePicture() {
        // The pick targets the internal-storage image collection, and the type filter limits the
        // picker to images.
        val intent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
        intent.type = "image/*"
        // Request code 1 is what onActivityResult checks to recognise this picker's result.
        startActivityForResult(intent, 1)
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pickedPhoto = data?.data

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // ImageDecoder exists from API 28 (P); older releases use
            // MediaStore.Images.Media.getBitmap instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source =
                    ImageDecoder.createSource(this.contentResolver, pickedPhoto!!)
                pickedBitmap = ImageDecoder.decodeBitmap(source);
            } else {
                pickedBitmap =
                    MediaStore.Images.Media.getBitmap(this.contentResolver, pickedPhoto)
            }
            // Setting picked_file is what makes the next update include the image; it stays null until a
            // photo has been picked.
            var picturePath: String? = getRealPathFromURI(data?.data);

            // A provider that gives no file path: the picked bitmap is written to the cache and
            // sent from there.
            if (picturePath == null) {
                // Uses the same fixed name every time, replacing any copy left by an earlier pick.
                picturePath = File(cacheDir, FILE_NAME).path
                fos = FileOutputStream(picturePath)
                // Quality 100 is the highest JPEG setting, so this gives the largest file for the
                // bitmap.
                pickedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                // Closing flushes the stream, so the file is complete before picked_file points at
                // it.
                fos!!.close()
            }

            picked_file = File(picturePath);

            // The preview shows the decoded bitmap rather than the file, so both path branches
            // display the same image.
            circlePhoto_updatedProfile.setImageBitmap(pickedBitmap)

            // A successful pick enables submit regardless of the text watchers' baselines.
            btn_Disabled_submitUpdate.setVisibility(View.GONE)
            btn_submitUpdate.setVisibility(View.VISIBLE)

        } else {
            // Any other result, including a cancel, shows the disabled button, whatever state the
            // fields are in.
            btn_Disabled_submitUpdate.setVisibility(View.VISIBLE)
            btn_submitUpdate.setVisibility(View.GONE)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // The file path of the picked image, or null when its provider has none.
    fun getRealPathFromURI(uri: Uri?): String? {
        // Asks only for the DATA column. A null cursor returns null here, which sends
        // onActivityResult to the cache-copy branch.
        val cursor =
            managedQuery(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null) ?: return null
        val column_index =
            cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        // A missing column gives index -1, and moveToFirst is false for an empty cursor; both give
        // null. Otherwise only the first row's path is returned.
        return if (column_index >= 0 && cursor.moveToFirst()) cursor.getString(column_index) else null
    }

    /* API EDIT PROFILE */
    private fun InitUpdateAPI() {
        //Progress Bar
        showProgress()

        /* Check Email Valid? */
        if (!AppUtility.isEmailValid(settings_email.text.toString().trim { it <= ' ' })) {
            // Validation runs before any part is built. hideProgress undoes the showProgress
            // above, because no callback will run on this path.
            hideProgress()
            settings_email.setError(
                "Please input a valid email",
                null
            );
            settings_email.requestFocus();
            return;
        }

        //Upload Image
        if (picked_file != null) {                  // Picked image from gallery
            // OkHttp reads a file body when the request is written, so picked_file must still
            // exist until the upload starts.
            val requestImage =
                RequestBody.create("image/*".toMediaTypeOrNull(), picked_file!!)

            picture =
                MultipartBody.Part.createFormData(
                    "image_profile",
                    picked_file!!.name,
                    requestImage
                )

        } else {                                  // No image picked, send empty part
            // An empty body with an empty file name still sends an image_profile field, so the
            // form has four parts whether or not a photo was picked.
            val requestImage = RequestBody.create("image/*".toMediaTypeOrNull(), "")
            picture =
                MultipartBody.Part.createFormData(
                    "image_profile",
                    "",
                    requestImage
                )

        }

        // Each value is sent as its own text part. The email and number use the same trim rule as
        // the watchers, so the sent text matches what they compared.
        val customer_id =
            RequestBody.create("multipart/form-data".toMediaTypeOrNull(), get_customer_id)

        val email = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            settings_email.text.toString().trim { it <= ' ' })

        val contact_no =
            RequestBody.create(
                "multipart/form-data".toMediaTypeOrNull(),
                settings_phoneNumber.text.toString().trim { it <= ' ' })


        // A fresh client is built per call from the credentials read in onCreate.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        val info: Call<ResponseBody> = apiInterface.Profile_update(
            customer_id,
            email,
            contact_no,
            picture
        )
        // Retrofit's enqueue runs the call off the main thread and, on Android, delivers
        // onResponse or onFailure back on the main thread, which the view updates below rely on.
        info.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                //Progress Bar
                hideProgress()

                // Retrofit gives a null body for any non-2xx reply. This branch shows a fixed
                // message with the refresh tag, so dismissing it reloads the screen.
                if (response.body() == null) {
                    showDialog_main(
                        "",
                        "tag_button_refresh",
                        true,
                        "",
                        "Failed. The profile image is too large.",
                        "",
                        "Okay"
                    )
                    Timber.d("response body NULL")
                    return
                }

                try {
                    //Need for String Json in API Response
                    val json_response = response.body()!!.string()
                    val json_object = JSONObject(json_response)

                    val status = json_object.get("status") as String
                    val message = json_object.get("message").toString()

                    // Both branches show the server's message with the refresh tag, so success and
                    // failure both restart the activity and refetch the profile. A body that
                    // cannot be read or parsed falls to the catches and shows nothing.
                    if (status == "success") {
                        showDialog_main(
                            "",
                            "tag_button_refresh",
                            true,
                            "",
                            message,
                            "",
                            "Okay"
                        )
                    } else {

                        showDialog_main(
                            "",
                            "tag_button_refresh",
                            true,
                            "",
                            message,
                            "",
                            "Okay"
                        )
                    }
                } catch (e: JSONException) {
                } catch (g: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                //Progress Bar
                hideProgress()

                // A transport failure only logs the message; no dialog appears and the edited
                // fields stay as they are.
                Timber.d("Update Profile Fail --> : %s", t.message)
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })
    }

    /*API getCountryList Request*/
    private fun initAPIGetCountryList() {
        showProgress()

        // Reads the credentials again from AppPreference into locals that shadow the fields of the
        // same names.
        val get_Acode = preference.getString("ACCESS_CODE")
        val get_datetime = preference.getString("DATETIME")

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        var countryListCall: Call<ResponseBody> = apiInterface.getCountryList()
        countryListCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>, response: Response<ResponseBody>
            ) {
                hideProgress()

                if (response.body() == null) {

                    Timber.d("response body NULL")
                    return
                }

                try {
                    //Need for String within API Response
                    val json_response = response.body()!!.string()

                    //Need for String Json in API Response
                    val json_object = JSONObject(json_response)

                    Timber.d("response CountryList_response " + json_object)
                    val status = json_object.get("status") as String

                    if (status == "success") {
                        val jsonArray = json_object.getJSONArray("data")

                        for (i in 0 until jsonArray.length()) {

                            // One toast is queued per country as the loop runs.
                            Toast.makeText(
                                context,
                                jsonArray.getJSONObject(i).getString("country_name"),
                                Toast.LENGTH_SHORT
                            ).show()

                            val country_name = jsonArray.getJSONObject(i).getString("country_name")
                            val country_code = jsonArray.getJSONObject(i).getString("country_code")
                            val mobile_prefix = jsonArray.getJSONObject(i).getString("mobile_prefix")
                            val flag_image = jsonArray.getJSONObject(i).getString("flag_image")

                            // Fields are joined with "||"; for example, name Chile, code CL,
                            // prefix 56 and flag c.png give "Chile||CL||56||c.png".
                            listCountryPrefix.add(country_name + "||" + country_code + "||" + mobile_prefix + "||" + flag_image)
                        }

                        // Taken from the server's first element, before the sort below reorders
                        // the entries.
                        val flag_image =
                            jsonArray.getJSONObject(0).getString("flag_image") //New selected
                        val country_code =
                            jsonArray.getJSONObject(0).getString("country_code") //New selected
                        prefix = jsonArray.getJSONObject(0).getString("mobile_prefix")
                        // Appending an empty string leaves prefix as the text read above.
                        prefix = prefix + ""

                        // A plain case-sensitive string sort. Each entry starts with the country
                        // name, so the countries end up ordered by name.
                        listCountryPrefix.sort()

                        // Neither list is cleared first, so each call appends another full set of
                        // entries to list.
                        for (i in 0 until listCountryPrefix.size) {
                            val entry: String = listCountryPrefix[i]
                            list.add(entry)
                        }

                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                // Only this failure path tells the user; a null body or a parse error above ends
                // quietly after hiding the progress indicator.
                Toast.makeText(
                    getApplicationContext(),
                    "Cannot load number prefix, please check your internet connection",
                    Toast.LENGTH_SHORT
                ).show()
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })
    }

    /*API profile data Request*/
    private fun InitProfileAPI() {
        //Progress Bar
        showProgress()

        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)
        // toInt throws NumberFormatException unless CUSTOMER_ID holds plain decimal digits, and it
        // does so before the request is queued.
        var info = apiInterface.Profile_data(
            get_customer_id.toInt()
        )
        info.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>, response: Response<ResponseBody>
            ) {
                //Progress Bar
                hideProgress()

                if (response.body() == null) {

                    Timber.d("response body NULL")
                    return
                }

                try {
                    //Need for String within API Response
                    val json_response = response.body()!!.string()

                    //Need for String Json in API Response
                    val json_object = JSONObject(json_response)

                    Timber.d("Here profileUpdate data response --> " + json_object)
                    // A status that is neither success nor fail is ignored, like fail, and leaves
                    // the fields empty.
                    val status = json_object.get("status") as String

                    if (status == "success") {
                        /* GET PROFILE DATA */
                        Timber.d("Here profileUpdate data response --> " + json_object)
                        val jsonobj_Profile = json_object.getJSONObject("data")

                        var profile_fullname: String =
                            jsonobj_Profile.get("name").toString()

                        var profile_email: String =
                            jsonobj_Profile.get("email").toString()

                        var profile_Number =
                            jsonobj_Profile.get("contact_no").toString()

                        var profile_Image: String =
                            jsonobj_Profile.get("image_profile").toString()

                        // getJSONObject throws when country_data is missing or is not an object;
                        // the catch then ends the handler before any field is filled.
                        var profile_CCode_data: JSONObject? =
                            jsonobj_Profile.getJSONObject("country_data")

                        /** GET OLD EMAIL */
                        if (profile_email.isNullOrEmpty()) {
                            // get(...).toString() turns a JSON null into the text "null", which is
                            // not empty and so becomes the baseline as it stands.
                            oldEmail = ""
                        } else {
                            oldEmail = profile_email
                        }

                        /** GET OLD NUMBER */
                        if (profile_Number.isNullOrEmpty()) {
                            oldNumber = ""
                        } else {
                            oldNumber = profile_Number
                        }
                        Timber.d("Here oldNumber data response --> " + profile_Number)

                        /* Disabled DATA For default (Including TextFIELD) */
                        settings_disabled_email.setText(profile_email)

                        // The read-only fields show the profile by default; btn_edit swaps only
                        // the phone field for its editable twin.
                        settings_disabled_phoneNumber.setText(profile_Number)

                        /* ENABLED Email DATA (Including TextFIELD) */
                        settings_name.setText(profile_fullname)

                        // The baselines are assigned above, before these setText calls trigger the
                        // watchers. Each watcher therefore finds its text equal to the baseline
                        // and shows the disabled submit button.
                        settings_email.setText(profile_email)

                        settings_phoneNumber.setText(profile_Number)

                        /* PROFILE PICTURE (PASS WITH URL) */
                        Glide.with(applicationContext)
                            .load(profile_Image)
                            .placeholder(R.drawable.ic_profile_pic)
                            .into(circlePhoto_updatedProfile)

                    } else if (status == "fail") {

                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                //Progress Bar
                hideProgress()

                Timber.d("Update Profile Fail --> : %s", t.message)
                if (t is SocketTimeoutException || t is ConnectException) {
                }
            }
        })
    }


    /**
     * Opens this app's system details page, where the user can grant the storage permission.
     */
    private fun PermissionStorage() {
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        i.data = uri
        startActivity(i)
    }

    /*REFRESH SCREEN*/
    private fun refreshScreen() {
        // Starting a new instance and finishing this one reruns onCreate. That fetches the profile
        // again and starts with fresh baselines and a null picked_file.
        val i = Intent(this,Profile_settings::class.java)
        startActivity(i)
        finish()
    }


    /* Dialog Button */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        // Tags come from the showDialog_main calls in this class. tag_button_close_dialog and any
        // unknown tag do nothing, and input_data is not read.
        when (requestTag) {
            "tag_button_refresh" -> refreshScreen()
            "tag_button_submit_update" -> InitUpdateAPI()
            "tag_button_Access" -> PermissionStorage()
            "tag_button_close_dialog" -> {
            }
        }
    }

    /* Back Button */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Handled on key-up; it returns true so the event counts as consumed after MainActivity
        // has been started and this screen finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val i = Intent(this, MainActivity::class.java)
            startActivity(i)
            finish()
            return true

        }
        return super.onKeyUp(keyCode, event)
    }
}
