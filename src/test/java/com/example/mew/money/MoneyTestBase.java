package com.example.mew.money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.AppTestBase;
import com.example.mew.api.ApiClient;
import com.example.mew.api.ApiInterface;
import java.util.Objects;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Transfer, withdraw, staking and conversion tests: each runs as a new customer (1000 EDC) so the seed accounts stay as they are. */
public abstract class MoneyTestBase extends AppTestBase {
    protected String id;
    protected JSONObject customer;
    protected ApiInterface api;

    /** Registers a new customer and returns its login reply's data (id, token in "token"). */
    protected static JSONObject newCustomer() throws Exception {
        String name = "m" + System.nanoTime();
        ApiInterface open = ApiClient.INSTANCE.getClient("", "0").create(ApiInterface.class);
        open.register_account(name, name + "@example.com", "Password1", "Password1", 1, "").execute();
        JSONObject login = new JSONObject(open.Login(name, "Password1", "token").execute().body().string());
        return login.getJSONObject("data").put("token", login.getString("token"));
    }

    /** Logs a new customer in as Login stores it (with email 2FA turned on when asked for). */
    protected void login(boolean emailTwoFa) throws Exception {
        JSONObject data = customer = newCustomer();
        id = data.getString("id");
        api = ApiClient.INSTANCE.getClient(data.getString("token"), "0").create(ApiInterface.class);
        if (emailTwoFa) {
            api.twoFA_email_generate_code(Integer.valueOf(id)).execute();
            api.twoFA_email_Enable_code(Integer.valueOf(id), server.lastEmailCode(id)).execute();
        }
        preference.putString("ACCESS_CODE", data.getString("token"));
        preference.putString("CUSTOMER_ID", id);
        preference.putString("DATETIME", "0");
        preference.putString("two_factor_auth_email_status", emailTwoFa ? "1" : "0");
        preference.putString("two_factor_auth_authy_status", "0");
        preference.putString("CUSTOMER_COUNTRYCODE", ""); // the home stores it from the profile (none here)
        preference.putString("CUSTOMER_TRANSFER_EA_LIMIT", data.getString("transfer_email_limit"));
        preference.putString("CUSTOMER_TRANSFER_GA_LIMIT", data.getString("transfer_google_limit"));
        preference.putString("CUSTOMER_WITHDRAWAL_EA_LIMIT", data.getString("withdrawal_email_limit"));
        preference.putString("CUSTOMER_WITHDRAWAL_GA_LIMIT", data.getString("withdrawal_google_limit"));
    }

    /** Waits for an email code newer than the one before, as the app asks for it without waiting. */
    protected String newEmailCode(String before) {
        waitUntil(() -> server.lastEmailCode(id) != null && !Objects.equals(before, server.lastEmailCode(id)));
        return server.lastEmailCode(id);
    }

    protected String balance() throws Exception {
        return new JSONObject(api.Wallet_data(Integer.valueOf(id)).execute().body().string()).getJSONObject("data").getString("edc_balance");
    }

    protected static String text(Activity a, int viewId) {
        return ((TextView) a.findViewById(viewId)).getText().toString();
    }

    protected static void waitText(Activity a, int viewId, String expected) {
        waitUntil(() -> expected.equals(text(a, viewId)));
    }

    protected static void click(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
    }

    /** Waits for the list to hold the given number of rows, lays it out and returns row i. */
    protected static View row(Activity a, int listId, int count, int i) {
        RecyclerView list = a.findViewById(listId);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        return list.getChildAt(i);
    }

    /** Clicks the shown dialog's positive button (its dismiss tag goes to onDialogDismiss). */
    protected static void dialogOk() {
        ShadowDialog.getLatestDialog().findViewById(com.example.mew.R.id.dialog_button_positive).performClick();
    }
}
