/*
 * Only shows the activity_airport_service layout; it has no other behaviour.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.Activity;
import android.os.Bundle;

public class AirportServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airport_service);
    }
}
