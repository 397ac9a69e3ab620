package com.example.mew;

import static com.example.mew.CreateAccountTest.clickDialog;
import static com.example.mew.CreateAccountTest.error;
import static com.example.mew.CreateAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends AppTestBase {
    @Test
    public void sendsResetEmailAndReturnsToLogin() {
        preference.putBoolean("ONBOARD_STATUS", true);
        Login login = LoginTest.followToLogin(Robolectric.buildActivity(SplashScreen.class).setup().get());
        login.findViewById(R.id.activity_login_textView_forgot_password).performClick();
        Forgot_Password forgot = follow(login, Forgot_Password.class);
        type(forgot, R.id.forgotpass_editText_emailaddress, "alice@example.com");
        forgot.findViewById(R.id.button_submit).performClick();
        assertEquals("Password reset email sent successfully.", dialogText(R.id.dialog_message));
        clickDialog(R.id.dialog_button_negative);
        follow(forgot, Login.class);
    }

    @Test
    public void emptyOrUnknownEmailStays() {
        preference.putString("DATETIME", "1700000000");
        Forgot_Password forgot = Robolectric.buildActivity(Forgot_Password.class).setup().get();
        forgot.findViewById(R.id.button_submit).performClick();
        assertEquals("Email is required", error(forgot, R.id.forgotpass_editText_emailaddress));
        type(forgot, R.id.forgotpass_editText_emailaddress, "nobody@example.com");
        forgot.findViewById(R.id.button_submit).performClick();
        assertEquals("We can't find a user with that email address.", dialogText(R.id.dialog_message));
        clickDialog(R.id.dialog_button_negative);
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }
}
