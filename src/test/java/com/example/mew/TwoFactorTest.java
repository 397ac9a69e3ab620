/*
 * End-to-end tests of the two-factor flows against the base class's test server. They cover
 * enabling email or google codes at first login or from the profile tab, asking for a code at
 * later logins, disabling one method, and what happens when the session ends partway through a
 * flow. Each account comes from signUp with its own tag. Codes are read back with
 * server.lastEmailCode or computed with totp from the secret shown on screen. Each step follows
 * the activity the previous step started, and results are confirmed both in the UI and by posting
 * to the auth status endpoint with the account token.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import androidx.appcompat.widget.SwitchCompat;
import com.example.mew.TwoFA.TwoFA_Authentication;
import com.example.mew.TwoFA.TwoFA_EmailAuth_disabledScreen;
import com.example.mew.TwoFA.TwoFA_EmailAuth_enabledScreen;
import com.example.mew.TwoFA.TwoFA_GoogleAuth_QR;
import com.example.mew.TwoFA.TwoFA_GoogleAuth_disabledScreen;
import com.example.mew.TwoFA.TwoFA_GoogleAuth_enabledScreen;
import com.example.mew.TwoFA.TwoFA_Verification;
import com.example.mew.TwoFA.TwoFA_code_Validation;
import com.example.mew.TwoFA.TwoFA_finish_enabled;
import com.example.mew.TwoFA.TwoFA_main;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TwoFactorTest extends AppTestBase {

    /**
     * Starts Login, sets the remember-me checkbox before logging in with the account's username
     * and the fixed test password, and returns the Login activity so the caller can follow the
     * screen it starts.
     */
    private static Login login(JSONObject account, boolean rememberMe) throws Exception {
        Login login = startLogin();
        ((android.widget.CheckBox) login.findViewById(R.id.saveLoginCheckBox)).setChecked(rememberMe);
        logIn(login, username(account), "Password1");
        return login;
    }

    @Test
    public void emailTwoFactorIsSetUpAtTheFirstLogin() throws Exception {
        JSONObject account = signUp("OK100");
        // A fresh account has no two-factor yet, so login leads to TwoFA_Authentication; waiting
        // for the label ensures the status reply has arrived before the button is clicked.
        TwoFA_Authentication start = follow(login(account, false), TwoFA_Authentication.class);
        waitUntil(() -> text(start, R.id.btn_auth_label)
                .equals("Enable 2FA authentication via Email"));
        click(start, R.id.btn_authentication);
        answerDialog("We have sent the authentication code to your email", R.id.dialog_button_positive);

        TwoFA_Verification verification = follow(start, TwoFA_Verification.class);
        // The first click has an empty field, to check the validation error before the real code
        // is typed.
        click(verification, R.id.btn_TwoFA_ver_Continue);
        assertEquals("Please enter secret code", error(verification, R.id.enable_code));
        // The code is the one the test server recorded as emailed to this customer.
        type(verification, R.id.enable_code, server.lastEmailCode(customerId(account)));
        click(verification, R.id.btn_TwoFA_ver_Continue);

        TwoFA_finish_enabled finish = follow(verification, TwoFA_finish_enabled.class);
        assertEquals("Your 2FA Email Authentication is verified!", text(finish, R.id.twoFA_finish_intro));
        click(finish, R.id.finish_twofa_btn_proceed);
        follow(finish, MainActivity.class);
        // Server-side check that email verification is now recorded for the account.
        assertEquals("1", post("api/customer/auth/status", account.getString("token"))
                .getJSONObject("data").getString("two_factor_auth_email_verified"));
    }

    @Test
    public void googleTwoFactorIsSetUpFromTheProfileWithTheQrCodeOfTheSecret() throws Exception {
        JSONObject account = signUp("OK101");
        // Email 2FA is enabled first; tapping the profile google switch then starts google setup.
        enableEmailTwoFactor(account);
        MainActivity main = showProfileTab(openHome());
        click(main, R.id.ga_switch);

        TwoFA_GoogleAuth_QR qr = follow(main, TwoFA_GoogleAuth_QR.class);
        ImageView image = qr.findViewById(R.id.GA_image_qrcode);
        // Keeps the placeholder drawable so the wait below can tell when the QR image has replaced
        // it.
        Drawable placeholder = image.getDrawable();
        // the QR code drawn from the server's SVG replaces the placeholder, and the key is shown
        waitUntil(() -> image.getDrawable() != null && image.getDrawable() != placeholder);
        String secret = text(qr, R.id.GA_Enabled_code);
        click(qr, R.id.btn_Enabled_GA);

        TwoFA_GoogleAuth_enabledScreen enable = follow(qr, TwoFA_GoogleAuth_enabledScreen.class);
        // Types a code that cannot be right: whichever of two fixed codes differs from the current
        // TOTP. If totp gives "000000", "111111" is typed.
        type(enable, R.id.edit_Enabled_GA, "000000".equals(totp(secret)) ? "111111" : "000000");
        click(enable, R.id.btn_Enabled_GA);
        // The negative button closes the invalid-code dialog and leaves the screen open for a
        // retry.
        answerDialog("Invalid Google Authenticator code...", R.id.dialog_button_negative);
        type(enable, R.id.edit_Enabled_GA, totp(secret));
        click(enable, R.id.btn_Enabled_GA);

        TwoFA_finish_enabled finish = follow(enable, TwoFA_finish_enabled.class);
        assertEquals("Your 2FA Google Authentication is verified!", text(finish, R.id.twoFA_finish_intro));
        click(finish, R.id.finish_twofa_btn_proceed);
        follow(finish, MainActivity.class);
    }

    @Test
    public void twoFaMainSetsUpEmailAuthenticationForAScreenThatNeedsIt() throws Exception {
        JSONObject account = signUp("OK102");
        // last_activity is set to Profile before TwoFA_main is built with an explicit email code
        // mode.
        preference.putString("last_activity", "Profile");
        TwoFA_main intro = Robolectric.buildActivity(TwoFA_main.class,
                new android.content.Intent().putExtra("TwoFA_code_mode", "email")).setup().get();
        click(intro, R.id.btn_twofa_auth_continue);

        TwoFA_EmailAuth_enabledScreen enable = follow(intro, TwoFA_EmailAuth_enabledScreen.class);
        click(enable, R.id.btn_enabled_email);
        // An empty field gives this error; note that this screen's message ends with a period.
        assertEquals("Please enter secret code.", error(enable, R.id.Edit_enabled_email));
        String id = customerId(account);
        // The email is sent after the screen opens, so the test waits until the server has a code
        // for this customer.
        waitUntil(() -> server.lastEmailCode(id) != null);
        type(enable, R.id.Edit_enabled_email, server.lastEmailCode(id));
        click(enable, R.id.btn_enabled_email);

        TwoFA_finish_enabled finish = follow(enable, TwoFA_finish_enabled.class);
        click(finish, R.id.finish_twofa_btn_proceed);
        follow(finish, MainActivity.class);
    }

    @Test
    public void loginAsksForTheEmailCodeOrTheGoogleCodeWhichIsRememberedForAWeek() throws Exception {
        JSONObject emailUser = signUp("OK103");
        enableEmailTwoFactor(emailUser);
        Login login = login(emailUser, false);
        TwoFA_code_Validation validation = follow(login, TwoFA_code_Validation.class);
        // Dismisses the notice that a login code was emailed before any code is typed.
        answerDialog("2FA Verification code has been sent to your email", R.id.dialog_button_negative);
        assertEquals("2FA Email Authentication", text(validation, R.id.valid_twofa_main_title));
        String code = server.lastEmailCode(customerId(emailUser));
        // The same wrong-code trick as above, this time against the emailed code.
        type(validation, R.id.valid_enable_code, code.equals("000000") ? "111111" : "000000");
        click(validation, R.id.valid_btn_TwoFA_ver_Continue);
        assertEquals("Invalid authentication code.", dialogText(R.id.dialog_message));
        // After a wrong code, the input field is cleared.
        assertEquals("", text(validation, R.id.valid_enable_code));
        clickDialog(R.id.dialog_button_negative);
        type(validation, R.id.valid_enable_code, code);
        click(validation, R.id.valid_btn_TwoFA_ver_Continue);
        follow(validation, MainActivity.class);

        JSONObject googleUser = signUp("OK104");
        String secret = enableGoogleTwoFactor(googleUser);
        // Remember-me is on for this login, which the final line relies on.
        Login login2 = login(googleUser, true);
        TwoFA_code_Validation google = follow(login2, TwoFA_code_Validation.class);
        assertEquals("2FA Google Authentication", text(google, R.id.valid_twofa_main_title));
        type(google, R.id.valid_enable_code, totp(secret));
        click(google, R.id.valid_btn_TwoFA_ver_Continue);
        answerDialog("2FA code has been verified succesfully!", R.id.dialog_button_positive);
        follow(google, MainActivity.class);
        // the next login within the week skips the code
        follow(follow(login(googleUser, true), TwoFA_code_Validation.class), MainActivity.class);
    }

    @Test
    public void profileDisablesEachMethodButNotBoth() throws Exception {
        JSONObject account = signUp("OK105");
        enableEmailTwoFactor(account);
        String secret = enableGoogleTwoFactor(account);
        MainActivity main = showProfileTab(openHome());
        // With both methods enabled, the google switch opens the disable screen, which asks for a
        // current TOTP.
        click(main, R.id.ga_switch);
        TwoFA_GoogleAuth_disabledScreen google = follow(main, TwoFA_GoogleAuth_disabledScreen.class);
        type(google, R.id.edit_disabled_GA, totp(secret));
        click(google, R.id.btn_Enabled_GA);
        answerDialog("Google Authenticator has been disabled.", R.id.dialog_button_positive);
        follow(google, MainActivity.class);

        // Google is enabled again so that disabling email leaves google as the only method.
        secret = enableGoogleTwoFactor(account);
        main = showProfileTab(openHome());
        click(main, R.id.Email_switch);
        TwoFA_EmailAuth_disabledScreen email = follow(main, TwoFA_EmailAuth_disabledScreen.class);
        answerDialog("We have sent the authentication code to your email", R.id.dialog_button_positive);
        type(email, R.id.edit_disabled_email, server.lastEmailCode(customerId(account)));
        click(email, R.id.btn_Enabled_email);
        answerDialog("Email authentication has been disabled.", R.id.dialog_button_positive);
        follow(email, MainActivity.class);

        MainActivity last = showProfileTab(openHome());
        while (shadowOf(last).getNextStartedActivity() != null) continue; // screens started earlier
        // With only google left, its switch refuses to turn off: a dialog appears, the switch
        // stays checked, nothing is started, and the server still reports the google method as
        // verified.
        click(last, R.id.ga_switch);
        assertEquals("You cannot disable both email and google authentication", dialogText(R.id.dialog_message));
        assertTrue(((SwitchCompat) last.findViewById(R.id.ga_switch)).isChecked());
        assertEquals(null, shadowOf(last).getNextStartedActivity()); // stays on the profile
        assertEquals("1", post("api/customer/auth/status", account.getString("token"))
                .getJSONObject("data").getString("two_factor_auth_authy_verified"));
    }

    @Test
    public void theFirstLoginButtonWaitsForTheStatusAndTwoFaMainWithoutAModeTakesTheEmailPath() throws Exception {
        JSONObject account = signUp("OK106");
        // Takes the intent rather than following it, so the activity can be built by hand and
        // clicked between create and start.
        android.content.Intent next = nextScreen(login(account, false));
        assertEquals(TwoFA_Authentication.class.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<TwoFA_Authentication> screen =
                Robolectric.buildActivity(TwoFA_Authentication.class, next).create();
        click(screen.get(), R.id.btn_authentication); // before the status reply: nothing to do yet
        // The status request runs once the activity is started and resumed; the label then
        // changes.
        TwoFA_Authentication start = screen.start().resume().visible().get();
        waitUntil(() -> text(start, R.id.btn_auth_label).equals("Enable 2FA authentication via Email"));
        // The early click did not start anything.
        assertEquals(null, shadowOf(start).getNextStartedActivity());

        preference.putString("last_activity", "Profile");
        // No TwoFA_code_mode extra: the intro shows the email text and continuing opens email
        // setup.
        TwoFA_main intro = Robolectric.buildActivity(TwoFA_main.class).setup().get();
        assertEquals(intro.getString(R.string._2fa_main_email_intro), text(intro, R.id.two_main_intro));
        click(intro, R.id.btn_twofa_auth_continue);
        assertEquals(TwoFA_EmailAuth_enabledScreen.class.getName(), nextScreen(intro).getComponent().getClassName());
    }

    @Test
    public void theGoogleScreensStayOpenWhenTheSessionHasEnded() throws Exception {
        JSONObject account = signUp("OK107");
        enableEmailTwoFactor(account);
        MainActivity main = showProfileTab(openHome());
        click(main, R.id.ga_switch);
        TwoFA_GoogleAuth_QR qr = follow(main, TwoFA_GoogleAuth_QR.class);
        // Waits for the QR request to finish so the secret text is filled in before it is read.
        waitProgressHidden();
        String secret = text(qr, R.id.GA_Enabled_code);
        click(qr, R.id.btn_Enabled_GA);
        TwoFA_GoogleAuth_enabledScreen enable = follow(qr, TwoFA_GoogleAuth_enabledScreen.class);
        // Ends the session on the server with the stored access code, so the enable request below
        // fails.
        post("api/auth/logout", preference.getString("ACCESS_CODE"));
        type(enable, R.id.edit_Enabled_GA, totp(secret));
        click(enable, R.id.btn_Enabled_GA);
        waitProgressHidden();
        // No screen was started, so the enable screen stays open.
        assertEquals(null, shadowOf(enable).getNextStartedActivity());

        // Logs in again over HTTP to get a new session, then enables google so the disable screen
        // can be reached.
        secret = enableGoogleTwoFactor(logInOverHttp(username(account)));
        main = showProfileTab(openHome());
        click(main, R.id.ga_switch);
        TwoFA_GoogleAuth_disabledScreen disable = follow(main, TwoFA_GoogleAuth_disabledScreen.class);
        // The session ends again before the disable request, for the same check on the disable
        // screen.
        post("api/auth/logout", preference.getString("ACCESS_CODE"));
        type(disable, R.id.edit_disabled_GA, totp(secret));
        while (shadowOf(disable).getNextStartedActivity() != null) continue; // screens started earlier
        click(disable, R.id.btn_Enabled_GA);
        waitProgressHidden();
        assertEquals(null, shadowOf(disable).getNextStartedActivity());
    }
}
