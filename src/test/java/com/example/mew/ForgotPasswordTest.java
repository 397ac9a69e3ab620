/*
 * Tests the forgot-password screen. A known email gets a confirmation dialog and leads back to
 * login, while an empty field shows an inline error and an unknown email shows the server's
 * message without leaving the screen.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends AppTestBase {
    @Test
    public void sendsResetEmailAndReturnsToLogin() {
        Login login = openLogin();
        click(login, R.id.activity_login_textView_forgot_password);
        Forgot_Password forgot = follow(login, Forgot_Password.class);
        type(forgot, R.id.forgotpass_editText_emailaddress, "alice@example.com");
        click(forgot, R.id.button_submit);
        answerDialog("Password reset email sent successfully.", R.id.dialog_button_negative);
        // Login is expected as the next screen once the success dialog is answered.
        follow(forgot, Login.class);
    }

    @Test
    public void emptyOrUnknownEmailStays() {
        preference.putString("DATETIME", "1700000000");
        Forgot_Password forgot = Robolectric.buildActivity(Forgot_Password.class).setup().get();
        click(forgot, R.id.button_submit);
        assertEquals("Email is required", error(forgot, R.id.forgotpass_editText_emailaddress));
        type(forgot, R.id.forgotpass_editText_emailaddress, "nobody@example.com");
        click(forgot, R.id.button_submit);
        answerDialog("We can't find a user with that email address.", R.id.dialog_button_negative);
        // Neither failure may start another screen.
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }
}
