// Local stand-in for FirebaseMessaging, which is not served on the registry: the device token is a
// random UUID made once for this install and kept in the app's shared preferences.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Context
            val prefs = application.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            var deviceToken = prefs.getString("token", null)
            if (deviceToken == null) {
                deviceToken = UUID.randomUUID().toString()
                prefs.edit().putString("token", deviceToken).apply()
            }
            // Always succeeds here, unlike the library's task, which fails when no token can be
            // fetched.
            return Task(true, deviceToken)
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
