/*
 * Shows the terms screen and stores the user's choice in AppPreference under terms_condition. Next
 * works only while the checkbox is ticked, storing true and moving on to CCO_Referral_Code. Cancel
 * and the back key store an empty string and return to CCO_guide. Every path finishes this
 * activity. The checkbox listener only restyles the Next button to look enabled or disabled.
 */
package com.example.mew.CCO

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.example.mew.R
import com.example.mew.adapter.AppPreference
import com.example.mew.base.BaseActivity

class CCO_terms_conditions : BaseActivity() {

    private lateinit var preference : AppPreference

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_DarkPurple)
        setContentView(R.layout.activity_cco_terms)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        preference = AppPreference.getInstance(this)

        findViewById<TextView>(R.id.button_terms_next).setOnClickListener(){

            // This check is what blocks moving on, not the button styling: tapping Next with the
            // box clear does nothing.
            if( findViewById<CheckBox>(R.id.terms_condition_checkbox).isChecked){

                // Stored as the text true, while both cancel paths write an empty string.
                preference.putString("terms_condition","true")
                startActivity(Intent(this, CCO_Referral_Code::class.java))
                finish()
            }

        }

        findViewById<TextView>(R.id.button_terms_cancel).setOnClickListener(){
            preference.putString("terms_condition","")
            startActivity(Intent(this, CCO_guide::class.java))
            finish()
        }


        findViewById<CheckBox>(R.id.terms_condition_checkbox).setOnClickListener(){
            if (findViewById<CheckBox>(R.id.terms_condition_checkbox).isChecked) {
                // When the click listener runs, the checkbox has already toggled, so isChecked is
                // the new state, and setting it again leaves it unchanged.
                findViewById<CheckBox>(R.id.terms_condition_checkbox).isChecked = true
                //enable next button
                findViewById<TextView>(R.id.button_terms_next).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.main_color))
                findViewById<TextView>(R.id.button_terms_next).setTextColor(ContextCompat.getColor(context, R.color.white))
            }else{
                findViewById<CheckBox>(R.id.terms_condition_checkbox).isChecked = false
                //disable next button
                findViewById<TextView>(R.id.button_terms_next).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.txt_gray))
                findViewById<TextView>(R.id.button_terms_next).setTextColor(ContextCompat.getColor(context, R.color.color_gray))
            }
        }


    }

    override fun onDialogDismiss(requestTag: String, input_data: String) {
        TODO("Not yet implemented")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Mirrors Cancel: the stored choice is cleared before returning to CCO_guide, and
            // returning true consumes the key.
            preference.putString("terms_condition","")
            startActivity(Intent(this, CCO_guide::class.java))
            finish()
            true
        } else super.onKeyUp(keyCode, event)
    }



}
