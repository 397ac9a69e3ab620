package com.example.mew.kyc

import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.AppUtility
import com.example.mew.base.BaseActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Last KYC level: ID type, ID number, expiry and both ID photos. The answers of levels 1 and 2 are
 * read back from the preference keys those screens stored, and everything is sent with
 * KYC_Registry.
 */
class KYC_level_3 : BaseActivity() {

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface

    // Parallel lists: typeName[i] is shown in the spinner and typeId[i] is stored as ID_TYPE.
    var typeName: ArrayList<String> = ArrayList(listOf("Passport", "Identity Card"))
    /**
     * Keep both lists the same length and order; a new type needs an entry in each.
     */
    var typeId: ArrayList<String> = ArrayList(listOf("1", "2"))

    /**
     * The camera's target file, set by TakePicture. It is not saved across recreation; if it is
     * null when the camera returns, the error dialog shows.
     */
    private var mPhotoFile: File? = null
    /**
     * Null until that side has a photo; submit needs both.
     */
    private var frontPhotoFile: File? = null
    private var backPhotoFile: File? = null

    /**
     * Fixed names keep one cached file per side; they also prefix the camera's temp files.
     */
    private val FRONT_FILE_NAME = "photofront.jpg"
    private val BACK_FILE_NAME = "photoback.jpg"

    /**
     * The gallery codes double as the side marker, so they must differ from each other and from
     * REQUEST_CODE_TAKEPICTURE.
     */
    private val REQUEST_CODE_SELECTFRONTPHOTO = 0
    private val REQUEST_CODE_SELECTBACKPHOTO = 1
    private val REQUEST_CODE_TAKEPICTURE = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_level3)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        SetIDspinner()
        UploadPicture()

        // Saves the current inputs before returning to level 2, so they are restored here later.
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            saveInputs()
            startActivity(Intent(this, KYC_level_2::class.java))
            finish()
        }
    }

    private fun saveInputs() {
        preference.putString("ID_NUMBER", findViewById<EditText>(R.id.kyc_Id_number).text.toString().trim())
        preference.putString("ID_EXPIRY", findViewById<TextView>(R.id.kyc_id_Expiry).text.toString().trim())
    }

    /**
     * Restores the saved fields and spinner choices; the spinner listeners write every change
     * straight back to ID_TYPE and ID_HAS_NO_EXPIRY.
     */
    private fun SetIDspinner() {
        // Restored before the listeners are set, since the expiry listener checks whether
        // kyc_id_Expiry is empty.
        findViewById<EditText>(R.id.kyc_Id_number).setText(preference.getString("ID_NUMBER", ""))
        findViewById<TextView>(R.id.kyc_id_Expiry).text = preference.getString("ID_EXPIRY", "")

        val idTypeSpinner = findViewById<Spinner>(R.id.kyc_id_type)
        idTypeSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, typeName)
        // Only a stored id found in typeId is restored; anything else leaves position 0.
        if (typeId.contains(preference.getString("ID_TYPE", ""))) {
            idTypeSpinner.setSelection(typeId.indexOf(preference.getString("ID_TYPE", "")))
        }
        // A Spinner reports its initial selection to the listener after layout, so ID_TYPE is
        // written on entry even with no tap; with nothing stored it becomes "1".
        idTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                preference.putString("ID_TYPE", typeId[position])
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        val expirySpinner = findViewById<Spinner>(R.id.kyc_id_has_no_expiry)
        expirySpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, listOf("ID has no expiry", "ID has expiry"))
        // ID_HAS_NO_EXPIRY is "1" for position 0 ("ID has no expiry") and "0" for position 1.
        if (preference.getString("ID_HAS_NO_EXPIRY", "") == "0") {
            expirySpinner.setSelection(1)
        }
        // On entry the initial selection also runs this: position 0 clears any saved expiry, and
        // position 1 with no date opens the picker.
        expirySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                if (position == 0) {
                    preference.putString("ID_HAS_NO_EXPIRY", "1")
                    // A date picked earlier is cleared so it is not submitted.
                    findViewById<TextView>(R.id.kyc_id_Expiry).text = ""
                    findViewById<LinearLayout>(R.id.expiry_date_input).visibility = View.GONE
                } else {
                    preference.putString("ID_HAS_NO_EXPIRY", "0")
                    findViewById<LinearLayout>(R.id.expiry_date_input).visibility = View.VISIBLE
                    // The picker opens only when no date is set, so reselecting keeps a chosen
                    // date.
                    if (findViewById<TextView>(R.id.kyc_id_Expiry).text.isEmpty()) {
                        pickDate()
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        findViewById<LinearLayout>(R.id.expiry_date_input).setOnClickListener {
            pickDate()
        }
    }

    /**
     * Opens on the current expiry ("yyyy-MM-dd", 1-based month) or on today; only today or later
     * can be picked.
     */
    private fun pickDate() {
        val cal = Calendar.getInstance()
        var year = cal.get(Calendar.YEAR)
        var month = cal.get(Calendar.MONTH)
        var day = cal.get(Calendar.DAY_OF_MONTH)

        val expiry = findViewById<TextView>(R.id.kyc_id_Expiry).text.toString()
        if (expiry.isNotEmpty()) {
            // Expects the "yyyy-MM-dd" text onDateSet writes; fewer than three parts or non-digits
            // throw.
            val (y, m, d) = expiry.split("-")
            year = y.toInt()
            month = m.toInt() - 1
            day = d.toInt()
        }

        val datePickerDialog = DatePickerDialog(
            this,
            { _, yearPicker, monthPicker, dayPicker -> onDateSet(yearPicker, monthPicker, dayPicker) },
            year, month, day
        )
        datePickerDialog.setCancelable(true)
        // Days before today are disabled.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    // month is 0-based as the picker passes it: (2030, 0, 5) becomes "2030-01-05".
    private fun onDateSet(year: Int, month: Int, day: Int) {
        // Month and day are zero-padded to two digits, so the text splits back cleanly in
        // pickDate.
        val checkMonth = if (month + 1 < 10) "0${month + 1}" else (month + 1).toString()
        val checkDay = if (day < 10) "0$day" else day.toString()

        findViewById<TextView>(R.id.kyc_id_Expiry).text = "$year-$checkMonth-$checkDay"
        // Clears the "Please choose expiry date" error set by submit.
        findViewById<TextView>(R.id.kyc_id_Expiry).error = null
    }

    /**
     * Wires the front and back upload areas to the take-or-choose dialog, and the submit button to
     * validation followed by upload.
     */
    private fun UploadPicture() {
        // The tags come back through onDialogDismiss.
        findViewById<LinearLayout>(R.id.kyc_upload_front).setOnClickListener {
            // The gallery tag comes first, the camera tag second.
            show_Dialog_take_or_select_photo("tag_Frontgallery", "tag_takeFrontPicture", true)
        }
        findViewById<LinearLayout>(R.id.kyc_upload_back).setOnClickListener {
            show_Dialog_take_or_select_photo("tag_Backgallery", "tag_takeBackPicture", true)
        }

        findViewById<LinearLayout>(R.id.btn_kyc_submit).setOnClickListener {
            val id_number = findViewById<EditText>(R.id.kyc_Id_number)
            val expiry_date = findViewById<TextView>(R.id.kyc_id_Expiry)

            // Same order as the CCO KYC form: digits only, expiry date when the ID has one, a
            // non-empty ID number, then both photos. The first failure stops.
            if (!AppUtility.isNumberOnly(id_number.text.toString().trim())) {
                // A null icon shows the error text without a drawable.
                id_number.setError("Number only", null)
                id_number.requestFocus()
                return@setOnClickListener
            }
            // The date is needed only when the ID has an expiry ("0").
            if (preference.getString("ID_HAS_NO_EXPIRY", "") == "0" && expiry_date.text.toString().trim().isEmpty()) {
                expiry_date.setError("Please choose expiry date", null)
                expiry_date.requestFocus()
                return@setOnClickListener
            }
            if (id_number.text.toString().trim().isEmpty()) {
                id_number.setError("ID number is required", null)
                id_number.requestFocus()
                return@setOnClickListener
            }
            if (frontPhotoFile == null) {
                // The label turns red here; setPhoto blanks it and restores the hint colour.
                findViewById<TextView>(R.id.txt_frontID).text = "ID Front is required"
                findViewById<TextView>(R.id.txt_frontID).setTextColor(resources.getColor(R.color.red_color))
                return@setOnClickListener
            }
            if (backPhotoFile == null) {
                findViewById<TextView>(R.id.txt_backID).text = "ID Back is required"
                findViewById<TextView>(R.id.txt_backID).setTextColor(resources.getColor(R.color.red_color))
                return@setOnClickListener
            }
            Init_KYC_Registry()
        }
    }

    /**
     * Launches the camera into a new temp file under the app's external Pictures directory.
     * DISPLAY_TARGET tells onActivityResult which side it is: "1" front, "2" back.
     */
    private fun TakePicture(display_target: String, fileName: String) {
        val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // createTempFile adds a random part to the name, so each capture gets its own file.
        mPhotoFile = File.createTempFile(fileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        imageCaptureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(this, "com.ed2e.mew.provider", mPhotoFile!!)
        )
        // The side is kept in the preference and set before the camera opens, so it survives this
        // activity being recreated.
        preference.putString("DISPLAY_TARGET", display_target)
        try {
            startActivityForResult(imageCaptureIntent, REQUEST_CODE_TAKEPICTURE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, "Unable to open camera", Toast.LENGTH_SHORT).show()
        }
    }

    // choose_Type is the request code, so onActivityResult tells front from back by it.
    private fun ChoosePicture(choose_Type: Int) {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"
        // The request code names the side; onActivityResult maps 0 to front and 1 to back.
        startActivityForResult(galleryIntent, choose_Type)
    }

    // Read as a stream, which works for gallery content URIs and plain files alike.
    private fun decodeUri(uri: Uri): Bitmap =
        contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }

    /**
     * Shows the photo and writes it as JPEG to a fixed name in cacheDir, which is the file sent as
     * the multipart part; a new photo for the same side overwrites it.
     */
    private fun setPhoto(bitmap: Bitmap, front: Boolean): File {
        // Written to cacheDir rather than the camera file, so gallery and camera photos are
        // uploaded the same way.
        val file = File(cacheDir, if (front) FRONT_FILE_NAME else BACK_FILE_NAME)
        val fos = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
        fos.flush()
        // Flushed and closed before the file is returned, so the upload reads the whole image.
        fos.close()

        val label = findViewById<TextView>(if (front) R.id.txt_frontID else R.id.txt_backID)
        label.text = ""
        label.setTextColor(resources.getColor(R.color.txt_hint))
        findViewById<ImageView>(if (front) R.id.kyc_level_3_imageview_ID_front else R.id.kyc_level_3_imageview_ID_back)
            .setImageBitmap(bitmap)
        return file
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or capture keeps the photo already chosen for that side.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            // A result with no data URI changes nothing.
            REQUEST_CODE_SELECTFRONTPHOTO -> data?.data?.let { frontPhotoFile = setPhoto(decodeUri(it), true) }
            REQUEST_CODE_SELECTBACKPHOTO -> data?.data?.let { backPhotoFile = setPhoto(decodeUri(it), false) }
            REQUEST_CODE_TAKEPICTURE -> {
                val photo_file = mPhotoFile
                if (photo_file == null) {
                    showDialog_main(
                        "tag_button_close_dialog", "", true,
                        "",
                        "Cannot upload the photo, please try again.", "Okay", ""
                    )
                    return
                }
                // Scaled to 1024x700 and then rotated 90 degrees, as the CCO KYC form does.
                val bMapScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photo_file.absolutePath), 1024, 700, true)
                val mat = Matrix()
                mat.postRotate(90F)
                val bMapRotate = Bitmap.createBitmap(bMapScaled, 0, 0, bMapScaled.width, bMapScaled.height, mat, true)

                // Any value other than "1" is treated as the back side.
                if (preference.getString("DISPLAY_TARGET", "") == "1") {
                    frontPhotoFile = setPhoto(bMapRotate, true)
                } else {
                    backPhotoFile = setPhoto(bMapRotate, false)
                }
            }
        }
    }

    /**
     * Sends levels 1 to 3 in one multipart request; the text parts are read from the preference
     * keys, so the current fields are saved first.
     */
    private fun Init_KYC_Registry() {
        showProgress()
        // Saved before the parts are built, so the ID number and expiry on screen are what is
        // sent.
        saveInputs()

        // Sent as the form fields id_front and id_back, with the file names photofront.jpg and
        // photoback.jpg.
        val front_body = MultipartBody.Part.createFormData(
            "id_front", frontPhotoFile!!.name, frontPhotoFile!!.asRequestBody("image/*".toMediaTypeOrNull())
        )
        val back_body = MultipartBody.Part.createFormData(
            "id_back", backPhotoFile!!.name, backPhotoFile!!.asRequestBody("image/*".toMediaTypeOrNull())
        )

        // Each text part is the value stored under key, with "" as the given default.
        fun part(key: String): RequestBody =
            preference.getString(key, "").toRequestBody("multipart/form-data".toMediaTypeOrNull())

        apiInterface = ApiClient.getClient(preference.getString("ACCESS_CODE"), preference.getString("DATETIME"))
            .create(ApiInterface::class.java)

        // The arguments follow KYC_Registry's parameter order. The phone part is
        // PREFIX_MOBILE_NUMBER, not MOBILE_NUMBER.
        val call = apiInterface.KYC_Registry(
            part("CUSTOMER_ID"), part("COUNTRY_ID"),
            part("USER_FIRSTNAME"), part("USER_MIDDLENAME"), part("USER_LASTNAME"),
            part("DATE_OF_BIRTH"), part("PREFIX_MOBILE_NUMBER"), part("COUNTRY_CITY"),
            part("ID_TYPE"), part("ID_NUMBER"), part("ID_HAS_NO_EXPIRY"), part("ID_EXPIRY"),
            front_body, back_body
        )

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()

                // A null body, such as from an error status, only hides the progress; no dialog
                // shows.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    val json = JSONObject(response.body()!!.string())
                    Timber.d("Here KYC3 response --> $json")

                    if (json.get("status") as String == "success") {
                        // The draft is cleared, so a later KYC run starts with an empty form.
                        preference.putString("ID_TYPE", "")
                        preference.putString("ID_HAS_NO_EXPIRY", "")
                        preference.putString("ID_EXPIRY", "")
                        preference.putString("ID_NUMBER", "")

                        intentNextPage()
                    } else {
                        Timber.d("Here KYC register status fail")
                        // The Okay button is the negative one here; its close tag does nothing.
                        showDialog_main(
                            "tag_button_close_dialog", "", true,
                            "",
                            json.getString("message"), "Okay", ""
                        )
                    }
                } catch (e: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("KYC register fail here --> : %s", t.message)
                showDialog_main(
                    "tag_button_close_dialog", "", true,
                    "",
                    "Something wrong. Please try again", "Okay", ""
                )
            }
        })
    }

    /**
     * Camera tags pass the side as DISPLAY_TARGET; gallery tags pass the side as the request code.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_takeFrontPicture" -> TakePicture("1", FRONT_FILE_NAME)
            "tag_takeBackPicture" -> TakePicture("2", BACK_FILE_NAME)
            "tag_Frontgallery" -> ChoosePicture(REQUEST_CODE_SELECTFRONTPHOTO)
            "tag_Backgallery" -> ChoosePicture(REQUEST_CODE_SELECTBACKPHOTO)
            "tag_button_close_dialog" -> {
            }
        }
    }

    private fun intentNextPage() {
        // This screen finishes, so back from the waiting screen does not return to the submitted
        // form.
        startActivity(Intent(this, Kyc_waiting_request::class.java))
        finish()
    }

    /**
     * Like btn_back, saves the inputs and opens level 2, the same way KYC_level_2 returns to
     * level 1.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // This path does not finish this activity, so it stays below level 2.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveInputs()
            startActivity(Intent(this, KYC_level_2::class.java))
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }
}
