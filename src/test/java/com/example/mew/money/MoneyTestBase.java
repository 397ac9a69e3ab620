package com.example.mew.money;

import com.example.mew.AppTestBase;
import java.util.Objects;
import org.json.JSONObject;

/** Transfer, withdraw, staking and conversion tests: each runs as a new customer (1000 EDC) so the seed accounts stay as they are. */
public abstract class MoneyTestBase extends AppTestBase {
    protected String id;
    protected JSONObject customer;

    /** Signs a new customer up as Login leaves it (with email 2FA turned on when asked for). */
    protected void signUpCustomer(boolean emailTwoFactor) throws Exception {
        customer = signUp(null);
        id = customerId(customer);
        if (emailTwoFactor) {
            enableEmailTwoFactor(customer);
            // The app reads the 2FA status from this preference, so it is set here as Login would
            // set it.
            preference.putString("two_factor_auth_email_status", "1");
        }
        preference.putString("CUSTOMER_COUNTRYCODE", ""); // the home stores it from the profile (none here)
    }

    /** Waits for an email code newer than the one before, as the app asks for it without waiting. */
    protected String newEmailCode(String before) {
        // A null before lets any first code through. Otherwise this waits until the requested code
        // replaces the earlier one.
        waitUntil(() -> server.lastEmailCode(id) != null && !Objects.equals(before, server.lastEmailCode(id)));
        return server.lastEmailCode(id);
    }

    /** The wallet data of an account, from the stub server. */
    protected static JSONObject wallet(JSONObject login) throws Exception {
        return post("api/customer/wallet/data", login.getString("token"), "customer_id", customerId(login)).getJSONObject("data");
    }

    /**
     * The balance as the server formats it. A new customer has "1000.00".
     */
    protected String balance() throws Exception {
        return wallet(customer).getString("edc_balance");
    }
}
