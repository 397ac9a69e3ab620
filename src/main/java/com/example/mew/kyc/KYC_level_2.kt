/*
 * Second KYC step: it collects a country, city and postal code and stores them in AppPreference
 * for later steps. onCreate starts an async country-list request, and the response fills
 * listCountry with "name||id||flag" strings and sorts them into list. The response then either
 * shows the server's first country as the default or restores the saved country, city and postal
 * code. Tapping the country field opens a searchable dialog over list, and a pick writes
 * COUNTRY_ID, COUNTRY_NAME and COUNTRY_FLAG_LVL2. Next validates the text fields before opening
 * KYC_level_3, and both back paths save the current inputs before returning to KYC_level_1.
 */
package com.example.mew.kyc

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.CountryAdapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.AppUtility
import com.example.mew.base.BaseActivity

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

class KYC_level_2 : BaseActivity() {
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * CheckUserData sets this to 1 once the city passes its checks; the move to KYC_level_3
     * depends on this flag alone.
     */
    var cityCheck: Int = 0
    var postalCheck: Int = 0
    /**
     * Sorted copy of listCountry that backs the searchable dialog; it stays empty until the
     * country request succeeds, so opening the dialog earlier shows no rows.
     */
    private val list = ArrayList<String>()
    /**
     * Filled in server order with one joined string per country; for example name Chile, id 7 and
     * flag chile.png give "Chile||7||chile.png".
     */
    private val listCountry = ArrayList<String>()
    private var CurrentCountryID: String?=null
    private var CurrentCountryName: String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_level2)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        initAPIGetCountryList()

        this.findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            // Saving the current inputs before leaving lets the restore branch of the country
            // response refill them when this screen opens again.
            preference.putString("COUNTRY_CITY",this.findViewById<EditText>(R.id.kyc_city).text.toString().trim())
            preference.putString("USER_POSTAL_CODE",this.findViewById<EditText>(R.id.kyc_postal_code).text.toString().trim())
            preference.putString("COUNTRY_NAME",this.findViewById<TextView>(R.id.spinnerCountry_txt).text.toString().trim())
            startActivity(Intent(this, KYC_level_1::class.java));
            finish()
        }

        this.findViewById<LinearLayout>(R.id.btn_kyc_next).setOnClickListener {
            CheckUserData()
        }

        this.findViewById<TextView>(R.id.spinnerCountry_txt).setOnClickListener {
            ShowSpinnerCountry()
        }

    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        if (requestTag == "tag_button_close") {

        }
    }


    /**
     * The client is built from the stored ACCESS_CODE and DATETIME values, so these must already
     * be in preferences; the progress shown here is hidden again in both onResponse and onFailure.
     */
    private fun initAPIGetCountryList() {
        showProgress()
        var accessCode = preference.getString("ACCESS_CODE")
        var dateTime = preference.getString("DATETIME")

        apiInterface = ApiClient.getClient(accessCode, dateTime).create(ApiInterface::class.java)
        val call: Call<ResponseBody>?
        call = apiInterface.getCountryList()
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                hideProgress()
                // Retrofit leaves body() null for non-2xx responses, so those return here without
                // touching the fields.
                if (response.body() == null) {
                    Timber.d("response body NULL")
                    return
                }
                try {
                    // string() reads the body once; a body that is not valid JSON goes to the
                    // catch below.
                    var responseJson = JSONObject(response.body()!!.string())
                    Timber.d("response CountryList_response $responseJson")
                    // The cast expects a string status; any value other than "success" goes to the
                    // message dialog branch.
                    val status = responseJson.get("status") as String
                    if (status == "success") {
                        val resArrayData = responseJson.getJSONArray("data")
                        for (i in 0 until resArrayData.length()) {
                            // The "||" join lets one string carry the name, id and flag, and
                            // ShowSpinnerCountry splits on the same separator, so this order must
                            // match its indices 0, 1 and 2.
                            listCountry.add(resArrayData.getJSONObject(i).getString("country_name") +"||"+ resArrayData.getJSONObject(i).getString("id")+"||"+ resArrayData.getJSONObject(i).getString("flag_image"))
                        }
                        // An empty COUNTRY_NAME, as KYC_Registration writes it, means no saved
                        // choice. In that case the first country in the server's order, taken
                        // before sorting, becomes the default and is stored. Otherwise the saved
                        // country, flag, city and postal code are put back into the fields.
                        if (preference.getString("COUNTRY_NAME").equals("")) {
                            var CurrentCountryflag: String =  resArrayData.getJSONObject(0).getString("flag_image")
                            var CurrentCountryname: String =  resArrayData.getJSONObject(0).getString("country_name")
                            Glide.with(applicationContext)
                                .load(CurrentCountryflag)
                                .placeholder(R.drawable.ic_logo_size1)
                                .into(findViewById<ImageView>(R.id.flags_img2))
                            findViewById<TextView>(R.id.spinnerCountry_txt).text = CurrentCountryname
                            preference.putString("COUNTRY_ID",resArrayData.getJSONObject(0).getString("id"))
                            preference.putString("COUNTRY_NAME",resArrayData.getJSONObject(0).getString("country_name"))
                            preference.putString("COUNTRY_FLAG_LVL2",resArrayData.getJSONObject(0).getString("flag_image"))
                        }else {

                            Glide.with(applicationContext)
                                .load(preference.getString("COUNTRY_FLAG_LVL2"))
                                .placeholder(R.drawable.ic_logo_size1)
                                .into(findViewById<ImageView>(R.id.flags_img2))
                            findViewById<TextView>(R.id.spinnerCountry_txt).text = preference.getString("COUNTRY_NAME")

                            findViewById<EditText>(R.id.kyc_city).setText(preference.getString("COUNTRY_CITY").toString().trim())
                            findViewById<EditText>(R.id.kyc_postal_code).setText(preference.getString("USER_POSTAL_CODE").toString().trim())
                        }

                        // The name leads each string, so a plain string sort orders by country
                        // name; for example "Brazil||3||b.png" comes before "Chile||7||c.png".
                        // Each response appends its entries to list rather than replacing them.
                        listCountry.sort()
                        for(item in listCountry) {
                            list.add(item)
                        }

                    } else {
                        val message = responseJson["message"] as String
                        // The title uses the HTTP code, so a 200 response with a failure status
                        // shows "Error Code 200".
                        showDialog_main2("", "tag_button_close", true, "Error Code " + response.code(), message, "", "Okay")
                    }
                } catch (ex: JSONException) {
                } catch (e: IOException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                hideProgress()
                // Every transport failure, timeouts and refused connections included, shows this
                // same toast, and list stays empty.
                Toast.makeText(applicationContext,"Cannot load country, please check your internet connection",Toast.LENGTH_SHORT).show()
                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    private fun ShowSpinnerCountry() {

        // Assigns dialog, which the item click below dismisses after a country is picked.
        dialog = Dialog(context, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.dialog_searchable_spinner)
        dialog.show()

        val listView =  dialog.findViewById<ListView>(R.id.Spinner_ListView)
        val editText =  dialog.findViewById<EditText>(R.id.search_text)

        Timber.d("response list " + list)

        //Setup adapter
        val adapter = CountryAdapter(context,list)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        listView.adapter=adapter

        // Each text change passes the current search text to the adapter's filter.
        editText.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start:Int, before:Int, count:Int)  {
                adapter.filter.filter(s)
            }
            override fun beforeTextChanged(s: CharSequence, start:Int, count:Int, after:Int) {

            }
            override fun afterTextChanged(s: Editable) {

            }
        })

        listView.setOnItemClickListener { adapterView, view, position, id ->

            val selected = adapter.getItem(position).toString()
            // Splitting "Chile||7||chile.png" gives ["Chile", "7", "chile.png"], which is read
            // back as name, id and flag in that order.
            val selectedlist=selected.split("||")

            var countryName: String =  selectedlist[0]
            var countryID: String =  selectedlist[1]
            var flagImage: String =  selectedlist[2]

            // Saving the choice at once means it survives even if the user leaves by back before
            // pressing Next.
            preference.putString("COUNTRY_ID",countryID)
            preference.putString("COUNTRY_NAME",countryName)
            preference.putString("COUNTRY_FLAG_LVL2",flagImage)
            findViewById<TextView>(R.id.spinnerCountry_txt).text = countryName
            Glide.with(applicationContext)
                .load(flagImage)
                .placeholder(R.drawable.ic_logo_size1)
                .into(findViewById<ImageView>(R.id.flags_img2))

            dialog.dismiss()
        }
    }

    /**
     * The checks run in order: city format, city empty, postal format, postal empty. The first
     * failure sets an error on its field, focuses it and returns, so only one error shows at a
     * time.
     */
    private fun CheckUserData() {


        if (!AppUtility.isCharacterOnly(this.findViewById<EditText>(R.id.kyc_city).text.toString().trim())) {
            this.findViewById<EditText>(R.id.kyc_city).setError("Character only", null)
            this.findViewById<EditText>(R.id.kyc_city).requestFocus()
            cityCheck = 0
            return }

        if (this.findViewById<EditText>(R.id.kyc_city).text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
            this.findViewById<EditText>(R.id.kyc_city).setError("City is required", null)
            this.findViewById<EditText>(R.id.kyc_city).requestFocus()
            cityCheck = 0
            return
        }else  cityCheck = 1

        if (!AppUtility.isNumberOnly(this.findViewById<EditText>(R.id.kyc_postal_code).text.toString().trim())) {
            this.findViewById<EditText>(R.id.kyc_postal_code).setError("Please enter a valid postal code", null)
            this.findViewById<EditText>(R.id.kyc_postal_code).requestFocus()
            cityCheck = 0
            return }

        if (this.findViewById<EditText>(R.id.kyc_postal_code).text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
            this.findViewById<EditText>(R.id.kyc_postal_code).setError("Postal Code is required", null)
            this.findViewById<EditText>(R.id.kyc_postal_code).requestFocus()
            postalCheck = 0
            return
        }else  postalCheck = 1


        var checker:Int = cityCheck+postalCheck

        // Getting here means every check passed. The values are saved and Checker is set to "1"
        // before KYC_level_3 opens, and this screen is not finished, so it stays beneath the next
        // step.
        if(cityCheck == 1){
            preference.putString("COUNTRY_CITY",this.findViewById<EditText>(R.id.kyc_city).text.toString().trim())
            preference.putString("USER_POSTAL_CODE",this.findViewById<EditText>(R.id.kyc_postal_code).text.toString().trim())
            preference.putString("COUNTRY_NAME",this.findViewById<TextView>(R.id.spinnerCountry_txt).text.toString().trim())
            preference.putString("Checker","1")
            startActivity(Intent(this, KYC_level_3::class.java))
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Mirrors the back button: the same three fields are saved so a later visit restores
            // them, and returning true skips super's handling of the back key.
            preference.putString("COUNTRY_CITY",this.findViewById<EditText>(R.id.kyc_city).text.toString().trim())
            preference.putString("USER_POSTAL_CODE",this.findViewById<EditText>(R.id.kyc_postal_code).text.toString().trim())
            preference.putString("COUNTRY_NAME",this.findViewById<TextView>(R.id.spinnerCountry_txt).text.toString().trim())
            startActivity(Intent(this, KYC_level_1::class.java));
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }
}
