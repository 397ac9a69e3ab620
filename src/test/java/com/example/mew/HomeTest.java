/*
 * Tests the home screen and its fragments against account data: balances, referral code and
 * announcement rows, the bottom tabs, each button's target screen, the two-factor switches, the
 * help links and an expired session. Most tests register a fresh account with signUp(null) before
 * opening home, while alice and bob are existing accounts logged in over HTTP where a country or a
 * Google-only setup is needed. Views that fill later are read through waitText and waitUntil. The
 * opens helper clicks a view and compares the next started intent's class with the expected
 * screen.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.TwoFA.TwoFA_EmailAuth_disabledScreen;
import com.example.mew.TwoFA.TwoFA_EmailAuth_enabledScreen;
import com.example.mew.TwoFA.TwoFA_GoogleAuth_QR;
import com.example.mew.TwoFA.TwoFA_GoogleAuth_disabledScreen;
import com.example.mew.conversion.Conversion_main;
import com.example.mew.fragment.Help;
import com.example.mew.fragment.Main;
import com.example.mew.fragment.Wallet;
import com.example.mew.staking.StakingGuide;
import com.example.mew.withdraw.Withdraw_main;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 9 (home), 10 (announcements) and 20 (help). */
public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsServerDataAndTheTabsSwitchFragments() throws Exception {
        String user = username(signUp(null));
        MainActivity main = openHome();
        // Balances are waited for instead of read at once because they appear after the screen is
        // built, and the wallet tab later shows the same 1000.00 total.
        waitText(main, R.id.textview_total_balance, "1000.00");
        waitText(main, R.id.textview_usdt_balance, "100.00");
        assertEquals(user, text(main, R.id.user_name));
        // Exactly five digits follow the prefix, as in "REF: MEW00417".
        assertTrue(text(main, R.id.Refferal_id).matches("REF: MEW\\d{5}"));
        // No EDA number bound: the bind button stands in for the EDPoints balance.
        assertTrue(shown(main, R.id.btn_bind_eda));
        assertFalse(shown(main, R.id.textview_edpoints_balance));
        // Two active announcements; the switched-off one is left out.
        RecyclerView news = main.findViewById(R.id.recycleView_home);
        // Compare alice's single row in announcementsForOtherCountriesAreLeftOut.
        waitUntil(() -> rows(news) == 2);
        assertFalse(shown(main, R.id.fragment_home_no_data));

        tab(main, R.id.bottom_navigation_item_wallet, Wallet.class);
        // A new account's wallet log holds exactly one entry, so the empty-logs text must stay
        // hidden.
        waitUntil(() -> rows(main.findViewById(R.id.recycleView_walletLedgerLogs)) == 1);
        assertEquals("1000.00", text(main, R.id.EDC_wallet_balance));
        assertFalse(shown(main, R.id.txt_wallet_Empty_logs));
        tab(main, R.id.bottom_navigation_item_profile, com.example.mew.fragment.Profile.class);
        // The expected email is the username plus "@example.com", matching the address the sign-up
        // flow uses.
        waitText(main, R.id.profile_email, user + "@example.com");
        tab(main, R.id.bottom_navigation_item_help, Help.class);
        tab(main, R.id.bottom_navigation_item_home, Main.class);
    }

    @Test
    public void everyFragmentEventOpensItsScreenOrDoesItsAction() throws Exception {
        signUp(null);
        MainActivity main = openHome();
        // buttons and screens are parallel arrays of ten entries each, and the i-th button must
        // open the i-th screen, so an entry added to one needs its partner at the same index.
        int[] buttons = {R.id.top_announcement, R.id.view_all_announcement, R.id.main_button_Deposit,
                R.id.main_button_wallet, R.id.main_button_Staking, R.id.main_button_withdraw, R.id.main_button_convension,
                R.id.btn_bind_eda, R.id.main_button_transfer, R.id.btn_transact_details};
        Class<?>[] screens = {Announcement.class, Announcement.class, Deposit_walletData.class, Wallet_main.class,
                StakingGuide.class, Withdraw_main.class, Conversion_main.class, BindEDANumberActivity.class,
                Transfer.class, Wallet_transaction_logs.class};
        // asSubclass throws ClassCastException if a listed class is not an Activity.
        for (int i = 0; i < buttons.length; i++) opens(main, buttons[i], screens[i].asSubclass(android.app.Activity.class));

        tab(main, R.id.bottom_navigation_item_wallet, Wallet.class);
        opens(main, R.id.show_all_wallet_logs, Wallet_transaction_logs.class);

        showProfileTab(main); // 2FA status loaded, switches live
        opens(main, R.id.btn_update_profile, Profile_settings.class);
        opens(main, R.id.btn_delete_account, Delete_Account.class);
        opens(main, R.id.btn_resetPassword, Reset_Password.class);
        // For a new account both switches open their enable screens, and the Google one is
        // expected to leave "PROFILE" in last_activity.
        opens(main, R.id.ga_switch, TwoFA_GoogleAuth_QR.class);
        assertEquals("PROFILE", preference.getString("last_activity"));
        opens(main, R.id.Email_switch, TwoFA_EmailAuth_enabledScreen.class);
        click(main, R.id.copy_wallet_address);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip must equal the shown address, which is 0x followed by 40 lowercase hex
        // digits.
        assertEquals(text(main, R.id.profile_wallet_address), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(text(main, R.id.profile_wallet_address).matches("0x[0-9a-f]{40}"));
        click(main, R.id.btn_logout);
        answerDialog("Are you sure you want to logout?", R.id.dialog_button_negative);
        assertTrue(main.isFinishing()); // each screen opened above took the place of the home screen
    }

    @Test
    public void switchingTwoFactorOffOpensItsScreenUnlessItIsTheLastOne() throws Exception {
        JSONObject account = signUp(null);
        // With both factors on, switching either one off opens its disable screen.
        enableEmailTwoFactor(account);
        enableGoogleTwoFactor(account);
        MainActivity main = showProfileTab(openHome());
        opens(main, R.id.ga_switch, TwoFA_GoogleAuth_disabledScreen.class);
        opens(main, R.id.Email_switch, TwoFA_EmailAuth_disabledScreen.class);

        logInOverHttp("bob"); // Google only
        MainActivity bob = showProfileTab(openHome());
        // A plain click instead of opens, because turning off bob's only factor is expected to
        // bring up a refusal dialog.
        click(bob, R.id.ga_switch);
        answerDialog("You cannot disable both email and google authentication", R.id.dialog_button_positive);
    }

    @Test
    public void announcementsListAndDetails() throws Exception {
        signUp(null);
        MainActivity main = openHome();
        // Row 0 of the home list is the welcome announcement, and its dates are shown as a
        // two-digit day, a three-letter month and a four-digit year joined by " - ".
        row(main.findViewById(R.id.recycleView_home), 0).performClick();
        Announcement_View view = follow(main, Announcement_View.class);
        assertEquals("Welcome to ME Wallet", text(view, R.id.view_announcement_title));
        assertEquals("01 - Jan - 2024", text(view, R.id.view_announcement_Startdate));
        assertEquals("31 - Dec - 2030", text(view, R.id.view_announcement_Enddate));

        click(main, R.id.view_all_announcement);
        Announcement list = follow(main, Announcement.class);
        RecyclerView rows = list.findViewById(R.id.recycleView);
        waitUntil(() -> rows(rows) == 2);
        // In the full list the Singapore meetup is the second row, index 1.
        row(rows, 1).performClick();
        view = follow(list, Announcement_View.class);
        assertEquals("Singapore meetup", text(view, R.id.view_announcement_title));
        assertEquals("Meet the team in Singapore.", text(view, R.id.view_announcement_desc));
        // Back from the detail leads to the list, and back from the list leads to home.
        click(view, R.id.btn_back_announcementView);
        list = follow(view, Announcement.class);
        click(list, R.id.btn_back);
        follow(list, MainActivity.class);
    }

    @Test
    public void announcementsForOtherCountriesAreLeftOut() throws Exception {
        logInOverHttp("alice"); // Malaysia
        MainActivity main = openHome();
        RecyclerView news = main.findViewById(R.id.recycleView_home);
        // Only one of the two announcements a new account sees is meant for alice's country, on
        // both the home list and the full list.
        waitUntil(() -> rows(news) == 1);
        click(main, R.id.view_all_announcement);
        Announcement list = follow(main, Announcement.class);
        RecyclerView rows = list.findViewById(R.id.recycleView);
        waitUntil(() -> rows(rows) == 1);
    }

    @Test
    public void announcementsOpenBeforeTheHomeScreenStoredTheCountry() throws Exception {
        signUp(null);
        // Opened straight after sign-up, without the home screen, the list still shows both rows.
        Announcement list = org.robolectric.Robolectric.buildActivity(Announcement.class).setup().get();
        waitUntil(() -> rows(list.findViewById(R.id.recycleView)) == 2);
    }

    @Test
    public void helpOpensTheWebsiteAndThePrivacyPolicy() throws Exception {
        signUp(null);
        MainActivity main = openHome();
        tab(main, R.id.bottom_navigation_item_help, Help.class);
        click(main, R.id.btn_visit_website);
        help_visit_website visit = follow(main, help_visit_website.class);
        // The visit-website screen starts a browser intent as soon as it opens, checked by action
        // and address.
        Intent browser = nextScreen(visit);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.walletapp.example/", browser.getDataString());
        click(visit, R.id.btn_back_help);
        follow(visit, MainActivity.class);

        click(main, R.id.btn_privacy_policy);
        help_privacy_website privacy = follow(main, help_privacy_website.class);
        // The privacy policy loads inside the screen's own WebView, not in an outside browser.
        assertEquals("https://www.wallet-site.example/privacy-policy-app/",
                shadowOf((WebView) privacy.findViewById(R.id.activity_webView)).getLastLoadedUrl());
        click(privacy, R.id.btn_back_help);
        follow(privacy, MainActivity.class);
    }

    /** Clicks a view and checks that the screen it opens is the given one. */
    private static void opens(android.app.Activity from, int view, Class<? extends android.app.Activity> screen) {
        click(from, view);
        // Comparing by class name needs an explicit intent; one with no component makes
        // getComponent() return null, and the check fails with a NullPointerException instead of
        // an assertion message.
        assertEquals(screen.getName(), nextScreen(from).getComponent().getClassName());
    }

    @Test
    public void anExpiredSessionLeavesTheWalletTabAndTheAnnouncementsStanding() throws Exception {
        signUp(null);
        preference.putString("ACCESS_CODE", "expired"); // a session the server no longer knows
        MainActivity main = openHome();
        tab(main, R.id.bottom_navigation_item_wallet, Wallet.class);
        Announcement list = org.robolectric.Robolectric.buildActivity(Announcement.class).setup().get();
        settle(); // the replies (HTTP 401, no body) change nothing on screen
        // The list stays empty and home is not finishing, so a rejected session does not log the
        // user out here.
        assertEquals(0, rows(list.findViewById(R.id.recycleView)));
        assertFalse(main.isFinishing());
    }

    @Test
    public void visitWebsiteWithNoAppForTheLinkKeepsItsScreen() throws Exception {
        signUp(null);
        MainActivity main = openHome();
        tab(main, R.id.bottom_navigation_item_help, Help.class);
        click(main, R.id.btn_visit_website);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true); // no browser here
        // The browser intent started as this screen opens now has no handler, and the screen must
        // still open and let its back button return home.
        help_visit_website visit = follow(main, help_visit_website.class);
        click(visit, R.id.btn_back_help);
        follow(visit, MainActivity.class);
    }
}
