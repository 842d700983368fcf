/*
 * Covers the terms step of sign-in for jperez, dispatch driver 1, whose terms are not yet
 * accepted. answerTerms picks the first vehicle and waits for sign-in to start the terms screen
 * for a result. It then taps one button and hands the result back, which is what lets sign-in go
 * on or stay. Agreeing leads to the dashboard and marks the terms accepted both in the Controller
 * and at dispatch. Disagreeing leaves the sign-in form showing and dispatch unchanged.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mibenix.taxiseguro.taxsur.driver.library.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** A driver whose terms are not yet accepted (jperez) signs in and answers the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsTest {

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void agreeLeadsToTheDashboardWithBothServices() throws Exception {
        SignInActivity signIn = Host.signIn("jperez", "taxi1234");
        assertEquals(Activity.RESULT_OK, answerTerms(signIn, R.id.buttonAgree));
        Intent next = Host.nextStartedActivity(signIn);
        // The services go online before the dashboard opens, as with the taximeter screens.
        Host.goOnline(1);
        DashboardActivity dashboard = Host.open(next, DashboardActivity.class);
        assertTrue(new Controller(dashboard).hasAcceptedTermsAndConditions());
        assertTrue(Host.driver(1).getBoolean("termsAccepted"));
    }

    @Test
    public void disagreeStaysOnSignIn() throws Exception {
        SignInActivity signIn = Host.signIn("jperez", "taxi1234");
        assertEquals(Activity.RESULT_CANCELED, answerTerms(signIn, R.id.buttonDisagree));
        // Disagreeing starts neither a next screen nor a service.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(signIn.isFinishing());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.login_form).getVisibility());
        assertFalse(Host.driver(1).getBoolean("termsAccepted"));
    }

    /** Picks the first vehicle, opens the terms screen the sign-in asked for, taps the button and hands the result back. */
    private static int answerTerms(SignInActivity signIn, int button) {
        shadowOf(Host.latestDialog()).clickOnItem(0);
        final ShadowActivity shadow = shadowOf(signIn);
        // A one-element array lets the anonymous Callable store the intent it found, since it can
        // capture only final locals.
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // The terms screen is started after the vehicle pick, so the test polls until a for-result
        // intent appears.
        Host.waitUntil("the terms screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                asked[0] = shadow.getNextStartedActivityForResult();
                return asked[0] != null;
            }
        });
        // Sign-in asks for the terms with request code 1, and the result goes back with this same
        // intent.
        assertEquals(1, asked[0].requestCode);
        final TermsAndConditionsActivity terms = Host.open(asked[0].intent, TermsAndConditionsActivity.class);
        terms.findViewById(button).performClick();
        Host.waitUntilClosed(terms);
        shadow.getNextStartedActivity(); // the terms intent itself
        // receiveResult delivers the terms screen's code and data to sign-in, which then either
        // goes on or stays on the form.
        shadow.receiveResult(asked[0].intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        return shadowOf(terms).getResultCode();
    }
}
