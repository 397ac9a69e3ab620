/*
 * Tests withdrawals to an outside wallet address through the withdraw screens under Robolectric
 * against the stub server, each as a new customer. The open helper goes from the wallet summary to
 * the withdraw form and waits for the minimum and the balance. The fill helper types an address
 * and an amount and asks for the fee. The confirm helper works out the fee for 100 EDC, requests
 * an email code and submits either that code or one sure to differ from it. The tests cover the
 * logged result, the amount and address checks, setting up two-factor first, a wrong code and an
 * ended session.
 */
package com.example.mew.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.R;
import com.example.mew.TwoFA.TwoFA_main;
import com.example.mew.withdraw.Withdraw_complete;
import com.example.mew.withdraw.Withdraw_confirmation;
import com.example.mew.withdraw.Withdraw_main;
import com.example.mew.withdraw.Withdraw_mode;
import com.example.mew.withdraw.Withdrawal_logs;
import com.example.mew.withdraw.Withdrawal_logs_view_details;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WithdrawTest extends MoneyTestBase {
    /**
     * A well-formed address: 0x followed by forty hex digits.
     */
    private static final String WALLET = "0x" + "ab".repeat(20);

    private Withdraw_mode open() {
        Withdraw_main main = Robolectric.buildActivity(Withdraw_main.class).setup().get();
        waitText(main, R.id.withdrawal_coins, "1000.00");
        click(main, R.id.btn_withdraw);
        Withdraw_mode mode = follow(main, Withdraw_mode.class);
        waitText(mode, R.id.txt_withdrawal_minimum, "10");
        waitText(mode, R.id.txt_Withdrawal_balance, "1000.00");
        return mode;
    }

    private static void fill(Withdraw_mode mode, String wallet, String amount) {
        type(mode, R.id.wallet_address, wallet);
        type(mode, R.id.edittext_withdrawal_amount, amount);
        // The calculate button checks both fields and, when they are valid, asks for the fee.
        click(mode, R.id.btn_calculate);
    }

    /** Computes the fee for 100 EDC and confirms with the emailed code. */
    private Withdraw_confirmation confirm(Withdraw_mode mode, boolean rightCode) {
        fill(mode, WALLET, "100");
        // For 100 EDC the fee is 2.50, so 100 - 2.50 = 97.5 is what reaches the wallet.
        waitText(mode, R.id.txt_total_withdraw, "97.5");
        assertEquals("2.50", text(mode, R.id.txt_Withdrawalfee));
        String before = server.lastEmailCode(id);
        click(mode, R.id.btn_email_auth);
        Withdraw_confirmation confirmation = follow(mode, Withdraw_confirmation.class);
        String code = newEmailCode(before);
        // The wrong code is picked to differ from the real one: 000000, or 111111 when the real
        // code is 000000.
        type(confirmation, R.id.Con_secretcode, rightCode ? code : "000000".equals(code) ? "111111" : "000000");
        click(confirmation, R.id.btn_withdraw_con_submit);
        return confirmation;
    }

    @Test
    public void withdrawalIsSentAndLogged() throws Exception {
        signUpCustomer(true);
        Withdraw_complete done = follow(confirm(open(), true), Withdraw_complete.class);
        assertEquals("Transaction Successful", text(done, R.id.withdraw_title_complete));
        assertEquals("100.00", text(done, R.id.withdraw_amount_complete));
        assertEquals(WALLET, text(done, R.id.withdraw_Reciever));

        click(done, R.id.btn_withdraw_com_viewWallet);
        Withdraw_main main = follow(done, Withdraw_main.class);
        // The balance falls by the 100 requested, which already includes the 2.50 fee, so 900.00
        // is left.
        waitText(main, R.id.withdrawal_coins, "900.00");
        // The one withdrawal shows in the short log list before the full list is opened.
        waitUntil(() -> rows(main.findViewById(R.id.recycleView_withdrawLogs)) == 1);
        click(main, R.id.show_all_logs);
        Withdrawal_logs logs = follow(main, Withdrawal_logs.class);
        RecyclerView list = logs.findViewById(R.id.recycleView_withdrawLogs_showAll);
        waitUntil(() -> rows(list) == 1);
        View entry = row(list, 0);
        assertEquals("Success", text(entry, R.id.transact_status));
        entry.performClick();
        Withdrawal_logs_view_details details = follow(logs, Withdrawal_logs_view_details.class);
        assertEquals("Transaction Successfully", text(details, R.id.withdraw_logs_title));
        assertEquals("100.00", text(details, R.id.withdraw_logs_amount));
        assertEquals("2.50", text(details, R.id.withdrawal_logs_fee));
    }

    @Test
    public void feeIsComputedOnlyForAValidRequest() throws Exception {
        signUpCustomer(true);
        Withdraw_mode mode = open();
        // With both fields empty, the amount error comes first.
        click(mode, R.id.btn_calculate);
        assertEquals("Please enter the valid withdrawal amount", error(mode, R.id.edittext_withdrawal_amount));
        fill(mode, WALLET, "5");
        // 5 is under the minimum of 10 that the form shows.
        assertEquals("Please check the minimum and maximum amount", text(mode, R.id.txt_amount_message));
        // 2000 is more than the 1000 balance, and the check message shows as well.
        fill(mode, WALLET, "2000");
        assertEquals("Please check the minimum and maximum amount", text(mode, R.id.txt_amount_message));
        assertEquals(View.VISIBLE, mode.findViewById(R.id.txt_check_message).getVisibility());
        // With a valid amount but a short address, the amount message goes and the address error
        // takes its place, with no auth button shown.
        fill(mode, "0x123", "100");
        waitText(mode, R.id.txt_wallet_errormsg, "The wallet address is invalid.");
        assertFalse(mode.findViewById(R.id.txt_amount_message).isShown()); // the corrected amount's message is gone
        assertEquals(View.GONE, mode.findViewById(R.id.btn_email_auth).getVisibility());
    }

    @Test
    public void twoFactorSetUpCancelledReturnsToWithdrawMode() throws Exception {
        signUpCustomer(false);
        Withdraw_mode mode = open();
        fill(mode, WALLET, "40");
        // The fee is 2.50 here too, so 40 - 2.50 = 37.5.
        waitText(mode, R.id.txt_total_withdraw, "37.5");
        // Without email two-factor turned on, this button opens two-factor set-up instead of the
        // confirmation.
        click(mode, R.id.btn_email_auth);
        TwoFA_main setUp = follow(mode, TwoFA_main.class);
        click(setUp, R.id.btn_twofa_auth_cancel);
        follow(setUp, Withdraw_mode.class);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        signUpCustomer(true);
        confirm(open(), false);
        assertEquals("Invalid authentication code.", dialogText(R.id.dialog_message));
        // A refused code leaves the balance at 1000.00.
        assertEquals("1000.00", balance());
    }

    @Test
    public void aLoneDotAndAnEndedSessionLeaveTheScreensStanding() throws Exception {
        signUpCustomer(true);
        Withdraw_mode mode = open();
        // A lone point is refused as an invalid amount.
        fill(mode, WALLET, ".");
        assertEquals("Please enter the valid withdrawal amount", error(mode, R.id.edittext_withdrawal_amount));
        fill(mode, WALLET, "100");
        waitText(mode, R.id.txt_total_withdraw, "97.5");
        // Logging out on the server ends the stored session while the form stays open.
        post("api/auth/logout", preference.getString("ACCESS_CODE"));
        click(mode, R.id.btn_email_auth);
        Withdraw_confirmation confirmation = follow(mode, Withdraw_confirmation.class);
        // Once the refused code request has finished, the confirmation screen must still be open.
        settle();
        assertFalse(confirmation.isFinishing());
    }
}
