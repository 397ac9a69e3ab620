/*
 * Drives SplashScreen under Robolectric and checks which screen it starts next, based on stored
 * preferences, the installed version name and connectivity. Each test seeds `preference` before
 * the activity is built, because the splash reads those values during setup. `launch` builds a
 * fresh splash on every call, so a changed preference takes effect on the next call. The cases are
 * first launch, a remembered login routed by KYC and two-factor flags, an expired remember
 * timestamp, an outdated-version dialog and an offline retry dialog.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.example.mew.TwoFA.TwoFA_Authentication;
import com.example.mew.TwoFA.TwoFA_code_Validation;
import com.example.mew.kyc.KYC_Registration;
import com.example.mew.kyc.Kyc_pending_user;
import com.example.mew.kyc.Kyc_rejected_user;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashScreenTest extends AppTestBase {
    @Test
    public void firstLaunchGoesToOnboarding() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Onboarding.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    /**
     * Builds and fully sets up a new SplashScreen and returns the intent it started, so each call
     * re-reads whatever preferences are set at that moment.
     */
    private static Intent launch() {
        return nextScreen(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    @Test
    public void rememberedLoginRoutesByKycAndTwoFactorStatus() {
        // Onboarding is marked done but no remember timestamp is stored yet, so this first launch
        // stops at Login; the timestamp is only added after this check.
        preference.putBoolean("ONBOARD_STATUS", true);
        assertEquals(Login.class.getName(), launch().getComponent().getClassName());

        // A far-future remember timestamp keeps the remembered login valid, so routing falls
        // through to the KYC and two-factor checks in the table.
        preference.putString("CUSTOMER_REMEMBER_DAYS", "2099-01-01 10:00:00");
        preference.putString("rejected_reason", "Blurry photo");
        // kyc_status, email 2FA, google 2FA, screen, code mode
        String[][] routes = {
            {"", "0", "0", KYC_Registration.class.getName(), null},
            {"null", "0", "0", KYC_Registration.class.getName(), null},
            {"0", "0", "0", Kyc_pending_user.class.getName(), null},
            {"2", "0", "0", Kyc_rejected_user.class.getName(), null},
            {"1", "0", "0", TwoFA_Authentication.class.getName(), null},
            {"1", "1", "0", TwoFA_code_Validation.class.getName(), "email"},
            {"1", "0", "1", TwoFA_code_Validation.class.getName(), "google"},
            {"1", "1", "1", TwoFA_code_Validation.class.getName(), "google"},
        };
        // Every row overwrites the same three preferences, so rows do not leak into each other;
        // rejected_reason stays set throughout but is only checked on the "2" row. The row
        // {"1","1","1"} shows that google mode wins when both flags are on.
        for (String[] route : routes) {
            preference.putString("kyc_status", route[0]);
            preference.putString("two_factor_auth_email_status", route[1]);
            preference.putString("two_factor_auth_authy_status", route[2]);
            Intent next = launch();
            // The KYC value is the assertion message, so a failing row names itself; both an empty
            // status and the literal "null" lead to registration.
            assertEquals(route[0], route[3], next.getComponent().getClassName());
            // Rows that expect no code mode compare against null, so the extra must be absent
            // there.
            assertEquals(route[4], next.getStringExtra("TwoFA_code_mode"));
            if (route[0].equals("2")) assertEquals("Blurry photo", next.getStringExtra("reason"));
        }
    }

    @Test
    public void expiredRememberedLoginGoesToLogin() {
        preference.putBoolean("ONBOARD_STATUS", true);
        // A remember timestamp in the past sends the user to Login even with KYC approved.
        preference.putString("CUSTOMER_REMEMBER_DAYS", "2021-01-01 10:00:00");
        preference.putString("kyc_status", "1");
        assertEquals(Login.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void oldVersionShowsUpdateDialog() {
        // Overrides the installed version name so the splash's version check treats the app as out
        // of date.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "6.0.3";
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Your app is not latest. Please update with the newest version.", dialogText(R.id.dialog_message));
        // Nothing is started while the update dialog is showing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The negative button here leads to a view intent; only its action is asserted.
        clickDialog(R.id.dialog_button_negative);
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }

    @Test
    public void noConnectionShowsRetryDialogUntilOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current active network so it can be restored after the offline part.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the splash see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(splash.getString(R.string.dialog_no_internet_message), dialogText(R.id.dialog_message));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The network is restored before retry is clicked, so the retry succeeds; ONBOARD_STATUS
        // is unset here, so the next screen is Onboarding.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        clickDialog(R.id.dialog_button_positive);
        assertEquals(Onboarding.class.getName(), nextScreen(splash).getComponent().getClassName());
    }
}
