package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CcoTest extends AppTestBase {

    @Test
    public void signUpGoesFromGuideToWaitingWithTheIntroducer() throws Exception {
        String own = signUp(null).getJSONObject("data").getString("referral_code");
        preference.putString("NAME", "Test Shopper"); // NAME and the own code under REFERRAL_CODE, as home stores them
        preference.putString("REFERRAL_CODE", own);
        CCO_guide guide = Robolectric.buildActivity(CCO_guide.class).setup().get();
        click(guide, R.id.button_cco_next);
        CCO_terms_conditions terms = follow(guide, CCO_terms_conditions.class);
        click(terms, R.id.button_terms_next);
        assertNull(shadowOf(terms).getNextStartedActivity());
        click(terms, R.id.terms_condition_checkbox);
        click(terms, R.id.button_terms_next);
        CCO_Referral_Code referral = follow(terms, CCO_Referral_Code.class);
        type(referral, R.id.edit_referral_code, "NOSUCH01");
        click(referral, R.id.btn_referral_next);
        assertEquals("The referral code is invalid.", dialogText(R.id.dialog_message));
        type(referral, R.id.edit_referral_code, "ALICE001");
        click(referral, R.id.btn_referral_next);
        CCO_kyc kyc = follow(referral, CCO_kyc.class);

        Spinner idTypes = kyc.findViewById(R.id.kyc_id_type);
        waitUntil(() -> idTypes.getCount() == 5);
        assertEquals("Driving License", idTypes.getItemAtPosition(4));
        fillKyc(kyc, String.valueOf(System.nanoTime() % 1000000000L));
        click(kyc, R.id.btn_kyc_submit);
        CCO_kyc_waiting waiting = follow(kyc, CCO_kyc_waiting.class);
        click(waiting, R.id.btn_back_main);
        assertEquals(MainActivity.class.getName(), nextScreen(waiting).getComponent().getClassName());

        // The code typed on the referral screen, not the own one, went with the registration.
        CCO_main main = Robolectric.buildActivity(CCO_main.class).setup().get();
        waitUntil(() -> text(main, R.id.introducer_referral_code).equals("ALICE001"));
        assertEquals("Alice Tan", text(main, R.id.introducer_name));
    }

    @Test
    public void kycChecksTheIdNumberAndPhotos() throws Exception {
        signUp(null);
        preference.putString("NAME", "Test Shopper"); // as the home screen stores it
        preference.putString("REFERRAL_CODE", "BOB00002"); // as CCO_Referral_Code stores it
        CCO_kyc kyc = Robolectric.buildActivity(CCO_kyc.class).setup().get();
        type(kyc, R.id.kyc_Id_number, "A-12");
        click(kyc, R.id.btn_kyc_submit);
        assertEquals("Number only", error(kyc, R.id.kyc_Id_number));
        type(kyc, R.id.kyc_Id_number, "7654321");
        click(kyc, R.id.btn_kyc_submit);
        assertEquals("ID Front is required", text(kyc, R.id.txt_frontID));
        takePhoto(kyc, R.id.kyc_upload_front);
        click(kyc, R.id.btn_kyc_submit);
        assertEquals("ID Back is required", text(kyc, R.id.txt_backID));

        String taken = String.valueOf(System.nanoTime() % 1000000000L);
        fillKyc(kyc, taken);
        click(kyc, R.id.btn_kyc_submit);
        follow(kyc, CCO_kyc_waiting.class);
        signUp(null);
        CCO_kyc other = Robolectric.buildActivity(CCO_kyc.class).setup().get();
        fillKyc(other, taken);
        click(other, R.id.btn_kyc_submit);
        assertEquals("ID number is already used.", dialogText(R.id.dialog_message));
    }

    @Test
    public void mainShowsOwnCodeTreeAndCertificates() throws Exception {
        logInOverHttp("alice");
        CCO_main main = Robolectric.buildActivity(CCO_main.class).setup().get();
        answerDialog("Congratulations! Your CCO KYC is approved.", R.id.dialog_button_positive);
        assertEquals("yes", preference.getString("CCO_APPROVED"));
        waitUntil(() -> text(main, R.id.referral_code_tv_main).equals("ALICE001"));
        RecyclerView tree = main.findViewById(R.id.recycleView_cco_downline);
        waitUntil(() -> tree.getAdapter().getItemCount() > 3);
        String rows = rowTexts(tree, R.id.downline_name) + rowTexts(tree, R.id.downline_level);
        assertTrue(rows, rows.contains("Bob Lee") && rows.contains("Carol Ng") && rows.contains(" 2"));
        click(main, R.id.copy_referral_code_main);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ALICE001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(main, R.id.certificate_btn);
        CCO_certificate_logs logs = follow(main, CCO_certificate_logs.class);
        RecyclerView certificates = logs.findViewById(R.id.recycleView_certificate_logs);
        row(certificates, 0).findViewById(R.id.certificate_card_view).performClick();
        CCO_certificate certificate = follow(logs, CCO_certificate.class);
        assertEquals("USD3000 Active", text(certificate, R.id.plan_name) + " " + text(certificate, R.id.status_plan));

        CCO_downline_details downline = Robolectric.buildActivity(CCO_downline_details.class).setup().get();
        assertEquals("Mira", text(row(downline.findViewById(R.id.recycleView_downline_level2), 0), R.id.downline_name));
        click(downline, R.id.btn_back_downline_details);
        follow(downline, CCO_main.class);
    }

    @Test
    public void packagePaymentKeepsThePercentagesInRange() throws Exception {
        signUp(null);
        CCO_packages packages = Robolectric.buildActivity(CCO_packages.class).setup().get();
        RecyclerView plans = packages.findViewById(R.id.recycleView_cco_packages);
        waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 2);
        assertEquals("Bronze Gold", rowTexts(plans, R.id.plan_name).trim());
        row(plans, 0).findViewById(R.id.btn_select_plan).performClick();
        CCO_payment payment = follow(packages, CCO_payment.class);
        assertEquals("Plan : Bronze 100 USDT", text(payment, R.id.selected_plan) + " " + text(payment, R.id.amount));

        EditText usdt = payment.findViewById(R.id.usdt_percentage_edittext), edc = payment.findViewById(R.id.edc_percentage_edittext);
        assertFalse(usdt.isShown()); // paying all in USDT takes no percentages
        click(payment, R.id.purchase_edc_usdt);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.layout_edc_usdt).getVisibility());
        assertFalse(((RadioButton) payment.findViewById(R.id.purchase_usdt)).isChecked());
        usdt.requestFocus();
        usdt.setText("40");
        assertEquals("Must be more than 50%", text(payment, R.id.usdt_input_error));
        usdt.setText("70");
        assertEquals("30", edc.getText().toString());
        edc.requestFocus();
        edc.setText("60");
        assertEquals("Cannot exceed 50%", text(payment, R.id.edc_input_error));
        assertEquals("", usdt.getText().toString());
        click(payment, R.id.edc_max);
        assertEquals("50 50", usdt.getText() + " " + edc.getText());

        click(payment, R.id.conversion_btn_email_auth);
        follow(payment, CCO_certificate_logs.class);
        assertEquals("cco_payment", preference.getString("last_activity"));
    }

    @Test
    public void pendingAndRejectedScreensLeadHomeOrToTheTerms() {
        CCO_kyc_pending pending = Robolectric.buildActivity(CCO_kyc_pending.class).setup().get();
        click(pending, R.id.btn_back_main);
        assertEquals(MainActivity.class.getName(), nextScreen(pending).getComponent().getClassName());
        preference.putString("KYC_REASON", "The ID photo is unreadable.");
        CCO_kyc_rejected rejected = Robolectric.buildActivity(CCO_kyc_rejected.class).setup().get();
        assertEquals("Reason: The ID photo is unreadable.", text(rejected, R.id.cco_kyc_reason));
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
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        shadowOf(kyc.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(kyc.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        kyc.findViewById(uploadButton).performClick();
        clickDialog(R.id.dialog_button_take_photo);
        Intent capture = shadowOf(kyc).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File picture = new File(kyc.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(kyc).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private static String rowTexts(RecyclerView list, int textView) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) texts.append(' ').append(text(row(list, i), textView));
        return texts.toString();
    }

}
