/*
 * Lists the taxi services stored in the local SQLite database for the current user and vehicle.
 * They are read once in onCreate through SQLiteHelper.getServices with the fixed arguments 2 and 0
 * and shown through ServiceAcceptedListAdapter. When the query returns nothing, a dialog says so
 * and its button leaves the screen, while the back image in the custom action bar finishes the
 * activity.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mibenix.taxiseguro.taxsur.driver.adapter.service.accepted.ServiceAcceptedListAdapter;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.model.RideService;

import java.util.ArrayList;

public class ListTaxiServiceAcceptedActivity extends AppCompatActivity {

    Controller controller;
    SQLiteHelper serviceDatabase;

    private ImageView mButtonBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_taxi_service_accepted);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View customView = inflater.inflate(R.layout.action_bar, null);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL);

        getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        getSupportActionBar().setCustomView( customView);

        mButtonBack = (ImageView) customView.findViewById( R.id.imageViewBack );
        mButtonBack.setVisibility(View.VISIBLE);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {ListTaxiServiceAcceptedActivity.this.finish();}
        });

        controller = new Controller(getApplicationContext());
        serviceDatabase = new SQLiteHelper(getApplicationContext());

        ListView listView = (ListView) findViewById(R.id.custom_list);
        // Read synchronously on the UI thread during onCreate, so the list reflects the database
        // at creation only and is not reloaded in onResume.
        ArrayList<RideService> serviceHistoryModelList = serviceDatabase.getServices(controller.getUserId(), controller.getVehicleId(), 2, 0);
        // The adapter is set even when the list is empty, so the empty list view sits behind the
        // dialog.
        listView.setAdapter(new ServiceAcceptedListAdapter(this.getApplicationContext(), serviceHistoryModelList));

        // The dialog's button dismisses it and calls the superclass onBackPressed, which leaves
        // this screen as the back key would.
        if (serviceHistoryModelList.isEmpty()) {
            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ListTaxiServiceAcceptedActivity.this, R.style.AlertDialogCustom)).create();
            dialog.setTitle(getString(R.string.txt_dialog_title_respuesta));
            dialog.setMessage(ListTaxiServiceAcceptedActivity.this.getString(R.string.txt_service_history_empty));
            dialog.setButton(dialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ListTaxiServiceAcceptedActivity.super.onBackPressed();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume to report this screen's foreground state to
        // MyApplication.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

}
