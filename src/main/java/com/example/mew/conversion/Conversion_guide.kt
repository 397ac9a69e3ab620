/*
 * Shows the fixed conversion guide layout; it binds no views and reads no intent data.
 */
package com.example.mew.conversion

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.mew.R

class Conversion_guide : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = R.layout.activity_conversion_guide
        setContentView(layoutId)
    }

}
