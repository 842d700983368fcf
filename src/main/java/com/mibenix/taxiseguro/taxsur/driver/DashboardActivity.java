/*
 * Runs the driver's main screen: it shows internet and GPS status, lets the driver switch the
 * vehicle between state codes 1 and 4, send alerts including a panic alert, and open the other
 * screens. Outgoing state and alert messages are JSON strings handed to a bound SocketService,
 * which is reachable only after onServiceConnected has stored it. Replies come back as broadcasts,
 * handled by a receiver built in onCreate, registered in onResume and removed in onPause, onStop
 * and onDestroy. A state button only changes mVehicleState and sends it; the buttons themselves
 * change only when a BROADCAST_TAXI_STATE_ACK arrives and updateVehicleStateUI runs. Log-out and
 * terms acceptance bypass the socket and go to the server as HTTP POST requests.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.receiver.MyBroadcastReceiver;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
import com.mibenix.taxiseguro.taxsur.driver.service.TaximeterService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle order matters. onCreate builds the views, the Controller and the receiver.
 * onResume binds SocketService, reloads and sends the state, and registers the receiver. onPause,
 * onStop and onDestroy unregister it again, and only onDestroy and a successful log-out unbind.
 */
public class DashboardActivity extends AppCompatActivity
{    
    private Button mButtonAvailable;
    private Button mButtonBusy;    
    private ImageButton mImageButtonCentral;
    private ImageButton mImageButtonServiceHistory;
    private ImageButton mImageButtonServiceScheduling;    
    private ImageButton mImageButtonChat;  
    private ImageButton mImageButtonLogout;
    private ImageButton mImageButtonPanic;    
    private TextView mTextViewHasInternet;
    private TextView mTextViewCanGetLocation;    
    private TextView mTextViewDriverName;
    private TextView mTextViewVehiclePlate;    
    private ImageView mImageViewPanic;
    private ImageView mImageViewDriverPicture;    
    private View mViewDownloadNewAppVersion;
    private SQLiteHelper mSQLiteHelper;    
    /**
     * Set only in onServiceConnected and null until the binding connects; every path that sends a
     * message checks it for null before using it.
     */
    private SocketService mSocketService;
    /**
     * Built once in onCreate, but only registered while the activity is resumed, so broadcasts
     * sent while another screen is in front never reach it.
     */
    private MyBroadcastReceiver mMyReceiver;    
    /**
     * True while a binding is held. It is set from bindService's return value in onResume and
     * again on connection, and cleared right before each unbindService so the same connection is
     * not unbound twice.
     */
    boolean mBound = false;
    /**
     * Vehicle state code sent to the server; the code here only uses 1 and 4. Click listeners
     * change it before sending, and the acknowledgement broadcast sets it again through
     * updateVehicleStateUI.
     */
    private int mVehicleState;
    /**
     * Because this field has the same name as its class, every bare Controller.x() call in this
     * class resolves to this instance field, not to a static method.
     */
    private Controller Controller;    
    /**
     * Last position copied from the socket service by updateGPSPosition just before each outgoing
     * message; both stay 0.0 until the first copy.
     */
    private double mLatitude;
    private double mLongitude;    
    /**
     * Becomes true once a panic message has been handed to the service, and false again when the
     * acknowledgement for alarm id 6 arrives.
     */
    private Boolean mPanicSent;
    
    /*
     * Constructor
     */
    public DashboardActivity()
    {
        // Defaults used until onCreate reads the stored state code from Controller.
        mVehicleState = 1;
        mPanicSent = false;
    }
    
    /*
     * Sends the driver's acceptance of the Terms and Conditions to the server
     */
    private void acceptTermsAndConditions()
    {
        // Sends the same user id twice, as user_id and driver_id, together with accept=1. The post
        // returns at once, and the handler methods below run later when the response or error
        // arrives.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("user_id", String.valueOf(this.Controller.getUserId()));
        params.add("vehicle_id", String.valueOf(this.Controller.getVehicleId()));
        params.add("driver_id", String.valueOf(this.Controller.getUserId()));
        params.add("accept", "1");

        // This function means that we sent a POST request to the server and expect a JSON response
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/pAcceptTermsAndConditions", params, new JsonHttpResponseHandler() {
            /*
             * Callback function for failure using String
             */
            @Override
            public void onFailure (int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // The super call keeps the library's default failure handling; a log line is
                // written only when the error has a body.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (responseString != null)
                {
                    Log.e("errorResponse: ", responseString);
                }
            }

            /*
             * Callback function for failure using JSONArray
             */
            @Override
            public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null)
                {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            /*
             * Callback function for failure using JSONObject
             */
            @Override
            public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null)
                {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            /*
             * Callback function for successful request
             * Read the response as JSONObject
             */
            @Override
            public void onSuccess (int statusCode, Header[] headers, JSONObject response)
            {
                // Every successful response is logged at error level, whatever it contains.
                Log.e("Response: ", response.toString());

                try
                {
                    // The code value is read but not stored, so a successful request changes
                    // nothing locally; a missing or non-integer code ends in the JSONException
                    // catch and is only printed.
                    response.getInt("code");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }                
            }
        });                
    }
    
    /*
     * Function to download the driver picture
     */
    private void downloadUserPicture()
    {
        // Skips the download when the current layout has no view with the id
        // imageViewDriverPicture.
        if (this.mImageViewDriverPicture != null)
        {
            // replace runs on the path literal before the concatenation, so user id 42 gives
            // SERVER_URL followed by "/index.php/mobile/index/rUserPicture/42".
            String imageURL = AppSettings.SERVER_URL + "/index.php/mobile/index/rUserPicture/{id}".replace("{id}", String.valueOf(Controller.getUserId()));
            ImageLoader imageLoader = ImageLoader.getInstance();        
            // With memory and disc caching both off, each call, and so each onResume, downloads
            // the picture from the server again; resetViewBeforeLoading clears the view before the
            // new image arrives.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                        .cacheInMemory(false)
                                                        .cacheOnDisc(false)
                                                        .resetViewBeforeLoading(true)
                                                        .build();        
            // Loading is asynchronous; the bitmap is set on the view when the download finishes.
            imageLoader.displayImage(imageURL, this.mImageViewDriverPicture, options);
        }
    }
    
    /*
     * Function to check if we have an Internet Connection 
     */
    public static void isNetworkAvailable(final Handler handler, final int timeout)
    {
        // ask fo message '0' (not connected) or '1' (connected) on 'handler'
        // the answer must be send before before within the 'timeout' (in milliseconds)

        new Thread()
        {
            // Written by the inner request thread and polled by the outer waiting thread; it only
            // ever goes from false to true.
            private boolean responded = false;
            @Override
            public void run()
            {
                // set 'responded' to TRUE if is able to connect with the server
                new Thread()
                {
                // Any completed GET to the server root counts as an answer, whatever its HTTP
                // status; an exception of any kind leaves responded false.
                public void run()
                {
                    HttpGet requestForTest = new HttpGet(AppSettings.SERVER_URL);
                    try
                    {
                        new DefaultHttpClient().execute(requestForTest); // can last...
                        responded = true;
                    } catch (Exception e){}
                }
                }.start();
                            
                try
                {
                    // Polls every 100 ms and adds to waited only while there is no answer. With
                    // timeout 2000 the loop stops after about 20 sleeps, or earlier as soon as
                    // responded turns true.
                    int waited = 0;                
                    while(!responded && (waited < timeout))
                    {
                        sleep(100);
                        if(!responded )
                        {
                            waited += 100;
                        }
                    }
                }
                catch(InterruptedException e){} // do nothing
                finally
                {
                    // The finally block sends exactly one message: 1 if the server answered within
                    // the timeout, 0 otherwise, and also 0 if the sleep was interrupted before an
                    // answer. The request thread may still be running after a 0 is sent.
                    if (!responded)
                    {
                        handler.sendEmptyMessage(0);
                    }
                    else
                    {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }.start();
    }    
    
    /**
     * Receives the 0 or 1 posted by isNetworkAvailable. It is created while the activity is
     * constructed on the main thread, so handleMessage runs on that thread.
     */
    Handler mNetworkHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                {
                    break;
                }
                case 1:
                {
                    break;
                }
                default:
                    break;
            }
        }
    };  
    
    /*
     * Function to logoff and leave the app
     */
    private void leaveApp()
    {
        // Nothing is torn down from this dialog directly: only the positive button calls
        // logOutDriver, and that still waits for the server to answer code 1.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
        alertDialog.setTitle(this.getString(R.string.txt_taxi_dashboard_leave_app_dialog_fragment_title));
        alertDialog.setMessage(this.getString(R.string.txt_taxi_dashboard_leave_app_dialog_fragment_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.btn_taxi_dashboard_leave_app_dialog_fragment_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DashboardActivity.this.logOutDriver();
                    }
                });                
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.btn_taxi_dashboard_leave_app_dialog_fragment_not), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The negative button only closes the dialog, leaving the driver on the
                        // dashboard.
                        alertDialog.dismiss();
                    }
                });        
        alertDialog.show();        
    }
    
    /*
     * Call this function to logoff a driver
     */
    private void logOutDriver()
    {
        // Posts the user and vehicle ids. All local teardown happens inside onSuccess when the
        // server answers code 1, so a failed request or any other code leaves the driver logged in
        // and on this screen.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("user_id", String.valueOf(this.Controller.getUserId()));
        params.add("vehicle_id", String.valueOf(this.Controller.getVehicleId()));

        // This function means that we sent a POST request to the server and expect a JSON response
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/logOutDriver", params, new JsonHttpResponseHandler() {
            /*
             * Callback function for failure using String
             */
            @Override
            public void onFailure (int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (responseString != null)
                {
                    Log.e("errorResponse: ", responseString);
                }
            }

            /*
             * Callback function for failure using JSONArray
             */
            @Override
            public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null)
                {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            /*
             * Callback function for failure using JSONObject
             */
            @Override
            public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null)
                {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            /*
             * Callback function for successful request
             * Read the response as JSONObject and update the UI
             */
            @Override
            public void onSuccess (int statusCode, Header[] headers, JSONObject response)
            {
                Log.e("Response: ", response.toString());

                try
                {
                    // A response without an integer code throws here and ends in the JSONException
                    // catch below, with no local change.
                    int code = response.getInt("code");
                    if (code == 1) // Success
                    {
                        // Unbinding first and clearing mBound keeps onDestroy from calling
                        // unbindService again on the same connection, which Android rejects with
                        // an exception.
                        if (mBound == true)
                        {
                            // The order is: unbind, stop SocketService and TaximeterService, mark
                            // the driver as logged out in Controller, let Controller route to the
                            // right screen, and then finish this one.
                            unbindService(mConnection);
                            mBound = false;
                        }
                        // We need to stop the service to communicate with the server
                        stopService(new Intent(DashboardActivity.this, SocketService.class));
                        // We need to stop the service in charge of drawing the taximeter in screen
                        stopService(new Intent(DashboardActivity.this, TaximeterService.class));
                        // Set a flag in the application indicating that the user has logged out
                        DashboardActivity.this.Controller.logoutDriver();
                        // Call the function to redirect to the corresponding activity
                        DashboardActivity.this.Controller.checkLogin();
                        // Finish the current activity
                        DashboardActivity.this.finish();
                    }
                }
                catch (JSONException e)
                {
                    // Any exception in the teardown steps is also caught here and only printed.
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });        
    }    
    
    //Defines callbacks for service binding, passed to bindService() 
    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Runs on the main thread once the binding made in onResume connects; from then on the
        // sending paths can reach the service through mSocketService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to SocketService, cast the IBinder and get SocketService instance
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            // getService returns the running SocketService instance, so calls on it work directly
            // on the service object.
            mSocketService = binder.getService();
            // mBound may already be true from bindService's return value; setting it here keeps
            // the flag true once the connection is up.
            mBound = true;
        }

        // mSocketService and mBound are left unchanged here.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Still bound: the binding lasts until unbindService
        }
    };        
    
    /**
     * This function is called to register BroadcastReceivers and listen for messages
     * or events coming from other components and calling function onReceive
     */
    private void registerReceiver()
    {
        // Seven actions are added to one filter, so a single receiver handles acknowledgements,
        // status flags, chat messages, new-version notices and log-out requests.
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction(AppSettings.BROADCAST_ALARM_ACKNOWLEDGE);
        statusIntentFilter.addAction(AppSettings.BROADCAST_TAXI_STATE_ACK);
        statusIntentFilter.addAction(AppSettings.BROADCAST_HAS_INTERNET);
        statusIntentFilter.addAction(AppSettings.BROADCAST_CAN_GET_LOCATION);
        statusIntentFilter.addAction(AppSettings.BROADCAST_NEW_MESSAGE);
        statusIntentFilter.addAction(AppSettings.BROADCAST_APP_NEW_VERSION);
        statusIntentFilter.addAction(AppSettings.BROADCAST_LOGOUT_NOW);
        // Only senders holding AppSettings.BROADCAST_PERMISSION reach the receiver. The null
        // Handler makes onReceive run on the main thread.
        registerReceiver(mMyReceiver, statusIntentFilter, AppSettings.BROADCAST_PERMISSION, null);
    }    
    
    /**
     * Lists the alert types from the option_list_dashboard_dialog_alarms array. Choosing one sends
     * a mobileNotifyVehicleAlert socket message for it, or shows a toast when there is no service
     * or no live socket.
     */
    private void showAlertList()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        dialogBuilder.setTitle(R.string.txt_dashboard_dialog_alarms_title)
            .setItems(R.array.option_list_dashboard_dialog_alarms, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Short vibration as touch feedback
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Each choice vibrates for 100 ms, in addition to the vibration already made
                    // by the button that opened the list.
                    vibrator.vibrate(100);
                    
                    if (mSocketService != null)
                    {
                        if (mSocketService.isSocketConnectionAlive())
                        {
                            // Copies the current position so the alert carries it.
                            updateGPSPosition();

                            // Send the alert to the server
                            try
                            {
                                JSONObject json = new JSONObject();
                                json.put("code", 1);
                                json.put("action", "mobileNotifyVehicleAlert");

                                JSONObject jData = new JSONObject();
                                // Item positions start at 0, so alert ids start at 1: choosing the
                                // third item (id 2) sends alert_id 3. The panic button sends its
                                // own fixed alert_id 6.
                                jData.put("alert_id", id + 1);
                                jData.put("user_id", Controller.getUserId());
                                jData.put("company_id", Controller.getCompanyId());
                                jData.put("vehicle_id", Controller.getVehicleId());
                                jData.put("gps_device_id", Controller.getGpsDeviceID());
                                // This is the locally held code, which already includes a state
                                // change that was clicked but not yet acknowledged.
                                jData.put("vehicle_status_code", mVehicleState);
                                jData.put("longitude", mLongitude);
                                jData.put("latitude", mLatitude);

                                json.put("data", jData);
                                // The service does the sending; any exception it throws is only
                                // printed below.
                                mSocketService.sendMessage(json.toString());
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }                                                    
                        }
                        else
                        {
                            // Bound to the service but the socket is down: nothing is sent.
                            Toast.makeText(getApplicationContext(), DashboardActivity.this.getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // No binding has connected yet, so there is no service to send through.
                        Toast.makeText(getApplicationContext(), DashboardActivity.this.getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();                    
                    }
                }
            });
                // The list is shown at once, and nothing is sent until the driver picks an item.
                dialogBuilder.create().show();
        }
    
    /**
     * Called with Controller's stored flag in onResume and with the extra of each
     * BROADCAST_CAN_GET_LOCATION broadcast.
     */
    private void updateCanGetLocationUI(Boolean canGetLocation)
    {
        if (canGetLocation)
        {
            mTextViewCanGetLocation.setText(" OK");
        }
        else
        {
            mTextViewCanGetLocation.setText(" NO");
        }
    }

    /**
     * Reads the current position from the socket service.
     */
    private void updateGPSPosition()
    {
        // Needs a non-null mSocketService; every caller checks it and the live socket first.
        mLatitude = mSocketService.getLatitude();
        mLongitude = mSocketService.getLongitude();
    }
    
    /**
     * Updates the label depending on internet connection.
     * @param hasInternet true if the phone has internet connection. False otherwise.
     */
    private void updateHasInternetUI(Boolean hasInternet)
    {
        // Called with Controller's stored flag in onResume and with the extra of each
        // BROADCAST_HAS_INTERNET broadcast.
        if (hasInternet)
        {
            mTextViewHasInternet.setText(" OK");
        }
        else
        {
            mTextViewHasInternet.setText(" NO");
        }
    }

    /**
     * Only request code 1 is handled. RESULT_OK stores the acceptance in Controller,
     * RESULT_CANCELED logs the driver out through the server, and any other result is ignored.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK) // The user accepted the Terms and Conditions
                        {
                            this.Controller.setHasAcceptedTermsAndConditions(true);
                        }
                        else if (resultCode == RESULT_CANCELED)
                        {
                            this.logOutDriver();
                        }
            	}                
        }
    
    /**
     * super is not called, so Back never closes the screen directly; it always goes through the
     * leave-app confirmation.
     */
    @Override
    public void onBackPressed()
    {
        leaveApp();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check the app preferences to display night or day mode
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DashboardActivity.this);
        // The layout is chosen only here, so a changed night_mode_checkbox takes effect only when
        // a new instance of this activity is created.
        boolean checkbox = preferences.getBoolean("night_mode_checkbox", false);
        if (checkbox == true) // Night mode: use the dark layout
        {
            // Set the layout content using XML
            setContentView(R.layout.activity_dashboard_dark);
        }
        else
        {
            // Set the layout content using XML
            setContentView(R.layout.activity_dashboard);
        }
        // Indicate to the activity that we want to keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Inflate our custom Action Bar layout
        final View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        // Do not display any title, logo or icon from a predefined menu    
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // Link our custom layout to the Action Bar   
        getSupportActionBar().setCustomView(actionBarView);
        // Create an instance of our helper class 
        this.Controller = new Controller(getApplicationContext());
        // Built once per instance, like the Controller above.
        this.mSQLiteHelper = new SQLiteHelper(getApplicationContext());
        
        // finish() only marks the activity to close; the rest of onCreate still runs after
        // startActivity, so the views, listeners and receiver are still set up.
        if (this.Controller.hasATaxiService()) // Check if the driver has a service in process
        {
            // Create an Intent object to start a new activity passing a bundle
            Intent intent = new Intent(DashboardActivity.this, TaxiServiceActivity.class);
            // Start a new activity
            DashboardActivity.this.startActivity(intent);
            // Finish the current one
            DashboardActivity.this.finish();
        }            

        // Link widgets to something in the UI
        mImageViewDriverPicture = (ImageView) findViewById(R.id.imageViewDriverPicture);
        // Status labels start with whatever the layout holds until onResume fills them from
        // Controller.
        mTextViewHasInternet = (TextView) findViewById(R.id.txt_taxi_dashboard_internet_value);
        mTextViewCanGetLocation = (TextView) findViewById(R.id.txt_taxi_dashboard_gps_value);
        mTextViewDriverName = (TextView) findViewById(R.id.textViewDriverName);
        mTextViewVehiclePlate = (TextView) findViewById(R.id.textViewCabNumber);
        // Name and plate are read from Controller once here and are not refreshed in onResume.
        mTextViewDriverName.setText(this.Controller.getDriverFullName());
        mTextViewVehiclePlate.setText(this.Controller.getVehicleLicensePlate());
        
        mButtonAvailable = (Button) findViewById(R.id.btn_taxi_dashboard_available);
        // The click only records state code 4 and sends it; the visible buttons change when the
        // server's acknowledgement arrives as a broadcast.
        mButtonAvailable.setOnClickListener(new SetAvailableClickListener());
        mButtonBusy = (Button) findViewById(R.id.btn_taxi_dashboard_busy);
        // The click records state code 1 and sends it, with the same wait for the acknowledgement.
        mButtonBusy.setOnClickListener(new SetBusyClickListener());        
        mImageButtonCentral = (ImageButton) findViewById(R.id.btn_central_alerts);
        // Opens the alert list built by showAlertList.
        mImageButtonCentral.setOnClickListener(new CentralClickListener());   
        mImageButtonServiceHistory = (ImageButton) findViewById(R.id.btn_service_history);
        mImageButtonServiceHistory.setOnClickListener(new ServiceHistoryClickListener());          
        mImageButtonServiceScheduling = (ImageButton) findViewById(R.id.btn_scheduled_services);
        mImageButtonServiceScheduling.setOnClickListener(new ScheduleTaxiServiceClickListener());               
        mImageButtonChat = (ImageButton) findViewById(R.id.btn_chat);
        mImageButtonChat.setOnClickListener(new ChatClickListener());                              
        mImageButtonLogout = (ImageButton) findViewById(R.id.btn_logout);
        // Goes through the same confirmation as Back and the log-out menu item.
        mImageButtonLogout.setOnClickListener(new LogoutClickListener());  
        mImageButtonPanic = (ImageButton) findViewById(R.id.btn_panic);
        mImageViewPanic = (ImageView) findViewById(R.id.image_view_panic_sent);
        // Panic sends alert_id 6, the id that the ALARM_ACKNOWLEDGE branch of the receiver matches
        // to show the received icon and the dialog.
        mImageButtonPanic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Vibration as touch feedback
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // A 300 ms vibration, longer than the 100 ms used by the other buttons.
                vibrator.vibrate(300);
                
                if (DashboardActivity.this.mSocketService != null)
                {
                    if (DashboardActivity.this.mSocketService.isSocketConnectionAlive())
                    {               
                        updateGPSPosition();
                        
                        // Send the alert to the server
                        try
                        {
                            JSONObject json = new JSONObject();
                            json.put("code", 1);
                            json.put("action", "mobileNotifyVehicleAlert");

                            JSONObject jData = new JSONObject();
                            // Unlike showAlertList, the alert id is fixed here rather than taken
                            // from a list position.
                            jData.put("alert_id", 6);
                            jData.put("user_id", DashboardActivity.this.Controller.getUserId());
                            jData.put("company_id", Controller.getCompanyId());
                            jData.put("vehicle_id", Controller.getVehicleId());
                            jData.put("gps_device_id", Controller.getGpsDeviceID());
                            jData.put("longitude", mLongitude);
                            jData.put("vehicle_status_code", mVehicleState);
                            jData.put("longitude", mLongitude);
                            jData.put("latitude", mLatitude);

                            json.put("data", jData);
                            mSocketService.sendMessage(json.toString());

                            // The sent icon is shown only when sendMessage returns without
                            // throwing; a JSON or send exception skips these three lines.
                            mPanicSent = true;
                            DashboardActivity.this.mImageViewPanic.setVisibility(View.VISIBLE);
                            DashboardActivity.this.mImageViewPanic.setBackgroundResource(R.drawable.ic_sent);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }                                                    
                    }
                    else
                    {
                        // Service bound but socket down: nothing is sent and the icon is not
                        // shown.
                        Toast.makeText(getApplicationContext(), DashboardActivity.this.getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // No binding has connected yet, so the panic cannot be sent.
                    Toast.makeText(getApplicationContext(), DashboardActivity.this.getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();                    
                }
            }
        });
        mViewDownloadNewAppVersion = findViewById(R.id.linearLayoutNewAppVersion);
        mViewDownloadNewAppVersion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Short vibration as touch feedback
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
                // Obtiene el package Name de la aplicación, que nos ayudará a enviar a la tienda a descargar la aplicación nueva
                String packageName = getPackageName();
                try
                {
                    // Open Google Store in the device
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    // Open Google Play Website in browser
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }            
        });

        // Check if we have an Internet connection
        isNetworkAvailable(mNetworkHandler, 2000); // can wait max 2 seconds for reply
  
        // Handles one action per broadcast, chosen by the if-else chain on the action string. Each
        // incoming broadcast either updates a view, shows the panic dialog or leaves for another
        // screen.
        mMyReceiver = new MyBroadcastReceiver() // Calls to function onReceive() when something happens on a BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, final Intent intent)
            {
                // Because registration passes a null Handler, this runs on the main thread, where
                // runOnUiThread below executes its Runnable immediately.
                String action = intent.getAction();
                if (action.equals(AppSettings.BROADCAST_ALARM_ACKNOWLEDGE))
                {
                    // Get extra data included in the Intent
                    int alarmID = intent.getExtras().getInt(AppSettings.KEY_ALARM_ID);
                    // Only alarm id 6, the id sent by the panic button, has a reaction;
                    // acknowledgements for the other alert ids are ignored.
                    switch (alarmID)
                    {
                        case 6:
                            // Short vibration to notify the driver
                            Vibrator vibrator = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            // A short vibration tells the driver the acknowledgement arrived.
                            vibrator.vibrate(100);
                            
                            // Panic alarm - Show a little message in screen 
                            // Mark panic as received
                            mPanicSent = false;
                            // The icon switches from sent to received and stays visible until the
                            // dialog's OK button is pressed.
                            mImageViewPanic.setVisibility(View.VISIBLE);
                            mImageViewPanic.setBackgroundResource(R.drawable.ic_received);

                            // Show a confirmation dialog to the driver
                            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(DashboardActivity.this, R.style.AlertDialogCustom)).create();
                            alertDialog.setTitle(DashboardActivity.this.getString(R.string.txt_taxi_dashboard_panic_alert_dialog_fragment_title));
                            alertDialog.setMessage(DashboardActivity.this.getString(R.string.txt_taxi_dashboard_panic_alert_dialog_fragment_message));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, DashboardActivity.this.getString(R.string.btn_taxi_dashboard_panic_alert_dialog_fragment_button_ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Close the dialog
                                    alertDialog.dismiss();
                                    // Only the OK button hides the icon.
                                    mImageViewPanic.setVisibility(View.INVISIBLE);
                                }
                            });
                            alertDialog.show();
                            break;
                        default:
                            break;
                    }
                }
                else if (action.equals(AppSettings.BROADCAST_TAXI_STATE_ACK))
                {
                    // Get extra data included in the Intent
                    final int vehicleState = intent.getExtras().getInt(AppSettings.KEY_VEHICLE_STATE);
                    // Sets mVehicleState, stores codes 1 or 4 in Controller and swaps the buttons.
                    // Apart from restoring saved state, this acknowledgement is the only path that
                    // changes which state button is visible.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            updateVehicleStateUI(vehicleState);
                        }
                    });
                }
                else if (action.equals(AppSettings.BROADCAST_HAS_INTERNET))
                {
                    // Get extra data included in the Intent
                    final Boolean hasInternet = intent.getExtras().getBoolean(AppSettings.HAS_INTERNET);
                    // Shows OK or NO from the boolean extra sent with the broadcast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            updateHasInternetUI(hasInternet);
                        }
                    });
                }
                else if (action.equals(AppSettings.BROADCAST_CAN_GET_LOCATION))
                {
                    // Get extra data included in the Intent
                    final Boolean canGetLocation = intent.getExtras().getBoolean(AppSettings.CAN_GET_LOCATION);
                    // Shows OK or NO from the boolean extra sent with the broadcast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            updateCanGetLocationUI(canGetLocation);
                        }
                    });
                }
                else if (action.equals(AppSettings.BROADCAST_NEW_MESSAGE))
                {
                    // The chat button animates until ChatClickListener clears it when the chat
                    // opens.
                    Animation animBlink = AnimationUtils.loadAnimation(DashboardActivity.this, R.anim.chat_blink);
                    mImageButtonChat.startAnimation(animBlink);
                }
                else if (action.equals(AppSettings.BROADCAST_APP_NEW_VERSION))
                {
                    // Moves to the download screen and closes the dashboard, so the driver does
                    // not come back here with Back.
                    runOnUiThread(new Runnable() {
                    @Override
                        public void run()
                        {
                            // Open the activity to download a new version
                            Intent intent = new Intent(DashboardActivity.this, DownloadNewVersionActivity.class);
                            DashboardActivity.this.startActivity(intent);
                            DashboardActivity.this.finish();
                        }
                    });
                }                
            }
        };
        
        // Set initial vehicle state and button backgrounds
        this.mVehicleState = this.Controller.getVehicleStateCode();
        // Only the backgrounds are set here; which of the two buttons is visible stays as the
        // layout has it until an acknowledgement arrives or saved state is restored.
        this.mButtonAvailable.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_available_pressed);
        this.mButtonBusy.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_busy_normal); 
        // mSocketService is still null here, since binding starts in onResume, so this call
        // returns without sending; onResume sends the state again.
        sendVehicleState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu shows profile, account status, map, preferences and log-out, handled in
        // onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }    
        
    @Override
    protected void onDestroy()
    {
        // Unbinds only if a binding is still recorded; a successful logOutDriver has already
        // unbound and cleared the flag.
        if (mBound == true)
        {
            unbindService(mConnection);
            mBound = false;
        }
        if (this.mMyReceiver != null)
        {
            try
            {
                // The receiver is normally already removed in onPause; the empty catch absorbs the
                // IllegalArgumentException Android throws for a receiver that is not registered.
                unregisterReceiver(mMyReceiver);                                
            }
            catch (Exception e)
            {
            }
        }        
        super.onDestroy();
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle the menu item selected
        switch (item.getItemId())
        {
            // Each menu case starts its screen and returns true, so the default handling below
            // does not run for it.
            case R.id.action_profile:    
            {
                // Abre el menu para revisar el perfil del conductor
                Intent intent = new Intent(DashboardActivity.this, ProfileActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_account_status:    
            {
                // Abre el menu para revisar el estado de cuenta del conductor
                Intent intent = new Intent(DashboardActivity.this, AccountStatusActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_map_my_position:    
            {
                // Abre el mapa con la posición del conductor
                Intent intent = new Intent(DashboardActivity.this, MapMyPositionActivity.class);
                startActivity(intent);
                return true;
            } 
            case R.id.action_preferences:    
            {
                // Abre las preferencias de la aplicación
                Intent intent = new Intent(DashboardActivity.this, SettingsActivity.class);
                startActivity(intent);
                // Finishing means coming back builds a new dashboard, whose onCreate reads the
                // night-mode preference again.
                DashboardActivity.this.finish();
                return true;
            }            
            case R.id.action_logout:    
            {
                // Function to finish the app
                leaveApp();
                return true;
            }
            default:
                break;
        }
        // Items not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause()
    {
        // Unregisters on every pause; onResume registers again, so the receiver never stays
        // registered twice.
        if (this.mMyReceiver != null)
        {
            try
            {
                // The empty catch covers a receiver that registerReceiver failed to add in
                // onResume.
                unregisterReceiver(mMyReceiver);
            }
            catch (Exception e)
            {
            }
        }
        // Paired with activityResumed in onResume.
        MyApplication.activityPaused();
        super.onPause();
    }
    
    /**
     * Called after onStart and before onResume. onResume then reloads mVehicleState from
     * Controller, which updateVehicleStateUI has just written for codes 1 and 4.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state members from saved instance
        updateVehicleStateUI(savedInstanceState.getInt(AppSettings.KEY_VEHICLE_STATE));
    }
    
    @Override
    protected void onResume()
    {
        // Bind to SocketService
        Intent intent = new Intent(this, SocketService.class);
        // Flag 0 leaves out BIND_AUTO_CREATE, so this binding does not start SocketService;
        // mSocketService is filled only when onServiceConnected runs. A new binding is requested
        // on every resume, while unbinding happens only in logOutDriver and onDestroy.
        mBound = bindService(intent, mConnection, 0);
        
        // Shows Controller's stored flags at once; later changes arrive as broadcasts once the
        // receiver is registered below.
        updateHasInternetUI(this.Controller.hasInternet());
        updateCanGetLocationUI(this.Controller.canGetLocation());
        
        if (this.Controller != null)
        {
            // Download the driver picture
            downloadUserPicture();
 
            // mSocketService can only be set from an earlier connection, since the binding just
            // requested reports back later on the main thread; on the first resume nothing is
            // sent.
            this.mVehicleState = this.Controller.getVehicleStateCode();
            sendVehicleState();
            
            // The login check comes after the state send. A logged-out driver is sent to
            // SignInActivity and this screen finishes, though the rest of onResume still runs.
            if (!this.Controller.isLoggedIn())
            {
                // Create an Intent object to start a new activity passing a bundle
                Intent intentLogin = new Intent(DashboardActivity.this, SignInActivity.class);
                // Start a new activity
                DashboardActivity.this.startActivity(intentLogin);
                // Finish the current one
                DashboardActivity.this.finish();
            }            
        }
        if (this.mMyReceiver != null)
        {
            try
            {
                // Calls the private overload, which adds the seven actions and the permission
                // requirement.
                registerReceiver();
            }
            catch (Exception e)
            {
            }
        }
        // Paired with activityPaused in onPause.
        MyApplication.activityResumed();
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save current vehicle state using its key in a bundle
        savedInstanceState.putInt(AppSettings.KEY_VEHICLE_STATE, this.mVehicleState);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }    

    @Override
    protected void onStart()
    {
        // Only the default behavior; binding and registration happen in onResume.
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        // Normally already unregistered by onPause; the empty catch absorbs the exception Android
        // throws for that case.
        if (this.mMyReceiver != null)
        {
            try
            {
                unregisterReceiver(mMyReceiver);
            }
            catch (Exception e)
            {
            }
        }        
        super.onStop();
    }

    /**
     * Send vehicle state to server via socket connection
     */
    public void sendVehicleState()
    {
        // Does nothing, and shows no toast, when there is no service or the socket is down; the
        // state buttons check the connection themselves and show their own toast.
        if (mSocketService != null)
        {
            if (mSocketService.isSocketConnectionAlive())
            {
                // Copies the current position so the state message carries it.
                updateGPSPosition();

                try
                {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("action", "mobileVehicleStatus"); // Name of the server function to call from the Android App

                    JSONObject jData = new JSONObject();
                    jData.put("user_id", Controller.getUserId());
                    jData.put("company_id", Controller.getCompanyId());
                    jData.put("vehicle_id", Controller.getVehicleId());
                    jData.put("vehicle_status_code", mVehicleState);
                    jData.put("latitude", mLatitude);
                    jData.put("longitude", mLongitude);
                    // Besides the state and position, the message carries Controller's current
                    // service ids and the id of the last service marked as accepted or missed.
                    jData.put("service_id", this.Controller.getServiceId());
                    jData.put("service_unique_id", this.Controller.getServiceUniqueId());    
                    jData.put("id_service_accepted_missed", this.Controller.getLastServiceAcceptedMissed());

                    json.put("data", jData);

                    // Sending is left to the service; JSON or send exceptions are only printed.
                    mSocketService.sendMessage(json.toString());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Update vehicle state and current UI.
     * @param state Vehicle state
     */
    public void updateVehicleStateUI(int state)
    {
        // mVehicleState takes any value, but Controller and the buttons change only for codes 1
        // and 4; other codes leave both as they were.
        mVehicleState = state;
     
        // Code 1 shows only the Available button and code 4 only the Busy one, so the visible
        // button is always the one whose click sends the other code.
        if (state == 1) // Occupied
        {
            this.Controller.setVehicleStateCode(state);
            mButtonAvailable.setVisibility(View.VISIBLE);
            mButtonBusy.setVisibility(View.GONE);
            // Both buttons get the pressed state and pressed background in either case; only their
            // visibility tells the two states apart.
            mButtonAvailable.setPressed(true);
            mButtonBusy.setPressed(true);
            mButtonAvailable.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_available_pressed);
            mButtonBusy.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_busy_pressed);
        }
        else if (state == 4) // Available
        {
            this.Controller.setVehicleStateCode(state);
            mButtonAvailable.setVisibility(View.GONE);
            mButtonBusy.setVisibility(View.VISIBLE);
            mButtonAvailable.setPressed(true);
            mButtonBusy.setPressed(true);
            mButtonAvailable.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_available_pressed);
            mButtonBusy.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_busy_pressed);
        }
    }
    
    class CentralClickListener implements View.OnClickListener
    {
        /**
         * Vibrates and opens the alert list; picking an item there vibrates again.
         */
        @Override
        public void onClick(View v)
        {
            // Short vibration as touch feedback
            Vibrator vibrator = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);            
            
            // Sending, and the toasts for a missing service or dead socket, happen inside the
            // list's item click.
            DashboardActivity.this.showAlertList();
        }
    }    

    class ChatClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Short vibration as touch feedback
            Vibrator vibrator = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);            
            
            // Stops the animation started by a BROADCAST_NEW_MESSAGE before opening the chat.
            DashboardActivity.this.mImageButtonChat.clearAnimation();
            // Create an Intent object to start a new activity passing a bundle
            Intent intent = new Intent(DashboardActivity.this, ChatActivity.class);
            // Start a new activity
            DashboardActivity.this.startActivity(intent);
        }
    } 
    
    class ScheduleTaxiServiceClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Short vibration as touch feedback
            Vibrator vibrator = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 100 ms, then opens the list of scheduled services.
            vibrator.vibrate(100);            
            
            // Create an Intent object to start a new activity passing a bundle
            Intent intent = new Intent(DashboardActivity.this, ListScheduledTaxiServiceActivity.class);
            // Start a new activity
            DashboardActivity.this.startActivity(intent);
        }
    }     
    
    class ServiceHistoryClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Short vibration as touch feedback
            Vibrator vibrator = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 100 ms, then opens the history of accepted services.
            vibrator.vibrate(100);                        
            
            // Create an Intent object to start a new activity passing a bundle
            Intent intent = new Intent(DashboardActivity.this, ListTaxiServiceAcceptedActivity.class);
            // Start a new activity
            DashboardActivity.this.startActivity(intent);
        }
    }    
    
    class LogoutClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Short vibration as touch feedback
            Vibrator vibrator = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 100 ms, then shows the leave-app dialog; nothing is sent until the
            // driver confirms.
            vibrator.vibrate(100);            
            
            // Function to finish the app
            DashboardActivity.this.leaveApp();
        }
    }
    
    class SetAvailableClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Short vibration as touch feedback
            Vibrator vibrator = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
            
            // With no bound service the click only vibrates; with a dead socket a toast is shown
            // and mVehicleState is left unchanged.
            if (DashboardActivity.this.mSocketService != null)
            {
                if (DashboardActivity.this.mSocketService.isSocketConnectionAlive())
                {
                    // Set before sending so that sendVehicleState puts code 4 in
                    // vehicle_status_code; the buttons still wait for the acknowledgement
                    // broadcast.
                    DashboardActivity.this.mVehicleState = 4;
                    
                    sendVehicleState();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), DashboardActivity.this.getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                }
            }            
        }
    }  
    
    class SetBusyClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Short vibration as touch feedback
            Vibrator vibrator = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);            
            
            // With no bound service the click only vibrates; with a dead socket a toast is shown
            // and mVehicleState is left unchanged.
            if (DashboardActivity.this.mSocketService != null)
            {
                if (DashboardActivity.this.mSocketService.isSocketConnectionAlive())
                {
                    // Indicate the code of the state
                    DashboardActivity.this.mVehicleState = 1;
                    
                    // Sends code 1; the buttons switch only when the server's acknowledgement
                    // arrives.
                    sendVehicleState();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), DashboardActivity.this.getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                }
            }  
        }
    }    
}
