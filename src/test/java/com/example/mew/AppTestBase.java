package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.adapter.AppPreference;
import com.example.mew.stub.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up and steps for the app's tests: the stub API server, fresh preferences, accounts, screens and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected AppPreference preference;
    /**
     * Shared across tests so that account names stay distinct within one run.
     */
    private static int accounts;

    @Before
    public void setUpApp() throws Exception {
        // The server is static, so one stub server is shared by every test in the JVM and is
        // started on the first set-up.
        if (server == null) server = StubServer.start();
        // AppPreference keeps the first context's preferences for the whole process; each test has a new application.
        java.lang.reflect.Field instance = AppPreference.class.getDeclaredField("prefManager");
        instance.setAccessible(true);
        // This must run before getInstance below, or getInstance would hand back the instance
        // bound to an earlier test's application.
        instance.set(null, null);
        preference = AppPreference.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (and the app's network replies) until the condition holds, for at most ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Each round advances the main looper by 10 ms and then sleeps 50 ms of real time, so 200
        // rounds give the network threads about ten seconds to answer.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after idling, so callbacks posted by replies have run before the condition
            // is read.
            if (condition.getAsBoolean()) return;
            // The real sleep matters because replies arrive on other threads, which looper time
            // does not advance.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting");
    }

    /** Waits for the activity to start another screen, and returns its intent. */
    protected static Intent nextScreen(Activity from) {
        // A one-element array, because the lambda can only capture effectively final locals.
        // getNextStartedActivity removes the intent it returns, so it has to be kept the moment it
        // is non-null.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the activity to start the given screen, then starts it as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = nextScreen(from);
        // Fails at once if the activity started some other screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    // ---------------------------------------------------------------- the stub server and its accounts

    /** POSTs multipart parts (String or byte[] values) to the stub server, with a login token if given. */
    protected static JSONObject post(String path, String token, Object... parts) throws Exception {
        okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
        // Parts are name/value pairs. An odd count runs past the end of the array, and a value
        // that is neither String nor byte[] fails the cast.
        for (int i = 0; i < parts.length; i += 2) {
            if (parts[i + 1] instanceof byte[]) {
                // A byte[] goes as a file part named id.jpg with no media type.
                body.addFormDataPart((String) parts[i], "id.jpg", okhttp3.RequestBody.create((byte[]) parts[i + 1], null));
            } else {
                body.addFormDataPart((String) parts[i], (String) parts[i + 1]);
            }
        }
        okhttp3.Request.Builder request = new okhttp3.Request.Builder()
                .url(com.example.mew.api.ApiClient.BASE_URL + path)
                .post(parts.length == 0 ? new okhttp3.FormBody.Builder().build() : body.build());
        if (token != null) request.header("Authorization", "Bearer " + token);
        // The body is read as JSON whatever the HTTP status, so error replies parse too. A
        // non-JSON body throws JSONException.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Registers a new verified account (1000 EDC, no 2FA, no EDA number, no country, password Password1),
     * submits its KYC with the given id number unless null, and logs it in; returns the login reply.
     */
    protected static JSONObject newVerifiedAccount(String kycIdNumber) throws Exception {
        // The counter plus nanoTime mod 100000 keeps names distinct within a run and across runs
        // against the shared server, for example user3x41234.
        String user = "user" + (++accounts) + "x" + System.nanoTime() % 100000, password = "Password1";
        post("api/customer/register", null, "username", user, "email", user + "@example.com",
                "password", password, "confirm_password", password);
        post("api/email/verification/send", null, "username", user, "password", password);
        JSONObject login = post("api/auth/login", null, "username", user, "password", password);
        if (kycIdNumber != null) {
            post("api/customer/kyc/register", login.getString("token"), "country_id", "1", "first_name", "Ann",
                    "last_name", "Lim", "date_of_birth", "1990-01-02", "contact_number", "+60123", "city", "Ipoh",
                    "id_type", "1", "id_number", kycIdNumber, "id_has_no_expiry", "1", "id_expiry", "",
                    "id_front", new byte[] {1}, "id_back", new byte[] {2});
            // Logs in again after KYC, so the returned reply carries the account's state after the
            // submission.
            login = post("api/auth/login", null, "username", user, "password", password);
        }
        return login;
    }

    /** A new verified account (see newVerifiedAccount), logged in as Login leaves it; returns the login reply. */
    protected JSONObject signUp(String kycIdNumber) throws Exception {
        return storeLogin(newVerifiedAccount(kycIdNumber));
    }

    /** Logs an existing account (password Password1) in over HTTP as Login leaves it; returns the login reply. */
    protected JSONObject logInOverHttp(String user) throws Exception {
        return storeLogin(post("api/auth/login", null, "username", user, "password", "Password1"));
    }

    /** Stores what Login stores from a successful login reply (and DATETIME, which the splash screen stores). */
    private JSONObject storeLogin(JSONObject login) throws Exception {
        JSONObject data = login.getJSONObject("data");
        preference.putString("ACCESS_CODE", login.getString("token"));
        // A fixed value, because these tests do not go through the splash screen that normally
        // stores it.
        preference.putString("DATETIME", "2026-01-01 10:00:00");
        String[][] keys = {{"CUSTOMER_ID", "id"}, {"kyc_status", "kyc_verified"}, {"rejected_reason", "kyc_rejection_cause"},
            {"two_factor_auth_email_status", "two_factor_auth_email_verified"},
            {"two_factor_auth_authy_status", "two_factor_auth_authy_verified"},
            {"CUSTOMER_TRANSFER_EA_LIMIT", "transfer_email_limit"}, {"CUSTOMER_TRANSFER_GA_LIMIT", "transfer_google_limit"},
            {"CUSTOMER_WITHDRAWAL_EA_LIMIT", "withdrawal_email_limit"}, {"CUSTOMER_WITHDRAWAL_GA_LIMIT", "withdrawal_google_limit"}};
        // toString turns numbers and booleans into strings. Every listed field must be in the
        // reply, or get throws JSONException.
        for (String[] key : keys) preference.putString(key[0], data.get(key[1]).toString());
        return login;
    }

    protected static String username(JSONObject login) throws Exception {
        return login.getJSONObject("data").getString("username");
    }

    protected static String customerId(JSONObject login) throws Exception {
        return login.getJSONObject("data").getString("id");
    }

    /** Turns on email 2FA for the logged-in account over HTTP. */
    protected static void enableEmailTwoFactor(JSONObject login) throws Exception {
        post("api/twofa/email/generate", login.getString("token"));
        // The email code is read from the stub server, which records it instead of sending mail.
        // generate must come first.
        post("api/twofa/email/enable", login.getString("token"), "secret_code", server.lastEmailCode(customerId(login)));
    }

    /** Turns on Google 2FA for the logged-in account over HTTP, and returns its secret. */
    protected static String enableGoogleTwoFactor(JSONObject login) throws Exception {
        String secret = post("api/twofa/google/generate", login.getString("token")).getJSONObject("data").getString("2fa_code");
        // Enabling needs a valid current code, so one is computed from the secret just returned.
        post("api/twofa/google/enable", login.getString("token"), "google_secret_code", totp(secret));
        return secret;
    }

    /** The current code of an authenticator app holding the base32 secret (RFC 6238, as the stub server counts it). */
    protected static String totp(String secret) throws Exception {
        // Reflection calls the stub's own code routine, so the test counts codes exactly as the
        // server checks them.
        Method totp = Class.forName("com.example.mew.stub.Backend").getDeclaredMethod("totp", String.class, long.class);
        totp.setAccessible(true);
        // The time step is milliseconds / 30000, so 95000 ms falls in step 3.
        return (String) totp.invoke(null, secret, System.currentTimeMillis() / 30000);
    }

    // ---------------------------------------------------------------- screens

    /** Starts the app as a returning user (onboarding seen) and follows it to Login. */
    protected Login openLogin() {
        // Marks onboarding as seen, so the splash screen leads to Login.
        preference.putBoolean("ONBOARD_STATUS", true);
        return followToLogin(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    /** Follows to Login and takes its permission request (camera, storage) off the started screens. */
    protected static Login followToLogin(Activity from) {
        Login login = follow(from, Login.class);
        // Login requests permissions as it opens. Taking that intent off here keeps it from being
        // mistaken for the next screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(login).getNextStartedActivity().getAction());
        return login;
    }

    /** Starts Login itself and takes what it started (its permission request) off the started screens. */
    protected static Login startLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Waits until every intent Login started has been taken off.
        waitUntil(() -> shadowOf(login).getNextStartedActivity() == null);
        return login;
    }

    /** Types the username and password into Login and presses its login button. */
    protected static void logIn(Login login, String username, String password) {
        type(login, R.id.login_1_editText_ticket_username, username);
        type(login, R.id.login_1_editText_ticket_password, password);
        click(login, R.id.button_login);
    }

    protected static MainActivity openHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks a bottom navigation item of the home screen and waits for its fragment. */
    protected static void tab(MainActivity main, int item, Class<? extends Fragment> fragment) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(item);
        // isInstance is also false while the container is empty, so this waits until the fragment
        // is actually in place.
        waitUntil(() -> fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)));
    }

    /** Picks the Profile tab of the home screen and waits for its 2FA switches. */
    protected static MainActivity showProfileTab(MainActivity main) {
        tab(main, R.id.bottom_navigation_item_profile, com.example.mew.fragment.Profile.class);
        waitUntil(() -> shown(main, R.id.main_layout));
        return main;
    }

    // ---------------------------------------------------------------- views and dialogs

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The error the field shows, or null. */
    protected static String error(Activity screen, int id) {
        CharSequence error = ((TextView) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void waitText(Activity screen, int id, String expected) {
        waitUntil(() -> expected.equals(text(screen, id)));
    }

    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static int rows(RecyclerView list) {
        // No adapter counts as no rows, since screens attach one only when their reply comes.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Lays the list out at the position once the adapter has it, and returns that row. */
    protected static View row(RecyclerView list, int position) {
        waitUntil(() -> rows(list) > position);
        list.scrollToPosition(position);
        // Robolectric does not lay views out by itself. A large exact size (4000 x 20000 px) makes
        // the list bind the holder at the position; otherwise findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for a dialog showing the given view id, and returns the text of that view. */
    protected static String dialogText(int viewId) {
        // The latest dialog may be an earlier one, such as the progress indicator, so this waits
        // until the showing one contains the view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(viewId);
        assertNotNull(view);
        return view.getText().toString();
    }

    /** Clicks a button (dialog_button_positive, dialog_button_negative, ...) of the latest dialog. */
    protected static void clickDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Waits for a dialog, checks its message and clicks one of its buttons. */
    protected static void answerDialog(String message, int button) {
        assertEquals(message, dialogText(R.id.dialog_message));
        clickDialog(button);
    }

    /** Waits until the progress indicator (the latest dialog) has closed, that is until the screen's reply has come. */
    protected static void waitProgressHidden() {
        // Some dialog must have been shown already. With none, getLatestDialog is null and this
        // throws.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the screens' replies for a second, where nothing on screen shows that they came. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        // One second of real time, during which the looper keeps running.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Runs the steps with the app's API on a port where nothing listens (no connection), then points it back. */
    protected static void withoutConnection(Runnable steps) {
        String url = com.example.mew.api.ApiClient.BASE_URL;
        // Replaces the first ":port/" with ":1/", so host:8080/ becomes host:1/. A URL without an
        // explicit port is left as it is.
        com.example.mew.api.ApiClient.BASE_URL = url.replaceFirst(":\\d+/", ":1/");
        try {
            steps.run();
        } finally {
            // Restored in finally, so later tests reach the server even if the steps fail.
            com.example.mew.api.ApiClient.BASE_URL = url;
        }
    }
}
