/*
 * Shows the signed-in driver's stored details and picture, with nothing to edit. onCreate binds
 * the views, fills the six text views from Controller, which is built on the application context,
 * and then starts the picture download through Universal Image Loader. That library's singleton is
 * usable here because MyApplication initialises it when the app starts. Pause and resume are
 * reported to MyApplication, as in the other screens.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Read-only profile of the signed-in driver: the data of the login reply and the driver's picture.
 */
public class ProfileActivity extends AppCompatActivity {

    private Controller Controller;

    private ImageView mImageViewDriverPicture;
    private TextView mTextViewDriverName;
    private TextView mTextViewDriverLastname;
    private TextView mTextViewDriverIdentification;
    private TextView mTextViewUsername;
    private TextView mTextViewMobileNumber;
    private TextView mTextViewVehiclePlate;


    /*
     * Function to download the driver picture, as the dashboard does
     */
    private void downloadUserPicture() {
        // Builds the picture address by putting the user id in place of {id}: with SERVER_URL S
        // and user id 42, the result is S/index.php/mobile/index/rUserPicture/42.
        String imageURL = (AppSettings.SERVER_URL + "/index.php/mobile/index/rUserPicture/{id}").replace("{id}", String.valueOf(Controller.getUserId()));
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Nothing is cached in memory or on disc, so the picture is fetched again each time the
        // screen opens and a changed picture shows at once. resetViewBeforeLoading clears the view
        // while the request runs.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .resetViewBeforeLoading(true)
                .build();
        // Loads in the background and sets the bitmap on mImageViewDriverPicture when it arrives,
        // so onCreate returns before the picture is shown.
        imageLoader.displayImage(imageURL, mImageViewDriverPicture, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Set up the action bar.
        Utils.setUpActionBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Created before any view is filled, because each setText below and the picture address
        // read from it.
        Controller = new Controller(getApplicationContext());

        mImageViewDriverPicture = (ImageView) findViewById(R.id.imageViewDriverPicture);
        mTextViewDriverName = (TextView) findViewById(R.id.textViewDriverName);
        mTextViewDriverLastname = (TextView) findViewById(R.id.textViewDriverLastname);
        mTextViewDriverIdentification = (TextView) findViewById(R.id.textViewDriverIdentification);
        mTextViewUsername = (TextView) findViewById(R.id.textViewUsername);
        mTextViewMobileNumber = (TextView) findViewById(R.id.textViewMobileNumber);
        mTextViewVehiclePlate = (TextView) findViewById(R.id.textViewVehiclePlate);

        mTextViewDriverName.setText(Controller.getDriverName());
        mTextViewDriverLastname.setText(Controller.getDriverLastame());
        mTextViewDriverIdentification.setText(Controller.getDriverIdentification());
        mTextViewUsername.setText(Controller.getUserLogin());
        mTextViewMobileNumber.setText(Controller.getDriverMobileNumber());
        mTextViewVehiclePlate.setText(Controller.getVehicleLicensePlate());

        downloadUserPicture();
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
