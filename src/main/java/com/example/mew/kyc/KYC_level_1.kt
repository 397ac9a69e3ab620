/*
 * Collects the user's first, middle and last name, birthday and mobile number on one screen, with
 * a searchable country-prefix picker. Start-up fetches the country list and fills the picker,
 * restoring earlier answers from AppPreference when a flag is already stored. Picker selections
 * and date choices are written to AppPreference straight away. The Next button runs checkData,
 * which checks the fields in a fixed order, saves them and opens KYC_level_2. Back opens
 * KYC_Registration instead.
 */
package com.example.mew.kyc

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.PrefixAdapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.AppUtility
import com.example.mew.base.BaseActivity

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_kyc_level1.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class KYC_level_1 : BaseActivity() {

    private lateinit var apiInterface: ApiInterface
    /**
     * Raw country entries built from the server response, each of the form
     * "name||code||prefix||flagUrl", then sorted.
     */
    private val listCountryPrefix = ArrayList<String>()
    /**
     * Copy of the sorted entries handed to PrefixAdapter; entries are only appended, never
     * cleared.
     */
    private val list: ArrayList<String> = ArrayList<String>()

    /**
     * Last picked date parts; the month is zero-based as DatePicker gives it. Only savedyear is
     * read later, by the age check in checkData.
     */
    var savedday: Int = 0
    var savedmonth: Int = 0
    var savedyear: Int = 0

    private var check_Referral: String? = null
    /**
     * Set by checkData before it is saved: the trimmed middle name, or "" when the field is blank.
     */
    private lateinit var check_Mname: String
    /**
     * Zero-padded day and month text, assigned in onDateSet before they are used.
     */
    private lateinit var checkDay: String
    private lateinit var checkMonth: String

    private lateinit var preference: AppPreference
    private lateinit var prefix: String

    /**
     * Pass flags for each field: 1 when the field passed its last check, 0 otherwise.
     */
    var FirstNameCheck: Int = 0
    var LastNameCheck: Int = 0
    var BirthdayCheck: Int = 0
    var NumberCheck: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_level1)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        // preference must be set before initAPIGetCountryList, which reads the access values and
        // saved answers from it.
        preference = AppPreference.getInstance(this)

        initAPIGetCountryList()

        spinnertxt.setOnClickListener { ShowSpinnerPrefix() }

        btn_kyc_next_lvl2.setOnClickListener { checkData() }

        // Opens the date picker on the current birthday text when there is one, otherwise on
        // today's date.
        line_bday.setOnClickListener {
            if (kyc_birthday.text.isNotEmpty()) {
                // The text is expected as "yyyy-MM-dd"; a value without three numeric parts would
                // make split or toInt throw here.
                val dateParts = kyc_birthday.text.split("-")
                val yearPicker = dateParts[0].toInt()
                val monthPicker = dateParts[1].toInt()
                val dayPicker = dateParts[2].toInt()

                val datepickerdialog = DatePickerDialog(
                    this,
                    DatePickerDialog.OnDateSetListener { _, year, month, day -> onDateSet(year, month, day) },
                    yearPicker, monthPicker - 1, dayPicker
                )
                datepickerdialog.setCancelable(true)
                val now = System.currentTimeMillis()
                // Capping the picker at the current time keeps future dates from being chosen.
                datepickerdialog.datePicker.maxDate = now
                datepickerdialog.show()
            } else {
                val mcurrentDate = Calendar.getInstance()
                val mYear: Int = mcurrentDate.get(Calendar.YEAR) //current year
                val mMonth: Int = mcurrentDate.get(Calendar.MONTH) //current month
                val mDay: Int = mcurrentDate.get(Calendar.DAY_OF_MONTH) //current day

                val datepickerdialog = DatePickerDialog(
                    this,
                    DatePickerDialog.OnDateSetListener { _, year, month, day -> onDateSet(year, month, day) },
                    mYear, mMonth, mDay
                )
                datepickerdialog.setCancelable(true)
                val now = System.currentTimeMillis()
                datepickerdialog.datePicker.maxDate = now
                datepickerdialog.show()
            }
        }

    }

    /**
     * Fetches the country list once and fills both lists; the progress indicator is hidden on both
     * response and failure.
     */
    private fun initAPIGetCountryList() {
        showProgress()

        val accessCode = preference.getString("ACCESS_CODE")
        val dateTime = preference.getString("DATETIME")

        // The client is built from the ACCESS_CODE and DATETIME values kept in preferences.
        apiInterface = ApiClient.getClient(accessCode, dateTime).create(ApiInterface::class.java)

        val call = apiInterface.getCountryList()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideProgress()

                if (response.body() != null) {

                    try {
                        // Reading body().string() consumes the stream, so the body is read only
                        // this once.
                        val mJsonResponse = JSONObject(response.body()!!.string())
                        Timber.d("response CountryList_response $mJsonResponse")
                        val mStatus = mJsonResponse.get("status") as String

                        if (mStatus == "success") {
                            val mJsonArray = mJsonResponse.getJSONArray("data")
                            val mSize = mJsonArray.length()

                            for (i in 0 until mSize) {
                                // Each entry joins four fields with "||"; ShowSpinnerPrefix splits
                                // on the same separator, so the order name, code, prefix, flag
                                // must stay in step with it.
                                listCountryPrefix.add(
                                        mJsonArray.getJSONObject(i).getString("country_name") + "||" +
                                                mJsonArray.getJSONObject(i).getString("country_code") + "||" +
                                                mJsonArray.getJSONObject(i).getString("mobile_prefix") + "||" +
                                                mJsonArray.getJSONObject(i).getString("flag_image")
                                )
                            }

                            // An empty stored flag means no country was chosen yet, so the first
                            // country in server order is used; the sort below comes later and does
                            // not affect this default.
                            if(preference.getString("COUNTRY_FLAG") == ""){
                                val mCountryFlag = mJsonArray.getJSONObject(0).getString("flag_image")
                                val spinnercode = mJsonArray.getJSONObject(0).getString("country_code") + " " + mJsonArray.getJSONObject(0).getString("mobile_prefix")

                                preference.putString("COUNTRY_CODE", mJsonArray.getJSONObject(0).getString("country_code"))
                                preference.putString("MOBILE_PREFIX", mJsonArray.getJSONObject(0).getString("mobile_prefix"))
                                preference.putString("COUNTRY_FLAG", mJsonArray.getJSONObject(0).getString("flag_image"))

                                Glide.with(applicationContext)
                                    .load(mCountryFlag)
                                    .placeholder(R.drawable.ic_logo_size1)
                                    .into(flags_img)

                                spinnertxt.text = spinnercode
                            }else{
                                Glide.with(applicationContext)
                                    .load(preference.getString("COUNTRY_FLAG"))
                                    .placeholder(R.drawable.ic_logo_size1)
                                    .into(flags_img)

                                spinnertxt.text = "${preference.getString("COUNTRY_CODE")} ${preference.getString("MOBILE_PREFIX")}"


                                // With a country already stored, the form is refilled from the
                                // answers saved by earlier passes through this screen.
                                kyc_first_name.setText(preference.getString("USER_FIRSTNAME").toString().trim())
                                kyc_Middle_name.setText(preference.getString("USER_MIDDLENAME").toString().trim())
                                kyc_last_name.setText(preference.getString("USER_LASTNAME").toString().trim())
                                kyc_mobile_number.setText(preference.getString("MOBILE_NUMBER").toString().trim())
                                kyc_birthday.text = preference.getString("DATE_OF_BIRTH").toString().trim()
                                // Restores the year for the age check; a missing or unparsable
                                // birthday leaves 0.
                                savedyear = kyc_birthday.text.split("-")[0].toIntOrNull() ?: 0
                            }


                            // Entries start with the country name, so this plain string sort
                            // orders them by name.
                            listCountryPrefix.sort()
                            Timber.d("response listCountryPrefix $listCountryPrefix")

                            for (item in listCountryPrefix) {
                                list.add(item)
                            }
                        } else {

                            // A non-success status shows the server message in a dialog tagged
                            // "tag_button_close", with the HTTP code in the title.
                            val mMessage = mJsonResponse.get("message") as String?
                            val title = "Error Code " + response.code()
                            showDialog_main2(
                                    "",
                                    "tag_button_close",
                                    true,
                                    title,
                                    mMessage!!,
                                    "",
                                    "Okay"
                            )

                        }
                    }catch (exception: JSONException) {
                    }catch ( e: IOException) {
                    }

                } else {
                    Timber.d("response body NULL")
                }
            }

            // Network failures only show a toast; the lists stay empty, so the picker dialog opens
            // with no entries.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Toast.makeText(applicationContext, "Cannot load number prefix, please check your internet connection", Toast.LENGTH_SHORT).show()
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })

    }

    /**
     * Shows the country list in a dialog whose search box filters the adapter on every text
     * change.
     */
    private fun ShowSpinnerPrefix(){
        // dialog and context come from BaseActivity; this replaces whatever dialog it held before.
        dialog = Dialog(context, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.dialog_searchable_spinner)
        dialog.show()

        val listView = dialog.findViewById<ListView>(R.id.Spinner_ListView)
        val editText = dialog.findViewById<EditText>(R.id.search_text)

        Timber.d("response list ${list}")
        val adapter = PrefixAdapter(this@KYC_level_1.context, list)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        listView.adapter = adapter

        editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                adapter.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })

        listView.setOnItemClickListener { parent, view, position, id ->
            val item = adapter.getItem(position).toString()

            // Splits the "name||code||prefix||flag" entry, so "Name||XX||+12||url" shows "XX +12"
            // in the spinner text.
            val parts = item.split("||")
            val countryname = parts[0]
            val countrycode = parts[1]
            val countryprefix = parts[2]
            val countryimage = parts[3]

            spinnertxt.text = "$countrycode $countryprefix"
            flags_img.visibility = View.VISIBLE
            // Only the prefix and flag are stored here; the country code is saved later by
            // checkData from the first word of the spinner text.
            preference.putString("MOBILE_PREFIX", countryprefix)
            preference.putString("COUNTRY_FLAG", countryimage)

            Glide.with(applicationContext)
                .load(countryimage)
                .placeholder(R.drawable.ic_logo_size1)
                .into(flags_img)

            dialog.dismiss()
        }
    }

    /**
     * Called when a dialog from showDialog_main2 closes; the close tag used for the country-list
     * error needs no further action.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_close") {

        }
    }

    /**
     * Receives the picker result, stores its parts and writes the birthday both to the field and
     * to preferences at once, before Next is pressed.
     */
    private fun onDateSet(year: Int, month: Int, day: Int) {

        savedday = day
        savedmonth = month
        savedyear = year

        // DatePicker months are zero-based, so 1 is added for display.
        val mMonth = month + 1

        // Pads single digits, so year 1990, month 0, day 5 gives "1990-01-05".
        if(day < 10){
            checkDay = "0" + day
        }else{
            checkDay = day.toString()
        }

        if(mMonth < 10){
            checkMonth = "0" + mMonth
        }else{
            checkMonth = mMonth.toString()
        }

        val date = "$savedyear-$checkMonth-$checkDay"

        kyc_birthday.setText(date)
        kyc_birthday.error = null

        preference.putString("DATE_OF_BIRTH", date)
    }

    /**
     * Checks the fields in order: first name, middle name, last name, age, birthday, mobile
     * number. The first failure sets an error on that field, focuses it and returns, so later
     * fields are not checked on that press.
     */
    private fun checkData(){

        // The trimmed text must pass isCharacterOnly before the emptiness check below runs.
        if(!AppUtility.isCharacterOnly(kyc_first_name.text.toString().trim { it <= ' ' })) {
            kyc_first_name.error = "Character only"
            kyc_first_name.requestFocus()
            FirstNameCheck = 0
            return
        }else {
            val firstname = kyc_first_name.text.toString()
            // This loop drops characters up to and including ' ' from both ends, the same as trim
            // { it <= ' ' }. startIndex ends on the first kept character and endIndex on the last one.
            var startIndex = 0
            var endIndex = firstname.length - 1
            var
                    trimmingStart = true
            while (startIndex <= endIndex) {

                val ch = if (trimmingStart) firstname[startIndex] else firstname[endIndex]
                if (trimmingStart) {
                    if (ch > ' ') {
                        trimmingStart = false
                    } else {
                        startIndex++
                    }
                } else {
                    if (ch <= ' ') {
                        endIndex--
                    } else {
                        break
                    }
                }
            }

            // An input that is all blank leaves startIndex greater than endIndex, so the substring is empty.
            val trimFirstname = firstname.subSequence(startIndex, endIndex + 1).toString()
            if (trimFirstname.equals("", ignoreCase = true)) {
                kyc_first_name.error = "First name is required "
                kyc_first_name.requestFocus()
                FirstNameCheck = 0
                return
            }else{
                FirstNameCheck = 1
            }
        }


        // Middle name is optional: if the character check passes, a blank value is kept as ""
        // instead of being an error.
        if(!AppUtility.isCharacterOnly(kyc_Middle_name.text.toString().trim { it <= ' ' })) {
            kyc_Middle_name.error = "Character only"
            kyc_Middle_name.requestFocus()
            FirstNameCheck = 0
            return
        }else {
            val middlename = kyc_Middle_name.text.toString()
            var startIndex = 0
            var endIndex = middlename.length - 1
            var
                    trimmingStart = true
            while (startIndex <= endIndex) {
                val ch = if (trimmingStart) middlename[startIndex] else middlename[endIndex]
                if (trimmingStart) {
                    if (ch > ' ') {
                        trimmingStart = false
                    } else {
                        startIndex++
                    }
                } else {
                    if (ch <= ' ') {
                        endIndex--
                    } else {
                        break
                    }
                }
            }

            val trimMiddlename = middlename.subSequence(startIndex, endIndex + 1).toString()
            if (trimMiddlename.equals("", ignoreCase = true)) {
                check_Mname = ""
            }else{
                check_Mname = kyc_Middle_name.text.toString().trim { it <= ' ' }
            }
        }



        if(!AppUtility.isCharacterOnly(kyc_last_name.text.toString().trim { it <= ' ' })) {
            kyc_last_name.error = "Character only"
            kyc_last_name.requestFocus()
            FirstNameCheck = 0
            return
        }else {

            val lastname = kyc_last_name.text.toString()
            var startIndex = 0
            var endIndex = lastname.length - 1
            var
                    trimmingStart = true
            while (startIndex <= endIndex) {
                val ch = if (trimmingStart) lastname[startIndex] else lastname[endIndex]
                if (trimmingStart) {
                    if (ch > ' ') {
                        trimmingStart = false
                    } else {
                        startIndex++
                    }
                } else {
                    if (ch <= ' ') {
                        endIndex--
                    } else {
                        break
                    }
                }
            }
            val trimLastname = lastname.subSequence(startIndex, endIndex + 1).toString()

            if (trimLastname.equals("", ignoreCase = true)) {
                kyc_last_name.error = "Last name is required"
                kyc_last_name.requestFocus()
                LastNameCheck = 0
                return
            } else {
                LastNameCheck = 1
            }
        }

        // Only the calendar years are compared, so month and day do not affect the age test.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        Timber.d("current year here --> : %s", currentYear)

        // savedyear is set by onDateSet, and from the saved birthday when it is restored.
        if((currentYear - savedyear) < 18){
            kyc_birthday.error = "Below 18 years of age is not allowed"
            kyc_birthday.requestFocus()
            BirthdayCheck = 0
            return
        }else {

            val birthday = kyc_birthday.text.toString()
            var startIndex = 0
            var endIndex = birthday.length - 1
            var
                    trimmingStart = true
            while (startIndex <= endIndex) {
                val ch = if (trimmingStart) birthday[startIndex] else birthday[endIndex]
                if (trimmingStart) {
                    if (ch > ' ') {
                        trimmingStart = false
                    } else {
                        startIndex++
                    }
                } else {
                    if (ch <= ' ') {
                        endIndex--
                    } else {
                        break
                    }
                }
            }

            val trimBday = birthday.subSequence(startIndex, endIndex + 1).toString()
            if (trimBday.equals("", ignoreCase = true)) {
                kyc_birthday.error = "Please enter your Birthday"
                kyc_birthday.requestFocus()
                BirthdayCheck = 0
                return
            } else {
                kyc_birthday.error = null
                BirthdayCheck = 1
            }
        }

        // The trimmed number must pass isNumberOnly; a separate empty check follows.
        if(!AppUtility.isNumberOnly(kyc_mobile_number.text.toString().trim { it <= ' ' })) {
            kyc_mobile_number.error = "Please enter a valid mobile number"
            kyc_mobile_number.requestFocus()
            FirstNameCheck = 0
            return
        }else {
            val number = kyc_mobile_number.text.toString()
            var startIndex = 0
            var endIndex = number.length - 1
            var
                    trimmingStart = true
            while (startIndex <= endIndex) {
                val ch = if (trimmingStart) number[startIndex] else number[endIndex]
                if (trimmingStart) {
                    if (ch > ' ') {
                        trimmingStart = false
                    } else {
                        startIndex++
                    }
                } else {
                    if (ch <= ' ') {
                        endIndex--
                    } else {
                        break
                    }
                }
            }
            val trimNumber = number.subSequence(startIndex, endIndex + 1).toString()

            if (trimNumber.equals("", ignoreCase = true)) {
                kyc_mobile_number.error = "Mobile number is required"
                kyc_mobile_number.requestFocus()
                NumberCheck = 0
                return
            } else {
                NumberCheck = 1
            }
        }

        // Every failing check above returns early, so reaching here means the three flags read
        // here were set to 1 during this call.
        if (FirstNameCheck == 1 && LastNameCheck == 1 && BirthdayCheck == 1)
        {

            val spinnerText = spinnertxt.text.toString().trim { it <= ' ' }
            // The spinner text has the form "code prefix", so the first word is the country code.
            val spinnerParts = spinnerText.split(" ").toTypedArray()
            val countryCode = spinnerParts[0]

            // The prefix comes from preferences, set either by the picker or by the default chosen
            // on load.
            prefix = preference.getString("MOBILE_PREFIX")

            preference.putString("USER_FIRSTNAME", kyc_first_name.text.toString().trim { it <= ' ' })
            preference.putString("USER_MIDDLENAME", check_Mname)
            preference.putString("USER_LASTNAME", kyc_last_name.text.toString().trim { it <= ' ' })

            preference.putString("COUNTRY_CODE", countryCode)
            preference.putString("MOBILE_NUMBER", kyc_mobile_number.text.toString().trim { it <= ' ' })
            // The stored full number is the prefix followed by the digits, e.g. "+12" and
            // "5551234" give "+125551234".
            preference.putString("PREFIX_MOBILE_NUMBER", prefix + kyc_mobile_number.text.toString().trim { it <= ' ' })

            val intent = Intent(this@KYC_level_1, KYC_level_2::class.java)
            startActivity(intent)
        }else{
            Toast.makeText(applicationContext, "Please Enter required data", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Back opens KYC_Registration and finishes this screen; returning true means the key is
     * handled and the default back handling does not run.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this@KYC_level_1, KYC_Registration::class.java)
            startActivity(intent)
            finish()
            return true
        }

        return super.onKeyUp(keyCode, event)
    }


}
