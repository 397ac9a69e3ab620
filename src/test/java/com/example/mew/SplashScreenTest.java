package com.example.mew;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends AppTestBase {
    @Test
    public void firstLaunchGoesToOnboarding() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Onboarding.class.getName(), nextScreen(splash).getComponent().getClassName());
    }
}
