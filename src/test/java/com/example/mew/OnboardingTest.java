/*
 * Checks the first-launch onboarding. The splash leads to a three-page pager whose pages turn
 * through the next text and a timer. On the last page next is disabled and a button appears that
 * opens login and finishes onboarding.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OnboardingTest extends AppTestBase {
    @Test
    public void pagesThroughToLogin() {
        Onboarding onboarding = follow(Robolectric.buildActivity(SplashScreen.class).setup().get(), Onboarding.class);
        ViewPager pager = onboarding.findViewById(R.id.activity_onboarding_viewPager);
        TextView next = onboarding.findViewById(R.id.activity_onboarding_textView_next);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Your wallet", text(pager, R.id.child_onboarding_textView_title1));

        assertEquals(View.GONE, onboarding.findViewById(R.id.button_lets_go).getVisibility());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // Advancing the main looper three seconds lets the timer turn from page 1 to page 2
        // without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the timer turns the page
        assertEquals(2, pager.getCurrentItem());
        assertFalse(next.isEnabled());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.button_lets_go).getVisibility());

        click(onboarding, R.id.button_lets_go);
        // Only the target of the started intent is checked; the login screen itself is not built.
        assertEquals(Login.class.getName(), nextScreen(onboarding).getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }
}
