/*
 * Exercises the wallet, deposit and bind-number screens for a freshly signed-up customer. The
 * wallet test follows the opening-balance ledger entry from the home button to the full list, the
 * detail screen and back. The deposit test checks that the shown address, the decoded QR image and
 * the clipboard copy all equal the address returned by the profile API. The bind test verifies a
 * number, through a failure and an edit, before binding it.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.time.Duration;
import org.junit.Test;

/** Jobs 11 (wallet), 12 (deposit) and 17 (bind number). */
public class WalletTest extends AppTestBase {

    @Test
    public void walletLedgerLogsAndTheirDetails() throws Exception {
        signUp(null);
        MainActivity main = openHome();
        click(main, R.id.main_button_wallet);
        Wallet_main wallet = follow(main, Wallet_main.class);
        // A new account shows a 1000.00 balance and exactly one ledger row, its opening balance.
        waitText(wallet, R.id.EDC_wallet_balance, "1000.00");
        waitUntil(() -> rows(wallet.findViewById(R.id.recycleView_walletLedgerLogs)) == 1);
        assertFalse(shown(wallet, R.id.txt_wallet_Empty_logs));

        click(wallet, R.id.show_all_wallet_logs);
        Wallet_transaction_logs logs = follow(wallet, Wallet_transaction_logs.class);
        android.view.View entry = row(logs.findViewById(R.id.recycleView_wallet_showAll), 0);
        assertFalse(shown(logs, R.id.txt_walletHistory_Empty_logs));
        assertEquals("+1000.00", text(entry, R.id.WalletLedger_stakedAmount));
        assertEquals("Opening balance", text(entry, R.id.walletLedger_description));
        // Tapping the row opens its detail screen, which repeats the amount and description.
        entry.performClick();
        Wallet_logs_view_details details = follow(logs, Wallet_logs_view_details.class);
        assertEquals("+1000.00", text(details, R.id.Wallet_EDC_Balance));
        assertEquals("Opening balance", text(details, R.id.Wallet_descrip));
        // The date looks like two digits, a three-letter month, a four-digit year and a time,
        // separated by " - ".
        assertTrue(text(details, R.id.Wallet_date_create).matches("\\d\\d - \\w{3} - \\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertFalse(shown(details, R.id.Wallet_balance_stake)); // the entry did not touch the stake
        click(details, R.id.btn_back_walletLedger_logs);
        follow(details, Wallet_transaction_logs.class);
    }

    @Test
    public void depositShowsTheWalletAddressAndItsQrCode() throws Exception {
        String token = signUp(null).getString("token");
        // The expected address is read straight from the profile API, not from the screen.
        String address = post("api/customer/profile/data", token, "customer_id", preference.getString("CUSTOMER_ID"))
                .getJSONObject("data").getString("wallet_address");
        MainActivity main = openHome();
        click(main, R.id.main_button_Deposit);
        Deposit_walletData deposit = follow(main, Deposit_walletData.class);
        waitText(deposit, R.id.txt_walletAddress, address);
        // The QR view must hold a BitmapDrawable; its bitmap is what gets decoded.
        Bitmap qr = ((BitmapDrawable) ((ImageView) deposit.findViewById(R.id.image_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the whole bitmap into an ARGB array with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing binarizes the pixels and decodes the QR; its text must equal the address exactly.
        assertEquals(address, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        click(deposit, R.id.deposit_copyWallet);
        ClipboardManager clipboard = (ClipboardManager) deposit.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(deposit, R.id.btn_back_deposit);
        follow(deposit, MainActivity.class);
    }

    @Test
    public void bindNumberIsVerifiedThenBound() throws Exception {
        signUp(null);
        MainActivity main = openHome();
        click(main, R.id.btn_bind_eda);
        BindEDANumberActivity bind = follow(main, BindEDANumberActivity.class);
        // Verifying with an empty field gives a field error and no request.
        click(bind, R.id.btn_verify_eda);
        assertEquals("Please enter the valid EDA Number", error(bind, R.id.txt_eda_number));
        type(bind, R.id.txt_eda_number, "EDA1001");
        click(bind, R.id.btn_verify_eda);
        // EDA1001 is bound to another account, while EDA1002 resolves to a name.
        answerDialog("This EDA number is bound to another account.", R.id.dialog_button_positive);
        type(bind, R.id.txt_eda_number, "EDA1002");
        click(bind, R.id.btn_verify_eda);
        waitText(bind, R.id.eda_name, "Bea Cruz");
        assertTrue(shown(bind, R.id.btn_next_eda));
        type(bind, R.id.txt_eda_number, "EDA100"); // an edit asks for verifying again
        assertFalse(shown(bind, R.id.btn_next_eda));
        type(bind, R.id.txt_eda_number, "EDA1002");
        click(bind, R.id.btn_verify_eda);
        // After re-verifying, the next button is shown and the verify button is hidden.
        waitUntil(() -> shown(bind, R.id.btn_next_eda) && !shown(bind, R.id.btn_verify_eda));
        click(bind, R.id.btn_next_eda);
        answerDialog("EDA number has been bound successfully.", R.id.dialog_button_positive);
        // Advances the main looper by three seconds so the delayed return to MainActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity back = follow(bind, MainActivity.class);
        waitUntil(() -> shown(back, R.id.textview_edpoints_balance));
        // Once the number is bound, the home screen shows the EDPoints balance and hides the bind
        // button.
        assertFalse(shown(back, R.id.btn_bind_eda));
    }
}
