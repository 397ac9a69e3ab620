/*
 * Tests the profile tab and the screens it opens: settings, password change, logout, and account
 * deletion with its second-factor step. Each test signs up or logs in over HTTP, opens the home
 * screen and switches to the profile tab. It then compares what the screens show with what the
 * server returns through post. Several tests replace the stored access code or log out mid-flow to
 * check that a refused session leaves the current screen open.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.example.mew.TwoFA.TwoFA_main;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Jobs 18 (profile, settings, password, logout) and 19 (delete account). */
public class ProfileTest extends AppTestBase {

    @Test
    public void profileShowsTheDataAndSettingsUpdateTheServer() throws Exception {
        JSONObject account = signUp(null);
        String user = username(account), token = account.getString("token");
        MainActivity main = openHome();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_profile);
        // Running the pending fragment transaction attaches the profile view at once, so the
        // logout button can be looked up and checked.
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(main.findViewById(R.id.btn_logout).isShown()); // under the shimmer until the profile is loaded
        showProfileTab(main);
        waitText(main, R.id.profile_email, user + "@example.com");
        // The referral code is MEW followed by five digits, and the link must end with that same
        // code.
        waitUntil(() -> text(main, R.id.profile_referral_code).matches("MEW\\d{5}"));
        assertTrue(text(main, R.id.profile_referral_link).endsWith("referral_code=" + text(main, R.id.profile_referral_code)));

        click(main, R.id.btn_update_profile);
        Profile_settings settings = follow(main, Profile_settings.class);
        waitText(settings, R.id.settings_email, user + "@example.com");
        // Until a field changes, only the disabled submit button is shown; typing swaps in the
        // enabled one.
        assertTrue(shown(settings, R.id.btn_Disabled_submitUpdate));
        type(settings, R.id.settings_email, "new" + user + "@example.com");
        type(settings, R.id.settings_phoneNumber, "+60 1234567");
        assertTrue(shown(settings, R.id.btn_submitUpdate));
        click(settings, R.id.btn_submitUpdate);
        answerDialog("Are you sure you want to save changes?", R.id.dialog_button_positive);
        answerDialog("Profile updated successfully.", R.id.dialog_button_positive);
        // After the success dialog the settings screen opens again and loads the saved phone
        // number.
        Profile_settings again = follow(settings, Profile_settings.class);
        waitText(again, R.id.settings_phoneNumber, "+60 1234567");
        // The email and contact number stored on the server confirm the update, not just the
        // screen.
        JSONObject data = post("api/customer/profile/data", token, "customer_id", preference.getString("CUSTOMER_ID"))
                .getJSONObject("data");
        assertEquals("new" + user + "@example.com", data.getString("email"));
        assertEquals("+60 1234567", data.getString("contact_no"));
    }

    @Test
    public void settingsRejectAnInvalidOrTakenEmail() throws Exception {
        signUp(null);
        MainActivity main = showProfileTab(openHome());
        click(main, R.id.btn_update_profile);
        Profile_settings settings = follow(main, Profile_settings.class);
        waitUntil(() -> text(settings, R.id.settings_email).contains("@"));
        type(settings, R.id.settings_email, "not-an-email");
        click(settings, R.id.btn_submitUpdate);
        answerDialog("Are you sure you want to save changes?", R.id.dialog_button_positive);
        // The email format is checked only after the save is confirmed, and the error shows on the
        // field.
        assertEquals("Please input a valid email", error(settings, R.id.settings_email));
        type(settings, R.id.settings_email, "alice@example.com");
        click(settings, R.id.btn_submitUpdate);
        answerDialog("Are you sure you want to save changes?", R.id.dialog_button_positive);
        // A well-formed email already held by another account is refused by the server in a
        // dialog.
        answerDialog("The email has already been taken.", R.id.dialog_button_positive);
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        String user = username(signUp(null));
        MainActivity main = showProfileTab(openHome());
        click(main, R.id.btn_resetPassword);
        Reset_Password reset = follow(main, Reset_Password.class);
        type(reset, R.id.edit_oldPassword, "Password1");
        type(reset, R.id.edit_NewPassword, "password");
        type(reset, R.id.edit_Retype_NewPassword, "password");
        click(reset, R.id.btn_Submit_changePassword);
        // The new password lacks a number and an uppercase letter, so the format rule fails.
        assertEquals("Minimum of 8 Characters, must have at least 1 number and 1 uppercase letter.", error(reset, R.id.edit_NewPassword));
        type(reset, R.id.edit_NewPassword, "Password1");
        click(reset, R.id.btn_Submit_changePassword);
        // Password1 passes the format rule but equals the old password, so the screen asks for a
        // new one.
        assertEquals("Please enter new password", error(reset, R.id.edit_NewPassword));
        type(reset, R.id.edit_oldPassword, "Wrong1234");
        type(reset, R.id.edit_NewPassword, "Password2");
        type(reset, R.id.edit_Retype_NewPassword, "Password2");
        click(reset, R.id.btn_Submit_changePassword);
        // With matching new passwords, a wrong old password is refused in a dialog.
        answerDialog("Please enter your correct old Password", R.id.dialog_button_positive);
        type(reset, R.id.edit_Retype_NewPassword, "Password3");
        type(reset, R.id.edit_oldPassword, "Password1");
        click(reset, R.id.btn_Submit_changePassword);
        // With the correct old password, a retype that differs gives the confirmation dialog.
        answerDialog("The password confirmation does not match.", R.id.dialog_button_positive);

        type(reset, R.id.edit_Retype_NewPassword, "Password2");
        click(reset, R.id.btn_Submit_changePassword);
        answerDialog("Password changed successfully.", R.id.dialog_button_positive);
        follow(reset, MainActivity.class);
        // After the change the old password is refused with error code ED11, and the new one logs
        // in.
        assertEquals("ED11", post("api/auth/login", null, "username", user, "password", "Password1").getString("error_code"));
        assertEquals("success", post("api/auth/login", null, "username", user, "password", "Password2").getString("status"));
    }

    @Test
    public void logoutGoesBackToLoginAndTheNextAccountSeesItsOwnProfile() throws Exception {
        String token = logInOverHttp("alice").getString("token");
        MainActivity main = showProfileTab(openHome());
        waitText(main, R.id.profile_email, "alice@example.com");
        click(main, R.id.btn_logout);
        answerDialog("Are you sure you want to logout?", R.id.dialog_button_positive);
        follow(main, Login.class);
        // Logout sets the stored access code to an empty string, and the server then refuses the
        // old token.
        assertEquals("", preference.getString("ACCESS_CODE"));
        assertEquals("Unauthenticated.", post("api/customer/profile/data", token).getString("message"));

        logInOverHttp("carol");
        MainActivity carol = showProfileTab(openHome());
        waitText(carol, R.id.profile_email, "carol@example.com");
        assertEquals("Carol Ng", text(carol, R.id.profile_name));
        // The wallet address is read from the server for the second account so the screen's value
        // can be compared with it.
        String wallet = post("api/customer/profile/data", preference.getString("ACCESS_CODE"), "customer_id", preference.getString("CUSTOMER_ID"))
                .getJSONObject("data").getString("wallet_address");
        assertEquals(wallet, text(carol, R.id.profile_wallet_address));
    }

    /** From the profile tab to the delete confirmation dialog, answered with Proceed. */
    private Delete_Account deleteAndProceed() {
        MainActivity main = showProfileTab(openHome());
        click(main, R.id.btn_delete_account);
        Delete_Account delete = follow(main, Delete_Account.class);
        click(delete, R.id.Delete_CheckBox);
        // Ticking the checkbox brings up the enabled delete button.
        assertTrue(shown(delete, R.id.btn_enabled_delete));
        click(delete, R.id.btn_enabled_delete);
        answerDialog("Are you sure you want to delete your account?", R.id.dialog_button_positive);
        return delete;
    }

    @Test
    public void deleteAccountWithAnEmailCodeThenLoginFails() throws Exception {
        JSONObject account = signUp(null);
        String user = username(account);
        enableEmailTwoFactor(account);
        Delete_Account_Confirmation confirm = follow(deleteAndProceed(), Delete_Account_Confirmation.class);
        // The confirmation screen opens with a dialog saying a code was emailed, which the
        // negative button dismisses.
        answerDialog("2FA Verification code has been sent to your email", R.id.dialog_button_negative);
        assertEquals("2FA Email Authentication", text(confirm, R.id.delete_valid_twofa_main_title));
        type(confirm, R.id.delete_TwoFA_code, "000000");
        click(confirm, R.id.delete_btn_Continue);
        answerDialog("Invalid authentication code.", R.id.dialog_button_negative);
        // lastEmailCode gives the code the server sent to this account, which the confirmation
        // accepts.
        type(confirm, R.id.delete_TwoFA_code, server.lastEmailCode(user));
        click(confirm, R.id.delete_btn_Continue);
        Delete_Account_Complete complete = follow(confirm, Delete_Account_Complete.class);
        click(complete, R.id.btn_Finish_deletion);
        Login login = follow(complete, Login.class);
        logIn(login, user, "Password1");
        // After deletion, the same login is refused as an account that does not exist.
        answerDialog("The account does not exist.", R.id.dialog_button_positive);
    }

    @Test
    public void deleteAccountAsksForTheSecondFactorTheAccountHas() throws Exception {
        signUp(null); // no 2FA yet: it is set up first
        // With no second factor, proceeding leads to the two-factor setup screen and records
        // PROFILE under last_activity.
        assertEquals(TwoFA_main.class.getName(), nextScreen(deleteAndProceed()).getComponent().getClassName());
        assertEquals("PROFILE", preference.getString("last_activity"));

        JSONObject account = signUp(null); // email and Google: the Google code is asked for
        enableEmailTwoFactor(account);
        enableGoogleTwoFactor(account);
        // With both email and Google on, the Google code is asked for, and a wrong one gets the
        // Google-specific error.
        Delete_Account_Confirmation confirm = follow(deleteAndProceed(), Delete_Account_Confirmation.class);
        assertEquals("2FA Google Authentication", text(confirm, R.id.delete_valid_twofa_main_title));
        type(confirm, R.id.delete_TwoFA_code, "000000");
        click(confirm, R.id.delete_btn_Continue);
        answerDialog("Invalid Google Authenticator code.", R.id.dialog_button_negative);
    }

    @Test
    public void deleteAccountAsksForTheGoogleCodeWhenOnlyGoogleIsOn() throws Exception {
        enableGoogleTwoFactor(signUp(null));
        Delete_Account_Confirmation confirm = follow(deleteAndProceed(), Delete_Account_Confirmation.class);
        assertEquals("2FA Google Authentication", text(confirm, R.id.delete_valid_twofa_main_title));
    }

    @Test
    public void anExpiredSessionOnChangePasswordAndDeleteAccountLeavesTheScreenOpen() throws Exception {
        JSONObject account = signUp(null);
        enableEmailTwoFactor(account);
        MainActivity main = showProfileTab(openHome());
        click(main, R.id.btn_resetPassword);
        Reset_Password reset = follow(main, Reset_Password.class);
        // Replacing the access code after the screen has opened makes the password request fail on
        // the server.
        preference.putString("ACCESS_CODE", "expired");
        type(reset, R.id.edit_oldPassword, "Password1");
        type(reset, R.id.edit_NewPassword, "Password2");
        type(reset, R.id.edit_Retype_NewPassword, "Password2");
        click(reset, R.id.btn_Submit_changePassword);
        waitProgressHidden();
        assertFalse(reset.isFinishing());

        // The real token is restored so the delete screens can open, then replaced again before
        // the confirmation screen is built, so its email code request also fails.
        preference.putString("ACCESS_CODE", account.getString("token"));
        Delete_Account delete = deleteAndProceed();
        preference.putString("ACCESS_CODE", "expired");
        Delete_Account_Confirmation confirm = follow(delete, Delete_Account_Confirmation.class);
        waitProgressHidden(); // the email code request
        type(confirm, R.id.delete_TwoFA_code, "000000");
        click(confirm, R.id.delete_btn_Continue);
        waitProgressHidden();
        // Neither failed request closes its screen.
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void leavingTheProfileTabBeforeItsDataArriveKeepsThem() throws Exception {
        String user = username(signUp(null));
        MainActivity main = openHome();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation_view);
        tabs.setSelectedItemId(R.id.bottom_navigation_item_profile);
        main.getSupportFragmentManager().executePendingTransactions();
        // The switch back to home happens before the profile reply arrives, yet the email must
        // still be saved under get_email.
        tabs.setSelectedItemId(R.id.bottom_navigation_item_home);
        main.getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> !preference.getString("get_email", "").isEmpty());
        assertEquals(user + "@example.com", preference.getString("get_email"));
    }

    @Test
    public void settingsOpenAfterTheSessionHasEndedAndTakeAPhotoWithoutAFilePath() throws Exception {
        JSONObject account = signUp(null);
        MainActivity main = showProfileTab(openHome());
        click(main, R.id.btn_update_profile);
        // Logging out before the settings intent is followed means that screen loads on an ended
        // session.
        post("api/auth/logout", account.getString("token"));
        Profile_settings expired = follow(main, Profile_settings.class);
        waitProgressHidden();
        type(expired, R.id.settings_email, "new@example.com");
        // Even then, editing a field enables the submit button.
        assertTrue(shown(expired, R.id.btn_submitUpdate));

        JSONObject login = logInOverHttp(username(account));
        Profile_settings settings = Robolectric.buildActivity(Profile_settings.class).setup().get();
        waitUntil(() -> text(settings, R.id.settings_email).contains("@"));
        // The storage permission is granted before the tap, and the tap is then expected to start
        // an activity for result.
        Shadows.shadowOf(settings.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(settings, R.id.btn_Upload_photo);
        Intent pick = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://com.example.photos/picked/1"); // a provider with no file path
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // The content resolver is given PNG bytes for the URI, so the screen can read the picture
        // through a stream.
        Shadows.shadowOf(settings.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
        Shadows.shadowOf(settings).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(shown(settings, R.id.btn_submitUpdate));
        click(settings, R.id.btn_submitUpdate);
        answerDialog("Are you sure you want to save changes?", R.id.dialog_button_positive);
        answerDialog("Profile updated successfully.", R.id.dialog_button_positive);
        // The saved profile image name must end in _1.png.
        assertTrue(post("api/customer/profile/data", login.getString("token"), "customer_id", customerId(account))
                .getJSONObject("data").getString("image_profile").endsWith("_1.png"));
    }
}
