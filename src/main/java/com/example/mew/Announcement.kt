/*
 * Fetches announcements from the server when the screen opens. It keeps only active items meant
 * for the customer's stored country code and lists them in a RecyclerView. The asynchronous
 * response appends each accepted item's fields to six parallel lists held as fields. After each
 * accepted item, the rows are rebuilt from those lists and handed to a new adapter. The back
 * button and back key both start MainActivity.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mew.adapter.AppPreference
import com.example.mew.adapter.announcementAdapter
import com.example.mew.api.ApiClient
import com.example.mew.api.ApiInterface
import com.example.mew.base.news
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class Announcement : AppCompatActivity() {
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    private lateinit var newArrayList: ArrayList<news>

    /**
     * Parallel lists filled by the response callback. The entry at one index in each list belongs
     * to the same announcement, so they must always be appended together.
     */
    var get_title = java.util.ArrayList<String>()
    var get_content = java.util.ArrayList<String>()
    var get_event_date = java.util.ArrayList<String>()
    var get_image_link = java.util.ArrayList<String>()
    var get_status = java.util.ArrayList<String>()
    var get_expiry = java.util.ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        // Must be set before initAPIannouncement, which reads the stored access code, datetime and
        // country code from it.
        preference = AppPreference.getInstance(this)

        initAPIannouncement()

        val img_back = findViewById<ImageView>(R.id.btn_back)
        img_back.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java)) }
    }

    private fun initAPIannouncement() {
        val token_var: String = preference.getString("ACCESS_CODE")
        val datetime_var: String = preference.getString("DATETIME")
        apiInterface=ApiClient.getClient(token_var, datetime_var).create(ApiInterface::class.java)

        // enqueue runs the request asynchronously. Retrofit on Android delivers onResponse and
        // onFailure on the main thread, which lets setupAnnouncementData touch views directly.
        apiInterface.getAnnouncement().enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                Timber.d("Here annoucement response http code --> ${response.code()}")
                // Retrofit leaves body null for non-2xx responses, so those end here with nothing
                // shown.
                if (response.body() == null) return

                try {
                    // The body can be read only once, so its text is kept in one string for both
                    // parsing and logging.
                    val responseString = response.body()!!.string()
                    val jsonArray = JSONArray(responseString)

                    Timber.d("Here annoucement response --> ${responseString}")
                    Timber.d("Here annoucement response --> ${jsonArray.length()}")

                    val arrayLength = jsonArray.length()

                    for (i in 0 until arrayLength) {
                        val ads_status = jsonArray.getJSONObject(i).getString("ads_status")
                        // Items whose ads_status is zero are skipped; any other number keeps the
                        // item.
                        if(ads_status.toInt() != 0 && ads_status != "0") {
                            val country_list = jsonArray.getJSONObject(i).getString("country_list")
                            //here check for multi country
                            val my_country = preference.getString("CUSTOMER_COUNTRYCODE", "")

                            // A plain substring test on the country_list text: an item passes when
                            // the stored customer country code appears anywhere in it.
                            if (country_list.contains(my_country.toString())) {

                                // All six fields are appended together so the lists stay the same
                                // length and aligned by index.
                                get_title.add(jsonArray.getJSONObject(i).getString("title"))
                                get_content.add(jsonArray.getJSONObject(i).getString("content"))
                                get_event_date.add(jsonArray.getJSONObject(i).getString("event_date"))
                                get_image_link.add(jsonArray.getJSONObject(i).getString("image"))
                                get_status.add(jsonArray.getJSONObject(i).getString("ads_status"))
                                get_expiry.add(jsonArray.getJSONObject(i).getString("expiry_date"))

                                // Runs after every accepted item and rebuilds the rows from
                                // everything gathered so far, so the last call leaves all matches
                                // on screen.
                                setupAnnouncementData(
                                    get_image_link,
                                    get_event_date, get_title, get_content, get_status, get_expiry
                                )
                            }
                        }
                    }
                }  catch (e: IOException) {
                } catch (e: JSONException) {
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Network failures are only logged, so the list stays empty.
                Timber.d("Access code fail here --> : %s", t.message)

                if (t is SocketTimeoutException) {
                } else if (t is ConnectException) {
                }
            }
        })
    }

    /**
     * Arguments are matched by position, in the order of the news fields they fill.
     */
    private fun setupAnnouncementData(
        get_imageLink: ArrayList<String>,
        content_date: ArrayList<String>,
        content_title: ArrayList<String>,
        content_description: ArrayList<String>,
        content_status: ArrayList<String>,
        content_expiry: ArrayList<String>
    ) {

        // Each call resets the layout manager and adapter, so repeated calls replace the previous
        // rows rather than adding to them.
        val recycleView = findViewById<RecyclerView>(R.id.recycleView)
        recycleView.layoutManager = LinearLayoutManager(this)
        recycleView.setHasFixedSize(true)
        recycleView.isNestedScrollingEnabled = false

        newArrayList = arrayListOf<news>()
        // The bounds come from the get_title field, which is the same list passed as
        // content_title, so every index is valid in all six arguments.
        for (i in get_title.indices) {

            val news = news(
                get_imageLink[i],
                content_date[i],
                content_title[i],
                content_description[i],
                content_status[i],
                content_expiry[i])
            newArrayList.add(news)
        }

        recycleView.adapter = announcementAdapter(this, newArrayList)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Back opens MainActivity and finishes this screen. Returning true marks the key as
        // handled, so the default back handling does not also run.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            true

        } else super.onKeyUp(keyCode, event)

    }

}
