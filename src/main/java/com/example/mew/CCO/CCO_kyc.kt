/*
 * Runs the identity-verification form: the user enters a name, an ID type, an ID number, an
 * optional expiry date and photos of the ID's front and back, then submits them as one multipart
 * request. Draft text fields and spinner choices live in AppPreference, so they survive leaving
 * and reopening the screen. Photos come from the camera or the gallery through a chooser dialog
 * whose tag returns in onDialogDismiss, and onActivityResult decodes the result, shows it and sets
 * fileFront or fileBack. Submitting validates the form, and Init_KYC_Registry uploads those files,
 * clears the draft keys on success and opens the waiting screen.
 */
package com.example.mew.CCO

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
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

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.AppUtility
import com.example.mew.base.BaseActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Calendar

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Dialog button presses come back through the overridden onDialogDismiss, keyed by the tag strings
 * this class passes to showDialog_main and show_Dialog_take_or_select_photo, so those strings must
 * match exactly on both sides.
 */
class CCO_kyc : BaseActivity() {

    private lateinit var preference: AppPreference
    /**
     * get_Acode and get_datetime are read once in onCreate and passed to ApiClient.getClient for
     * every request this screen makes.
     */
    private lateinit var get_Acode: String
    private lateinit var get_datetime: String
    private lateinit var apiInterface: ApiInterface
    /**
     * Used only for the ID-type request; the registry request reads CUSTOMER_ID from preference
     * again instead of using this field.
     */
    private lateinit var customer_id: String

    /**
     * typeName and typeId are parallel lists: spinner position i shows typeName[i] and stores
     * typeId[i], so every append must add to both lists to keep the positions aligned.
     */
    var typeName: ArrayList<String> = ArrayList()
    var typeId: ArrayList<String> = ArrayList()

    /**
     * Zero-padded day and month text built by onDateSet for the expiry field.
     */
    private lateinit var dayText: String
    private lateinit var monthText: String
    /**
     * Raw values from the last picked date; savedmonth keeps the picker's 0-based month.
     */
    var savedday: Int = 0
    var savedmonth: Int = 0
    var savedyear:Int = 0

    /**
     * Both Uris are set from the same result Intent in onActivityResult; only the one matching the
     * request code is decoded.
     */
    var pickedFrontPhoto: Uri? = null
    var pickedBackPhoto: Uri? = null

    var pickedFrontBitmap: Bitmap? = null
    var pickedBackBitmap: Bitmap? = null

    /**
     * Camera output files, created just before the camera is launched and read when the capture
     * result arrives; a null value there makes onActivityResult show an error dialog instead of a
     * preview.
     */
    private var mPhotoFileFront: File? = null
    private var mPhotoFileBack: File? = null

    /**
     * The files actually uploaded. They are lateinit and assigned only in onActivityResult, either
     * to the picked gallery file or to the rotated cache copy of a camera shot.
     */
    private lateinit var fileFront: File
    private lateinit var fileBack: File
    private lateinit var fosBack: FileOutputStream
    private lateinit var fosFront: FileOutputStream


    /**
     * Used as the temp-file prefix for the camera's full-size output and as the fixed cache name
     * for the rotated copy that is uploaded.
     */
    private val FILE_NAME_FRONT = "photofront.jpg"
    private val FILE_NAME_BACK = "photoback.jpg"

    /**
     * Both camera launches share this request code, so the side is carried in the DISPLAY_TARGET
     * preference. The gallery launches use codes 0 (front) and 1 (back) instead.
     */
    private val REQUEST_CODE_TAKEPICTURE = 2
    private var REQUEST_CODE_SELECTFRONTPHOTO = 0
    private val REQUEST_CODE_SELECTBACKPHOTO = 1
    private var IDexpiry: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_kyc)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)
        get_Acode = preference.getString("ACCESS_CODE")
        get_datetime = preference.getString("DATETIME")
        customer_id = preference.getString("CUSTOMER_ID")
        hideDialog()


        // SetIDspinner must run before initGetIdType: it seeds the two built-in ID types, and the
        // server's types are appended after them when the response arrives.
        SetIDspinner()
        initGetIdType()
        UploadPicture()

        // Runs after SetIDspinner, so the name stored under NAME replaces any draft FULL_NAME that
        // SetIDspinner just restored.
        val full_name: EditText = findViewById(R.id.kyc_name)
        full_name.setText(preference.getString("NAME").toString())



    }

    /**
     * Fetches the ID types for this customer asynchronously. On a "success" status each data entry
     * is appended to the parallel lists and the spinner gets a new adapter. Any other status shows
     * the server message. A null body, JSON or IO errors and network failures leave only the
     * built-in entries in place.
     */
    private fun initGetIdType() {
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)


        val call = apiInterface.CCO_kyc_id_type(customer_id)

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    // string() reads the whole body in one pass; it is read here once and parsed
                    // from the local copy.
                    val strResponse = response.body()!!.string()
                    val jsonObject = JSONObject(strResponse)

                    Timber.d("Here id type response --> $jsonObject")

                    if (jsonObject.get("status") as String == "success") {

                        val jsonDataArray = jsonObject.getJSONArray("data")


                        // Example: data [{"name":"X","id":"3"}] after the built-ins gives typeName
                        // ["Passport","Identity Card","X"] and typeId ["1","2","3"], so position 2
                        // stores "3".
                        for (i in 0 until jsonDataArray.length()) {
                            typeName.add(jsonDataArray.getJSONObject(i).getString("name"))
                            typeId.add(jsonDataArray.getJSONObject(i).getString("id"))
                        }

                        //Creating the ArrayAdapter instance having the id type list

                        val id_adapter = ArrayAdapter(
                            context,
                            R.layout.spinner_item,
                            typeName
                        )
                        findViewById<Spinner>(R.id.kyc_id_type).adapter = id_adapter

                    } else {
                        val message = jsonObject.getString("message")
                        showDialog_main(
                            "tag_button_close_dialog", "", true,
                            "",
                            message, "Okay", ""
                        )

                    }
                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            // Only logs the failure; the timeout and connection branches take no action, and no
            // dialog is shown.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.d("Access code fail here --> : %s", t.message)
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }

    /**
     * Restores the draft fields and sets up both spinners, the expiry row, the back button and the
     * two remove-photo buttons. Stored preference values drive the restored state, and the
     * listeners write each change back.
     */
    private fun SetIDspinner() {
        val full_name: EditText = findViewById(R.id.kyc_name)
        full_name.setText(preference.getString("FULL_NAME"))

        val id_num: EditText = findViewById(R.id.kyc_Id_number)
        id_num.setText(preference.getString("ID_NUMBER"))

        val expiry_date: TextView = findViewById(R.id.kyc_id_Expiry)
        expiry_date.setText(preference.getString("ID_EXPIRY"))


        typeName.add("Passport")
        typeName.add("Identity Card")
        typeId.add("1")
        typeId.add("2")
        val id_adapter = ArrayAdapter(
            context,
            R.layout.spinner_item,
            typeName
        )
        findViewById<Spinner>(R.id.kyc_id_type).adapter = id_adapter

        // saveInstance for spinner
        if (preference.getString("ID_TYPE", "") != "") {

            for (j in 0 until typeId.size) {
                if (preference.getString("ID_TYPE") == (typeId[j])) {
                    findViewById<Spinner>(R.id.kyc_id_type).setSelection(j)
                }
            }
        }


        findViewById<Spinner>(R.id.kyc_id_type).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // Spinners also report their initial selection after layout, so ID_TYPE holds the
            // shown entry's id even if the user never touches it.
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                preference.putString("ID_TYPE", typeId[position])
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }

        }

        // Create an ArrayAdapter using a simple spinner layout and the expiry options
        val expiry_options = ArrayList(listOf("ID has no expiry", "ID has expiry"))
        val expiry_adapter = ArrayAdapter(this, R.layout.spinner_item, expiry_options)

        findViewById<Spinner>(R.id.kyc_id_has_no_expiry).adapter = expiry_adapter
        // saveInstance for spinner
        if (preference.getString("ID_HAS_NO_EXPIRY", "") != "") {
            // The stored value is "1" for position 0 and "0" for position 1, as the listener below
            // writes it.
            val spinnerPosition: Int = if (preference.getString("ID_HAS_NO_EXPIRY") == "1") 0 else 1
            //set the default according to value
            findViewById<Spinner>(R.id.kyc_id_has_no_expiry).setSelection(spinnerPosition)

            // Shown whenever any stored value exists. When the restored position is 0, the
            // listener's first call hides the row again.
            findViewById<LinearLayout>(R.id.expiry_date_input).visibility = View.VISIBLE
        }


        findViewById<Spinner>(R.id.kyc_id_has_no_expiry).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // Choosing "no expiry" clears any chosen date, so an empty ID_EXPIRY is sent with
                // "1".
                if(position == 0) {
                    preference.putString("ID_HAS_NO_EXPIRY", "1")

                    findViewById<TextView>(R.id.kyc_id_Expiry).setText("")
                    findViewById<LinearLayout>(R.id.expiry_date_input).visibility = View.GONE
                } else {
                    preference.putString("ID_HAS_NO_EXPIRY", "0")

                    findViewById<LinearLayout>(R.id.expiry_date_input).visibility = View.VISIBLE
                    // The picker opens automatically only when no date is set yet, so re-selecting
                    // "has expiry" with a restored date doesn't pop it up.
                    if(findViewById<TextView>(R.id.kyc_id_Expiry).text == "") {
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

        // Saves the trimmed draft text before opening the referral screen. This activity is not
        // finished, so it stays in the back stack.
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            preference.putString("FULL_NAME", findViewById<EditText>(R.id.kyc_name).text.toString().trim())
            preference.putString("ID_NUMBER", findViewById<EditText>(R.id.kyc_Id_number).text.toString().trim())
            preference.putString("ID_EXPIRY", findViewById<TextView>(R.id.kyc_id_Expiry).text.toString().trim())


            startActivity(Intent (this, CCO_Referral_Code::class.java))
        }

        // Resets only the preview and its label. Submit detects the missing photo through the null
        // drawable, while fileFront keeps whatever it last held.
        findViewById<LinearLayout>(R.id.remove_front_pic).setOnClickListener {
            findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_front).setImageResource(0)
            findViewById<TextView>(R.id.txt_frontID).text = "Upload ID Front"
            findViewById<TextView>(R.id.txt_frontID).setTextColor(resources.getColor(R.color.txt_hint))
        }
        findViewById<LinearLayout>(R.id.remove_back_pic).setOnClickListener {
            findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_back).setImageResource(0)
            findViewById<TextView>(R.id.txt_backID).text = "Upload ID Back"
            findViewById<TextView>(R.id.txt_backID).setTextColor(resources.getColor(R.color.txt_hint))
        }

    }

    /**
     * Opens a date picker for the expiry, starting from the current field value when there is one,
     * and never offering dates before now. The selection is written back through onDateSet.
     */
    private fun pickDate() {
        if (findViewById<TextView>(R.id.kyc_id_Expiry).text.isNotEmpty()) {
            val formattedDate = findViewById<TextView>(R.id.kyc_id_Expiry).text
            // Expects the "yyyy-MM-dd" text written by onDateSet. Example: "2030-01-05" gives
            // 2030, month 0 after the -1 below, and day 5.
            val (year, month, day) = formattedDate.split("-")

            val datePickerDialog = DatePickerDialog(
                this,
                { _, yearPicker, monthPicker, dayPicker -> onDateSet(yearPicker, monthPicker, dayPicker) },
                year.toInt(), month.toInt()-1, day.toInt()
            )
            datePickerDialog.setCancelable(true)

            // Dates earlier than the current moment can't be selected.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()

            datePickerDialog.show()

        } else {
            // With an empty field the picker starts on today's date.
            val cal = Calendar.getInstance()
            val yearCurrent = cal.get(Calendar.YEAR)
            val monthCurrent = cal.get(Calendar.MONTH)
            val dayCurrent = cal.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                this,
                { _, year, monthOfYear, dayOfMonth -> onDateSet(year, monthOfYear, dayOfMonth) },
                yearCurrent, monthCurrent, dayCurrent
            )
            datePickerDialog.setCancelable(true)
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()
        }
    }


    /**
     * Wires the upload and submit buttons. Each upload button opens a chooser whose gallery or
     * camera tag comes back through onDialogDismiss. Submit checks, in this order and stopping at
     * the first failure: the number passes AppUtility.isNumberOnly, an expiry date exists when one
     * is required, the number is non-empty, and both previews exist.
     */
    private fun UploadPicture(){
        findViewById<LinearLayout>(R.id.kyc_upload_front).setOnClickListener{
            val show_goback_button = true
            val gallery_tag = "tag_Frontgallery"
            val camera_tag = "tag_takeFrontPicture"
            show_Dialog_take_or_select_photo(gallery_tag, camera_tag, show_goback_button)
        }
        findViewById<LinearLayout>(R.id.kyc_upload_back).setOnClickListener{
            val show_goback_button = true
            val gallery_tag = "tag_Backgallery"
            val camera_tag = "tag_takeBacktPicture"
            show_Dialog_take_or_select_photo(gallery_tag, camera_tag, show_goback_button)
        }

        findViewById<LinearLayout>(R.id.btn_kyc_submit).setOnClickListener{
            if(AppUtility.isNumberOnly(findViewById<EditText>(R.id.kyc_Id_number).text.toString().trim())) {
                // "0" is written by the expiry spinner for "ID has expiry", the only case where a
                // date is required.
                if (preference.getString("ID_HAS_NO_EXPIRY").equals("0", ignoreCase = true)) {
                    val select_expiry_date: String = findViewById<TextView>(R.id.kyc_id_Expiry).text.toString()
                    if (select_expiry_date.trim().equals("", ignoreCase = true)) {
                        findViewById<TextView>(R.id.kyc_id_Expiry).setError("Please choose expiry date", null)
                        findViewById<TextView>(R.id.kyc_id_Expiry).requestFocus()
                        return@setOnClickListener
                    }
                }
                val get_id_number: String = findViewById<EditText>(R.id.kyc_Id_number).text.toString()
                if (get_id_number.trim().equals("", ignoreCase = true)) {
                    findViewById<EditText>(R.id.kyc_Id_number).setError("ID number is required", null)
                    findViewById<EditText>(R.id.kyc_Id_number).requestFocus()
                    return@setOnClickListener
                }


                // An empty preview is the only check that a photo exists; setImageResource(0) from
                // the remove buttons leaves the drawable null.
                if (findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_front).drawable == null) {
                    findViewById<TextView>(R.id.txt_frontID).text = "ID Front is required"
                    findViewById<TextView>(R.id.txt_frontID).setTextColor(resources.getColor(R.color.red_color))
                    return@setOnClickListener
                }

                if (findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_back).drawable == null) {
                    findViewById<TextView>(R.id.txt_backID).text = "ID Back is required"
                    findViewById<TextView>(R.id.txt_backID).setTextColor(resources.getColor(R.color.red_color))
                    return@setOnClickListener
                }
                Init_KYC_Registry()
            }else{
                findViewById<EditText>(R.id.kyc_Id_number).setError("Number only", null)
                findViewById<EditText>(R.id.kyc_Id_number).requestFocus()
            }
        }
    }

    /**
     * Launches the camera to write a full-size shot into a new temp file. It marks DISPLAY_TARGET
     * "1" so the shared TAKEPICTURE result is handled as the front side. The preference write
     * happens before the result can arrive, because results are delivered later.
     */
    private fun TakeFrontPicture() {
        val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        mPhotoFileFront = getPhotoFile(FILE_NAME_FRONT)
        // Both puts use the same key, so the FileProvider content Uri below replaces this File
        // value and is what the camera receives.
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileFront)
        imageCaptureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                this,
                "com.ed2e.mew.provider",
                mPhotoFileFront!!
            )
        )
        // resolveActivity returns null when no app can handle the capture intent, and a toast is
        // shown instead of launching.
        if (imageCaptureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(imageCaptureIntent, REQUEST_CODE_TAKEPICTURE)
        } else {
            Toast.makeText(applicationContext, "Unabled to open camera", Toast.LENGTH_SHORT).show()
        }
        preference.putString("DISPLAY_TARGET", "")
        // The final stored value is "1"; onActivityResult reads it to choose the front-side
        // branch.
        preference.putString("DISPLAY_TARGET", "1")
    }

    /**
     * Mirrors TakeFrontPicture for the back side, marking DISPLAY_TARGET "2". onActivityResult
     * treats any value other than "1" as the back side.
     */
    private fun TakeBackPicture() {
        val imageCaptureIntent  = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        mPhotoFileBack = getPhotoFile(FILE_NAME_BACK)
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileBack)
        imageCaptureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                this,
                "com.ed2e.mew.provider",
                mPhotoFileBack!!
            )
        )
        if (imageCaptureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(imageCaptureIntent, REQUEST_CODE_TAKEPICTURE)
        } else {
            Toast.makeText(applicationContext, "Unabled to open camera", Toast.LENGTH_SHORT).show()
        }
        preference.putString("DISPLAY_TARGET", "")
        preference.putString("DISPLAY_TARGET", "2")
    }

    /**
     * choose_Type is passed straight through as the request code, 0 for front and 1 for back,
     * which is how onActivityResult tells the sides apart.
     */
    private fun ChoosePicture(choose_Type: Int) {
        val galleryIntent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, choose_Type)
    }

    /**
     * Queries the DATA column for the Uri and returns the value from the first row. Where that path
     * is missing or unreadable (scoped storage, Android 10 and later), the picked image is copied
     * into the cache and that copy's path is returned.
     */
    fun getRealPathFromURI(contentUri: Uri?): String {
        val fileStringId = arrayOf(MediaStore.Images.Media.DATA)

        @Suppress("DEPRECATION")
        val cursor: Cursor = managedQuery(contentUri, fileStringId, null, null, null)
        val columnIndex: Int = cursor.getColumnIndexOrThrow(fileStringId[0])//DATA
        cursor.moveToFirst()
        val path: String? = cursor.getString(columnIndex)
        if (path != null && File(path).canRead()) return path
        // Each fallback creates a new, uniquely named file in cacheDir; earlier copies are not
        // removed here.
        val copy = File.createTempFile("picked", ".jpg", cacheDir)
        contentResolver.openInputStream(contentUri!!)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return copy.path
    }

    /**
     * Handles the results of the three launches by request code: gallery front (0), gallery back
     * (1) and camera (2). A result other than RESULT_OK leaves the previews and files unchanged.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        val display_target = preference.getString("DISPLAY_TARGET")
        pickedFrontPhoto = data?.data
        pickedBackPhoto = data?.data
        if (requestCode == REQUEST_CODE_SELECTFRONTPHOTO && resultCode == RESULT_OK)  {
            // On API 28 and above ImageDecoder is used, below it MediaStore; either way fileFront
            // is set from the file path, so the picked file itself is uploaded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(contentResolver, pickedFrontPhoto!!)
                pickedFrontBitmap = ImageDecoder.decodeBitmap(source)
                val selectedImagePath: String = getRealPathFromURI(data?.data)
                fileFront = File(selectedImagePath)
                findViewById<TextView>(R.id.txt_frontID).text = ""
                findViewById<TextView>(R.id.txt_frontID).setTextColor(resources.getColor(R.color.txt_hint))
                findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_front).setImageBitmap(pickedFrontBitmap)
            }else{
                fileFront = File(getRealPathFromURI(data?.data))
                findViewById<TextView>(R.id.txt_frontID).text = ""
                findViewById<TextView>(R.id.txt_frontID).setTextColor(resources.getColor(R.color.txt_hint))
                pickedFrontBitmap =  MediaStore.Images.Media.getBitmap(this.contentResolver, pickedFrontPhoto)
                findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_front).setImageBitmap(pickedFrontBitmap)
            }

        }
        // Same flow as the front branch, writing fileBack and the back preview.
        if (requestCode == REQUEST_CODE_SELECTBACKPHOTO && resultCode == RESULT_OK)  {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(contentResolver, pickedBackPhoto!!)
                pickedBackBitmap = ImageDecoder.decodeBitmap(source)
                val selectedImagePath: String = getRealPathFromURI(data?.data)
                fileBack = File(selectedImagePath)
                findViewById<TextView>(R.id.txt_backID).text = ""
                findViewById<TextView>(R.id.txt_backID).setTextColor(resources.getColor(R.color.txt_hint))
                findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_back).setImageBitmap(pickedBackBitmap)
            }else{
                fileBack = File(getRealPathFromURI(data?.data))
                findViewById<TextView>(R.id.txt_backID).text = ""
                findViewById<TextView>(R.id.txt_backID).setTextColor(resources.getColor(R.color.txt_hint))
                pickedBackBitmap =  MediaStore.Images.Media.getBitmap(this.contentResolver, pickedBackPhoto)
                findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_back).setImageBitmap(pickedBackBitmap)
            }
        }

        // The camera result carries no side of its own, so DISPLAY_TARGET from the last launch
        // picks it.
        if (requestCode == REQUEST_CODE_TAKEPICTURE && resultCode == RESULT_OK) {
            if (display_target.equals("1")) {
                // let's block ends with setImageBitmap, which returns Unit, so the error dialog
                // after ?: appears only when the camera file is null.
                mPhotoFileFront?.let {photo_file ->
                    findViewById<TextView>(R.id.txt_frontID).text = ""
                    findViewById<TextView>(R.id.txt_frontID).setTextColor(resources.getColor(R.color.txt_hint))
                    val myBitmap = BitmapFactory.decodeFile(photo_file.absolutePath)

                    val mat = Matrix()
                    mat.postRotate(90F)

                    // Scales to exactly 1024x700 whatever the source's aspect ratio, then rotates
                    // 90°. Example: a 4000x3000 shot becomes 1024x700, then a 700-wide, 1024-tall
                    // bitmap.
                    val bMapScaled = Bitmap.createScaledBitmap(myBitmap, 1024, 700, true)

                    val bMapRotate: Bitmap = Bitmap.createBitmap(
                        bMapScaled,
                        0,
                        0,
                        bMapScaled.width,
                        bMapScaled.height,
                        mat,
                        true
                    )

                    // The fixed cache name is overwritten on each capture, and this rotated JPEG
                    // is what gets uploaded, not the camera's temp file.
                    fileFront = File(cacheDir, FILE_NAME_FRONT)
                    fileFront.createNewFile()

                    // Convert bitmap to byte array
                    val bosFront = ByteArrayOutputStream()
                    // JPEG at quality 90; the bytes are written to fileFront below.
                    bMapRotate.compress(
                        Bitmap.CompressFormat.JPEG,
                        90 /*ignored for PNG*/,
                        bosFront
                    )
                    val bitmapdataFront = bosFront.toByteArray()

                    //write the bytes in file
                    fosFront = FileOutputStream(fileFront)
                    fosFront.write(bitmapdataFront)
                    fosFront.flush()
                    fosFront.close()

                    val bosFrontCopy = ByteArrayOutputStream()
                    bMapRotate.compress(
                        Bitmap.CompressFormat.JPEG, 90 /* Ignored for PNG */,
                        bosFrontCopy
                    )//Bitmap.CompressFormat.JPEG 圖片格式//90 壓縮比例

                    // The preview shows the same rotated bitmap that was saved, so what the user
                    // sees matches the upload.
                    findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_front).setImageBitmap(bMapRotate)
                } ?: showDialog_main(
                    "tag_button_close_dialog",
                    "", true,
                    "",
                    "Cannot upload the photo, please try again.",
                    "Okay",
                    ""
                )
            } else {
                // Back-side twin of the block above, saving to FILE_NAME_BACK in the cache and
                // updating the back preview.
                mPhotoFileBack?.let {photo_file ->
                    findViewById<TextView>(R.id.txt_backID).text = ""
                    findViewById<TextView>(R.id.txt_backID).setTextColor(resources.getColor(R.color.txt_hint))
                    val myBitmap = BitmapFactory.decodeFile(photo_file.absolutePath)
                    val mat = Matrix()
                    mat.postRotate(90F)

                    // Same 1024x700 scale and 90° rotation as the front, giving a 700x1024 result.
                    val bMapScaled = Bitmap.createScaledBitmap(myBitmap, 1024, 700, true)

                    val bMapRotate: Bitmap = Bitmap.createBitmap(
                        bMapScaled,
                        0,
                        0,
                        bMapScaled.width,
                        bMapScaled.height,
                        mat,
                        true
                    )

                    // Overwrites the back cache file on every capture; fileBack then points to it
                    // for the upload.
                    fileBack = File(cacheDir, FILE_NAME_BACK)
                    fileBack.createNewFile()

                    // Convert bitmap to byte array
                    val bosBack = ByteArrayOutputStream()
                    bMapRotate.compress(
                        Bitmap.CompressFormat.JPEG,
                        90 /*ignored for PNG*/,
                        bosBack
                    )
                    val bitmapdataBack = bosBack.toByteArray()

                    //write the bytes in file
                    fosBack = FileOutputStream(fileBack)
                    fosBack.write(bitmapdataBack)
                    fosBack.flush()
                    fosBack.close()

                    val bosBackCopy = ByteArrayOutputStream()
                    bMapRotate.compress(
                        Bitmap.CompressFormat.JPEG, 90 /* Ignored for PNG */,
                        bosBackCopy
                    )//Bitmap.CompressFormat.JPEG 圖片格式//90 壓縮比例

                    findViewById<ImageView>(R.id.kyc_level_3_imageview_ID_back).setImageBitmap(bMapRotate)

                } ?: showDialog_main(
                    "tag_button_close_dialog",
                    "", true,
                    "",
                    "Cannot upload the photo, please try again.",
                    "Okay",
                    ""
                )
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * createTempFile inserts random digits between the prefix and suffix, e.g. "photofront.jpg"
     * plus digits plus ".jpg", so each launch gets a new file. If getExternalFilesDir returns
     * null, the system temp directory is used.
     */
    private fun getPhotoFile(fileName: String): File {
        val filesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(fileName, ".jpg", filesDir)
    }

    /**
     * Saves the trimmed text fields to preference and builds the multipart parts from those stored
     * values, so the trimmed versions are sent. The photos go under the part names "id_front" and
     * "id_back". On success it clears the draft keys and moves on. Failures are shown in a dialog.
     */
    private fun Init_KYC_Registry(){
        showProgress()

        preference.putString("FULL_NAME", findViewById<EditText>(R.id.kyc_name).text.toString().trim())
        preference.putString("ID_NUMBER", findViewById<EditText>(R.id.kyc_Id_number).text.toString().trim())
        preference.putString("ID_EXPIRY", findViewById<TextView>(R.id.kyc_id_Expiry).text.toString().trim())

        // fileFront and fileBack must already be assigned by a photo result, or these lateinit
        // reads throw.
        val post_ID_Front: RequestBody =
            fileFront.asRequestBody("image/*".toMediaTypeOrNull())
        val file_body_front =
            MultipartBody.Part.createFormData("id_front", fileFront.name, post_ID_Front)

        val post_ID_Back: RequestBody =
            fileBack.asRequestBody("image/*".toMediaTypeOrNull())
        val file_body_back =
            MultipartBody.Part.createFormData(
                "id_back",
                fileBack.name,
                post_ID_Back
            )

        // Each text field is read from preference just before sending, so what is sent is exactly
        // what SetIDspinner, the spinner listeners and the lines above last stored.
        val customerid = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            preference.getString("CUSTOMER_ID")
        )
        val idtype = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            preference.getString("ID_TYPE")
        )

        val fullname = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            preference.getString("FULL_NAME")
        )

        val idnumber = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            preference.getString("ID_NUMBER")
        )

        val id_has_no_expiry = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            preference.getString("ID_HAS_NO_EXPIRY")
        )

        val id_expiry = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            preference.getString("ID_EXPIRY")
        )

        val referralcode = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            preference.getString("REFERRAL_CODE").toString()
        )

        // A client is built per call with the same access code and time as the ID-type request.
        apiInterface = ApiClient.getClient(get_Acode, get_datetime).create(ApiInterface::class.java)


        val call = apiInterface.CCO_KYC_Registry(customerid,idtype, fullname,idnumber,id_has_no_expiry,id_expiry,file_body_front,file_body_back,
            referralcode)

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Runs before the null-body check, so the progress indicator is hidden on every
                // path.
                hideProgress()

                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }

                try {
                    val strResponse = response.body()!!.string()
                    val jsonObject = JSONObject(strResponse)

                    Timber.d("Here KYC3 response --> $jsonObject")

                    if (jsonObject.get("status") as String == "success") {

                        // Clears the draft keys so the next visit starts with an empty form; the
                        // photos are not stored in preference.
                        preference.putString("ID_TYPE", "")
                        preference.putString("ID_HAS_NO_EXPIRY", "")
                        preference.putString("ID_EXPIRY", "")
                        preference.putString("ID_NUMBER", "")
                        preference.putString("FULL_NAME","")


                        intentNextPage()


                    }  else {

                        // If message, error_code or title is missing, getString throws and the
                        // JSONException catch below ends the handler without a dialog.
                        val message = jsonObject.getString("message")
                        val error_code = jsonObject.getString("error_code")
                        val title = jsonObject.getString("title")

                        Timber.d("Here Register status fail")

                        // The exact server message is checked first, then the "ED17" code;
                        // anything else shows the server's own message with no title.
                        if (message.equals("The id number field is required.", ignoreCase = true)) {
                            showDialog_main (
                                "tag_button_close_dialog", "", true,
                                title,
                                "Please enter your ID number", "Okay", ""
                            )
                        } else if (error_code.equals("ED17", ignoreCase = true)) {
                            showDialog_main (
                                "tag_button_close_dialog", "", true,
                                title,
                                "ID number is already used.", "Okay", ""
                            )
                        } else {
                            showDialog_main (
                                "tag_button_close_dialog", "", true,
                                "",
                                message, "Okay", ""
                            )
                        }
                    }
                } catch (e: JSONException) {

                } catch (e: IOException) {

                }
            }

            // Unlike the ID-type request, a network failure here always shows a generic retry
            // dialog after hiding progress.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Timber.d("Access code fail here --> : %s", t.message)
                showDialog_main (
                    "tag_button_close_dialog", "", true,
                    "",
                    "Something wrong. Please try again", "Okay", ""
                )
                if (t is SocketTimeoutException) {

                } else if (t is ConnectException) {

                }
            }
        })
    }

    /**
     * Opens the system app-details settings page for this package, where the user can grant
     * storage access by hand.
     */
    private fun AskPermissionAccess() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri: Uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }


    /**
     * Opens the gallery only when READ_EXTERNAL_STORAGE is already granted. It doesn't request the
     * permission at runtime; it shows a dialog whose "tag_button_Access" button leads to
     * AskPermissionAccess.
     */
    private fun CheckPermission(chooseType: Int) {
        val permission: Int = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        if (Integer.valueOf(permission).equals(PackageManager.PERMISSION_GRANTED.toString())
            || permission == PackageManager.PERMISSION_GRANTED) {
            ChoosePicture(chooseType)
        } else {
            showDialog_main (
                "", "tag_button_Access", true,
                "",
                "Go to App permissions, Allow ME Wallet Storage access", "", "Okay"
            )

        }
    }

    /**
     * Maps the dialog tags to actions: camera tags start a capture, gallery tags go through the
     * permission check with the side's request code, the access tag opens settings, and the close
     * tag or any unknown tag does nothing.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_takeFrontPicture" -> {
                TakeFrontPicture()
            }

            "tag_takeBacktPicture" -> {
                TakeBackPicture()
            }

            "tag_Frontgallery" -> {
                CheckPermission(REQUEST_CODE_SELECTFRONTPHOTO)
            }

            "tag_Backgallery" -> {
                CheckPermission(REQUEST_CODE_SELECTBACKPHOTO)
            }

            "tag_button_Access" -> {
                AskPermissionAccess()
            }

            "tag_button_close_dialog" -> {
                if (requestTag.equals("tag_button_close_dialog")) {
                    return
                }
            }

        }
    }

    /**
     * month is 0-based, as the picker passes it, and is shifted to 1-based and zero-padded. For
     * example, (2030, 0, 5) becomes "2030-01-05", the format pickDate parses.
     */
    private fun onDateSet(year: Int, month: Int, day: Int) {
        savedday = day
        savedmonth = month
        savedyear= year

        val month_number = month + 1

        // Example: day 5 gives "05" and day 12 stays "12"; the month is padded the same way after
        // the +1 shift.
        dayText = if (day < 10) {
            "0$day"
        } else day.toString()
        monthText = if (month_number < 10) {
            "0$month_number"
        } else month_number.toString()

        findViewById<TextView>(R.id.kyc_id_Expiry).text = "$savedyear-$monthText-$dayText"
    }

    /**
     * finish() removes this screen, so Back from the waiting screen doesn't return to the
     * submitted form.
     */
    private fun intentNextPage() {
        startActivity(Intent(this, CCO_kyc_waiting::class.java))
        finish()
    }

    /**
     * Unlike the on-screen back button, which saves the draft, the hardware Back key clears the
     * draft keys, opens the referral screen and finishes. Returning true consumes the key so the
     * default Back handling doesn't also run.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            preference.putString("ID_TYPE", "")
            preference.putString("ID_HAS_NO_EXPIRY", "")
            preference.putString("ID_EXPIRY", "")
            preference.putString("ID_NUMBER", "")
            preference.putString("FULL_NAME","")

            startActivity(Intent(this, CCO_Referral_Code::class.java))

            finish()
            true
        } else super.onKeyUp(keyCode, event)
    }
}
