package com.example.mew;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.example.mew.adapter.AppPreference;
import com.example.mew.stub.StubServer;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up for the app's tests: the stub API server, fresh preferences, and waiting on replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected AppPreference preference;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) server = StubServer.start();
        // AppPreference keeps the first context's preferences for the whole process; each test has a new application.
        java.lang.reflect.Field instance = AppPreference.class.getDeclaredField("prefManager");
        instance.setAccessible(true);
        instance.set(null, null);
        preference = AppPreference.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (and the app's network replies) until the condition holds, for at most ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting");
    }

    /** Waits for the activity to start another screen, and returns its intent. */
    protected static Intent nextScreen(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the activity to start the given screen, then starts it as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = nextScreen(from);
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits for a dialog showing the given view id, and returns the text of that view. */
    protected static String dialogText(int viewId) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(viewId);
        assertNotNull(view);
        return view.getText().toString();
    }

    private static int accounts;

    /** POSTs multipart parts (String or byte[] values) to the stub server, with a login token if given. */
    protected static org.json.JSONObject post(String path, String token, Object... parts) throws Exception {
        okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
        for (int i = 0; i < parts.length; i += 2) {
            if (parts[i + 1] instanceof byte[]) {
                body.addFormDataPart((String) parts[i], "id.jpg", okhttp3.RequestBody.create((byte[]) parts[i + 1], null));
            } else {
                body.addFormDataPart((String) parts[i], (String) parts[i + 1]);
            }
        }
        okhttp3.Request.Builder request = new okhttp3.Request.Builder()
                .url(com.example.mew.api.ApiClient.BASE_URL + path)
                .post(parts.length == 0 ? new okhttp3.FormBody.Builder().build() : body.build());
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request.build()).execute()) {
            return new org.json.JSONObject(response.body().string());
        }
    }

    /**
     * Registers a new verified account (password Password1), submits its KYC with the given id
     * number unless null, logs it in and stores the login as Login does; returns the login reply.
     */
    protected org.json.JSONObject signUp(String kycIdNumber) throws Exception {
        String user = "user" + (++accounts) + "x" + System.nanoTime() % 100000, password = "Password1";
        post("api/customer/register", null, "username", user, "email", user + "@example.com",
                "password", password, "confirm_password", password);
        post("api/email/verification/send", null, "username", user, "password", password);
        org.json.JSONObject login = post("api/auth/login", null, "username", user, "password", password);
        if (kycIdNumber != null) {
            post("api/customer/kyc/register", login.getString("token"), "country_id", "1", "first_name", "Ann",
                    "last_name", "Lim", "date_of_birth", "1990-01-02", "contact_number", "+60123", "city", "Ipoh",
                    "id_type", "1", "id_number", kycIdNumber, "id_has_no_expiry", "1", "id_expiry", "",
                    "id_front", new byte[] {1}, "id_back", new byte[] {2});
            login = post("api/auth/login", null, "username", user, "password", password);
        }
        preference.putString("ACCESS_CODE", login.getString("token"));
        preference.putString("CUSTOMER_ID", login.getJSONObject("data").getString("id"));
        preference.putString("DATETIME", "2026-01-01 10:00:00");
        return login;
    }

    /** Logs the signUp account in on the Login screen (after its permission request). */
    protected static void logIn(Login login, org.json.JSONObject account) throws Exception {
        waitUntil(() -> shadowOf(login).getNextStartedActivity() == null);
        ((android.widget.EditText) login.findViewById(R.id.login_1_editText_ticket_username))
                .setText(account.getJSONObject("data").getString("username"));
        ((android.widget.EditText) login.findViewById(R.id.login_1_editText_ticket_password)).setText("Password1");
        login.findViewById(R.id.button_login).performClick();
    }
}
