/*
 * Shows the screen after the account has been deleted. It loads an image with Glide, and its
 * Finish button opens Login and closes this screen. The back key is consumed.
 */
package com.example.mew

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

class Delete_Account_Complete : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account_complete)

        // Glide is given the application context rather than the activity.
        Glide.with(applicationContext).load(R.drawable.ic_congratulation).into(findViewById<ImageView>(R.id.login_imageview_logo))

        findViewById<LinearLayout>(R.id.btn_Finish_deletion).setOnClickListener {
            // Calling finish after starting Login leaves this screen off the back stack.
            val intent = Intent(this, Login::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed so the user cannot return to the deleted account
        return if (keyCode == KeyEvent.KEYCODE_BACK){
            true
        } else super.onKeyUp(keyCode, event)

    }


}
