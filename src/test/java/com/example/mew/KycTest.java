/*
 * Drives the KYC screens under Robolectric, from the registration start through the three form
 * levels to the waiting, pending and rejected screens. It checks both what the screens show and
 * the profile the server returns afterwards. The private helpers answer dialogs the screen opens
 * itself: the searchable country list, the date picker and the photo source chooser. Each helper
 * works on the latest dialog, so it must run right after the action that opened it. levelOne gives
 * every test the same entry path, and each level is reached only through the next button of the
 * level before.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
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

    /** Picks the row starting with the name in the searchable country dialog the screen opened. */
    private static void pickCountry(String name) {
        // The list is taken from whichever dialog opened last, so calling this before the tap that
        // shows the country dialog would search the wrong view.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.Spinner_ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row whose text starts with the name is clicked; a name that no row starts with
            // clicks nothing and leaves the field unchanged.
            if (list.getAdapter().getItem(i).toString().startsWith(name)) list.performItemClick(null, i, i);
        }
    }

    /** Sets the date in the date picker the screen opened, and presses OK. */
    private static void pickDate(int year, int month, int day) {
        // DatePickerDialog counts months from zero, so pickDate(1990, 2, 5) sets 5 March 1990.
        // Waiting for the dialog lets this follow a tap or a spinner change that opens the picker
        // a little later.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dismissal lets the screen handle the chosen date before the test reads
        // the field or taps again.
        waitUntil(() -> !picker.isShowing());
    }

    /** Taps an ID photo area, chooses the gallery and hands back a picture file the test made. */
    private static void choosePhoto(KYC_level_3 screen, int area, String name) throws Exception {
        screen.findViewById(area).performClick();
        clickDialog(R.id.dialog_button_choose_gallery);
        // The PNG is written before the result is delivered, because the screen reads the picked
        // file when it handles that result; 64 by 40 pixels is just a small valid image.
        File file = new File(screen.getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // Asserting ACTION_PICK confirms that the gallery button started the request being
        // answered here.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private KYC_level_1 levelOne() {
        KYC_Registration start = Robolectric.buildActivity(KYC_Registration.class).setup().get();
        click(start, R.id.btn_kyc_registration);
        KYC_level_1 level1 = follow(start, KYC_level_1.class);
        // Waiting until the code field shows MY +60 gives every test the same starting country
        // before it types or picks.
        waitUntil(() -> text(level1, R.id.spinnertxt).equals("MY +60"));
        return level1;
    }

    @Test
    public void registrationGoesThroughThreeLevelsAndARejectedUserSeesTheReason() throws Exception {
        // The account signed up here is the one that login later routes to the rejected screen,
        // which the assertions at the end rely on.
        String user = username(signUp(null));
        KYC_level_1 level1 = levelOne();
        type(level1, R.id.kyc_first_name, "Dana");
        type(level1, R.id.kyc_last_name, "Ong");
        type(level1, R.id.kyc_mobile_number, "91234567");
        click(level1, R.id.line_bday);
        pickDate(1990, 2, 5);
        click(level1, R.id.spinnertxt);
        pickCountry("Singapore");
        // After the pick the field shows the new code, and this +65 becomes the prefix of the
        // contact number checked at the end.
        assertEquals("SG +65", text(level1, R.id.spinnertxt));
        click(level1, R.id.btn_kyc_next_lvl2);

        KYC_level_2 level2 = follow(level1, KYC_level_2.class);
        waitUntil(() -> text(level2, R.id.spinnerCountry_txt).equals("Malaysia"));
        click(level2, R.id.spinnerCountry_txt);
        pickCountry("Singapore");
        type(level2, R.id.kyc_city, "Singapore");
        type(level2, R.id.kyc_postal_code, "123456");
        click(level2, R.id.btn_kyc_next);

        KYC_level_3 level3 = follow(level2, KYC_level_3.class);
        ((Spinner) level3.findViewById(R.id.kyc_id_type)).setSelection(1);
        ((Spinner) level3.findViewById(R.id.kyc_id_has_no_expiry)).setSelection(1);
        // Choosing option 1 on the no-expiry spinner opens the date picker by itself, so pickDate
        // runs without a tap; month 0 is January, hence 2031-01-05.
        pickDate(2031, 0, 5);
        assertEquals("2031-01-05", text(level3, R.id.kyc_id_Expiry));
        type(level3, R.id.kyc_Id_number, "NO778899");
        choosePhoto(level3, R.id.kyc_upload_front, "front.png");
        choosePhoto(level3, R.id.kyc_upload_back, "back.png");
        click(level3, R.id.btn_kyc_submit);

        Kyc_waiting_request waiting = follow(level3, Kyc_waiting_request.class);
        click(waiting, R.id.btn_back_login);
        Login loginScreen = followToLogin(waiting);
        logIn(loginScreen, user, "Password1");

        Kyc_rejected_user rejected = follow(loginScreen, Kyc_rejected_user.class);
        assertEquals("Reason: The ID photo is unreadable. Please submit again.", text(rejected, R.id.txt_reason));
        JSONObject profile = post("api/customer/profile/data", preference.getString("ACCESS_CODE"));
        assertEquals("Dana Ong", profile.getJSONObject("data").getString("name"));
        // +6591234567 joins the +65 picked on level one with the mobile number 91234567 typed
        // there, just as the name joins the first and last names with a space.
        assertEquals("+6591234567", profile.getJSONObject("data").getString("contact_no"));
        assertEquals("Singapore", profile.getJSONObject("data").getJSONObject("country_data").getString("country_name"));
        // Register again leads back to the registration start.
        click(rejected, R.id.btn_register_again);
        follow(rejected, KYC_Registration.class);
    }

    @Test
    public void emptyRequiredFieldsShowTheErrorsAndTheServersRefusalIsShown() throws Exception {
        signUp("5566"); // a KYC already pending: the server refuses a second one
        KYC_level_1 level1 = levelOne();
        // Each press of next reports only the first missing field, in the order first name, last
        // name, birthday, mobile. The test therefore fills one field per press to reach the next
        // error.
        click(level1, R.id.btn_kyc_next_lvl2);
        assertEquals("First name is required ", error(level1, R.id.kyc_first_name));
        type(level1, R.id.kyc_first_name, "Dana");
        click(level1, R.id.btn_kyc_next_lvl2);
        assertEquals("Last name is required", error(level1, R.id.kyc_last_name));
        type(level1, R.id.kyc_last_name, "Ong");
        click(level1, R.id.btn_kyc_next_lvl2);
        assertEquals("Please enter your Birthday", error(level1, R.id.kyc_birthday));
        click(level1, R.id.line_bday);
        // A birthday ten years before the current year is under eighteen, so the age check fires
        // even though a date is now set.
        pickDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10, 0, 1);
        click(level1, R.id.btn_kyc_next_lvl2);
        assertEquals("Below 18 years of age is not allowed", error(level1, R.id.kyc_birthday));
        click(level1, R.id.line_bday);
        pickDate(1990, 0, 1);
        click(level1, R.id.btn_kyc_next_lvl2);
        assertEquals("Mobile number is required", error(level1, R.id.kyc_mobile_number));
        // Three digits are enough to leave level one; only an empty number is reported there.
        type(level1, R.id.kyc_mobile_number, "123");
        click(level1, R.id.btn_kyc_next_lvl2);

        KYC_level_2 level2 = follow(level1, KYC_level_2.class);
        // Level two starts on Malaysia, and checks city and then postal code.
        waitUntil(() -> text(level2, R.id.spinnerCountry_txt).equals("Malaysia"));
        click(level2, R.id.btn_kyc_next);
        assertEquals("City is required", error(level2, R.id.kyc_city));
        type(level2, R.id.kyc_city, "Ipoh");
        click(level2, R.id.btn_kyc_next);
        assertEquals("Postal Code is required", error(level2, R.id.kyc_postal_code));
        type(level2, R.id.kyc_postal_code, "30000");
        click(level2, R.id.btn_kyc_next);

        KYC_level_3 level3 = follow(level2, KYC_level_3.class);
        ((Spinner) level3.findViewById(R.id.kyc_id_has_no_expiry)).setSelection(1);
        // Selecting option 1 opens the expiry picker; cancelling it leaves no date, which the
        // submit below reports.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ShadowDialog.getLatestDialog().cancel();
        click(level3, R.id.btn_kyc_submit);
        assertEquals("Please choose expiry date", error(level3, R.id.kyc_id_Expiry));
        ((Spinner) level3.findViewById(R.id.kyc_id_has_no_expiry)).setSelection(0);
        // Switching back to option 0 stores 1 under ID_HAS_NO_EXPIRY. Waiting for that ensures the
        // submit sees the choice, after which the expiry date is no longer asked for.
        waitUntil(() -> "1".equals(preference.getString("ID_HAS_NO_EXPIRY")));
        click(level3, R.id.btn_kyc_submit);
        assertEquals("ID number is required", error(level3, R.id.kyc_Id_number));
        // The ID type keeps its default here, and under it the letters in ab12 draw Number only;
        // the first test picks type 1 and gets NO778899 through.
        type(level3, R.id.kyc_Id_number, "ab12");
        click(level3, R.id.btn_kyc_submit);
        assertEquals("Number only", error(level3, R.id.kyc_Id_number));
        type(level3, R.id.kyc_Id_number, "7788");
        click(level3, R.id.btn_kyc_submit);
        // Missing photos are reported in the label text beside each upload area rather than as a
        // field error.
        assertEquals("ID Front is required", text(level3, R.id.txt_frontID));
        choosePhoto(level3, R.id.kyc_upload_front, "front.png");
        click(level3, R.id.btn_kyc_submit);
        assertEquals("ID Back is required", text(level3, R.id.txt_backID));
        choosePhoto(level3, R.id.kyc_upload_back, "back.png");
        click(level3, R.id.btn_kyc_submit);
        // Only once every field passes does the submit reach the server, whose refusal appears in
        // a dialog.
        assertEquals("KYC has already been submitted.", dialogText(R.id.dialog_message));
    }

    @Test
    public void aPendingUserSeesThePendingScreenAtLogin() throws Exception {
        String user = username(signUp("5567"));
        Login login = startLogin();
        logIn(login, user, "Password1");
        Kyc_pending_user pending = follow(login, Kyc_pending_user.class);
        click(pending, R.id.btn_back_login);
        follow(pending, Login.class);
    }

    @Test
    public void anUnderAgeBirthdayIsStillRefusedWhenTheFormIsReopened() throws Exception {
        signUp(null);
        KYC_Registration start = Robolectric.buildActivity(KYC_Registration.class).setup().get();
        click(start, R.id.btn_kyc_registration);
        // A controller is kept so the screen can be recreated later; it is built from the intent
        // the start screen sent.
        org.robolectric.android.controller.ActivityController<KYC_level_1> screen =
                Robolectric.buildActivity(KYC_level_1.class, nextScreen(start)).setup();
        waitUntil(() -> text(screen.get(), R.id.spinnertxt).equals("MY +60"));
        click(screen.get(), R.id.line_bday);
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10;
        pickDate(year, 0, 1);
        KYC_level_1 level1 = screen.recreate().get(); // turned: the saved birthday comes back without the picker
        // After recreation the birthday comes back as ten years before now, first of January, in
        // the same year-month-day form.
        waitText(level1, R.id.kyc_birthday, year + "-01-01");
        type(level1, R.id.kyc_first_name, "Dana");
        type(level1, R.id.kyc_last_name, "Ong");
        type(level1, R.id.kyc_mobile_number, "91234567");
        click(level1, R.id.btn_kyc_next_lvl2);
        // The restored birthday still goes through the age check when next is pressed.
        assertEquals("Below 18 years of age is not allowed", error(level1, R.id.kyc_birthday));
    }

    @Test
    public void anExpiredSessionLeavesTheKycFormOpen() throws Exception {
        signUp(null);
        // Replacing the access code means the requests the KYC screens send run on a session the
        // server refuses.
        preference.putString("ACCESS_CODE", "expired");
        KYC_Registration start = Robolectric.buildActivity(KYC_Registration.class).setup().get();
        click(start, R.id.btn_kyc_registration);
        KYC_level_1 level1 = follow(start, KYC_level_1.class);
        waitProgressHidden();
        // Once the failed request's loader is gone, the form must still be open.
        assertEquals(false, level1.isFinishing());
    }
}
