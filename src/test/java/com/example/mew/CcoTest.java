/*
 * Robolectric tests that drive the CCO screens against the stub server. Each test signs up or logs
 * in an account through AppTestBase, seeds the preferences that earlier screens would have stored,
 * then builds a screen, clicks and types into it, follows the intents it starts, and checks texts,
 * dialogs and list rows. The server's answers depend on the account: alice, with code ALICE001,
 * has a downline and two certificates, while a fresh sign-up has none. For CCO KYC the outcome
 * depends on the id number's prefix. Private helpers fill the KYC form with camera photos, join
 * the texts of list rows and read a progress bar.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.CCO.CCO_Referral_Code;
import com.example.mew.CCO.CCO_certificate;
import com.example.mew.CCO.CCO_certificate_logs;
import com.example.mew.CCO.CCO_downline_details;
import com.example.mew.CCO.CCO_guide;
import com.example.mew.CCO.CCO_kyc;
import com.example.mew.CCO.CCO_kyc_pending;
import com.example.mew.CCO.CCO_kyc_rejected;
import com.example.mew.CCO.CCO_kyc_waiting;
import com.example.mew.CCO.CCO_main;
import com.example.mew.CCO.CCO_packages;
import com.example.mew.CCO.CCO_payment;
import com.example.mew.CCO.CCO_terms_conditions;
import com.example.mew.adapter.certificate_log_adapter;
import com.example.mew.base.certificate_logs;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Extends AppTestBase, so each test gets fresh preferences and shares the one stub server started
 * by the first test.
 */
public class CcoTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void homeEntryOpensTheScreenOfTheCcoKycStatus() throws Exception {
        String[] idPrefixes = {null, "77", "NO", "OK"}; // none yet, no review rule, rejected, approved
        Class<?>[] screens = {CCO_guide.class, CCO_kyc_pending.class, CCO_kyc_rejected.class, CCO_main.class};
        // Index i pairs a submitted id prefix with the screen the home entry must open; a null
        // prefix submits no CCO KYC, so the guide is expected.
        for (int i = 0; i < screens.length; i++) {
            // A new account on each pass keeps one pass's KYC status from reaching the next.
            String token = signUp(null).getString("token");
            // Appending System.nanoTime() keeps each id number unused, since the server refuses a
            // number already taken (see kycChecksTheIdNumberAndPhotos).
            if (idPrefixes[i] != null) post("api/cco/kyc/register", token, "fullname", "Ann Lim", "id_type", "1", "id_number",
                    idPrefixes[i] + System.nanoTime(), "id_has_no_expiry", "1", "id_front", new byte[] {1}, "id_back", new byte[] {2});
            MainActivity home = openHome();
            click(home, R.id.main_cco_entry);
            Activity screen = follow(home, (Class<Activity>) screens[i]);
            // Only the rejected screen shows a reason: the server's rejection cause with "Reason:
            // " in front.
            if (i == 2) assertEquals("Reason: The ID photo is unreadable. Please submit again.", text(screen, R.id.cco_kyc_reason));
        }
    }

    @Test
    public void signUpGoesFromGuideToWaitingWithTheIntroducer() throws Exception {
        // The account's own referral code comes from the sign-up reply, so the test can tell it
        // apart from the typed ALICE001.
        String own = signUp(null).getJSONObject("data").getString("referral_code");
        preference.putString("NAME", "Test Shopper"); // NAME and the own code under REFERRAL_CODE, as home stores them
        preference.putString("REFERRAL_CODE", own);
        CCO_guide guide = Robolectric.buildActivity(CCO_guide.class).setup().get();
        click(guide, R.id.button_cco_next);
        CCO_terms_conditions terms = follow(guide, CCO_terms_conditions.class);
        // Pressing next before the terms checkbox is ticked starts no screen, which the null check
        // proves.
        click(terms, R.id.button_terms_next);
        assertNull(shadowOf(terms).getNextStartedActivity());
        click(terms, R.id.terms_condition_checkbox);
        click(terms, R.id.button_terms_next);
        CCO_Referral_Code referral = follow(terms, CCO_Referral_Code.class);
        // An unknown code only shows an error dialog; the referral screen stays, so the valid code
        // can be typed into it next.
        type(referral, R.id.edit_referral_code, "NOSUCH01");
        click(referral, R.id.btn_referral_next);
        assertEquals("The referral code is invalid.", dialogText(R.id.dialog_message));
        type(referral, R.id.edit_referral_code, "ALICE001");
        click(referral, R.id.btn_referral_next);
        CCO_kyc kyc = follow(referral, CCO_kyc.class);

        Spinner idTypes = kyc.findViewById(R.id.kyc_id_type);
        waitUntil(() -> idTypes.getCount() == 3); // the app's own two, then the server's: none twice
        // Joining the three entries with spaces checks their order and names in one assertion.
        assertEquals("Passport Identity Card Driving License", idTypes.getItemAtPosition(0) + " " + idTypes.getItemAtPosition(1) + " " + idTypes.getItemAtPosition(2));
        // The remainder mod 1000000000 keeps the number to at most nine digits, all of them
        // digits, so it passes the "Number only" check and still differs between runs.
        fillKyc(kyc, String.valueOf(System.nanoTime() % 1000000000L));
        click(kyc, R.id.btn_kyc_submit);
        // A complete form submits and opens the waiting screen, whose back button leads to
        // MainActivity.
        CCO_kyc_waiting waiting = follow(kyc, CCO_kyc_waiting.class);
        click(waiting, R.id.btn_back_main);
        assertEquals(MainActivity.class.getName(), nextScreen(waiting).getComponent().getClassName());

        // The code typed on the referral screen, not the own one, went with the registration.
        CCO_main main = Robolectric.buildActivity(CCO_main.class).setup().get();
        // The introducer fields fill in only when the server's reply arrives, hence the wait
        // before the name is read.
        waitUntil(() -> text(main, R.id.introducer_referral_code).equals("ALICE001"));
        assertEquals("Alice Tan", text(main, R.id.introducer_name));
        // A new account has no downline, so the empty message shows instead of rows.
        waitUntil(() -> shown(main, R.id.txt_downline_empty));
    }

    @Test
    public void kycChecksTheIdNumberAndPhotos() throws Exception {
        signUp(null);
        preference.putString("NAME", "Test Shopper"); // as the home screen stores it
        preference.putString("REFERRAL_CODE", "BOB00002"); // as CCO_Referral_Code stores it
        CCO_kyc kyc = Robolectric.buildActivity(CCO_kyc.class).setup().get();
        // A letter and a dash fail the digits-only rule before any photo is checked.
        type(kyc, R.id.kyc_Id_number, "A-12");
        click(kyc, R.id.btn_kyc_submit);
        assertEquals("Number only", error(kyc, R.id.kyc_Id_number));
        type(kyc, R.id.kyc_Id_number, "7654321");
        click(kyc, R.id.btn_kyc_submit);
        // With a valid number, the missing front photo is reported next, in its own text view
        // rather than as a field error.
        assertEquals("ID Front is required", text(kyc, R.id.txt_frontID));
        takePhoto(kyc, R.id.kyc_upload_front);
        click(kyc, R.id.btn_kyc_submit);
        // Once the front photo is taken, the back photo is the next requirement, so the checks run
        // as number, front, back.
        assertEquals("ID Back is required", text(kyc, R.id.txt_backID));

        // The same number is used twice: first by this account, then by a second one.
        String taken = String.valueOf(System.nanoTime() % 1000000000L);
        fillKyc(kyc, taken);
        click(kyc, R.id.btn_kyc_submit);
        follow(kyc, CCO_kyc_waiting.class);
        // signUp stores the second account's token, so the screen built next submits as that
        // account.
        signUp(null);
        CCO_kyc other = Robolectric.buildActivity(CCO_kyc.class).setup().get();
        fillKyc(other, taken);
        click(other, R.id.btn_kyc_submit);
        // The server refuses the reused number, and the screen shows its message in a dialog.
        assertEquals("ID number is already used.", dialogText(R.id.dialog_message));
    }

    @Test
    public void mainShowsOwnCodeTreeAndCertificates() throws Exception {
        logInOverHttp("alice");
        CCO_main main = Robolectric.buildActivity(CCO_main.class).setup().get();
        // For alice's approved KYC the main screen shows the congratulation dialog and records
        // CCO_APPROVED as "yes".
        answerDialog("Congratulations! Your CCO KYC is approved.", R.id.dialog_button_positive);
        assertEquals("yes", preference.getString("CCO_APPROVED"));
        waitUntil(() -> text(main, R.id.referral_code_tv_main).equals("ALICE001"));
        RecyclerView tree = main.findViewById(R.id.recycleView_cco_downline);
        // The tree is also fetched straight from the server with the stored token, so each row can
        // be compared field by field with the server's data.
        JSONArray members = post("api/cco/referral/tree", preference.getString("ACCESS_CODE")).getJSONObject("data").getJSONArray("downline");
        waitUntil(() -> rows(tree) == members.length());
        // keys[k] names the JSON field shown in the view columns[k].
        String[] keys = {"name", "level", "downline_lvl2", "downline_lvl3", "total_earn"};
        int[] columns = {R.id.downline_name, R.id.downline_level, R.id.downline_level_2_qty, R.id.downline_level_3_qty, R.id.total_edpoints_earned};
        for (int i = 0; i < members.length(); i++) {
            for (int k = 0; k < keys.length; k++) assertEquals(members.getJSONObject(i).getString(keys[k]), text(row(tree, i), columns[k]));
        }
        // Bob Lee is alice's first direct member, so he heads the list.
        assertEquals("Bob Lee", text(row(tree, 0), R.id.downline_name));
        click(main, R.id.copy_referral_code_main);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ALICE001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(main, R.id.certificate_btn);
        CCO_certificate_logs logs = follow(main, CCO_certificate_logs.class);
        RecyclerView certificates = logs.findViewById(R.id.recycleView_certificate_logs);
        waitUntil(() -> rows(certificates) == 2); // alice's two packages
        // rowTexts puts a space before each text, so the plan names are followed by the statuses:
        // Bronze, Gold, then Active, Matured.
        assertEquals(" Bronze Gold Active Matured", rowTexts(certificates, R.id.plan_name) + rowTexts(certificates, R.id.status));
        // Row 1 is the Gold certificate; tapping its card opens the certificate screen with that
        // row's data.
        row(certificates, 1).findViewById(R.id.certificate_card_view).performClick();
        CCO_certificate certificate = follow(logs, CCO_certificate.class);
        String shown = "";
        for (int id : new int[] {R.id.plan_name, R.id.status_plan, R.id.payment_method, R.id.rebate_amount, R.id.start_date, R.id.info_txt2}) shown += " " + text(certificate, id);
        // The Gold plan, matured, paid 1000 with a rebate of 120, started on 01/03/2022 09:30:00,
        // with an EDC share of 30%.
        assertEquals(" Gold Matured 1000 120 01/03/2022 09:30:00 EDC 30%", shown);
    }

    @Test
    public void packagePaymentKeepsThePercentagesInRange() throws Exception {
        signUp(null);
        CCO_packages packages = Robolectric.buildActivity(CCO_packages.class).setup().get();
        RecyclerView plans = packages.findViewById(R.id.recycleView_cco_packages);
        // The adapter is set only after the plan reply, so the test waits for both the adapter and
        // its two plans.
        waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 2);
        assertEquals("Bronze Gold", rowTexts(plans, R.id.plan_name).trim());
        row(plans, 0).findViewById(R.id.btn_select_plan).performClick();
        CCO_payment payment = follow(packages, CCO_payment.class);
        // The payment screen shows the chosen plan's name and its price in USDT.
        assertEquals("Plan : Bronze 100 USDT", text(payment, R.id.selected_plan) + " " + text(payment, R.id.amount));

        EditText usdt = payment.findViewById(R.id.usdt_percentage_edittext), edc = payment.findViewById(R.id.edc_percentage_edittext);
        assertFalse(usdt.isShown()); // paying all in USDT takes no percentages
        // Choosing mixed EDC and USDT shows the percentage fields and unchecks the USDT-only
        // option.
        click(payment, R.id.purchase_edc_usdt);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.layout_edc_usdt).getVisibility());
        assertFalse(((RadioButton) payment.findViewById(R.id.purchase_usdt)).isChecked());
        usdt.requestFocus();
        // With focus on the USDT field, 40 is under its 50% floor, so the error appears.
        usdt.setText("40");
        assertEquals("Must be more than 50%", text(payment, R.id.usdt_input_error));
        // USDT 70 makes the EDC field follow as 100 - 70 = 30.
        usdt.setText("70");
        assertEquals("30", edc.getText().toString());
        edc.requestFocus();
        // With focus on EDC, 60 exceeds its 50% ceiling: the error shows and the USDT field is
        // emptied instead of being set to 40.
        edc.setText("60");
        assertEquals("Cannot exceed 50%", text(payment, R.id.edc_input_error));
        assertEquals("", usdt.getText().toString());
        // The max button sets EDC to its 50% cap and USDT to the remaining 50.
        click(payment, R.id.edc_max);
        assertEquals("50 50", usdt.getText() + " " + edc.getText());

        // The email-auth button leads to the certificate logs and records cco_payment as
        // last_activity.
        click(payment, R.id.conversion_btn_email_auth);
        CCO_certificate_logs logs = follow(payment, CCO_certificate_logs.class);
        assertEquals("cco_payment", preference.getString("last_activity"));
        // A new account has no certificates, so the empty message shows.
        waitUntil(() -> shown(logs, R.id.txt_certificate_empty));
    }

    @Test
    public void pendingAndRejectedScreensLeadHomeOrToTheTerms() {
        CCO_kyc_pending pending = Robolectric.buildActivity(CCO_kyc_pending.class).setup().get();
        // The pending screen's back button starts MainActivity.
        click(pending, R.id.btn_back_main);
        assertEquals(MainActivity.class.getName(), nextScreen(pending).getComponent().getClassName());
        preference.putString("KYC_REASON", "The ID photo is unreadable.");
        CCO_kyc_rejected rejected = Robolectric.buildActivity(CCO_kyc_rejected.class).setup().get();
        // The rejected screen reads KYC_REASON from preferences and puts "Reason: " in front of
        // it.
        assertEquals("Reason: The ID photo is unreadable.", text(rejected, R.id.cco_kyc_reason));
        // Registering again restarts the flow at the terms screen, not at the guide.
        click(rejected, R.id.btn_cco_register_again);
        follow(rejected, CCO_terms_conditions.class);
    }

    /** Types the name and id number and takes both id photos with the camera. */
    private static void fillKyc(CCO_kyc kyc, String idNumber) throws Exception {
        type(kyc, R.id.kyc_name, "Test Shopper");
        type(kyc, R.id.kyc_Id_number, idNumber);
        takePhoto(kyc, R.id.kyc_upload_front);
        takePhoto(kyc, R.id.kyc_upload_back);
    }

    /** Chooses "Take a photo" for the upload button, and answers the camera with a picture in its output file. */
    private static void takePhoto(CCO_kyc kyc, int uploadButton) throws Exception {
        // FileProvider keeps the roots of the first test's files directory: forget them.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // A camera activity that answers ACTION_IMAGE_CAPTURE in the default category gives the
        // capture intent somewhere to resolve in the shadow package manager.
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        shadowOf(kyc.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(kyc.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        kyc.findViewById(uploadButton).performClick();
        // The upload button opens a chooser dialog; its take-photo button starts the capture
        // intent.
        clickDialog(R.id.dialog_button_take_photo);
        Intent capture = shadowOf(kyc).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app names its output file in EXTRA_OUTPUT; the picture is written to the file with
        // that Uri's last path segment in the external pictures directory.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File picture = new File(kyc.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(picture)) {
            // A small 8x8 JPEG gives the app a real image to read.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data is enough, since the picture is already in the output file.
        shadowOf(kyc).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * Each row's text gets a leading space, so rows "A" and "B" give " A B"; row() lays out each
     * position before reading it.
     */
    private static String rowTexts(RecyclerView list, int textView) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) texts.append(' ').append(text(row(list, i), textView));
        return texts.toString();
    }


    @Test
    public void certificatesCountDownOnlyTheTimeLeftAndStopWithTheScreen() throws Exception {
        logInOverHttp("alice"); // her Bronze package is still active on the server, but its end date has passed
        CCO_certificate_logs logs = Robolectric.buildActivity(CCO_certificate_logs.class).setup().get();
        // The server's end date for alice's Bronze plan has passed, so the row's progress reaches
        // 100 and 0 days remain.
        View bronze = row(logs.findViewById(R.id.recycleView_certificate_logs), 0);
        waitUntil(() -> progress(bronze) == 100);
        assertEquals("0 days", text(bronze, R.id.countdown_timer_day));
        bronze.findViewById(R.id.certificate_card_view).performClick();
        CCO_certificate ended = follow(logs, CCO_certificate.class);
        // The certificate screen's bar is read through its decor view with the same progress
        // helper.
        waitUntil(() -> progress(ended.getWindow().getDecorView()) == 100);
        assertEquals("Active 0 days", text(ended, R.id.status_plan) + " " + text(ended, R.id.countdown_timer_day));

        // three hundred days into a plan that ends in sixty days and half an hour
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Worked example: the plan lasts 300 + 60 days plus 1800000 ms (30 minutes), about 360
        // days, of which 300 have passed, so 300 / 360 = 83.3% and the bar shows 83.
        long now = System.currentTimeMillis(), day = 86400000L;
        String start = server.format(new Date(now - 300 * day)), end = server.format(new Date(now + 60 * day + 1800000));
        RecyclerView list = logs.findViewById(R.id.recycleView_certificate_logs);
        // A hand-made adapter with one certificate (status "1") lets the countdown run from these
        // known dates rather than from the server's.
        list.setAdapter(new certificate_log_adapter(logs, new ArrayList<>(List.of(new certificate_logs("Bronze", "ALICE001", "100", "10", start, end, "1", "", "")))));
        View row = row(list, 0);
        waitUntil(() -> progress(row) > 0);
        // 60 days remain, because the extra 30 minutes do not make up a further day.
        assertEquals("83 60 days", progress(row) + " " + text(row, R.id.countdown_timer_day));
        Intent plan = new Intent(logs, CCO_certificate.class).putExtra("status_plan", "1").putExtra("start_date", start).putExtra("end_date", end);
        ActivityController<CCO_certificate> controller = Robolectric.buildActivity(CCO_certificate.class, plan).setup();
        View running = controller.get().getWindow().getDecorView();
        waitUntil(() -> progress(running) > 0);
        // The hour field shows 0, since only 30 minutes remain beyond the 60 days.
        assertEquals("83 60 days 0 hours", progress(running) + " " + text(running, R.id.countdown_timer_day) + " " + text(running, R.id.countdown_timer_hour));
        // After the screen is destroyed, the seconds text must not change over three seconds of
        // looper time, which shows its countdown stopped with it.
        controller.pause().stop().destroy();
        String seconds = text(running, R.id.countdown_timer_second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(seconds, text(running, R.id.countdown_timer_second));
    }

    @Test
    public void kycAsksForTheExpiryDateAndKeepsTheChoice() throws Exception {
        signUp(null);
        preference.putString("NAME", "Test Shopper");
        preference.putString("REFERRAL_CODE", "BOB00002");
        CCO_kyc kyc = Robolectric.buildActivity(CCO_kyc.class).setup().get();
        ((Spinner) kyc.findViewById(R.id.kyc_id_has_no_expiry)).setSelection(1); // "ID has expiry" opens the date picker
        // Choosing "ID has expiry" opens the date picker; cancelling it leaves no date, so
        // submitting must report the missing expiry.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ShadowDialog.getLatestDialog().cancel();
        type(kyc, R.id.kyc_Id_number, "7654321");
        click(kyc, R.id.btn_kyc_submit);
        assertEquals("Please choose expiry date", error(kyc, R.id.kyc_id_Expiry));
        click(kyc, R.id.expiry_date_input);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 4 is May and the field shows 2031-05-06.
        picker.updateDate(2031, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(kyc, R.id.kyc_id_Expiry, "2031-05-06");

        // Going back to the referral screen and forward again builds a new CCO_kyc, which must
        // still show the expiry choice and date.
        click(kyc, R.id.btn_back);
        CCO_Referral_Code referral = follow(kyc, CCO_Referral_Code.class);
        type(referral, R.id.edit_referral_code, "ALICE001");
        click(referral, R.id.btn_referral_next);
        CCO_kyc again = follow(referral, CCO_kyc.class);
        // Idling the looper lets the new screen's posted work run before its spinner and date are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Spinner expiry = again.findViewById(R.id.kyc_id_has_no_expiry);
        assertEquals("1 2031-05-06", expiry.getSelectedItemPosition() + " " + text(again, R.id.kyc_id_Expiry));
    }

    @Test
    public void ccoScreensStayOpenOnAnExpiredSessionOrNoConnection() throws Exception {
        signUp(null);
        preference.putString("NAME", "Test Shopper");
        preference.putString("REFERRAL_CODE", "BOB00002");
        preference.putString("ACCESS_CODE", "expired"); // a token no login gave: the server answers 401
        // Each screen sends its request with the bad token; only the packages list is checked
        // afterwards.
        Robolectric.buildActivity(CCO_kyc.class).setup();
        Robolectric.buildActivity(CCO_certificate_logs.class).setup();
        Robolectric.buildActivity(CCO_downline_details.class).setup();
        CCO_packages packages = Robolectric.buildActivity(CCO_packages.class).setup().get();
        settle(); // all replies are in
        waitProgressHidden();
        // The 401 reply fills no rows, so the packages list is still empty.
        assertEquals(0, rows(packages.findViewById(R.id.recycleView_cco_packages)));

        // withoutConnection points BASE_URL at port 1, so the request fails to connect and the
        // screen shows its generic error dialog.
        withoutConnection(() -> {
            Robolectric.buildActivity(CCO_packages.class).setup();
            assertEquals("Something wrong. Please try again", dialogText(R.id.dialog_message));
        });
    }

    @Test
    public void eachDownlineRowOpensOnItsOwnTap() throws Exception {
        logInOverHttp("alice");
        CCO_main main = Robolectric.buildActivity(CCO_main.class).setup().get();
        RecyclerView tree = main.findViewById(R.id.recycleView_cco_downline);
        waitUntil(() -> rows(tree) >= 2); // Bob Lee, then Carol Ng a level below
        // Tapping both top rows opens each row's level-2 list independently of the other.
        row(tree, 0).findViewById(R.id.downline_card_view).performClick();
        row(tree, 1).findViewById(R.id.downline_card_view).performClick();
        RecyclerView level2 = row(tree, 1).findViewById(R.id.recycleView_downline_level2);
        assertEquals(View.VISIBLE + " " + View.VISIBLE, row(tree, 0).findViewById(R.id.recycleView_downline_level2).getVisibility() + " " + level2.getVisibility());
        // Opening two inner rows marks each of them with "-".
        row(level2, 0).findViewById(R.id.downline_card_view).performClick();
        row(level2, 1).findViewById(R.id.downline_card_view).performClick();
        assertEquals("- -", text(row(level2, 0), R.id.text_plus_minus) + " " + text(row(level2, 1), R.id.text_plus_minus));
        row(tree, 1).findViewById(R.id.downline_card_view).performClick(); // closing marks the row's own sign, not its first inner row's
        // Row 1 closes: its level-2 list is GONE and its own sign returns to "+".
        assertEquals(View.GONE + " +", level2.getVisibility() + " " + text(row(tree, 1), R.id.text_plus_minus));
    }

    /**
     * Finds the bar by id under any view, so it serves both list rows and a screen's decor view.
     */
    private static int progress(View screen) {
        return ((ProgressBar) screen.findViewById(R.id.progressbar)).getProgress();
    }

}
