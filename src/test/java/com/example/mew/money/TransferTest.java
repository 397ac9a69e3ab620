package com.example.mew.money;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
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
        waitText(screen, R.id.txt_transfer_maximum, "5000");
        waitText(screen, R.id.txt_transfer_balance, balance);
        return screen;
    }

    private static String address(JSONObject customer) throws Exception {
        return new JSONObject(com.example.mew.api.ApiClient.INSTANCE.getClient(customer.getString("token"), "0")
                .create(com.example.mew.api.ApiInterface.class).Wallet_data(customer.getInt("id")).execute().body().string())
                .getJSONObject("data").getString("wallet_address");
    }

    /** Fills the receiver and amount, waits for the receiver check, and confirms with the emailed code. */
    private Transfer_confirmation confirm(Transfer screen, String receiver, String amount) {
        ((EditText) screen.findViewById(R.id.edit_transfer_walletAddress)).setText(receiver);
        waitUntil(() -> screen.findViewById(R.id.btn_transfer_disable_email_auth).getVisibility() == View.GONE);
        ((EditText) screen.findViewById(R.id.edit_transfer_amount)).setText(amount);
        String before = server.lastEmailCode(id);
        click(screen, R.id.btn_transfer_email_auth);
        Transfer_confirmation confirmation = follow(screen, Transfer_confirmation.class);
        ((EditText) confirmation.findViewById(R.id.Transfer_secretcode)).setText(newEmailCode(before));
        click(confirmation, R.id.btn_transfer_submit);
        return confirmation;
    }

    @Test
    public void transferMovesTheBalance() throws Exception {
        login(false);
        JSONObject receiver = newCustomer();
        Transfer_confirmation confirmation = confirm(open("1000.00"), address(receiver), "250");
        assertEquals("250", text(confirmation, R.id.confirm_transfer_amount));
        Transfer_complete done = follow(confirmation, Transfer_complete.class);
        assertEquals("250.00", text(done, R.id.transfer_amount_complete));
        assertEquals(receiver.getString("username"), text(done, R.id.transfer_Reciever));
        assertEquals("750.00", balance());
        assertEquals("9750.0", preference.getString("CUSTOMER_TRANSFER_EA_LIMIT"));
    }

    @Test
    public void transferScreenChecksItsFields() throws Exception {
        login(false);
        Transfer screen = open("1000.00");
        EditText amount = screen.findViewById(R.id.edit_transfer_amount);
        EditText receiver = screen.findViewById(R.id.edit_transfer_walletAddress);
        click(screen, R.id.btn_transfer_email_auth);
        assertEquals("Please enter amount", amount.getError().toString());
        amount.setText("5");
        click(screen, R.id.btn_transfer_email_auth);
        assertEquals("Please enter the minimum amount (10", amount.getError().toString());
        amount.setText("100");
        click(screen, R.id.btn_transfer_email_auth);
        assertEquals("Please enter wallet address", receiver.getError().toString());

        receiver.setText("0x" + "0".repeat(40));
        waitUntil(() -> screen.findViewById(R.id.txt_transfer_wallet_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_transfer_email_auth).getVisibility());
    }

    @Test
    public void dailyLimitLeftComesWithTheLogin() throws Exception {
        login(false);
        api.twoFA_email_request(Integer.valueOf(id), "7").execute();
        api.P2P_Transfer(Integer.valueOf(id), address(newCustomer()), "250", server.lastEmailCode(id), "email").execute();
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) screen.findViewById(R.id.login_1_editText_ticket_username)).setText(customer.getString("username"));
        ((EditText) screen.findViewById(R.id.login_1_editText_ticket_password)).setText("Password1");
        click(screen, R.id.button_login);
        waitUntil(() -> "9750".equals(preference.getString("CUSTOMER_TRANSFER_EA_LIMIT")));
        Transfer transfer = open("750.00");
        ((EditText) transfer.findViewById(R.id.edit_transfer_amount)).setText("9800");
        click(transfer, R.id.btn_transfer_email_auth);
        assertEquals("You only have 9750 EDC limit today using Email authentication", dialogText(R.id.dialog_message));
    }

    @Test
    public void amountOverTheBalanceIsRefused() throws Exception {
        login(false);
        Transfer_confirmation confirmation = confirm(open("1000.00"), address(newCustomer()), "3000");
        assertEquals("Insufficient balance.", dialogText(R.id.dialog_message));
        assertEquals("1000.00", balance());
    }
}
