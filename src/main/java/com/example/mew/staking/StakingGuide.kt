/*
 * Intro screen shown before staking. Continue opens Staking_main, while Cancel and the back key
 * both return to MainActivity. Each path finishes this screen.
 */
package com.example.mew.staking

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.example.mew.MainActivity
import com.example.mew.R

class StakingGuide : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staking_guide)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        findViewById<LinearLayout>(R.id.btn_continue).setOnClickListener {
            startActivity(Intent(this, Staking_main::class.java))
            finish()
        }

        findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // BUTTON CONTROL KEYCODE_BACK
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back is handled the same way as Cancel, going to MainActivity and finishing.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
