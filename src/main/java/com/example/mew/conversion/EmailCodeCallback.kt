/*
 * Retrofit callback for a two-factor email code request. On a response, it reads the body as JSON,
 * logs it, and branches on its "status" string. It logs network failures with their message.
 */
package com.example.mew.conversion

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

class EmailCodeCallback : Callback<ResponseBody> {

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>) {

    val body = response.body()
    if(body == null){
        Timber.d("response body NULL")
    }
    else {
        try {

            // string() reads the whole body stream once and can throw IOException, which is caught
            // below along with JSON parse errors.
            val json = body.string()
            val jObj = JSONObject(json)

            Timber.d("Here 2FA email request response -->" + jObj)

            when(jObj.get("status") as String){

                "success" ->{
                }
                "fail" ->{

                }
            }

        } catch (e: JSONException) {
        } catch (e: IOException) {
        }
    }

}

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Timber.d("2FA email fail here --> : %s", t.message)

        if (t is SocketTimeoutException) {
        } else if (t is ConnectException) {
        }

    }
}
