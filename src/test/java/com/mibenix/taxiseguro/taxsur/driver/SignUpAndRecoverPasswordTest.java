/*
 * Exercises the two side screens reached from the sign-in form. Each test starts from
 * SignInActivityTest.launcher and follows the intent the tapped control started into the next
 * screen. The sign-up test fills every field and waits for the form to close with the created
 * toast. It then signs in with the new credentials to check that the plate reaches the vehicle
 * list. The recovery test first tries an unknown username, which leaves the screen open behind an
 * error dialog, then a known one, which closes the screen and counts a recovery for that driver at
 * dispatch.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** The two screens the sign-in form opens besides signing in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndRecoverPasswordTest {

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void newAccountSignsIn() throws Exception {
        SignInActivity signIn = SignInActivityTest.launcher();
        signIn.findViewById(R.id.buttonCreateNewAccount).performClick();
        SignUpActivity signUp = Host.open(Host.nextStartedActivity(signIn), SignUpActivity.class);
        // fields and values are parallel arrays: entry i of one pairs with entry i of the other,
        // so a new field needs its value at the same position.
        int[] fields = {R.id.editTextName, R.id.editTextLastname, R.id.editTextIdentification, R.id.editTextMobileNumber,
                R.id.editTextUsername, R.id.editTextPassword, R.id.editTextVehiclePlate};
        String[] values = {"Pedro", "Rojas", "80999111", "3001112233", "projas", "clave123", "TSR999"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) signUp.findViewById(fields[i])).setText(values[i]);
        }
        signUp.findViewById(R.id.buttonSignUp).performClick();
        Host.waitUntilClosed(signUp);
        assertEquals(SignInActivityTest.text(R.string.sign_up_response_created), ShadowToast.getTextOfLatestToast());

        SignInActivity again = Host.signIn("projas", "clave123");
        // The vehicle dialog lists the plate typed at sign-up as its first item, and
        // pickVehicle(again, 0) then picks that same entry.
        assertEquals("TSR999", shadowOf(Host.latestDialog()).getItems()[0].toString());
        Intent next = Host.pickVehicle(again, 0);
        // A newly created account goes on to the terms screen rather than straight to a dashboard.
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void passwordResetForAnUnknownAndAKnownUser() throws Exception {
        SignInActivity signIn = SignInActivityTest.launcher();
        signIn.findViewById(R.id.textViewForgotPassword).performClick();
        RecoverPasswordActivity recover = Host.open(Host.nextStartedActivity(signIn), RecoverPasswordActivity.class);
        EditText username = (EditText) recover.findViewById(R.id.editTextUsername);

        username.setText("nadie");
        recover.findViewById(R.id.buttonRecoverPassword).performClick();
        // An unknown name does not close the screen; the answer comes as a dialog, so the test
        // polls until one is showing.
        Host.waitUntil("the answer", SignInActivityTest.dialogShowing());
        assertEquals(SignInActivityTest.text(R.string.signin_alertdialog_response_error_user_does_not_exist),
                shadowOf(Host.latestDialog()).getMessage().toString());

        Host.latestDialog().dismiss();
        username.setText("jperez");
        recover.findViewById(R.id.buttonRecoverPassword).performClick();
        Host.waitUntilClosed(recover);
        assertEquals(SignInActivityTest.text(R.string.recover_password_response_sent), ShadowToast.getTextOfLatestToast());
        // jperez is dispatch driver 1, so one successful request leaves its passwordRecoveries at
        // 1.
        assertEquals(1, Host.driver(1).getInt("passwordRecoveries"));
    }
}
