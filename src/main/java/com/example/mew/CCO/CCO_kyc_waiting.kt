/*
 * Shows a waiting screen with an animated image loaded through Glide, and sends the user to
 * MainActivity from either its back button or the hardware back key. It finishes itself on both
 * paths, so this screen is removed from the back stack.
 */
package com.example.mew.CCO

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference

class CCO_kyc_waiting : AppCompatActivity() {

	private lateinit var preference : AppPreference

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setTheme(R.style.Theme_DarkPurple)
		setContentView(R.layout.activity_cco_kyc_waiting)
		overridePendingTransition(R.anim.fadein, R.anim.fadeout)

		preference = AppPreference.getInstance(this)

		// Glide is given the application context, so this load follows the application's lifecycle
		// rather than this activity's.
		Glide.with(applicationContext).load(R.drawable.ic_congrat_animation).into(findViewById<ImageView>(R.id.login_imageview_logo))

		findViewById<LinearLayout>(R.id.btn_back_main).setOnClickListener {
			startActivity(Intent(this, MainActivity::class.java))
			finish()
		}
	}

	/**
	 * Back is handled on key release, which opens MainActivity instead of the screen that started
	 * this one; returning true consumes the event.
	 */
	override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
		return if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			startActivity(Intent(this, MainActivity::class.java))
			finish()
			true
		} else super.onKeyUp(keyCode, event)
	}



}
