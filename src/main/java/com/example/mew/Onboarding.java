/*
 * Runs the app's first onboarding pager and then leads to Login. An adapter supplies the pages,
 * Glide loads the dots image for the selected page, and a three-second countdown moves forward one
 * page at a time. Each page selection refreshes the buttons, reloads the dots and restarts the
 * countdown, so a swipe also resets the delay. Skip, the lets-go card, or next on page index 2
 * open Login and close this screen.
 */
package com.example.mew;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.example.mew.adapter.AppPreference;
import com.example.mew.adapter.OnboardingAdapter;

public class Onboarding extends AppCompatActivity {

    private ViewPager viewPager;
    OnboardingAdapter onboardingAdapter;

    private CardView button_letsgo;
    private TextView button_skip,button_next;
    private CountDownTimer mCountDownTimer;
     /**
      * Holds one dots image per page, looked up by page position, so the array order must match
      * the page order.
      */
     private TypedArray onboarding_dots;
     private ImageView imageView_dots;

    private AppPreference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        button_letsgo = findViewById(R.id.button_lets_go);
        button_skip = findViewById(R.id.activity_onboarding_textView_skip);
        button_next = findViewById(R.id.activity_onboarding_textView_next);
        viewPager = findViewById(R.id.activity_onboarding_viewPager);
        imageView_dots = findViewById(R.id.activity_onboarding_imageView_dots);

        preference = AppPreference.getInstance(this);

        initGUI();

    }

    private void initGUI()
    {
        onboardingAdapter = new OnboardingAdapter(this);
        viewPager.setAdapter(onboardingAdapter);


        onboarding_dots = getResources().obtainTypedArray(R.array.array_onboarding_dots);
        // Entry 0 matches the page selected below; -1 is returned when the entry has no resource.
        int resId = onboarding_dots.getResourceId(0, -1);
        // Glide loads the drawable by resource id into the view, tied to the application context
        // and not to this activity.
        Glide.with(getApplicationContext())
                .load(resId)
                .into(imageView_dots);


        viewPager.setCurrentItem(0);

        // Sets the button state for page 0 before any selection event arrives.
        updateButtons();

        button_skip.setOnClickListener(view -> initLoginOrRegActivity());

        button_letsgo.setOnClickListener(view -> initLoginOrRegActivity());

        button_next.setOnClickListener(view -> {

            // Index 2 is taken as the last page here, so next opens Login there instead of moving
            // on.
            if (viewPager.getCurrentItem() == 2)
                initLoginOrRegActivity();
            else
                moveNext();

        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateButtons();

                // The dots entry at the page's own index is used; for example page 1 loads the
                // second array entry, with 0 as the fallback id.
                int resId2 = onboarding_dots.getResourceId(position, 0);
                Glide.with(getApplicationContext())
                        .load(resId2)
                        .into(imageView_dots);

                // Restarting here gives each page the full 3 seconds, however it was reached.
                startTimer();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Starts the first countdown; onPageSelected starts each one after it.
        startTimer();

    }

    // Restarts the countdown that advances to the next page automatically.
    private void startTimer(){
        runOnUiThread(() -> {

            // Only one countdown may run at a time, so the old one is cancelled before a new one
            // is made; otherwise two onFinish calls could skip a page.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }

            // Runs for 3000 ms with ticks every 1000 ms; the ticks are empty and only onFinish
            // acts.
            mCountDownTimer = new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) { }

                public void onFinish() {

                     // A page change fires onPageSelected, which starts the next countdown and
                     // keeps the auto-advance going.
                     moveNext();

                }

            }.start();

        });
    }

    private void initLoginOrRegActivity()
    {
            Intent intent = new Intent(Onboarding.this, Login.class);
            startActivity(intent);
            // Calling finish() takes onboarding off the back stack, so going back from Login does
            // not return here.
            finish();
    }

    public void moveNext(){
        // Moves forward one page. updateButtons runs here directly and also through onPageSelected
        // when the page changes.
        viewPager.setCurrentItem((viewPager.getCurrentItem()+1));
        updateButtons();
    }

    private void updateButtons()
    {

        // On the last page the lets-go card appears, and skip and next are disabled and shown in
        // grey.
        if (viewPager.getCurrentItem()==2)
        {
            button_letsgo.setVisibility(View.VISIBLE);
            button_skip.setEnabled(false);
            button_next.setEnabled(false);
            button_skip.setTextColor(Color.parseColor("#C3C1C1"));
            button_next.setTextColor(Color.parseColor("#C3C1C1"));
        }
        else
        {
            // On earlier pages skip stays visible and next keeps the standard next label.
            button_skip.setVisibility(View.VISIBLE);
            button_next.setText(getResources().getString(R.string.button_next));
        }

    }

    // The back key is swallowed on this screen.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

}
