package com.example.mew.base

import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionUtils {

    // Asks for all the given permissions at once; the result comes back to the activity with
    // requestCode.
    fun RequestPermissions(activity: Activity, requestCode: Int, vararg permissions: String) {
        // The vararg is copied into a new array for ActivityCompat.
        ActivityCompat.requestPermissions(activity, arrayOf(*permissions), requestCode)
    }
}
