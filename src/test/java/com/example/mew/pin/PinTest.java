/*
 * Tests setting up and checking the mobile PIN under Robolectric, each after a new sign-up. Set-up
 * takes the PIN twice on one screen, with the title changing to the confirm prompt in between, and
 * opens KYC registration when the two entries match. Validation then checks the PIN and opens the
 * verified screen. The tests cover four- and six-digit PINs, incomplete, mismatched and wrong
 * PINs, the masked number field and a leading zero.
 */
package com.example.mew.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;
import com.example.mew.AppTestBase;
import com.example.mew.MainActivity;
import com.example.mew.R;
import com.example.mew.kyc.KYC_Registration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PinTest extends AppTestBase {
    @Test
    public void setsUpAndValidatesPinThenOpensHome() throws Exception {
        signUp(null);
        PIN_code_setup setup = Robolectric.buildActivity(PIN_code_setup.class).setup().get();
        type(setup, R.id.create_mpin_pinview, "1234");
        click(setup, R.id.btn_submit_PIN);
        // The first submit keeps the entry and asks for it again under the confirm title.
        assertEquals(setup.getString(R.string.label_confirm_pin_title), text(setup, R.id.mpin_title));
        type(setup, R.id.create_mpin_pinview, "1234");
        click(setup, R.id.btn_submit_PIN);
        // A matching second entry ends set-up and moves on to KYC registration.
        follow(setup, KYC_Registration.class);

        PIN_validation validation = Robolectric.buildActivity(PIN_validation.class).setup().get();
        type(validation, R.id.verify_PIN_edittext, "1234");
        click(validation, R.id.btn_verify_pin);
        PIN_verified verified = follow(validation, PIN_verified.class);
        click(verified, R.id.btn_dashboard);
        follow(verified, MainActivity.class);
    }

    @Test
    public void incompleteMismatchedOrWrongPinIsRefused() throws Exception {
        signUp(null);
        PIN_code_setup setup = Robolectric.buildActivity(PIN_code_setup.class).setup().get();
        type(setup, R.id.create_mpin_pinview, "12");
        click(setup, R.id.btn_submit_PIN);
        // Two digits are refused with a toast.
        assertEquals("Mobile PIN Incomplete", ShadowToast.getTextOfLatestToast());
        type(setup, R.id.create_mpin_pinview, "123456"); // six digits move on by themselves
        assertEquals(setup.getString(R.string.label_confirm_pin_title), text(setup, R.id.mpin_title));
        type(setup, R.id.create_mpin_pinview, "654321");
        // A different second entry is refused with a toast.
        assertEquals("Mobile PIN Mismatch", ShadowToast.getTextOfLatestToast());
        // Typing the first PIN again at the confirm step finishes set-up.
        type(setup, R.id.create_mpin_pinview, "123456");
        follow(setup, KYC_Registration.class);

        PIN_validation validation = Robolectric.buildActivity(PIN_validation.class).setup().get();
        // The PIN field takes numbers only and masks them.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                ((EditText) validation.findViewById(R.id.verify_PIN_edittext)).getInputType());
        click(validation, R.id.btn_verify_pin);
        // An empty field gets an error on the field itself, while a wrong PIN is reported later by
        // toast, which the test waits for.
        assertEquals("Please, Enter your PIN", error(validation, R.id.verify_PIN_edittext));
        type(validation, R.id.verify_PIN_edittext, "999999");
        click(validation, R.id.btn_verify_pin);
        waitUntil(() -> "Incorrect PIN. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong PIN clears the field and starts no screen.
        assertEquals("", text(validation, R.id.verify_PIN_edittext));
        assertNull(shadowOf(validation).getNextStartedActivity());
    }

    @Test
    public void aPinStartingWithZeroIsKeptWhole() throws Exception {
        org.json.JSONObject account = signUp(null);
        PIN_code_setup setup = Robolectric.buildActivity(PIN_code_setup.class).setup().get();
        // Six digits move on by themselves, so the two entries set and confirm the PIN without a
        // submit.
        type(setup, R.id.create_mpin_pinview, "012345");
        type(setup, R.id.create_mpin_pinview, "012345");
        follow(setup, KYC_Registration.class);
        // The server has to hold all six characters with the leading zero, so it must accept
        // 012345 as the PIN.
        assertEquals("success", post("api/customer/pin/validate", account.getString("token"),
                "customer_id", customerId(account), "pin", "012345").getString("status"));

        PIN_validation validation = Robolectric.buildActivity(PIN_validation.class).setup().get();
        type(validation, R.id.verify_PIN_edittext, "012345");
        click(validation, R.id.btn_verify_pin);
        follow(validation, PIN_verified.class);
    }
}
