package com.example.mew;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.api.ApiClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.lang.reflect.Method;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Logged-in state set up over HTTP, and the steps the tests of the home screens share. */
public abstract class HomeTestBase extends AppTestBase {
    private static int accounts;

    /** POSTs a form to the stub server the way the app does and returns the JSON reply. */
    protected static JSONObject post(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request.Builder request = new Request.Builder().url(ApiClient.BASE_URL + path).post(body.build());
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response reply = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(reply.body().string());
        }
    }

    /** A new account (starting balances, no 2FA, no EDA number, no country), password Password1. */
    protected static String newAccount() throws Exception {
        String name = "home" + (System.currentTimeMillis() % 1000000) + "x" + accounts++;
        post("api/customer/register", null, "username", name, "email", name + "@example.com",
                "password", "Password1", "confirm_password", "Password1");
        return name;
    }

    /** Logs in over HTTP and keeps what Login keeps; returns the token. */
    protected String login(String username, String password) throws Exception {
        JSONObject reply = post("api/auth/login", null, "username", username, "password", password);
        preference.putString("ACCESS_CODE", reply.getString("token"));
        preference.putString("CUSTOMER_ID", reply.getJSONObject("data").getString("id"));
        preference.putString("DATETIME", "2024-01-01 00:00:00");
        preference.putString("CUSTOMER_PASSWORD", password);
        return reply.getString("token");
    }

    /** Turns on email 2FA, and Google 2FA too when asked, for the logged-in account. */
    protected void enable2fa(String token, boolean google) throws Exception {
        String id = preference.getString("CUSTOMER_ID");
        post("api/twofa/email/generate", token, "customer_id", id);
        post("api/twofa/email/enable", token, "customer_id", id, "secret_code", server.lastEmailCode(id));
        if (!google) return;
        String secret = post("api/twofa/google/generate", token, "customer_id", id).getJSONObject("data").getString("2fa_code");
        Method totp = Class.forName("com.example.mew.stub.Backend").getDeclaredMethod("totp", String.class, long.class);
        totp.setAccessible(true);
        post("api/twofa/google/enable", token, "customer_id", id,
                "google_secret_code", (String) totp.invoke(null, secret, System.currentTimeMillis() / 30000));
    }

    protected static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks a bottom navigation item and waits for its fragment. */
    protected static void tab(MainActivity main, int item, Class<? extends Fragment> fragment) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(item);
        waitUntil(() -> fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)));
    }

    /** Clicks a view and checks that the screen it opens is the given one. */
    protected static void opens(Activity from, int view, Class<? extends Activity> screen) {
        click(from, view);
        assertEquals(screen.getName(), nextScreen(from).getComponent().getClassName());
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    protected static void waitText(Activity activity, int id, String expected) {
        waitUntil(() -> expected.equals(text(activity, id)));
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the item view at that position of a list. */
    protected static View row(RecyclerView list, int position) {
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Waits for a dialog showing this message, then clicks its button (dialog_button_positive or _negative). */
    protected static void answer(String message, int button) {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_message) != null
                    && message.equals(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }
}
