package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import com.example.mew.kyc.KYC_Registration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CreateAccountTest extends AppTestBase {
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    public static void fill(Create_Account form, String username, String email, String password, String confirm, String referral) {
        type(form, R.id.create_edittext_Username, username);
        type(form, R.id.create_edittext_Email, email);
        type(form, R.id.create_edittext_Password, password);
        type(form, R.id.create_edittext_ConfirmPassword, confirm);
        type(form, R.id.referral_code, referral);
        form.findViewById(R.id.btn_sign_up).performClick();
    }

    public static void logIn(Login login, String username, String password) {
        type(login, R.id.login_1_editText_ticket_username, username);
        type(login, R.id.login_1_editText_ticket_password, password);
        login.findViewById(R.id.button_login).performClick();
    }

    public static void clickDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The server answers a register and a login made through the app's own Create_Account and Login screens. */
    @Test
    public void registersThenVerifiesEmailAndLogsIn() {
        preference.putBoolean("ONBOARD_STATUS", true);
        Login login = LoginTest.followToLogin(Robolectric.buildActivity(SplashScreen.class).setup().get());
        login.findViewById(R.id.button_create_account).performClick();
        Create_Account form = follow(login, Create_Account.class);
        String username = "newuser" + System.nanoTime() % 100000;
        fill(form, username, username + "@example.com", "Secret123", "Secret123", "ALICE001");
        assertEquals("Account created successfully. Please verify your email address.", dialogText(R.id.dialog_message));
        clickDialog(R.id.dialog_button_negative);

        login = LoginTest.followToLogin(form);
        logIn(login, username, "Secret123");
        assertEquals("The account is not yet verified.", dialogText(R.id.dialog_message));
        assertEquals("Resend verification email", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_button_positive)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        clickDialog(R.id.dialog_button_positive);
        assertEquals("New Email Verification sent. Please check your inbox.", dialogText(R.id.dialog_message));
        clickDialog(R.id.dialog_button_positive);

        login.findViewById(R.id.button_login).performClick();
        follow(login, KYC_Registration.class);
    }

    @Test
    public void formChecksShowTheirErrors() {
        Create_Account form = Robolectric.buildActivity(Create_Account.class).setup().get();
        fill(form, " ", "", "", "", "");
        assertEquals("Username is required", error(form, R.id.create_edittext_Username));
        fill(form, "bad-name1", "", "", "", "");
        assertEquals("White space and symbols are not allowed", error(form, R.id.create_edittext_Username));
        fill(form, "short", "", "", "", "");
        assertEquals("Minimum of 8 Characters", error(form, R.id.create_edittext_Username));
        fill(form, "gooduser1", "not-an-email", "", "", "");
        assertEquals("Please input a valid email", error(form, R.id.create_edittext_Email));
        fill(form, "gooduser1", "good@example.com", "", "", "");
        assertEquals("password is required", error(form, R.id.create_edittext_Password));
        fill(form, "gooduser1", "good@example.com", "secret12", "secret12", "");
        assertEquals("Minimum of 8 Characters, must have at least 1 number and 1 uppercase letter.",
                error(form, R.id.create_edittext_Password));
        fill(form, "gooduser1", "good@example.com", "Secret123", "Secret124", "");
        assertEquals("Password and confirm password not match", error(form, R.id.create_edittext_Password));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverRefusalsShowTheirMessages() {
        preference.putString("DATETIME", "1700000000");
        Create_Account form = Robolectric.buildActivity(Create_Account.class).setup().get();
        fill(form, "aliceagain", "alice@example.com", "Secret123", "Secret123", "");
        assertEquals("The email has already been taken.", dialogText(R.id.dialog_message));
        clickDialog(R.id.dialog_button_negative);
        fill(form, "otheruser1", "other1@example.com", "Secret123", "Secret123", "NOSUCHCODE");
        assertEquals("Referral code is invalid. Please try again", dialogText(R.id.dialog_message));
        clickDialog(R.id.dialog_button_negative);
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
