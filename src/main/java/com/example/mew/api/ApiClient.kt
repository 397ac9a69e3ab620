package com.example.mew.api

import android.os.Handler
import android.os.Looper
import com.example.mew.common.api_admin
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit clients for the API. Every client carries an Authorization header, and all
 * but getClientScode a Datetime header as well.
 */
object ApiClient {

    // The one setting for the server address; the mew.api.url system property overrides the host.
    @JvmField
    var BASE_URL = System.getProperty("mew.api.url", "http://127.0.0.1:8089") + api_admin

    /**
     * The token is sent with a "Bearer " prefix.
     */
    fun getClient(token: String, datetime: String): Retrofit =
        build(OkHttpClient.Builder(), "Bearer $token", datetime)

    // Same headers as getClient, with longer timeouts for the slower transaction requests.
    fun getClientWithTimeOut(token: String, datetime: String): Retrofit =
        build(OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS), "Bearer $token", datetime)

    /**
     * The hash is the whole Authorization value, with no Bearer prefix.
     */
    fun getAuthClient(hash: String, datetime: String): Retrofit =
        build(OkHttpClient.Builder(), hash, datetime)

    /**
     * This client adds no Datetime header.
     */
    fun getClientScode(auth: String): Retrofit =
        build(OkHttpClient.Builder(), auth, null)

    fun getClientaccessCode(scode: String, datetime: String): Retrofit =
        build(OkHttpClient.Builder(), "Bearer $scode", datetime)

    /**
     * Each call builds a new OkHttpClient and Retrofit, so clients share no connection pool.
     */
    private fun build(builder: OkHttpClient.Builder, authorization: String, datetime: String?): Retrofit {
        builder.addInterceptor { chain ->
            val request = chain.request().newBuilder().header("Authorization", authorization)
            if (datetime != null) {
                request.header("Datetime", datetime)
            }
            chain.proceed(request.build())
        }
        // The Gson converter is there for createNftTransactionRequest, whose body is a Gson JsonObject.
        // Replies are handed to the main thread as Retrofit does on a device; on a plain JVM
        // (Robolectric) it would call back on OkHttp's threads, where the callers' views can't be touched.
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(builder.build())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
