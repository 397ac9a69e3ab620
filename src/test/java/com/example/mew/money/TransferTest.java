/*
 * Tests peer-to-peer transfers through the Transfer screens under Robolectric against the stub
 * server, each as a new customer without email two-factor turned on. The open helper waits for the
 * maximum and the balance before any input. The confirm helper types the receiver, waits for it to
 * be checked, types the amount, requests a code and submits it on the confirmation screen. The
 * results are read back from the complete screen, the server wallet and the stored daily limit.
 */
package com.example.mew.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import com.example.mew.Login;
import com.example.mew.R;
import com.example.mew.Transfer;
import com.example.mew.Transfer_complete;
import com.example.mew.Transfer_confirmation;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TransferTest extends MoneyTestBase {
    private Transfer open(String balance) {
        Transfer screen = Robolectric.buildActivity(Transfer.class).setup().get();
        // Waiting for the 5000 maximum and the balance means the limits reply has come, and the
        // last test shows the auth buttons do nothing before it does.
        waitText(screen, R.id.txt_transfer_maximum, "5000");
        waitText(screen, R.id.txt_transfer_balance, balance);
        return screen;
    }

    /** Fills the receiver and amount, waits for the receiver check, and confirms with the emailed code. */
    private Transfer_confirmation confirm(Transfer screen, String receiver, String amount) {
        type(screen, R.id.edit_transfer_walletAddress, receiver);
        // The disabled email button goes away once the receiver address is accepted, so this waits
        // on the receiver check.
        waitUntil(() -> screen.findViewById(R.id.btn_transfer_disable_email_auth).getVisibility() == View.GONE);
        type(screen, R.id.edit_transfer_amount, amount);
        String before = server.lastEmailCode(id);
        click(screen, R.id.btn_transfer_email_auth);
        Transfer_confirmation confirmation = follow(screen, Transfer_confirmation.class);
        type(confirmation, R.id.Transfer_secretcode, newEmailCode(before));
        click(confirmation, R.id.btn_transfer_submit);
        return confirmation;
    }

    @Test
    public void transferMovesTheBalance() throws Exception {
        signUpCustomer(false);
        JSONObject receiver = newVerifiedAccount(null);
        Transfer_confirmation confirmation = confirm(open("1000.00"), wallet(receiver).getString("wallet_address"), "250");
        // The confirmation shows the amount as it was typed, while the complete screen formats it
        // with two decimals.
        assertEquals("250", text(confirmation, R.id.confirm_transfer_amount));
        Transfer_complete done = follow(confirmation, Transfer_complete.class);
        assertEquals("250.00", text(done, R.id.transfer_amount_complete));
        assertEquals(username(receiver), text(done, R.id.transfer_Reciever));
        // 1000 - 250 leaves 750.00 in the server wallet.
        assertEquals("750.00", balance());
        // The stored email limit falls from 10000 to 9750.0 by the 250 sent.
        assertEquals("9750.0", preference.getString("CUSTOMER_TRANSFER_EA_LIMIT"));
    }

    @Test
    public void transferScreenChecksItsFields() throws Exception {
        signUpCustomer(false);
        Transfer screen = open("1000.00");
        // The fields are checked in order: first that an amount is given, then its minimum, then
        // the address.
        click(screen, R.id.btn_transfer_email_auth);
        assertEquals("Please enter amount", error(screen, R.id.edit_transfer_amount));
        type(screen, R.id.edit_transfer_amount, "5");
        click(screen, R.id.btn_transfer_email_auth);
        assertEquals("Please enter the minimum amount (10", error(screen, R.id.edit_transfer_amount));
        type(screen, R.id.edit_transfer_amount, "100");
        click(screen, R.id.btn_transfer_email_auth);
        assertEquals("Please enter wallet address", error(screen, R.id.edit_transfer_walletAddress));

        // The server check turns this address down, so the message shows and the email button is
        // hidden.
        type(screen, R.id.edit_transfer_walletAddress, "0x" + "0".repeat(40));
        waitUntil(() -> screen.findViewById(R.id.txt_transfer_wallet_message).getVisibility() == View.VISIBLE);
        assertEquals("Invalid wallet address. Please check the receiver wallet address.", text(screen, R.id.txt_transfer_wallet_message));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_transfer_email_auth).getVisibility());
    }

    @Test
    public void dailyLimitLeftComesWithTheLogin() throws Exception {
        signUpCustomer(false);
        String token = customer.getString("token");
        post("api/twofa/email/request/code", token, "customer_id", id, "transaction_type", "7");
        // A transfer made over HTTP, outside the app, uses 250 of the daily email limit.
        post("api/transaction/p2p/transfer", token, "customer_id", id, "receiver_wallet_address",
                wallet(newVerifiedAccount(null)).getString("wallet_address"), "transfer_amount", "250",
                "secret_code", server.lastEmailCode(id), "type", "email");
        // Logging in again is what brings the remaining limit into preferences.
        logIn(Robolectric.buildActivity(Login.class).setup().get(), username(customer), "Password1");
        waitUntil(() -> "9750".equals(preference.getString("CUSTOMER_TRANSFER_EA_LIMIT")));
        Transfer transfer = open("750.00");
        type(transfer, R.id.edit_transfer_amount, "9800");
        click(transfer, R.id.btn_transfer_email_auth);
        // 9800 is more than the 9750 left today, so a dialog refuses it.
        assertEquals("You only have 9750 EDC limit today using Email authentication", dialogText(R.id.dialog_message));
    }

    @Test
    public void amountOverTheBalanceIsRefused() throws Exception {
        signUpCustomer(false);
        // 3000 passes the screen's 5000 maximum, but the submit is refused against the 1000
        // balance.
        confirm(open("1000.00"), wallet(newVerifiedAccount(null)).getString("wallet_address"), "3000");
        assertEquals("Insufficient balance.", dialogText(R.id.dialog_message));
        assertEquals("1000.00", balance());
    }

    @Test
    public void amountIsCheckedWithItsFraction() throws Exception {
        signUpCustomer(false);
        Transfer screen = open("1000.00");
        // .5 counts as 0.5, which is under the minimum of 10.
        type(screen, R.id.edit_transfer_amount, ".5");
        click(screen, R.id.btn_transfer_email_auth);
        assertEquals("Please enter the minimum amount (10", error(screen, R.id.edit_transfer_amount));
        // 5000.5 is just over the 5000 maximum, so the fraction is kept, and the Google button
        // checks the same rules.
        type(screen, R.id.edit_transfer_amount, "5000.5");
        click(screen, R.id.btn_transfer_google_auth);
        assertEquals("Please enter the maximum amount (5000", error(screen, R.id.edit_transfer_amount));
        // A lone point is also treated as below the minimum.
        type(screen, R.id.edit_transfer_amount, ".");
        click(screen, R.id.btn_transfer_email_auth);
        assertEquals("Please enter the minimum amount (10", error(screen, R.id.edit_transfer_amount));
    }

    @Test
    public void authButtonsWaitForTheLimitsAndTheTwoFactorStatus() throws Exception {
        signUpCustomer(false);
        preference.putString("ACCESS_CODE", "expired"); // a session the server no longer knows
        Transfer screen = Robolectric.buildActivity(Transfer.class).setup().get();
        // Loading the limits fails, so the dialog shows and the limits are never set.
        assertEquals("Please contact customer service", dialogText(R.id.dialog_message));
        type(screen, R.id.edit_transfer_amount, "100");
        type(screen, R.id.edit_transfer_walletAddress, wallet(newVerifiedAccount(null)).getString("wallet_address"));
        click(screen, R.id.btn_transfer_email_auth);
        click(screen, R.id.btn_transfer_google_auth);
        // With no limits or two-factor status known, neither button starts a screen or closes this
        // one.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
