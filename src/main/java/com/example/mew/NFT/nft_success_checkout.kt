/*
 * Confirmation screen opened after a successful NFT request. Both the home card and the back key
 * start nft_main and finish this activity, so the success screen is not kept on the back stack.
 */
package com.example.mew.NFT

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.example.mew.R

class nft_success_checkout : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_success_checkout)

        findViewById<CardView>(R.id.btn_backtoHome).setOnClickListener {
            startActivity(Intent(this@nft_success_checkout, nft_main::class.java))
            finish()
        }
    }


    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {

                startActivity(Intent(this@nft_success_checkout, nft_main::class.java))
                finish()
                // Returning true consumes the back key release so the default back handling does
                // not also run.
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }

    }
}
