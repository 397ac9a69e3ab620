/*
 * Tests converting EDC into EDPoints. The flow reads the rate and wallet balance, verifies the
 * target number, computes the received amount with its bonus, confirms with an emailed code, and
 * then lists the conversion logs. `open` reaches Conversion_mode with the rate, balance and bonus
 * already loaded, and `verify` and `compute` each type a value and press the matching button. The
 * other tests cover input checks, the phone-number mode, and a session that ends partway through.
 */
package com.example.mew.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.R;
import com.example.mew.conversion.Conversion_complete;
import com.example.mew.conversion.Conversion_confirmation;
import com.example.mew.conversion.Conversion_logs;
import com.example.mew.conversion.Conversion_logs_view_details;
import com.example.mew.conversion.Conversion_main;
import com.example.mew.conversion.Conversion_mode;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ConversionTest extends MoneyTestBase {
    /**
     * Waits in turn for the rate, the balance and the bonus, so later steps never read fields that
     * are still empty.
     */
    private Conversion_mode open() {
        Conversion_main main = Robolectric.buildActivity(Conversion_main.class).setup().get();
        waitText(main, R.id.txt_conversionRate, "1 EDC = 10.00 EP");
        waitText(main, R.id.wallet_balance, "1000.00");
        click(main, R.id.btn_convert);
        Conversion_mode mode = follow(main, Conversion_mode.class);
        waitText(mode, R.id.bonus_percentage, "5 %");
        return mode;
    }

    private static void verify(Conversion_mode mode, String number) {
        type(mode, R.id.edittext_EDA, number);
        click(mode, R.id.verify_eda);
    }

    private static void compute(Conversion_mode mode, String amount) {
        type(mode, R.id.EDC_amount, amount);
        click(mode, R.id.calculate_btn);
    }

    @Test
    public void edcIsConvertedAndLogged() throws Exception {
        signUpCustomer(true);
        Conversion_mode mode = open();
        // The rate of 10.00 EP per EDC from the main screen shows up again as the price on the
        // mode screen.
        assertEquals("10.00", text(mode, R.id.idc_price));
        verify(mode, "EDA1002");
        waitText(mode, R.id.EDA_result, "Bea Cruz");
        compute(mode, "100");
        // 100 EDC at 10 EP each is 1000, plus a 5 % bonus of 50, giving 1050.00.
        waitText(mode, R.id.edc_receive_amount, "1050.00");
        assertEquals("50.00", text(mode, R.id.bonus_amount));
        // Records the last emailed code before a new one is requested, so newEmailCode can tell
        // the fresh code apart.
        String before = server.lastEmailCode(id);
        click(mode, R.id.conversion_btn_email_auth);
        Conversion_confirmation confirmation = follow(mode, Conversion_confirmation.class);
        assertEquals("EDA1002", text(confirmation, R.id.confirm_reference));
        assertEquals("EDPoints", text(confirmation, R.id.confirm_appType));
        type(confirmation, R.id.Conversion_secretcode, newEmailCode(before));
        click(confirmation, R.id.btn_coversion_submit);
        Conversion_complete done = follow(confirmation, Conversion_complete.class);
        assertEquals("Bea Cruz", text(done, R.id.txt_accountName));
        assertEquals("1050.00", text(done, R.id.txt_ConvertedAmount));
        // The balance drops from 1000.00 by the 100 converted.
        assertEquals("900.00", balance());

        click(done, R.id.btn_conversion_viewWallet);
        Conversion_main main = follow(done, Conversion_main.class);
        waitText(main, R.id.wallet_balance, "900.00");
        // The new conversion appears as the only log row on the main screen and in the full list.
        waitUntil(() -> rows(main.findViewById(R.id.recycleView_conversionLogs_)) == 1);
        click(main, R.id.show_all_conversionLogs);
        Conversion_logs logs = follow(main, Conversion_logs.class);
        RecyclerView list = logs.findViewById(R.id.recycleView_conversionLogs_showAll);
        waitUntil(() -> rows(list) == 1);
        row(list, 0).performClick();
        Conversion_logs_view_details details = follow(logs, Conversion_logs_view_details.class);
        assertEquals("Transaction Successfully", text(details, R.id.conversion_logs_title));
        assertEquals("1050.00", text(details, R.id.logs_txt_ConvertedAmount));
        assertEquals("5 %", text(details, R.id.logs_txt_bonus_percentage));
    }

    @Test
    public void numberAndAmountAreChecked() throws Exception {
        signUpCustomer(true);
        Conversion_mode mode = open();
        // Verifying with an empty number gives a field error.
        click(mode, R.id.verify_eda);
        assertEquals("Please enter EDA Number", error(mode, R.id.edittext_EDA));
        verify(mode, "EDA9999");
        assertEquals("Invalid  number.", dialogText(R.id.dialog_message));
        type(mode, R.id.edittext_EDA, "EDA1002");
        type(mode, R.id.EDC_amount, "100");
        // A typed but unverified number blocks the email-auth step with a dialog.
        click(mode, R.id.conversion_btn_email_auth);
        assertEquals("Please verify EDA Number", dialogText(R.id.dialog_message));
        // 2000 is above the 1000.00 balance, so the status line appears with the limit message.
        compute(mode, "2000");
        assertEquals("The EDCOIN amount cannot exceed the balance amount", text(mode, R.id.edc_status));
        assertEquals(View.VISIBLE, mode.findViewById(R.id.edc_status).getVisibility());
    }

    @Test
    public void phoneNumberIsVerifiedAndALoneDotIsNoAmount() throws Exception {
        signUpCustomer(true);
        Conversion_mode mode = open();
        // Switches to phone-number mode; the number fails verification when the email-auth step is
        // pressed.
        click(mode, R.id.btn_edpay);
        type(mode, R.id.edittext_Number, "+2348012345678");
        type(mode, R.id.EDC_amount, "100");
        click(mode, R.id.conversion_btn_email_auth);
        assertEquals("Invalid user verification number.", dialogText(R.id.dialog_message));

        click(mode, R.id.btn_edpoints);
        verify(mode, "EDA1002");
        waitText(mode, R.id.EDA_result, "Bea Cruz");
        // A lone dot counts as no amount and gives the amount field error.
        type(mode, R.id.EDC_amount, ".");
        click(mode, R.id.conversion_btn_email_auth);
        assertEquals("Please enter the amount of EDC you would like to convert into EDPOINTS", error(mode, R.id.EDC_amount));
    }

    @Test
    public void endedSessionLeavesTheScreensStanding() throws Exception {
        signUpCustomer(true);
        post("api/auth/logout", preference.getString("ACCESS_CODE")); // before any wallet balance was stored
        Conversion_main main = Robolectric.buildActivity(Conversion_main.class).setup().get();
        click(main, R.id.btn_convert);
        Conversion_mode ended = follow(main, Conversion_mode.class);
        // After the requests settle, the balance label holds only its prefix and the screen is not
        // finishing.
        settle();
        assertEquals("Balance : ", text(ended, R.id.edc_balance));
        assertFalse(ended.isFinishing());

        // A fresh login over HTTP starts a new session for the second part.
        logInOverHttp(username(customer));
        Conversion_mode mode = open();
        verify(mode, "EDA1002");
        waitText(mode, R.id.EDA_result, "Bea Cruz");
        compute(mode, "100");
        waitText(mode, R.id.edc_receive_amount, "1050.00");
        click(mode, R.id.conversion_btn_email_auth);
        Conversion_confirmation confirmation = follow(mode, Conversion_confirmation.class);
        // The session ends before resend is pressed, and the confirmation screen still stays open.
        post("api/auth/logout", preference.getString("ACCESS_CODE"));
        click(confirmation, R.id.con_text_resend);
        settle();
        assertFalse(confirmation.isFinishing());
    }
}
