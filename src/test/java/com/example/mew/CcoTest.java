package com.example.mew;

import static org.junit.Assert.assertEquals;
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
import android.widget.Spinner;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowDialog;

public class CcoTest extends SignedInTestBase {

    @Test
    public void signUpGoesFromGuideToWaitingWithTheIntroducer() throws Exception {
        String own = signUpAndLogIn().getJSONObject("data").getString("referral_code");
        preference.putString("NAME", "Test Shopper"); // NAME and the own code under REFERRAL_CODE, as home stores them
        preference.putString("REFERRAL_CODE", own);
        CCO_guide guide = Robolectric.buildActivity(CCO_guide.class).setup().get();
        guide.findViewById(R.id.button_cco_next).performClick();
        CCO_terms_conditions terms = follow(guide, CCO_terms_conditions.class);
        terms.findViewById(R.id.button_terms_next).performClick();
        assertNull(shadowOf(terms).getNextStartedActivity());
        terms.findViewById(R.id.terms_condition_checkbox).performClick();
        terms.findViewById(R.id.button_terms_next).performClick();
        CCO_Referral_Code referral = follow(terms, CCO_Referral_Code.class);
        ((EditText) referral.findViewById(R.id.edit_referral_code)).setText("NOSUCH01");
        referral.findViewById(R.id.btn_referral_next).performClick();
        assertEquals("The referral code is invalid.", dialogText(R.id.dialog_message));
        ((EditText) referral.findViewById(R.id.edit_referral_code)).setText("ALICE001");
        referral.findViewById(R.id.btn_referral_next).performClick();
        CCO_kyc kyc = follow(referral, CCO_kyc.class);

        Spinner idTypes = kyc.findViewById(R.id.kyc_id_type);
        waitUntil(() -> idTypes.getCount() == 5);
        assertEquals("Driving License", idTypes.getItemAtPosition(4));
        fillKyc(kyc, String.valueOf(System.nanoTime() % 1000000000L));
        kyc.findViewById(R.id.btn_kyc_submit).performClick();
        CCO_kyc_waiting waiting = follow(kyc, CCO_kyc_waiting.class);
        waiting.findViewById(R.id.btn_back_main).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(waiting).getComponent().getClassName());

        // The code typed on the referral screen, not the own one, went with the registration.
        CCO_main main = Robolectric.buildActivity(CCO_main.class).setup().get();
        waitUntil(() -> text(main, R.id.introducer_referral_code).equals("ALICE001"));
        assertEquals("Alice Tan", text(main, R.id.introducer_name));
    }

    @Test
    public void kycChecksTheIdNumberAndPhotos() throws Exception {
        signUpAndLogIn();
        preference.putString("NAME", "Test Shopper"); // as the home screen stores it
        preference.putString("REFERRAL_CODE", "BOB00002"); // as CCO_Referral_Code stores it
        CCO_kyc kyc = Robolectric.buildActivity(CCO_kyc.class).setup().get();
        ((EditText) kyc.findViewById(R.id.kyc_Id_number)).setText("A-12");
        kyc.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("Number only", ((EditText) kyc.findViewById(R.id.kyc_Id_number)).getError().toString());
        ((EditText) kyc.findViewById(R.id.kyc_Id_number)).setText("7654321");
        kyc.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("ID Front is required", text(kyc, R.id.txt_frontID));
        takePhoto(kyc, R.id.kyc_upload_front);
        kyc.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("ID Back is required", text(kyc, R.id.txt_backID));

        String taken = String.valueOf(System.nanoTime() % 1000000000L);
        fillKyc(kyc, taken);
        kyc.findViewById(R.id.btn_kyc_submit).performClick();
        follow(kyc, CCO_kyc_waiting.class);
        signUpAndLogIn();
        CCO_kyc other = Robolectric.buildActivity(CCO_kyc.class).setup().get();
        fillKyc(other, taken);
        other.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("ID number is already used.", dialogText(R.id.dialog_message));
    }

    @Test
    public void mainShowsOwnCodeTreeAndCertificates() throws Exception {
        logIn("alice");
        CCO_main main = Robolectric.buildActivity(CCO_main.class).setup().get();
        assertEquals("Congratulations! Your CCO KYC is approved.", dialogText(R.id.dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        assertEquals("yes", preference.getString("CCO_APPROVED"));
        waitUntil(() -> text(main, R.id.referral_code_tv_main).equals("ALICE001"));
        RecyclerView tree = main.findViewById(R.id.recycleView_cco_downline);
        waitUntil(() -> tree.getAdapter().getItemCount() > 3);
        String rows = rowTexts(tree, R.id.downline_name) + rowTexts(tree, R.id.downline_level);
        assertTrue(rows, rows.contains("Bob Lee") && rows.contains("Carol Ng") && rows.contains(" 2"));
        main.findViewById(R.id.copy_referral_code_main).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ALICE001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        main.findViewById(R.id.certificate_btn).performClick();
        CCO_certificate_logs logs = follow(main, CCO_certificate_logs.class);
        RecyclerView certificates = logs.findViewById(R.id.recycleView_certificate_logs);
        row(certificates, 0).findViewById(R.id.certificate_card_view).performClick();
        CCO_certificate certificate = follow(logs, CCO_certificate.class);
        assertEquals("USD3000 Active", text(certificate, R.id.plan_name) + " " + text(certificate, R.id.status_plan));

        CCO_downline_details downline = Robolectric.buildActivity(CCO_downline_details.class).setup().get();
        assertEquals("Mira", text(row(downline.findViewById(R.id.recycleView_downline_level2), 0), R.id.downline_name));
        downline.findViewById(R.id.btn_back_downline_details).performClick();
        follow(downline, CCO_main.class);
    }

    @Test
    public void packagePaymentKeepsThePercentagesInRange() throws Exception {
        signUpAndLogIn();
        CCO_packages packages = Robolectric.buildActivity(CCO_packages.class).setup().get();
        RecyclerView plans = packages.findViewById(R.id.recycleView_cco_packages);
        waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 2);
        assertEquals("Bronze Gold", rowTexts(plans, R.id.plan_name).trim());
        row(plans, 0).findViewById(R.id.btn_select_plan).performClick();
        CCO_payment payment = follow(packages, CCO_payment.class);
        assertEquals("Plan : Bronze 100 USDT", text(payment, R.id.selected_plan) + " " + text(payment, R.id.amount));

        payment.findViewById(R.id.purchase_edc_usdt).performClick();
        assertEquals(View.VISIBLE, payment.findViewById(R.id.layout_edc_usdt).getVisibility());
        EditText usdt = payment.findViewById(R.id.usdt_percentage_edittext), edc = payment.findViewById(R.id.edc_percentage_edittext);
        usdt.requestFocus();
        usdt.setText("40");
        assertEquals("Must be more than 50%", text(payment, R.id.usdt_input_error));
        usdt.setText("70");
        assertEquals("30", edc.getText().toString());
        edc.requestFocus();
        edc.setText("60");
        assertEquals("Cannot exceed 50%", text(payment, R.id.edc_input_error));
        assertEquals("", usdt.getText().toString());
        payment.findViewById(R.id.edc_max).performClick();
        assertEquals("50 50", usdt.getText() + " " + edc.getText());

        payment.findViewById(R.id.conversion_btn_email_auth).performClick();
        follow(payment, CCO_certificate_logs.class);
        assertEquals("cco_payment", preference.getString("last_activity"));
    }

    @Test
    public void pendingAndRejectedScreensLeadHomeOrToTheTerms() {
        CCO_kyc_pending pending = Robolectric.buildActivity(CCO_kyc_pending.class).setup().get();
        pending.findViewById(R.id.btn_back_main).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(pending).getComponent().getClassName());
        preference.putString("KYC_REASON", "The ID photo is unreadable.");
        CCO_kyc_rejected rejected = Robolectric.buildActivity(CCO_kyc_rejected.class).setup().get();
        assertEquals("Reason: The ID photo is unreadable.", text(rejected, R.id.cco_kyc_reason));
        rejected.findViewById(R.id.btn_cco_register_again).performClick();
        follow(rejected, CCO_terms_conditions.class);
    }

    /** Types the name and id number and takes both id photos with the camera. */
    private static void fillKyc(CCO_kyc kyc, String idNumber) throws Exception {
        ((EditText) kyc.findViewById(R.id.kyc_name)).setText("Test Shopper");
        ((EditText) kyc.findViewById(R.id.kyc_Id_number)).setText(idNumber);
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
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_take_photo).performClick();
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
