/*
 * Shows a success screen after the PIN is accepted, playing an animated drawable through Glide.
 * Its single button opens MainActivity, and this screen does not react to the back key.
 */
package com.example.mew.pin

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.example.mew.MainActivity
import com.example.mew.R

class PIN_verified : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_verified)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        Glide.with(applicationContext)
            .load(R.drawable.ic_congrat_animation)
            .into(findViewById<ImageView>(R.id.login_imageview_logo))

        // Finishing here keeps this screen off the back stack once the user moves on.
        findViewById<LinearLayout>(R.id.btn_dashboard).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // BUTTON CONTROL KEYCODE_BACK
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming back means the dashboard button is this screen's way forward.
        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> { // DO NOTHING
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
