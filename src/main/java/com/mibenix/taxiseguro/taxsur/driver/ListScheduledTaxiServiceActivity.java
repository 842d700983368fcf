/*
 * Fetches the scheduled taxi services for the current driver and vehicle from the server, lists
 * them, and opens a detail screen for the entry the user taps. onCreate sets up a custom action
 * bar whose back image finishes the activity. It then posts user_id, vehicle_id and device to the
 * server. The JSON handler turns each entry of the response's data array into a RideService and
 * hands the list to ServiceScheduledListAdapter. An error code or an empty array shows a dialog
 * whose button leaves the screen, and onPause and onResume report to MyApplication.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mibenix.taxiseguro.taxsur.driver.adapter.service.scheduled.ServiceScheduledListAdapter;
import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.model.RideService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListScheduledTaxiServiceActivity extends AppCompatActivity {

    /**
     * Inside this class the name Controller in an expression resolves to this field, not to the
     * type, so Controller.getUserId() below is an instance call on the object created in onCreate.
     */
    private Controller Controller;
    private ImageView mButtonBack;

    /**
     * Builds a fixed one-item list: a RideService with a literal origin address, service type code
     * 1 and the current time as its finish time, with no other property set.
     */
    private ArrayList getListData() {
        ArrayList list = new ArrayList();
        RideService serviceScheduled = new RideService();
        serviceScheduled.setOriginAddress("Dance of Democracy");
        serviceScheduled.setServiceTypeCode(1);
        serviceScheduled.setFinishedAt(new Date());
        list.add(serviceScheduled);

        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_scheduled_taxi_service);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; it becomes the action bar content at setCustomView below and
        // is where the back image is looked up.
        final View customView = inflater.inflate(R.layout.action_bar, null);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL);

        // setDisplayOptions replaces all display flags with custom-view only, so the default title
        // and home items are hidden and only customView shows.
        getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        getSupportActionBar().setCustomView( customView);

        mButtonBack = (ImageView) customView.findViewById( R.id.imageViewBack );
        mButtonBack.setVisibility(View.VISIBLE);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {ListScheduledTaxiServiceActivity.this.finish();}
        });


        Controller = new Controller(getApplicationContext());
        ListView listView = (ListView) findViewById(R.id.custom_list);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // Both ids are sent as decimal strings alongside a fixed device value.
        params.add("user_id", Integer.toString(Controller.getUserId()));
        params.add("vehicle_id", Integer.toString(Controller.getVehicleId()));
        params.add("device","android");

        showProgress(true);
        // The post runs asynchronously and onCreate returns before any callback, so the list view
        // stays without an adapter until onSuccess sets one.
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/rDriverListTaxiServiceScheduled", params, new JsonHttpResponseHandler() {

            // JsonHttpResponseHandler calls one of three onFailure overloads, depending on whether
            // the error body parsed as plain text, a JSON array or a JSON object; each logs the
            // body when present and switches progress off.
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable t) {
                super.onFailure(statusCode, headers, errorResponse, t);

                if(errorResponse != null){
                    Log.e("errorResponse: ", errorResponse);
                }
                runOnUiThread(new Runnable() {
                    public void run() {showProgress(false);
                    }
                });
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if(errorResponse != null){
                    Log.e("errorResponse: ", errorResponse.toString());
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        showProgress(false);
                    }
                });
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if(errorResponse != null){
                    Log.e("errorResponse: ", errorResponse.toString());
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        showProgress(false);
                    }
                });
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONArray jsonArray;

                Log.e("Response: ", response.toString());
                runOnUiThread(new Runnable() {
                    public void run() {
                        showProgress(false);
                    }
                });
                try {
                    // Only code 1 is treated as a list; any other value falls to the else branch
                    // and shows the same empty-list dialog as an empty array. A missing code key
                    // throws and ends in the catch below with no dialog.
                    if (response.getInt("code") == 1) {
                        ArrayList data = new ArrayList();
                        RideService serviceScheduled;
                        jsonArray = response.getJSONArray("data");

                        for(int i = 0; i < jsonArray.length(); i++ ){
                            Log.e("Array: ", "YES");

                            // Every entry must hold service and passenger objects and every key
                            // read below; one missing key throws JSONException and discards the
                            // whole list. For example, if the third of five entries lacks
                            // passenger, no adapter is set and no dialog appears.
                            JSONObject jsonChildNode = jsonArray.getJSONObject(i);
                            JSONObject jsonServiceObject = jsonChildNode.getJSONObject("service");
                            JSONObject jsonPassengerObject = jsonChildNode.getJSONObject("passenger");

                            serviceScheduled = new RideService();

                            // The raw entry is kept both as an object and as text; the text is
                            // what the item click later sends to the detail screen.
                            serviceScheduled.setJsonServiceObject(jsonChildNode);
                            serviceScheduled.setJsonServiceString(jsonChildNode.toString());
                            serviceScheduled.setServiceRemoteId(jsonServiceObject.getInt("id"));
                            serviceScheduled.setServiceTypeCode(jsonServiceObject.getInt("typeCode"));
                            serviceScheduled.setServiceAssignmentModeCode(jsonServiceObject.getInt("idAssignmentMode"));
                            serviceScheduled.setServiceDispatchModeCode(jsonServiceObject.getInt("idDispatchMode"));
                            serviceScheduled.setServicePaymentModeCode(jsonServiceObject.getInt("idPaymentMode"));
                            serviceScheduled.setVoucherCode(jsonServiceObject.getString("voucher"));
                            // All four timestamp keys must be present, even for services not yet
                            // started or finished, or the entry throws.
                            serviceScheduled.setCreatedAt(Utils.string2Date(jsonServiceObject.getString("createdAt")));
                            serviceScheduled.setFinishedAt(Utils.string2Date(jsonServiceObject.getString("finishedAt")));
                            serviceScheduled.setStartedAt(Utils.string2Date(jsonServiceObject.getString("startedAt")));
                            serviceScheduled.setScheduleDate(Utils.string2Date(jsonServiceObject.getString("scheduledAt")));
                            serviceScheduled.setClientName(jsonPassengerObject.getString("name"));
                            serviceScheduled.setClientLastname(jsonPassengerObject.getString("lastname"));
                            serviceScheduled.setOriginAddress(jsonServiceObject.getString("originAddress"));
                            serviceScheduled.setOriginComplement(jsonServiceObject.getString("originComplement"));
                            serviceScheduled.setOriginLatitude(jsonServiceObject.getDouble("originLatitude"));
                            serviceScheduled.setOriginLongitude(jsonServiceObject.getDouble("originLongitude"));
                            serviceScheduled.setDestinyAddress(jsonServiceObject.getString("destinyAddress"));
                            serviceScheduled.setDestinyComplement(jsonServiceObject.getString("destinyComplement"));
                            serviceScheduled.setDestinyLatitude(jsonServiceObject.getDouble("destinyLatitude"));
                            serviceScheduled.setDestinyLongitude(jsonServiceObject.getDouble("destinyLongitude"));

                            data.add(serviceScheduled);
                        }
                        // Code 1 with an empty data array: the dialog's accept button dismisses it
                        // and calls the superclass onBackPressed, leaving this screen.
                        if (data.isEmpty()) {
                            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ListScheduledTaxiServiceActivity.this, R.style.AlertDialogCustom)).create();
                            dialog.setTitle(getString(R.string.txt_dialog_title_respuesta));
                            dialog.setMessage(getString(R.string.txt_scheduled_service_list_empty));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Calls AppCompatActivity's onBackPressed directly; this class
                                    // does not override it, so the effect matches pressing back.
                                    ListScheduledTaxiServiceActivity.super.onBackPressed();
                                }
                            });
                            dialog.show();
                        } else {
                            // The adapter receives the application context and the parsed list in
                            // the order the server sent it.
                            listView.setAdapter(new ServiceScheduledListAdapter(getApplicationContext(), data));

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                    // listView is captured from onCreate; the cast relies on the
                                    // adapter returning the RideService stored at that position.
                                    final RideService itemValue = (RideService) listView.getItemAtPosition(position);

                                    // Item clicks already arrive on the UI thread, so
                                    // runOnUiThread runs this block at once.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Intent i = new Intent(ListScheduledTaxiServiceActivity.this, ScheduledTaxiServiceDetailActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                                            Bundle b = new Bundle();
                                            // Only the entry's JSON text travels, under
                                            // KEY_TAXI_SERVICE_RESPONSE, so the detail screen gets
                                            // the service and passenger data from that string.
                                            b.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, itemValue.getJsonServiceString());
                                            i.putExtras(b);
                                            ListScheduledTaxiServiceActivity.this.startActivity(i);
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ListScheduledTaxiServiceActivity.this, R.style.AlertDialogCustom)).create();
                        dialog.setTitle(getString(R.string.txt_dialog_title_respuesta));
                        dialog.setMessage(getString(R.string.txt_scheduled_service_list_empty));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ListScheduledTaxiServiceActivity.super.onBackPressed();
                            }
                        });
                        dialog.show();
                    }
                } catch (JSONException e) {
                    // Any parse failure lands here after progress was already switched off, so the
                    // screen stays blank with no dialog; no partial list appears, because the
                    // adapter is set only after the loop completes.
                    Log.e("JSONException: ", e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Exception: ", e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    private void showProgress(boolean b) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume, so MyApplication hears each time this screen
        // leaves and regains the foreground.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }
}
