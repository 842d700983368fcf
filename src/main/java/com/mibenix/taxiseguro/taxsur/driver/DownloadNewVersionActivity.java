package com.mibenix.taxiseguro.taxsur.driver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mibenix.taxiseguro.taxsur.driver.library.Utils;

/**
 * Opened when the server announces a new version; the screen that opens it finishes itself. It
 * tells the driver that the new version is needed and sends him to the store to download it.
 */
public class DownloadNewVersionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_new_version);

        // Set up the action bar.
        Utils.setUpActionBar(this, null);

        findViewById(R.id.buttonDownloadNewVersion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Obtiene el package Name de la aplicación, que nos ayudará a enviar a la tienda a descargar la aplicación nueva
                String packageName = getPackageName();
                try {
                    // Open Google Store in the device
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    // Open Google Play Website in browser
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }
}
