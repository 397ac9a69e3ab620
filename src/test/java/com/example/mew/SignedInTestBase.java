package com.example.mew;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.api.ApiClient;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.json.JSONObject;

/** Tests that start logged in: a fresh stub account (or a seed one), logged in over HTTP as Login stores it. */
public abstract class SignedInTestBase extends AppTestBase {
    private static int accounts;

    /** Registers a new account (1000 EDC, no KYC, no introducer), logs it in and returns the login reply. */
    protected JSONObject signUpAndLogIn() throws Exception {
        String user = "shopper" + System.nanoTime() % 1000000 + ++accounts;
        post("api/customer/register", "username", user, "email", user + "@example.com",
                "password", "Password1", "confirm_password", "Password1");
        return logIn(user);
    }

    /** Stores the login keys Login stores, for a user whose password is Password1. */
    protected JSONObject logIn(String user) throws Exception {
        JSONObject reply = post("api/auth/login", "username", user, "password", "Password1", "device_token", "test");
        preference.putString("ACCESS_CODE", reply.getString("token"));
        preference.putString("CUSTOMER_ID", reply.getJSONObject("data").getString("id"));
        preference.putString("DATETIME", String.valueOf(System.currentTimeMillis() / 1000));
        return reply;
    }

    /** Lays the list out at the position once the adapter has it, and returns that row. */
    protected static View row(RecyclerView list, int position) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static JSONObject post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.BASE_URL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) { out.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            JSONObject reply = new JSONObject(in.useDelimiter("\\A").next());
            if (!"success".equals(reply.getString("status"))) throw new AssertionError(path + ": " + reply);
            return reply;
        }
    }
}
