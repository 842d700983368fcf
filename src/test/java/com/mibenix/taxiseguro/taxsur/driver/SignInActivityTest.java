package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Test
    public void launcherShowsTheLoginForm() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.textFieldLogin));
        assertNotNull(activity.findViewById(R.id.buttonLogIn));
    }
}
