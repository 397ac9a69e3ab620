package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.example.mew.kyc.KYC_Registration;
import com.example.mew.kyc.KYC_level_1;
import com.example.mew.kyc.KYC_level_2;
import com.example.mew.kyc.KYC_level_3;
import com.example.mew.kyc.Kyc_pending_user;
import com.example.mew.kyc.Kyc_rejected_user;
import com.example.mew.kyc.Kyc_waiting_request;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class KycTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Picks the row starting with the name in the searchable country dialog the screen opened. */
    private static void pickCountry(String name) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.Spinner_ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(name)) list.performItemClick(null, i, i);
        }
    }

    /** Sets the date in the date picker the screen opened, and presses OK. */
    private static void pickDate(int year, int month, int day) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !picker.isShowing());
    }

    /** Taps an ID photo area, chooses the gallery and hands back a picture file the test made. */
    private static void choosePhoto(KYC_level_3 screen, int area, String name) throws Exception {
        screen.findViewById(area).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_choose_gallery).performClick();
        File file = new File(screen.getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private KYC_level_1 levelOne() {
        KYC_Registration start = Robolectric.buildActivity(KYC_Registration.class).setup().get();
        start.findViewById(R.id.btn_kyc_registration).performClick();
        KYC_level_1 level1 = follow(start, KYC_level_1.class);
        waitUntil(() -> text(level1, R.id.spinnertxt).equals("MY +60"));
        return level1;
    }

    @Test
    public void registrationGoesThroughThreeLevelsAndARejectedUserSeesTheReason() throws Exception {
        JSONObject login = signUp(null);
        KYC_level_1 level1 = levelOne();
        type(level1, R.id.kyc_first_name, "Dana");
        type(level1, R.id.kyc_last_name, "Ong");
        type(level1, R.id.kyc_mobile_number, "91234567");
        level1.findViewById(R.id.line_bday).performClick();
        pickDate(1990, 2, 5);
        level1.findViewById(R.id.spinnertxt).performClick();
        pickCountry("Singapore");
        assertEquals("SG +65", text(level1, R.id.spinnertxt));
        level1.findViewById(R.id.btn_kyc_next_lvl2).performClick();

        KYC_level_2 level2 = follow(level1, KYC_level_2.class);
        waitUntil(() -> text(level2, R.id.spinnerCountry_txt).equals("Malaysia"));
        level2.findViewById(R.id.spinnerCountry_txt).performClick();
        pickCountry("Singapore");
        type(level2, R.id.kyc_city, "Singapore");
        type(level2, R.id.kyc_postal_code, "123456");
        level2.findViewById(R.id.btn_kyc_next).performClick();

        KYC_level_3 level3 = follow(level2, KYC_level_3.class);
        ((Spinner) level3.findViewById(R.id.kyc_id_type)).setSelection(1);
        ((Spinner) level3.findViewById(R.id.kyc_id_has_no_expiry)).setSelection(1);
        pickDate(2031, 0, 5);
        assertEquals("2031-01-05", text(level3, R.id.kyc_id_Expiry));
        type(level3, R.id.kyc_Id_number, "NO778899");
        choosePhoto(level3, R.id.kyc_upload_front, "front.png");
        choosePhoto(level3, R.id.kyc_upload_back, "back.png");
        level3.findViewById(R.id.btn_kyc_submit).performClick();

        Kyc_waiting_request waiting = follow(level3, Kyc_waiting_request.class);
        waiting.findViewById(R.id.btn_back_login).performClick();
        Login loginScreen = follow(waiting, Login.class);
        logIn(loginScreen, login);

        Kyc_rejected_user rejected = follow(loginScreen, Kyc_rejected_user.class);
        assertEquals("Reason: The ID photo is unreadable. Please submit again.", text(rejected, R.id.txt_reason));
        JSONObject profile = post("api/customer/profile/data", preference.getString("ACCESS_CODE"));
        assertEquals("Dana Ong", profile.getJSONObject("data").getString("name"));
        assertEquals("+6591234567", profile.getJSONObject("data").getString("contact_no"));
        assertEquals("Singapore", profile.getJSONObject("data").getJSONObject("country_data").getString("country_name"));
        rejected.findViewById(R.id.btn_register_again).performClick();
        follow(rejected, KYC_Registration.class);
    }

    @Test
    public void emptyRequiredFieldsShowTheErrorsAndTheServersRefusalIsShown() throws Exception {
        signUp("5566"); // a KYC already pending: the server refuses a second one
        KYC_level_1 level1 = levelOne();
        level1.findViewById(R.id.btn_kyc_next_lvl2).performClick();
        assertEquals("First name is required ", error(level1, R.id.kyc_first_name).toString());
        type(level1, R.id.kyc_first_name, "Dana");
        level1.findViewById(R.id.btn_kyc_next_lvl2).performClick();
        assertEquals("Last name is required", error(level1, R.id.kyc_last_name).toString());
        type(level1, R.id.kyc_last_name, "Ong");
        level1.findViewById(R.id.btn_kyc_next_lvl2).performClick();
        assertEquals("Please enter your Birthday", error(level1, R.id.kyc_birthday).toString());
        level1.findViewById(R.id.line_bday).performClick();
        pickDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10, 0, 1);
        level1.findViewById(R.id.btn_kyc_next_lvl2).performClick();
        assertEquals("Below 18 years of age is not allowed", error(level1, R.id.kyc_birthday).toString());
        level1.findViewById(R.id.line_bday).performClick();
        pickDate(1990, 0, 1);
        level1.findViewById(R.id.btn_kyc_next_lvl2).performClick();
        assertEquals("Mobile number is required", error(level1, R.id.kyc_mobile_number).toString());
        type(level1, R.id.kyc_mobile_number, "123");
        level1.findViewById(R.id.btn_kyc_next_lvl2).performClick();

        KYC_level_2 level2 = follow(level1, KYC_level_2.class);
        waitUntil(() -> text(level2, R.id.spinnerCountry_txt).equals("Malaysia"));
        level2.findViewById(R.id.btn_kyc_next).performClick();
        assertEquals("City is required", error(level2, R.id.kyc_city).toString());
        type(level2, R.id.kyc_city, "Ipoh");
        level2.findViewById(R.id.btn_kyc_next).performClick();
        assertEquals("Postal Code is required", error(level2, R.id.kyc_postal_code).toString());
        type(level2, R.id.kyc_postal_code, "30000");
        level2.findViewById(R.id.btn_kyc_next).performClick();

        KYC_level_3 level3 = follow(level2, KYC_level_3.class);
        ((Spinner) level3.findViewById(R.id.kyc_id_has_no_expiry)).setSelection(1);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ShadowDialog.getLatestDialog().cancel();
        level3.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("Please choose expiry date", error(level3, R.id.kyc_id_Expiry).toString());
        ((Spinner) level3.findViewById(R.id.kyc_id_has_no_expiry)).setSelection(0);
        waitUntil(() -> "1".equals(preference.getString("ID_HAS_NO_EXPIRY")));
        level3.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("ID number is required", error(level3, R.id.kyc_Id_number).toString());
        type(level3, R.id.kyc_Id_number, "ab12");
        level3.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("Number only", error(level3, R.id.kyc_Id_number).toString());
        type(level3, R.id.kyc_Id_number, "7788");
        level3.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("ID Front is required", text(level3, R.id.txt_frontID));
        choosePhoto(level3, R.id.kyc_upload_front, "front.png");
        level3.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("ID Back is required", text(level3, R.id.txt_backID));
        choosePhoto(level3, R.id.kyc_upload_back, "back.png");
        level3.findViewById(R.id.btn_kyc_submit).performClick();
        assertEquals("KYC has already been submitted.", dialogText(R.id.dialog_message));
    }

    @Test
    public void aPendingUserSeesThePendingScreenAtLogin() throws Exception {
        JSONObject account = signUp("5567");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        logIn(login, account);
        Kyc_pending_user pending = follow(login, Kyc_pending_user.class);
        pending.findViewById(R.id.btn_back_login).performClick();
        follow(pending, Login.class);
    }
}
