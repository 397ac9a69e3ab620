package com.example.mew.pin;

import static com.example.mew.CreateAccountTest.error;
import static com.example.mew.CreateAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import com.example.mew.AppTestBase;
import com.example.mew.LoginTest;
import com.example.mew.MainActivity;
import com.example.mew.R;
import com.example.mew.kyc.KYC_Registration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PinTest extends AppTestBase {
    private void logInAsNewUser(String user) throws Exception {
        JSONObject session = LoginTest.newVerifiedAccount(user);
        preference.putString("ACCESS_CODE", session.getString("token"));
        preference.putString("CUSTOMER_ID", session.getJSONObject("data").getString("id"));
        preference.putString("DATETIME", "1700000000");
    }

    @Test
    public void setsUpAndValidatesPinThenOpensHome() throws Exception {
        logInAsNewUser("pinuser" + System.nanoTime() % 100000);
        PIN_code_setup setup = Robolectric.buildActivity(PIN_code_setup.class).setup().get();
        type(setup, R.id.create_mpin_pinview, "1234");
        setup.findViewById(R.id.btn_submit_PIN).performClick();
        assertEquals(setup.getString(R.string.label_confirm_pin_title), ((TextView) setup.findViewById(R.id.mpin_title)).getText().toString());
        type(setup, R.id.create_mpin_pinview, "1234");
        setup.findViewById(R.id.btn_submit_PIN).performClick();
        follow(setup, KYC_Registration.class);

        PIN_validation validation = Robolectric.buildActivity(PIN_validation.class).setup().get();
        type(validation, R.id.verify_PIN_edittext, "1234");
        validation.findViewById(R.id.btn_verify_pin).performClick();
        PIN_verified verified = follow(validation, PIN_verified.class);
        verified.findViewById(R.id.btn_dashboard).performClick();
        follow(verified, MainActivity.class);
    }

    @Test
    public void incompleteMismatchedOrWrongPinIsRefused() throws Exception {
        logInAsNewUser("pinfail" + System.nanoTime() % 100000);
        PIN_code_setup setup = Robolectric.buildActivity(PIN_code_setup.class).setup().get();
        type(setup, R.id.create_mpin_pinview, "12");
        setup.findViewById(R.id.btn_submit_PIN).performClick();
        assertEquals("Mobile PIN Incomplete", ShadowToast.getTextOfLatestToast());
        type(setup, R.id.create_mpin_pinview, "123456"); // six digits move on by themselves
        assertEquals(setup.getString(R.string.label_confirm_pin_title), ((TextView) setup.findViewById(R.id.mpin_title)).getText().toString());
        type(setup, R.id.create_mpin_pinview, "654321");
        assertEquals("Mobile PIN Mismatch", ShadowToast.getTextOfLatestToast());
        type(setup, R.id.create_mpin_pinview, "123456");
        follow(setup, KYC_Registration.class);

        PIN_validation validation = Robolectric.buildActivity(PIN_validation.class).setup().get();
        validation.findViewById(R.id.btn_verify_pin).performClick();
        assertEquals("Please, Enter your PIN", error(validation, R.id.verify_PIN_edittext));
        type(validation, R.id.verify_PIN_edittext, "999999");
        validation.findViewById(R.id.btn_verify_pin).performClick();
        waitUntil(() -> "Incorrect PIN. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((TextView) validation.findViewById(R.id.verify_PIN_edittext)).getText().toString());
        assertNull(shadowOf(validation).getNextStartedActivity());
    }
}
