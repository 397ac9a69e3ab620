/*
 * Runs the guide screen, which plays an intro animation on the first visit and then offers Next to
 * the terms screen or Cancel back to MainActivity. The CCO_SPLASH_SCREEN preference decides which
 * path runs. When it is empty, the main layout starts hidden, and three delayed posts reveal it at
 * 2900 ms, slide the gate up and mark the splash as seen at 3000 ms, and fade the logo at 3100 ms.
 * When the flag is set, the main layout shows at once. Cancel and the Back key both clear the
 * flag, so the animation plays again on the next visit.
 */
package com.example.mew.CCO

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.example.mew.MainActivity
import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.base.BaseActivity
import kotlinx.android.synthetic.main.activity_cco_guide.*

class CCO_guide : BaseActivity() {
    private lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_guide)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        button_cco_next.setOnClickListener {
            // qrcode_scanner is cleared before moving on to the terms screen.
            preference.putString("qrcode_scanner", "")
            startActivity(Intent(this, CCO_terms_conditions::class.java))
            finish()
        }

        button_cancel.setOnClickListener {
            preference.putString("CCO_SPLASH_SCREEN", "")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        // isNullOrEmpty treats a missing flag and a cleared flag alike as a first visit.
        if (preference.getString("CCO_SPLASH_SCREEN").isNullOrEmpty()) {
            layout_main_guide.visibility = View.GONE
            layout_animation_guide.visibility = View.VISIBLE
            animation_cco_logo_guide.visibility = View.VISIBLE

            // All three delays are counted from onCreate, so the layout appears 100 ms before the
            // gate slides and 200 ms before the logo fades.
            Handler().postDelayed({
                layout_main_guide.visibility = View.VISIBLE
            }, 2900)
            Handler().postDelayed({
                gateToTop(true)
                // The flag is only stored when the gate animation starts, so leaving before 3000
                // ms replays the animation next time.
                preference.putString("CCO_SPLASH_SCREEN", "yes")
            }, 3000)
            Handler().postDelayed({
                gateToFade(true)
            }, 3100)

        }

        else {
            // On later visits the animation views stay hidden and only the main layout shows.
            layout_main_guide.visibility = View.VISIBLE
            layout_animation_guide.visibility = View.GONE
            animation_cco_logo_guide.visibility = View.GONE
        }
    }

    // The hide value chooses the end state: true hides the gate by sliding it up over 1500 ms, and
    // false shows it.
    private fun gateToTop(hide: Boolean) {
        val transition: Transition = Slide(Gravity.TOP)
        transition.duration = 1500
        transition.addTarget(animation_gate_guide)
        // beginDelayedTransition must come before the visibility change so that the change is
        // captured and animated.
        TransitionManager.beginDelayedTransition(animation_gate_guide, transition)
        animation_gate_guide.visibility = if (hide) View.GONE else View.VISIBLE
    }

    // The logo fades out over 1500 ms when hide is true; the transition is scoped to the animation
    // layout.
    private fun gateToFade(hide: Boolean) {
        val transition: Transition = Fade(Fade.OUT)
        transition.duration = 1500
        transition.addTarget(animation_cco_logo_guide)
        TransitionManager.beginDelayedTransition(layout_animation_guide, transition)
        animation_cco_logo_guide.visibility = if (hide) View.GONE else View.VISIBLE
    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        TODO("Not yet implemented")
    }

    // Clearing the flag here, as Cancel does, makes the intro animation replay on the next visit.
    override fun onKeyUp(keyCode: Int, event: KeyEvent):Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            preference.putString("CCO_SPLASH_SCREEN", "")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            true
        }
        else {
            super.onKeyUp(keyCode, event)
        }
    }
}
