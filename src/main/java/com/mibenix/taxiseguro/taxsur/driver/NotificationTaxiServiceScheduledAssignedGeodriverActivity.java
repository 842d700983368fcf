/*
 * Shows the driver a scheduled trip assigned to them, taken from a JSON string in the launching
 * Intent, with trip, passenger and tariff details and a map route between two points. onCreate
 * reads the extras and the timeout from Controller, fills the views, starts an asynchronous
 * Routing request whose success callback draws the route and markers, and starts two countdowns of
 * equal length. One countdown rings and updates a counter, and the other closes the screen. The
 * map arrives separately through onMapReady. onStart binds to SocketService, and onDestroy clears
 * its incoming-service flag, cancels the timers and unbinds.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.routing.AbstractRouting;
import com.mibenix.taxiseguro.taxsur.driver.routing.Route;
import com.mibenix.taxiseguro.taxsur.driver.routing.Routing;
import com.mibenix.taxiseguro.taxsur.driver.routing.RoutingListener;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class NotificationTaxiServiceScheduledAssignedGeodriverActivity
 * Shows the scheduled service assigned to the driver and its passenger information
 * 
 */
public class NotificationTaxiServiceScheduledAssignedGeodriverActivity extends
		AppCompatActivity implements RoutingListener, OnMapReadyCallback {

	private TextView mTextViewActionTitle;

	private TextView mTextViewActionMessage;

	private TextView mTextViewTimeout;
	
	private TextView mTextViewTimeoutConfirmation;

	private TextView mTextViewPassengerMobileNumber;
	
	private TextView mTextViewStartLocation;
	
	private TextView mTextViewStartLocationComplement;
	
	private TextView mTextViewEndLocation;
	
	private TextView mTextViewEndLocationComplement;
	
	private TextView mTextViewPassengerName;

	private TextView mTextViewServiceType;

	private TextView mTextViewPassengerPickupTime;

	private TextView mTextViewServiceObservation;

	private TextView mTextViewServiceTariff;

	private TextView mTextViewServiceTariffName;
	
	private TextView mTextViewClientVehicleExpedient;
	
	private TextView mTextViewClientVehiclePlate;
	
	private TextView mTextViewApplicantName;

	private View mViewIncomingService;

	private View mViewConfirmationAcknowledge;

	private View mViewServiceTariffInformation;

	private View mViewAdditionalServiceInformation;

	private View mViewPassengerPickupTime;

	private View mViewServiceType;

	private View mViewServiceObservations;
	
	private View mViewClientVehicleExpedient;
	
	private View mViewClientVehiclePlate;
	
	private View mViewApplicantName;

	private Button mButtonAcceptService;
	
	private String mServiceVoucherCode;
	
	private String mServiceVoucherCompanyCode;
	
	private String mServiceCode;

	private String mTariff;
	
	private String mTariffName;
	
	private String mServiceObservation;
	
	private String mPassengerPickupTime;
	
	private String mStartLocation;
	
	private String mStartLocationComplement;
	
	private String mEndLocation;
	
	private String mEndLocationComplement;
	
	private String mPassengerName;
	
	private String mPassengerLastname;
	
	private String mPassengerMobileNumber;
	
	private String mClientVehicleExpedient;
	
	private String mClientVehiclePlate;
	
	private String mApplicantName;
	
	/**
	 * Raw JSON from the extras under AppSettings.KEY_TAXI_SERVICE_RESPONSE; onCreate parses it
	 * once into the fields below.
	 */
	private String mJsonTaxiServiceSolicitudeString;
	
	private Integer mServiceID;
	
	private Integer mServicePaymentMode;

	/**
	 * Time left on the running countdown
	 * */
	private Integer mTimeLeft = 15000;

	/**
	 * Activity timeout in seconds
	 */
	private Integer mProgressStatus = 16;

	/**
	 * Dispatch mode read from "idDispatchMode"; value 2 reveals the pickup time and client vehicle
	 * rows and changes the payment label chosen for payment mode 2.
	 */
	private Integer mDispatchTimeMode;
	
	/**
	 * Class CountDownTimer
	 * Count down while the notification sound rings
	 * 
	 */
	private CountDownTimer mCountDownTimer;
	
	/**
	 * Class CountDownTimer
	 * Count down to finish the activity
	 * 
	 */
	private CountDownTimer mCountDownConfirmationTimer;

	/**
	 * Set only by mConnection once a binding succeeds; stays null when SocketService was not
	 * already running.
	 */
	private SocketService mSocketService;

	/** 
	 * Incoming extra data
	 *  */
	private Bundle mBundleIncomeExtras = null;

	/**
	 * This field has the same name as its class, so in expressions such as
	 * Controller.playNotificationSound() the simple name resolves to this instance, not to the
	 * type.
	 */
	private Controller Controller;
	
	// Google map binding
	protected GoogleMap mMap;
	
	/**
	 * Latitude & Longitude position
	 * */
	private String mPassengerLatitude;
	private String mPassengerLongitude;

	/**
	 * Null while JSON parsing has not reached its assignment, which onMapReady checks before
	 * moving the camera.
	 */
	protected LatLng mPassengerLatLng;
	/**
	 * Built from doubles in the extras rather than from the JSON; drawn with the vehicle marker in
	 * onRoutingSuccess.
	 */
	protected LatLng mDestinyLatLng;
	
	/**
	 * Holds the result of bindService so onDestroy unbinds only when a binding was made.
	 */
	boolean mServiceBound = false;
	
	/**
	 * Counts ticks of the ringing countdown so the sound plays on every fourth tick.
	 */
	private Integer mRingingIntervalCounter = 0;

	/**
     * Flag to control whether the driver confirmed the service or not
     */
    private Boolean mAcceptedService = false;
	
    /**
     * Class AcceptServiceClickListener
     * Handles the click on the accept service button by finishing the activity
     * 
     */
    class AcceptServiceClickListener implements View.OnClickListener
    {
    	@Override
        public void onClick(View v) 
    	{
	    		// Closing the screen is the whole action; onDestroy then resets the service flag,
	    		// stops both timers and unbinds.
	    		finish();

    	}
    }

	private ServiceConnection mConnection = new ServiceConnection() {

    	@Override
        public void onServiceConnected(ComponentName className, 
            IBinder service) {
            // Bound to SocketService, cast the IBinder and get the SocketService instance
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            // The cast holds only because SocketService returns its LocalBinder from onBind.
            mSocketService = binder.getService();
            mServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; mSocketService keeps its reference, so onDestroy may still
            // call setHasIncomingService on it.
            mServiceBound = false;
        }
    };

	/**
	 * Calculates the middle point between an origin an a destiny
	 */
	private LatLng midPoint(double lat1,double lon1,double lat2,double lon2){

        // Great-circle midpoint rather than a plain average. Example: (0,0) and (0,90) give dLon =
        // pi/2, Bx = 0, By = 1, lat3 = atan2(0, sqrt(2)) = 0 and lon3 = atan2(1, 1) = pi/4, so the
        // result is (0, 45).
        double dLon = Math.toRadians(lon2 - lon1);

        //convert to radians
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double lon1Rad = Math.toRadians(lon1);

        double Bx = Math.cos(lat2Rad) * Math.cos(dLon);
        double By = Math.cos(lat2Rad) * Math.sin(dLon);
        // Latitude of the midpoint, from the sum of the sines over the length of the combined
        // horizontal vector.
        double lat3 = Math.atan2(Math.sin(lat1Rad) + Math.sin(lat2Rad), Math.sqrt((Math.cos(lat1Rad) + Bx) * (Math.cos(lat1Rad) + Bx) + By * By));
        // The longitude is offset from the first point, so the result is in degrees relative to
        // the same meridian origin.
        double lon3 = lon1Rad + Math.atan2(By, Math.cos(lat1Rad) + Bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

	/**
	 * Requests the map asynchronously if it isn't ready yet.
	 */
	private void setUpMapIfNeeded() {

		// mMap stays null until onMapReady runs, so repeated calls only request the map once it is
		// ready; the cast requires the layout to hold a SupportMapFragment with id map.
		if (mMap == null) {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.map)).getMapAsync(this);
		}
	}

	@Override
	public void onAttachedToWindow() {
		// The same value is passed as flags and mask, so all four flags are switched on: the
		// screen turns on, shows over the lock screen, dismisses the keyguard and hides the status
		// bar.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

    /**
     * With back ignored, the screen closes only through the accept button or the confirmation
     * countdown.
     */
    @Override
    public void onBackPressed() {
         //Do nothing, disable the button
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // Set up the view for this Activity
       	setContentView(R.layout.activity_notification_taxi_service_scheduled_assigned_geodriver);

       	View _view = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
	    ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
	    // DISPLAY_SHOW_CUSTOM alone replaces the title and home elements with the inflated
	    // action_bar view.
	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getSupportActionBar().setCustomView(_view);

	    // Get incoming extras
       	mBundleIncomeExtras = getIntent().getExtras();
       	
       	// Returning here leaves both timers null, which onDestroy relies on before cancelling
       	// them.
       	if(mBundleIncomeExtras == null) {
        	// Finish if no extras received in Intent
        	finish();
        	return;
        }

		this.Controller = new Controller(getApplicationContext());
		
		// Timeout in seconds from Controller, replacing the default of 16 in the field.
		mProgressStatus = this.Controller.getServiceTimeout();
		
		// Example: a timeout of 30 gives 30000 here; the countdowns later overwrite this with
		// whole seconds.
		mTimeLeft = mProgressStatus * 1000;
        
        // Setting up google map
        setUpMapIfNeeded();

	   	mViewConfirmationAcknowledge = findViewById(R.id.linearLayoutAcknowledge);
	   	mViewIncomingService = findViewById(R.id.linearLayoutIncomingService);
	   	mViewServiceTariffInformation = findViewById(R.id.linearLayoutServiceTariffInformation);
	   	mViewAdditionalServiceInformation = findViewById(R.id.linearLayoutAdditionalServiceInformation);
	   	mViewPassengerPickupTime = findViewById(R.id.linearLayoutPassengerPickupTime);
	   	mViewServiceObservations = findViewById(R.id.linearLayoutServiceObservations);
	   	mViewServiceType = findViewById(R.id.linearLayoutServiceType);
	   	mViewClientVehicleExpedient = findViewById(R.id.linearLayoutClientExpedient);
	   	mViewClientVehiclePlate = findViewById(R.id.linearLayoutClientVehiclePlate);
	   	mViewApplicantName = findViewById(R.id.linearLayoutApplicantName);

       	mTextViewActionTitle = (TextView) findViewById(R.id.textViewActionTitle);
       	mTextViewActionMessage = (TextView) findViewById(R.id.textViewActionMesssage);

       	mTextViewTimeout = (TextView) findViewById(R.id.textViewTimeoutCounter);
       	mTextViewTimeoutConfirmation = (TextView) findViewById(R.id.textViewTimeoutCounterConfirmation);

       	mTextViewPassengerName = (TextView) findViewById(R.id.textViewPassengerName);
       	mTextViewPassengerMobileNumber = (TextView) findViewById(R.id.textViewPassengerMobileNumber);
       	mTextViewStartLocation = (TextView) findViewById(R.id.textViewStartLocation);
       	mTextViewStartLocationComplement = (TextView) findViewById(R.id.textViewStartLocationComplement);
       	mTextViewEndLocation = (TextView) findViewById(R.id.textViewEndLocation);
       	mTextViewEndLocationComplement = (TextView) findViewById(R.id.textViewEndLocationComplement);
       	mTextViewPassengerPickupTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);
       	mTextViewServiceType = (TextView) findViewById(R.id.textViewServiceType);
       	mTextViewServiceObservation = (TextView) findViewById(R.id.textViewServiceObservations);
       	mTextViewServiceTariff = (TextView) findViewById(R.id.textViewTariffValue);
       	mTextViewServiceTariffName = (TextView) findViewById(R.id.textViewTariffName);
       	mTextViewClientVehicleExpedient = (TextView) findViewById(R.id.textViewClientExpedient);
       	mTextViewClientVehiclePlate = (TextView) findViewById(R.id.textViewClientVehiclePlate);
       	mTextViewApplicantName = (TextView) findViewById(R.id.textViewApplicantName);
        
        mButtonAcceptService = (Button) findViewById(R.id.buttonAccept);
        mButtonAcceptService.setOnClickListener(new AcceptServiceClickListener());

 		// These sections start hidden and are shown below only when the JSON carries data for
 		// them.
 		mViewServiceTariffInformation.setVisibility(View.GONE);
 		mViewAdditionalServiceInformation.setVisibility(View.GONE);
		mViewPassengerPickupTime.setVisibility(View.GONE);
		mViewServiceType.setVisibility(View.GONE);
		mViewServiceObservations.setVisibility(View.GONE);

 		mTextViewActionTitle.setText(R.string.layout_textview_notification_title_scheduled_taxi_service_assigned);
 		mTextViewActionMessage.setText(R.string.layout_textview_notification_message_scheduled_taxi_service_assigned);

        // Expected shape is an object with "data" holding "service" and "passenger" objects; every
        // key read below must be present.
        mJsonTaxiServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_TAXI_SERVICE_RESPONSE);

        // A missing key or bad number aborts the rest of this block, including the route request
        // and the initial counter text, but the countdowns below still start.
        try {
			
        	JSONObject mJSONData = (new JSONObject(mJsonTaxiServiceSolicitudeString)).getJSONObject("data");
        	JSONObject mJSONService = mJSONData.getJSONObject("service");
			JSONObject mJSONPassenger = mJSONData.getJSONObject("passenger");

			mServiceID = mJSONService.getInt("id");
			mServicePaymentMode = mJSONService.getInt("idPaymentMode");
			mDispatchTimeMode = mJSONService.getInt("idDispatchMode");
			mServiceCode = mJSONService.getString("tripCode");
			mServiceVoucherCode = mJSONService.getString("voucherCode");
			mServiceVoucherCompanyCode = mJSONService.getString("voucherCompanyCode");
			mServiceObservation = mJSONService.getString("observations");
			mPassengerName = mJSONPassenger.getString("name");
			mPassengerLastname = mJSONPassenger.getString("lastname");
			mPassengerMobileNumber = mJSONPassenger.getString("cellphoneNumber");
			mPassengerLatitude = mJSONService.getString("originLatitude");
			mPassengerLongitude = mJSONService.getString("originLongitude");
			mApplicantName = mJSONPassenger.getString("applicantName");
			mStartLocation = mJSONService.getString("originAddress");
			mStartLocationComplement = mJSONService.getString("originAddressComplement");
			mEndLocation = mJSONService.getString("destinyAddress");
			mEndLocationComplement = mJSONService.getString("destinyAddressComplement");
			mPassengerPickupTime = mJSONService.getString("pickUpTime");
			mClientVehicleExpedient = mJSONPassenger.getString("clientVehicleExpedient");
			mClientVehiclePlate = mJSONPassenger.getString("clientVehiclePlate");
			mApplicantName = mJSONPassenger.getString("applicantName");

			// A tariff id of zero or less keeps the tariff section hidden.
			int idTariff = mJSONService.getInt("idTariff");
			mTariff = mJSONService.getString("tariff");
			mTariffName = mJSONService.getString("nameTariff");

			if (idTariff > 0) {
				mViewServiceTariffInformation.setVisibility(View.VISIBLE);
				// The tariff string must parse as a number; for example "12500" becomes 12500.0
				// before currency formatting, while a non-numeric value throws and is caught by
				// the generic handler.
				mTextViewServiceTariff.setText(Utils.double2Currency(Double.valueOf(mTariff).doubleValue()));
				mTextViewServiceTariffName.setText(mTariffName);
			}

			// Addresses of four characters or fewer are shown as "...", so "N/A" (3 characters)
			// displays as "...".
			if (mStartLocation.length() > 4) {
				mTextViewStartLocation.setText(mStartLocation);
			} else {
				mTextViewStartLocation.setText("...");
			}

			if (mStartLocationComplement.length() > 4) {
				mTextViewStartLocationComplement.setText(mStartLocationComplement);
			} else {
				mTextViewStartLocationComplement.setText("...");
			}

			mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastname);
			
			// TextUtils.isEmpty is true for both null and the empty string, so the observations
			// section stays hidden in either case.
			if (!TextUtils.isEmpty(this.mServiceObservation)) {
				mViewServiceObservations.setVisibility(View.VISIBLE);
				mTextViewServiceObservation.setVisibility(View.VISIBLE);
				mTextViewServiceObservation.setText(mServiceObservation);
			}

			// Only dispatch mode 2 is handled; other values leave the pickup time and vehicle rows
			// hidden.
			switch(mDispatchTimeMode) {

				case 2:
					mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
					mViewServiceType.setVisibility(View.VISIBLE);
					mViewPassengerPickupTime.setVisibility(View.VISIBLE);
					mTextViewServiceType.setText(Utils.serviceDispatchModeCode2String(getApplicationContext(), mDispatchTimeMode));
					// Formats the pickup time with format option 1 and upper-cases the result.
					mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(this.mPassengerPickupTime, 1).toUpperCase());
					
					if (!TextUtils.isEmpty(this.mClientVehicleExpedient)) {
						// Appends to the label already in the layout, so a label "Expedient"
						// becomes "Expedient: 42"; running this twice on the same view would
						// append twice.
						mTextViewClientVehicleExpedient.setText(mTextViewClientVehicleExpedient.getText().toString() + ": " + this.mClientVehicleExpedient);
						mViewClientVehicleExpedient.setVisibility(View.VISIBLE);
					}
					if (!TextUtils.isEmpty(this.mClientVehiclePlate)) {
						mTextViewClientVehiclePlate.setText(mTextViewClientVehiclePlate.getText().toString() + ": " + this.mClientVehiclePlate);
						mViewClientVehiclePlate.setVisibility(View.VISIBLE);
					}

					break;
					
			}
			
			// Only payment modes 1 and 2 show the service type text; any other mode leaves it
			// unset.
			switch(this.mServicePaymentMode) {
			
				case 1:
					mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
					mViewServiceType.setVisibility(View.VISIBLE);
					mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), this.mServicePaymentMode));
					break;
				case 2:
					mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
					mViewServiceType.setVisibility(View.VISIBLE);
					// For payment mode 2 combined with dispatch mode 2, the label comes from code
					// 7 instead of the payment mode itself.
					if (mDispatchTimeMode == 2) {
						mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), 7));
					} else {
						mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), this.mServicePaymentMode));
					}
					break;
					
			}
			
			if (!TextUtils.isEmpty(this.mApplicantName)) {
				mTextViewApplicantName.setText(mTextViewApplicantName.getText().toString() + ": " + this.mApplicantName);
				mViewApplicantName.setVisibility(View.VISIBLE);
			}
			
			mViewServiceType.setVisibility(View.GONE);
        	// Shows the full timeout before the first tick replaces it.
        	mTextViewTimeout.setText(mProgressStatus.toString());
        	
        	// Bundle.getDouble returns 0.0 for a missing key, so absent destination extras yield
        	// the point (0, 0) instead of an exception.
        	this.mDestinyLatLng = new LatLng(mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY), mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY)); 
			this.mPassengerLatLng = new LatLng(Double.valueOf(mPassengerLatitude), Double.valueOf(mPassengerLongitude));
			
			// Routing runs asynchronously and reports through this activity's RoutingListener
			// methods; the points are passed destination first, then passenger.
			Routing routing = new Routing(AbstractRouting.TravelMode.DRIVING);
			routing.registerListener(this);
			routing.execute(new LatLng[] {this.mDestinyLatLng, this.mPassengerLatLng});   
			
		} catch (JSONException e) {

			Log.e("JSONException: ", e.getMessage());
			e.printStackTrace();

		}catch (Exception e) {
			
			Log.e("Exception: ", e.getMessage());
			e.printStackTrace();

		}

        // When this countdown ends it closes the activity. It runs alongside the ringing countdown.
        mCountDownConfirmationTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {

        	/**
        	 * Updates the confirmation countdown text
        	 */
        	public void onTick(long millisUntilFinished) {

        	    // Integer division truncates, so 14999 ms left shows as 14.
        	    mTimeLeft = (int) (millisUntilFinished / 1000);
        	    mTextViewTimeoutConfirmation.setText(mTimeLeft.toString());
        	    
        	}

        	public void onFinish() {

        		// Timeout with no action closes the screen the same way the accept button does.
        		finish();

        	}

        };
        
		// Same length and interval as the confirmation countdown, so both counters show the same
		// seconds.
		mCountDownTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {

			/**
			 * Plays the notification sound every fourth tick
			 * and updates the countdown text
			 */
        	public void onTick(long millisUntilFinished) {

        	    mTimeLeft = (int) (millisUntilFinished / 1000);
        	    
        	    // The counter starts at 0, so the sound plays on the first tick and then on every
        	    // fourth tick, about every four seconds.
        	    if (mRingingIntervalCounter % 4 == 0) {
        	    	
        	    	// Uses the Controller field created in onCreate, not a static method.
        	    	Controller.playNotificationSound();
        	    	
        	    }

        	    mRingingIntervalCounter++;
        	    
        	    mTextViewTimeout.setText(mTimeLeft.toString());

        	}

        	// Nothing happens when the ringing countdown ends; the confirmation countdown closes
        	// the screen.
        	public void onFinish() {

        	}

        };

        // Both start back to back, so they finish within the same moment and the confirmation
        // countdown's finish() closes the screen.
        mCountDownTimer.start();
        mCountDownConfirmationTimer.start();
	} 

	@Override
	protected void onDestroy() {
		
		if (mSocketService != null) {

			// Clears the service's incoming-service flag whenever this screen goes away, whether
			// by accept, timeout or system destruction.
			mSocketService.setHasIncomingService(false);

		}
		
		// Cancelling first means no later tick writes to the views or plays the sound after the
		// screen is gone. Both are null when onCreate returned early for missing extras.
		if (mCountDownConfirmationTimer != null) {
			mCountDownConfirmationTimer.cancel();
			// Safe to call without its own null check because both timers are created together in
			// onCreate.
			mCountDownTimer.cancel();
		}
		
    	// Unbind from the service
        if (mServiceBound) {
            // Unbinding only after a successful bindService avoids an IllegalArgumentException for
            // an unregistered connection.
            unbindService(mConnection);
            mServiceBound = false;
        }
        super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stored for onRoutingSuccess, which draws on this map.
		mMap = googleMap;
		// The camera goes between the two points onCreate parsed.
		if (this.mPassengerLatLng != null) {
			mMap.animateCamera(
					CameraUpdateFactory.newLatLngZoom(midPoint(this.mDestinyLatLng.latitude, this.mDestinyLatLng.longitude, 
							this.mPassengerLatLng.latitude, this.mPassengerLatLng.longitude), 14)
			);
		}
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        		ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        	
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Paired with activityResumed in onResume to report this screen's visibility to
        // MyApplication.
        MyApplication.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
        MyApplication.activityResumed();
	}

	@Override
	public void onRoutingFailure() {
	}

	@Override
	public void onRoutingStart() {
	}

	@Override
	public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {

		try {

			// Logs the route's distance and duration text at error level.
			Log.e("route.getDistanceText()", route.getDistanceText());
			Log.e("route.getDurationText()", route.getDurationText());
			
	        PolylineOptions lineOptions = new PolylineOptions();
	        lineOptions.color(Color.BLUE);
	        lineOptions.width(10);
	        // Copies only the points from the routing result into a new 10-pixel blue line.
	        lineOptions.addAll(mPolyOptions.getPoints());
	        
	        // If the route arrives before onMapReady, mMap is still null and the exception is
	        // caught below, so neither the line nor the markers are drawn.
	        mMap.addPolyline(lineOptions);

			MarkerOptions vehicleMarkerOptions = new MarkerOptions();
			// The destination point from the extras gets the vehicle icon, and the passenger
			// origin gets the passenger icon.
			vehicleMarkerOptions.position(this.mDestinyLatLng);
			vehicleMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker));
			mMap.addMarker(vehicleMarkerOptions);

			MarkerOptions passengerMarkerOptions = new MarkerOptions();
			passengerMarkerOptions.position(this.mPassengerLatLng);
			passengerMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_marker));
			mMap.addMarker(passengerMarkerOptions);

		} catch (Exception e) {
		
			e.printStackTrace();
		
		}
	}

	@Override
    protected void onStart() {

        // Binding runs on every start, and mConnection sets mSocketService when the connection
        // completes.
        super.onStart();
        // Bind to SocketService
        Intent intent = new Intent(this, SocketService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so this connects only if SocketService is already
        // running. Otherwise mSocketService stays null and onDestroy skips the flag reset; the
        // binding bindService reports is undone there all the same.
        mServiceBound = bindService(intent, mConnection, 0);

    }

}
