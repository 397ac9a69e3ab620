/*
 * Runs the NFT onboarding pager. An adapter supplies the pages, a dots image follows the selected
 * page, and a four-second countdown moves forward one page at a time. Each page selection
 * refreshes the buttons, swaps the dots image and restarts the countdown, so a page reached by a
 * swipe also gets the full delay. Skip, the lets-go card, or next on page index 3 open nft_main
 * and close this screen.
 */
package com.example.mew.NFT;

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

import com.example.mew.R;
import com.example.mew.adapter.AppPreference;
import com.example.mew.adapter.NFT_OnboardingAdapter;

public class nft_onboarding extends AppCompatActivity {

    /**
     * The selected index of this pager drives the button state, the dots image and the countdown.
     */
    private ViewPager viewPager;
    NFT_OnboardingAdapter onboardingAdapter;

    private CardView button_letsgoNFT;
    private TextView button_skip,button_next;
    private CountDownTimer mCountDownTimer;
    /**
     * Holds one dots image per page, looked up by page position, so the array order must match the
     * page order.
     */
    private TypedArray onboarding_dots;
    private ImageView imageView_dots;

    private AppPreference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nft_onboarding);

        button_letsgoNFT = findViewById(R.id.button_lets_go_NFT);
        button_skip = findViewById(R.id.activity_NFTonboarding_textView_skip);
        button_next = findViewById(R.id.activity_NFTonboarding_textView_next);
        viewPager = findViewById(R.id.activity_NFT_onboarding_viewPager);
        imageView_dots = findViewById(R.id.activity_NFTonboarding_imageView_dots);

        preference = AppPreference.getInstance(this);

        initGUI();

    }

    private void initGUI()
    {
        onboardingAdapter = new NFT_OnboardingAdapter(this);
        viewPager.setAdapter(onboardingAdapter);


        onboarding_dots = getResources().obtainTypedArray(R.array.array_onboarding_dots);
        // Entry 0 matches the page selected just below, so the dots are right before any page
        // event fires.
        imageView_dots.setImageResource(onboarding_dots.getResourceId(0, -1));


        viewPager.setCurrentItem(0);

        // Sets the button state for page 0 before the first selection event arrives.
        updateButtons();

        button_skip.setOnClickListener(view -> initNFT_main());

        button_letsgoNFT.setOnClickListener(view -> initNFT_main());

        button_next.setOnClickListener(view -> {

            // Index 3 is taken as the last page, so next leaves the flow there instead of moving
            // on.
            if (viewPager.getCurrentItem() == 3)
                initNFT_main();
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

                // The dots entry at the same index as the page is shown; for example page 2 shows
                // the third array entry. 0 is used when the entry has no resource.
                imageView_dots.setImageResource(onboarding_dots.getResourceId(position, 0));


                // Restarting here gives every page the full 4 seconds, whether it was reached by a
                // swipe, by next or by the timer.
                startTimer();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Starts the countdown for page 0; each later countdown is started by onPageSelected.
        startTimer();

    }

    // Restarts the countdown that advances to the next page automatically.
    private void startTimer(){
        runOnUiThread(() -> {

            // Cancelling the old countdown keeps only one timer alive, so two pending onFinish
            // calls cannot skip a page.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }

            // Runs for 4000 ms with ticks every 1000 ms; the ticks do nothing and only onFinish
            // acts.
            mCountDownTimer = new CountDownTimer(4000, 1000) {

                public void onTick(long millisUntilFinished) { }

                public void onFinish() {

                     // A page change fires onPageSelected, which starts the next countdown, so the
                     // auto-advance keeps itself going page after page.
                     moveNext();

                }

            }.start();

        });
    }

    private void initNFT_main()
    {
        Intent intent = new Intent(this, nft_main.class);
        startActivity(intent);
            // Calling finish() after the launch takes onboarding off the back stack, so going back
            // from nft_main does not return here.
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

        // On the last page the lets-go card takes over, and skip and next are disabled and shown
        // in grey.
        if (viewPager.getCurrentItem()==3)
        {
            button_letsgoNFT.setVisibility(View.VISIBLE);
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
