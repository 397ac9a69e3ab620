package com.example.mew.service

import android.content.Context
import android.net.ConnectivityManager

class InternetUtils {

    // True only when the active network reports that it is connected.
    fun isInternetOn(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, and that counts as offline.
        return networkInfo != null && networkInfo.isConnected
    }
}
