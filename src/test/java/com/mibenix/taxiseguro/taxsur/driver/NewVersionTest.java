/*
 * Robolectric test of the new-version path. acastro signs in, picks vehicle 0 and goes online as
 * user 5, and the operator then sends a version frame. The download screen's button must open the
 * store page for the app's own package. A later sign-in must show the new-version dialog, whose OK
 * opens the same page.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dispatch announces a new version (socket 201); from then on sign-in answers code 5. */
@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void announcedVersionSendsTheDriverToTheStore() throws Exception {
        Intent next = Host.pickVehicle(Host.signIn("acastro", "taxi7890"), 0);
        Host.goOnline(5);
        DashboardActivity dashboard = Host.open(next, DashboardActivity.class);
        // The frame names user 5 so it reaches the driver put online above; the app reacts by
        // starting the download screen from the dashboard.
        Host.operator("send", "user_id", "5", "frame", "version", "new_version_code", "42");
        DownloadNewVersionActivity download = Host.open(Host.nextStartedActivity(dashboard), DownloadNewVersionActivity.class);
        download.findViewById(R.id.buttonDownloadNewVersion).performClick();
        String store = "market://details?id=" + download.getPackageName();
        assertEquals(store, shadowOf(download).getNextStartedActivity().getDataString());

        // Signing in again after the announcement: the answer now brings the new-version message
        // as a dialog.
        SignInActivity signIn = Host.signIn("acastro", "taxi7890");
        assertEquals(SignInActivityTest.text(R.string.signin_alertdialog_response_new_version_available),
                shadowOf(Host.latestDialog()).getMessage().toString());
        Host.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(store, Host.nextStartedActivity(signIn).getDataString());
    }
}
