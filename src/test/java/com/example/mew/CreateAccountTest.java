/*
 * Tests the sign-up screen in three ways: a full register, resend-verification and login trip that
 * starts from the login screen; local field checks that must fail before any dialog appears; and
 * server refusals that keep the user on the form. The fill helper types every field and then
 * presses sign-up.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;
import com.example.mew.kyc.KYC_Registration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CreateAccountTest extends AppTestBase {
    /**
     * Every call rewrites all five fields, even with empty strings, so a value left from an
     * earlier attempt on the same form never decides which error appears.
     */
    private static void fill(Create_Account form, String username, String email, String password, String confirm, String referral) {
        type(form, R.id.create_edittext_Username, username);
        type(form, R.id.create_edittext_Email, email);
        type(form, R.id.create_edittext_Password, password);
        type(form, R.id.create_edittext_ConfirmPassword, confirm);
        type(form, R.id.referral_code, referral);
        click(form, R.id.btn_sign_up);
    }

    /** The server answers a register and a login made through the app's own Create_Account and Login screens. */
    @Test
    public void registersThenVerifiesEmailAndLogsIn() {
        Login login = openLogin();
        click(login, R.id.button_create_account);
        Create_Account form = follow(login, Create_Account.class);
        // The suffix is the nanosecond clock modulo 100000, one to five digits, so the name is 8
        // to 12 letters and digits (for example "newuser4821", 11 long). That keeps it within the
        // length and no-symbol rules, and a clash with an earlier run's name is unlikely.
        String username = "newuser" + System.nanoTime() % 100000;
        fill(form, username, username + "@example.com", "Secret123", "Secret123", "ALICE001");
        answerDialog("Account created successfully. Please verify your email address.", R.id.dialog_button_negative);

        login = followToLogin(form);
        logIn(login, username, "Secret123");
        assertEquals("The account is not yet verified.", dialogText(R.id.dialog_message));
        assertEquals("Resend verification email", dialogText(R.id.dialog_button_positive));
        assertNull(shadowOf(login).getNextStartedActivity());
        clickDialog(R.id.dialog_button_positive);
        answerDialog("New Email Verification sent. Please check your inbox.", R.id.dialog_button_positive);

        // Login is pressed again without retyping, and this time it is expected to reach KYC
        // registration instead of the unverified dialog.
        click(login, R.id.button_login);
        follow(login, KYC_Registration.class);
    }

    @Test
    public void formChecksShowTheirErrors() {
        Create_Account form = Robolectric.buildActivity(Create_Account.class).setup().get();
        for (int id : new int[] {R.id.create_edittext_Password, R.id.create_edittext_ConfirmPassword}) {
            // Both password fields must mask input: text class 1 combined with password variation
            // 0x80 gives 0x81.
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) form.findViewById(id)).getInputType());
        }
        // A single space counts as no username, so the required message wins over the
        // whitespace-and-symbols rule.
        fill(form, " ", "", "", "", "");
        assertEquals("Username is required", error(form, R.id.create_edittext_Username));
        // Nine characters pass the length rule, so only the hyphen can cause this message, while
        // "short" below has no symbol and fails on length alone.
        fill(form, "bad-name1", "", "", "", "");
        assertEquals("White space and symbols are not allowed", error(form, R.id.create_edittext_Username));
        fill(form, "short", "", "", "", "");
        assertEquals("Minimum of 8 Characters", error(form, R.id.create_edittext_Username));
        fill(form, "gooduser1", "not-an-email", "", "", "");
        assertEquals("Please input a valid email", error(form, R.id.create_edittext_Email));
        fill(form, "gooduser1", "good@example.com", "", "", "");
        assertEquals("password is required", error(form, R.id.create_edittext_Password));
        // Eight characters with a digit but no uppercase letter fail the complexity rule.
        fill(form, "gooduser1", "good@example.com", "secret12", "secret12", "");
        assertEquals("Minimum of 8 Characters, must have at least 1 number and 1 uppercase letter.",
                error(form, R.id.create_edittext_Password));
        fill(form, "gooduser1", "good@example.com", "Secret123", "Secret124", "");
        // The mismatch error lands on the password field, not on the confirm field.
        assertEquals("Password and confirm password not match", error(form, R.id.create_edittext_Password));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverRefusalsShowTheirMessages() {
        preference.putString("DATETIME", "1700000000");
        Create_Account form = Robolectric.buildActivity(Create_Account.class).setup().get();
        // The username is new but the email is already held, so the refusal concerns the email.
        fill(form, "aliceagain", "alice@example.com", "Secret123", "Secret123", "");
        answerDialog("The email has already been taken.", R.id.dialog_button_negative);
        fill(form, "otheruser1", "other1@example.com", "Secret123", "Secret123", "NOSUCHCODE");
        answerDialog("Referral code is invalid. Please try again", R.id.dialog_button_negative);
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
