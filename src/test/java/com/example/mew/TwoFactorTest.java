package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TwoFactorTest extends AppTestBase {

    /** The current code of an authenticator app holding the base32 secret (RFC 6238). */
    private static String totp(String secret) throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : secret.toCharArray()) {
            buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((bits += 5) >= 8) key.write(buffer >> (bits -= 8));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        int o = h[19] & 15;
        return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
    }

    private static String id(JSONObject login) throws Exception {
        return login.getJSONObject("data").getString("id");
    }

    private static void enableEmail(JSONObject login) throws Exception {
        post("api/twofa/email/generate", login.getString("token"));
        post("api/twofa/email/enable", login.getString("token"), "secret_code", server.lastEmailCode(id(login)));
    }

    private static String enableGoogle(JSONObject login) throws Exception {
        String secret = post("api/twofa/google/generate", login.getString("token")).getJSONObject("data").getString("2fa_code");
        post("api/twofa/google/enable", login.getString("token"), "google_secret_code", totp(secret));
        return secret;
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static Login login(JSONObject account, boolean rememberMe) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((android.widget.CheckBox) login.findViewById(R.id.saveLoginCheckBox)).setChecked(rememberMe);
        logIn(login, account);
        return login;
    }

    /** Opens the Profile tab of the home screen and waits for its 2FA switches. */
    private static MainActivity profile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_profile);
        waitUntil(() -> main.findViewById(R.id.main_layout) != null && main.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
        return main;
    }

    private static SwitchCompat toggle(Activity a, int id) {
        SwitchCompat s = a.findViewById(id);
        s.performClick();
        return s;
    }

    @Test
    public void emailTwoFactorIsSetUpAtTheFirstLogin() throws Exception {
        JSONObject account = signUp("OK100");
        TwoFA_Authentication start = follow(login(account, false), TwoFA_Authentication.class);
        waitUntil(() -> ((TextView) start.findViewById(R.id.btn_auth_label)).getText().toString()
                .equals("Enable 2FA authentication via Email"));
        start.findViewById(R.id.btn_authentication).performClick();
        assertEquals("We have sent the authentication code to your email", dialogText(R.id.dialog_message));
        press(R.id.dialog_button_positive);

        TwoFA_Verification verification = follow(start, TwoFA_Verification.class);
        verification.findViewById(R.id.btn_TwoFA_ver_Continue).performClick();
        assertEquals("Please enter secret code", ((EditText) verification.findViewById(R.id.enable_code)).getError().toString());
        type(verification, R.id.enable_code, server.lastEmailCode(id(account)));
        verification.findViewById(R.id.btn_TwoFA_ver_Continue).performClick();

        TwoFA_finish_enabled finish = follow(verification, TwoFA_finish_enabled.class);
        finish.findViewById(R.id.finish_twofa_btn_proceed).performClick();
        follow(finish, MainActivity.class);
        assertEquals("1", post("api/customer/auth/status", account.getString("token"))
                .getJSONObject("data").getString("two_factor_auth_email_verified"));
    }

    @Test
    public void googleTwoFactorIsSetUpFromTheProfileWithTheQrCodeOfTheSecret() throws Exception {
        JSONObject account = signUp("OK101");
        enableEmail(account);
        MainActivity main = profile();
        toggle(main, R.id.ga_switch);

        TwoFA_GoogleAuth_QR qr = follow(main, TwoFA_GoogleAuth_QR.class);
        ImageView image = qr.findViewById(R.id.GA_image_qrcode);
        Drawable placeholder = image.getDrawable();
        // the QR code drawn from the server's SVG replaces the placeholder, and the key is shown
        waitUntil(() -> image.getDrawable() != null && image.getDrawable() != placeholder);
        String secret = ((TextView) qr.findViewById(R.id.GA_Enabled_code)).getText().toString();
        qr.findViewById(R.id.btn_Enabled_GA).performClick();

        TwoFA_GoogleAuth_enabledScreen enable = follow(qr, TwoFA_GoogleAuth_enabledScreen.class);
        type(enable, R.id.edit_Enabled_GA, "000000".equals(totp(secret)) ? "111111" : "000000");
        enable.findViewById(R.id.btn_Enabled_GA).performClick();
        assertEquals("Invalid Google Authenticator code...", dialogText(R.id.dialog_message));
        press(R.id.dialog_button_negative);
        type(enable, R.id.edit_Enabled_GA, totp(secret));
        enable.findViewById(R.id.btn_Enabled_GA).performClick();

        TwoFA_finish_enabled finish = follow(enable, TwoFA_finish_enabled.class);
        assertEquals("Your 2FA Google Authentication is verified!", ((TextView) finish.findViewById(R.id.twoFA_finish_intro)).getText().toString());
        finish.findViewById(R.id.finish_twofa_btn_proceed).performClick();
        follow(finish, MainActivity.class);
    }

    @Test
    public void twoFaMainSetsUpEmailAuthenticationForAScreenThatNeedsIt() throws Exception {
        JSONObject account = signUp("OK102");
        preference.putString("last_activity", "Profile");
        TwoFA_main intro = Robolectric.buildActivity(TwoFA_main.class,
                new android.content.Intent().putExtra("TwoFA_code_mode", "email")).setup().get();
        intro.findViewById(R.id.btn_twofa_auth_continue).performClick();

        TwoFA_EmailAuth_enabledScreen enable = follow(intro, TwoFA_EmailAuth_enabledScreen.class);
        enable.findViewById(R.id.btn_enabled_email).performClick();
        assertEquals("Please enter secret code.", ((EditText) enable.findViewById(R.id.Edit_enabled_email)).getError().toString());
        String id = id(account);
        waitUntil(() -> server.lastEmailCode(id) != null);
        type(enable, R.id.Edit_enabled_email, server.lastEmailCode(id));
        enable.findViewById(R.id.btn_enabled_email).performClick();

        TwoFA_finish_enabled finish = follow(enable, TwoFA_finish_enabled.class);
        finish.findViewById(R.id.finish_twofa_btn_proceed).performClick();
        follow(finish, MainActivity.class);
    }

    @Test
    public void loginAsksForTheEmailCodeOrTheGoogleCodeWhichIsRememberedForAWeek() throws Exception {
        JSONObject emailUser = signUp("OK103");
        enableEmail(emailUser);
        Login login = login(emailUser, false);
        TwoFA_code_Validation validation = follow(login, TwoFA_code_Validation.class);
        assertEquals("2FA Verification code has been sent to your email", dialogText(R.id.dialog_message));
        press(R.id.dialog_button_negative);
        String code = server.lastEmailCode(id(emailUser));
        type(validation, R.id.valid_enable_code, code.equals("000000") ? "111111" : "000000");
        validation.findViewById(R.id.valid_btn_TwoFA_ver_Continue).performClick();
        assertEquals("Invalid authentication code.", dialogText(R.id.dialog_message));
        assertEquals("", ((EditText) validation.findViewById(R.id.valid_enable_code)).getText().toString());
        press(R.id.dialog_button_negative);
        type(validation, R.id.valid_enable_code, code);
        validation.findViewById(R.id.valid_btn_TwoFA_ver_Continue).performClick();
        follow(validation, MainActivity.class);

        JSONObject googleUser = signUp("OK104");
        String secret = enableGoogle(googleUser);
        Login login2 = login(googleUser, true);
        TwoFA_code_Validation google = follow(login2, TwoFA_code_Validation.class);
        assertEquals("2FA Google Authentication", ((TextView) google.findViewById(R.id.valid_twofa_main_title)).getText().toString());
        type(google, R.id.valid_enable_code, totp(secret));
        google.findViewById(R.id.valid_btn_TwoFA_ver_Continue).performClick();
        assertEquals("2FA code has been verified succesfully!", dialogText(R.id.dialog_message));
        press(R.id.dialog_button_positive);
        follow(google, MainActivity.class);
        // the next login within the week skips the code
        follow(follow(login(googleUser, true), TwoFA_code_Validation.class), MainActivity.class);
    }

    @Test
    public void profileDisablesEachMethodButNotBoth() throws Exception {
        JSONObject account = signUp("OK105");
        enableEmail(account);
        String secret = enableGoogle(account);
        MainActivity main = profile();
        toggle(main, R.id.ga_switch);
        TwoFA_GoogleAuth_disabledScreen google = follow(main, TwoFA_GoogleAuth_disabledScreen.class);
        type(google, R.id.edit_disabled_GA, totp(secret));
        google.findViewById(R.id.btn_Enabled_GA).performClick();
        assertEquals("Google Authenticator has been disabled.", dialogText(R.id.dialog_message));
        press(R.id.dialog_button_positive);
        follow(google, MainActivity.class);

        secret = enableGoogle(account);
        main = profile();
        toggle(main, R.id.Email_switch);
        TwoFA_EmailAuth_disabledScreen email = follow(main, TwoFA_EmailAuth_disabledScreen.class);
        assertEquals("We have sent the authentication code to your email", dialogText(R.id.dialog_message));
        press(R.id.dialog_button_positive);
        type(email, R.id.edit_disabled_email, server.lastEmailCode(id(account)));
        email.findViewById(R.id.btn_Enabled_email).performClick();
        assertEquals("Email authentication has been disabled.", dialogText(R.id.dialog_message));
        press(R.id.dialog_button_positive);
        follow(email, MainActivity.class);

        MainActivity last = profile();
        while (shadowOf(last).getNextStartedActivity() != null) continue; // screens started earlier
        SwitchCompat ga = toggle(last, R.id.ga_switch);
        assertEquals("You cannot disable both email and google authentication", dialogText(R.id.dialog_message));
        assertTrue(ga.isChecked());
        assertEquals(null, shadowOf(last).getNextStartedActivity()); // stays on the profile
        assertEquals("1", post("api/customer/auth/status", account.getString("token"))
                .getJSONObject("data").getString("two_factor_auth_authy_verified"));
    }
}
