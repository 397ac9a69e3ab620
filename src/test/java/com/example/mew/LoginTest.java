package com.example.mew;

import static com.example.mew.CreateAccountTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;
import com.example.mew.TwoFA.TwoFA_Authentication;
import com.example.mew.TwoFA.TwoFA_code_Validation;
import com.example.mew.api.ApiClient;
import com.example.mew.api.ApiInterface;
import com.example.mew.kyc.Kyc_pending_user;
import com.example.mew.kyc.Kyc_rejected_user;
import okhttp3.RequestBody;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {
    /** Follows to Login and takes its permission request (camera, storage) off the started screens. */
    public static Login followToLogin(Activity from) {
        Login login = follow(from, Login.class);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(login).getNextStartedActivity().getAction());
        return login;
    }

    private Login openLogin() {
        preference.putBoolean("ONBOARD_STATUS", true);
        return followToLogin(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    /** Registers and verifies an account over HTTP, then logs in: returns the login reply. */
    public static JSONObject newVerifiedAccount(String user) throws Exception {
        ApiInterface open = ApiClient.INSTANCE.getAuthClient("key", "1").create(ApiInterface.class);
        open.register_account(user, user + "@example.com", "Secret123", "Secret123", 2, "").execute();
        open.Email_verification(user, "Secret123").execute();
        return new JSONObject(open.Login(user, "Secret123", "").execute().body().string());
    }

    @Test
    public void loginRoutesByKycAndTwoFactorStatus() {
        Login login = openLogin();
        CreateAccountTest.logIn(login, "bob@example.com", "Password1");
        Intent next = nextScreen(login);
        assertEquals("google", next.getStringExtra("TwoFA_code_mode"));
        assertEquals(TwoFA_code_Validation.class, Robolectric.buildActivity(TwoFA_code_Validation.class, next).setup().get().getClass());

        login = openLogin();
        CreateAccountTest.logIn(login, "carol", "Password1");
        Kyc_rejected_user rejected = follow(login, Kyc_rejected_user.class);
        assertEquals("Reason: The ID photo is unreadable. Please submit again.",
                ((TextView) rejected.findViewById(R.id.txt_reason)).getText().toString());

        login = openLogin();
        ((CheckBox) login.findViewById(R.id.saveLoginCheckBox)).setChecked(true);
        CreateAccountTest.logIn(login, "alice", "Password1");
        follow(login, TwoFA_Authentication.class);
        assertEquals("1", preference.getString("CUSTOMER_ID"));
        assertEquals("1", preference.getString("kyc_status"));
        assertEquals("alice", preference.getString("CUSTOMER_USERNAME"));
        assertTrue(preference.getString("CUSTOMER_REMEMBER_DAYS").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void submittedKycWaitsOnThePendingScreen() throws Exception {
        JSONObject account = signUp("P1234567");
        Login login = openLogin();
        logIn(login, account);
        follow(login, Kyc_pending_user.class);
    }

    @Test
    public void emptyFieldsAndRefusedLoginsStayOnLogin() {
        Login login = openLogin();
        CreateAccountTest.logIn(login, "", "");
        assertEquals("Please enter your email / username.", error(login, R.id.login_1_editText_ticket_username));
        CreateAccountTest.logIn(login, "alice", "");
        assertEquals("Please enter your password.", error(login, R.id.login_1_editText_ticket_password));

        CreateAccountTest.logIn(login, "alice", "Wrong1234");
        assertEquals("Please enter the correct password.", dialogText(R.id.dialog_message));
        CreateAccountTest.clickDialog(R.id.dialog_button_positive);
        CreateAccountTest.logIn(login, "nobody", "Password1");
        assertEquals("The account does not exist.", dialogText(R.id.dialog_message));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
