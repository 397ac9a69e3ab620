/*
 * Checks where the login screen sends each kind of account: to a two-factor screen, or to the KYC
 * rejected or pending screen. It also checks what the login keeps in preferences. The other cases
 * are the field errors and server refusals that keep the user on the login screen.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import com.example.mew.TwoFA.TwoFA_Authentication;
import com.example.mew.TwoFA.TwoFA_code_Validation;
import com.example.mew.kyc.Kyc_pending_user;
import com.example.mew.kyc.Kyc_rejected_user;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {
    @Test
    public void loginRoutesByKycAndTwoFactorStatus() {
        Login login = openLogin();
        logIn(login, "bob@example.com", "Password1");
        // Only the intent is read at first, to check its mode extra; the code screen is then built
        // from it to show that it starts.
        Intent next = nextScreen(login);
        assertEquals("google", next.getStringExtra("TwoFA_code_mode"));
        assertEquals(TwoFA_code_Validation.class, Robolectric.buildActivity(TwoFA_code_Validation.class, next).setup().get().getClass());

        login = openLogin();
        logIn(login, "carol", "Password1");
        Kyc_rejected_user rejected = follow(login, Kyc_rejected_user.class);
        assertEquals("Reason: The ID photo is unreadable. Please submit again.", text(rejected, R.id.txt_reason));

        login = openLogin();
        ((CheckBox) login.findViewById(R.id.saveLoginCheckBox)).setChecked(true);
        // With the remember box ticked, the login stores the customer data checked below.
        logIn(login, "alice", "Password1");
        follow(login, TwoFA_Authentication.class);
        assertEquals("1", preference.getString("CUSTOMER_ID"));
        assertEquals("1", preference.getString("kyc_status"));
        assertEquals("alice", preference.getString("CUSTOMER_USERNAME"));
        // The pattern asks for a four-digit year and two digits each for month, day, hour, minute
        // and second.
        assertTrue(preference.getString("CUSTOMER_REMEMBER_DAYS").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void submittedKycWaitsOnThePendingScreen() throws Exception {
        String user = username(signUp("P1234567"));
        Login login = openLogin();
        logIn(login, user, "Password1");
        follow(login, Kyc_pending_user.class);
    }

    @Test
    public void emptyFieldsAndRefusedLoginsStayOnLogin() {
        Login login = openLogin();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) login.findViewById(R.id.login_1_editText_ticket_password)).getInputType());
        // With both fields empty only the username error is checked; the password error appears
        // once a username is typed.
        logIn(login, "", "");
        assertEquals("Please enter your email / username.", error(login, R.id.login_1_editText_ticket_username));
        logIn(login, "alice", "");
        assertEquals("Please enter your password.", error(login, R.id.login_1_editText_ticket_password));

        logIn(login, "alice", "Wrong1234");
        // A wrong password and an unknown account are both refused by the server in a dialog.
        answerDialog("Please enter the correct password.", R.id.dialog_button_positive);
        logIn(login, "nobody", "Password1");
        assertEquals("The account does not exist.", dialogText(R.id.dialog_message));
        // None of these attempts started a next screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithoutRememberMeKeepsNoPassword() {
        Login login = openLogin();
        logIn(login, "alice", "Password1");
        follow(login, TwoFA_Authentication.class);
        // Without remember-me nothing is stored under CUSTOMER_PASSWORD.
        assertNull(preference.getString("CUSTOMER_PASSWORD"));
    }
}
