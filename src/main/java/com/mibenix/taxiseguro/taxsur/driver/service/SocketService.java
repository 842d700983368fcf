package com.mibenix.taxiseguro.taxsur.driver.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.ChatActivity;
import com.mibenix.taxiseguro.taxsur.driver.IncomingAirportServiceActivity;
import com.mibenix.taxiseguro.taxsur.driver.IncomingAirportServiceCandidateActivity;
import com.mibenix.taxiseguro.taxsur.driver.IncomingTaxiServiceActivity;
import com.mibenix.taxiseguro.taxsur.driver.IncomingTaxiServiceOfferActivity;
import com.mibenix.taxiseguro.taxsur.driver.IncomingTaxiServiceScheduledCandidateActivity;
import com.mibenix.taxiseguro.taxsur.driver.IncomingTaxiServiceScheduledOfferActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationAirportServicePassengerClaimedBaggageActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationAirportServicePassengerEnterImmigrationActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationAirportServicePassengerLeaveImmigrationActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationAirportServicePassengerReadyWaitingActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationAutomaticLogoutActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationPendingScheduledTaxiServiceActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationTaxiServiceCanceledActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationTaxiServiceScheduledAssignedActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationTaxiServiceScheduledAssignedGeodriverActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationTaxiServiceScheduledCanceledGeodriverActivity;
import com.mibenix.taxiseguro.taxsur.driver.NotificationTaxiServiceScheduledEditedGeodriverActivity;
import com.mibenix.taxiseguro.taxsur.driver.R;
import com.mibenix.taxiseguro.taxsur.driver.TaxiServiceActivity;
import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.MyTaximeterTracking;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.GPSTracker;
import com.mibenix.taxiseguro.taxsur.driver.library.Installation;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service {
    /**
     * Log tag, also set as the overlay view's tag in showDialog.
     */
    private static final String TAG = SocketService.class.getSimpleName();
    //---server info---
    private Socket socket;
    /**
     * Its run() is called directly by TimerTaskConnectTcpClient rather than through start(), so
     * each connection attempt and its whole read loop execute on the connect timer's thread.
     */
    private Thread mThreadSocket; //for trying to connect to the server
    /**
     * Created by the socket body once the socket is connected; read only by the loop in that same
     * body.
     */
    private DataInputStream incomingData = null;
    /**
     * Null until the first successful connection; sendMessage drops messages while it is null and
     * locks on it so concurrent sender threads write whole frames.
     */
    private DataOutputStream outputData = null;
    /**
     * Version fields are set in onStartCommand and copied into the login ack, GPS status and
     * position report messages.
     */
    private int versionCode;
    private String versionName;
    private int androidVersion;
    private String mobileNumber;
    private String imei;
    private Boolean isImei;
    //---controller---
    private Controller Controller = null; 
    
    //---sqliteHelper---
    private SQLiteHelper mSqlHelper = null;
    
    //---windowManager---
    WindowManager windowManager;
    /**
     * Holds the overlay currently added by showDialog; hideDialog removes it and sets it back to
     * null, so a second hideDialog call does nothing.
     */
    View overlayView;
    
    //---String message---
    private String serverMessage;

    //---timeZone---
    TimeZone timeZone = TimeZone.getDefault();
    
    //---GPSTracker---
    GPSTracker gpsTracker;
    //---looper of the thread that built gpsTracker, null for the main thread---
    private Looper mGpsTrackerLooper = null;
    
    //---authentication variables---
    private Boolean hasIncomingService = false;
    /**
     * Changed only through setHasServicePostulated and read only through its getter; nothing else
     * in this class touches it.
     */
    private Boolean hasServicePostulated = false;
    /**
     * True from the moment both streams exist until the connection ends, a send fails or the
     * server sends the disconnect action; the connect timer reconnects whenever it is false.
     */
    private Boolean isConnectionAlive = false;
    /**
     * Set once the mobileLogInAck frame has been queued; both timers check it so the ack goes out
     * once per connection, and every disconnect path clears it.
     */
    private Boolean isInitialMessageSent = false;
    /**
     * Gates the single mobileGpsStatus(1) frame sent per connection while location is available;
     * cleared when the connection drops or location is lost so the status is reported again.
     */
    private Boolean isInitialMessageGPSState = false;

    //---date of the last position report---
    private String dateLastReport = getDateTime();

    /**
     * Loop condition of the read loop; the socket body sets it true at every attempt, and the
     * disconnect action or a failed write set it false.
     */
    private boolean mRun = false;
    
    //---TimerTaskResetGpsProvider
    private TimerTaskResetGpsProvider mTimerResetGpsProviderTask = null;
    private Timer mTimerResetGpsProvider = null;
    
    //---TimerTaskConnectTcpClient---
    private TimerTaskConnectTcpClient mTimerTaskConnectTcpClient = null;
    /**
     * Fixed-delay timer whose single thread blocks inside the socket body for as long as a
     * connection lasts, so later ticks wait until that connection ends.
     */
    private Timer mTimerConnectTCPClient = null;
    
    //---TimerTaskSendGpsPosition---
    private TimerTaskSendGpsPosition mTimerTaskSendGpsPosition = null;
    /**
     * Fires every GPS interval; its task also sends the login ack when the connect timer has not
     * yet done so.
     */
    private Timer mTimerSendGPSPosition = null;
    
    //---binder---
    private final IBinder mBinder = new LocalBinder();
    
    
    /**
     * Create json GPS status message 
     * 
     * @param GPSStatusCode 1 = On, 0 = Off
     * @return JSONObject
     */
    private JSONObject createJsonGpsStatusMessage(int GPSStatusCode) throws JSONException{
    	
    	// Wraps the data in the same envelope as every outgoing message: code 1, an action name
    	// and a nested data object. Needs Controller and gpsTracker, which onStartCommand creates
    	// before any timer can call this.
    	JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("code", 1);
        jsonMessage.put("action", "mobileGpsStatus");
        JSONObject Data = new JSONObject();
        Data.put("user_id", Controller.getUserId());
        Data.put("company_id", Controller.getCompanyId());
        Data.put("vehicle_id", Controller.getVehicleId());        
        // The zone ID is sent twice under two keys, plus the long display name, so the server gets
        // the zone in three forms.
        Data.put("time_zone", timeZone.getID());
        Data.put("time_zone_id", timeZone.getID());
        Data.put("time_zone_name", timeZone.getDisplayName());
        // Passing true asks for the daylight-saving short name, so in a zone that observes DST
        // this is the daylight form even outside summer.
        Data.put("time_zone_gtm", timeZone.getDisplayName(true, TimeZone.SHORT));
        Data.put("lang", Locale.getDefault().getLanguage());
        Data.put("app_version_code", String.valueOf(versionCode));
        Data.put("app_version_name", versionName);
        Data.put("android_version", String.valueOf(androidVersion));
        Data.put("gps_status", GPSStatusCode); 
        // The provider comes from whichever GPSTracker instance is current, which the position
        // timer may have just replaced.
        Data.put("gps_provider", gpsTracker.getProvider());
        Data.put("date", getDateTime());  
        jsonMessage.put("data", Data);
        
        return jsonMessage;
        
    }
    
    /**
     * Create json to send position contain GPS data and distance traveled (meters)
     * 
     * @return JSONObject
     */
    private JSONObject createJsonPositionReportMessage() throws JSONException{
    	
    	// Both totals stay 0 when the query fails or returns nothing, and the report is still
    	// built and sent with zeros.
    	double distanceTraveled = 0;
		double timeStopped = 0;
		List<MyTaximeterTracking> listTaximeterTracking;
		// Steps: read the taximeter rows recorded after the last report, then sum TIME values into
		// timeStopped and DISTANCE values into distanceTraveled, counting only rows of the current
		// service unique id. Example: rows TIME 30, DISTANCE 120 and DISTANCE 80 for the current
		// service give timeStopped 30 and distanceTraveled 200; a row for another service id adds
		// nothing.
		try { 
			
		    //--- 1. select information from taximeter table ---
			listTaximeterTracking = mSqlHelper.getTaximetersAfterDate(dateLastReport);
			//--- 2. check if there are metrics to sve
			for(int recordI=0, recordMax = listTaximeterTracking.size(); recordI < recordMax; recordI++){
				MyTaximeterTracking taximeterData = listTaximeterTracking.get(recordI);
	
				//--- 3. if metric received is time, add to the timeStopped variable else add to distanceTraveled variable
				if(TextUtils.equals(taximeterData.getServiceUniqueId(), Controller.getServiceUniqueId())){
					// Rows with any metric other than TIME or DISTANCE are skipped.
					// TextUtils.equals above also matches when both ids are null.
					if(taximeterData.getMetric().equals("TIME")){
						timeStopped = timeStopped + taximeterData.getValue();
					}else if(taximeterData.getMetric().equals("DISTANCE")){
						distanceTraveled = distanceTraveled + taximeterData.getValue();
					}
				}
				
			}
		//--- 4. catch if there is an exception while selecting data
		} catch (Exception e) {
			// A failure in the middle of the loop keeps whatever was summed before it, so the
			// report may carry partial totals.
			e.printStackTrace();
		}
    	
    	// Builds the mobilePositionReport envelope after the totals, so the totals are part of the
    	// data object below.
    	JSONObject jsonBody = new JSONObject();
		jsonBody.put("code", 1);
		jsonBody.put("action", "mobilePositionReport");
        JSONObject Data = new JSONObject();
        Data.put("user_id", Controller.getUserId());
        Data.put("company_id",Controller.getCompanyId());
        Data.put("vehicle_id",Controller.getVehicleId());
        
        //--- se verifica si el taxi tiene servicio ---
        int serviceId = Controller.getServiceId();
        // Vehicle state is reconciled with the service id before it is reported: a service id
        // above 0 forces 2, and no service with state 2 falls back to 1; any other code passes
        // through unchanged. Example: service id 0 and state 3 leaves 3.
        int vehicleStateCode = Controller.getVehicleStateCode();
        if(serviceId > 0){
        	Controller.setVehicleStateCode(2);
        	vehicleStateCode = 2;
        	
        }else if(serviceId <= 0 && vehicleStateCode == 2){
        	//--- si en el taxi no hay servicio y el estado está en occupied se pasa a available ---
        	Controller.setVehicleStateCode(1);
        	vehicleStateCode = 1;
        }
        
        //--- Aqui se cambia el estado del taxi a 4 de ACUERDO A TARIFARIO y aceptado en taximetro
        if(TextUtils.equals(Controller.getAppMode(), "taximeter")){
        	// In taximeter mode this runs after the block above and can override it: an active
        	// taximeter service forces 4, otherwise 2 or 4 drop to 1. Example: service id 15 with
        	// no taximeter service first gives 2 and then 1.
        	if(Controller.hasATaximeterService()){
            	Controller.setVehicleStateCode(4);
            	vehicleStateCode = 4;
            }else if(vehicleStateCode == 2 || vehicleStateCode == 4){            	
            	Controller.setVehicleStateCode(1);
            	vehicleStateCode = 1;
            }        	
        }


        // The reconciled code is written back to Controller as well, so other readers see the same
        // state that was reported.
        Data.put("vehicle_status_code", vehicleStateCode);
        Data.put("gps_device_id",Controller.getGpsDeviceID());
        Data.put("gps_device_imei",Controller.getGpsDeviceImei());
        Data.put("app_version_code", String.valueOf(versionCode));
        Data.put("app_version_name", versionName);
        Data.put("android_version", String.valueOf(androidVersion));
        Data.put("time_zone", timeZone.getID());
        Data.put("time_zone_id", timeZone.getID());
        Data.put("time_zone_name", timeZone.getDisplayName());
        Data.put("time_zone_gtm", timeZone.getDisplayName(true, TimeZone.SHORT));
        Data.put("lang", Locale.getDefault().getLanguage());
        // The only caller builds this message when canGetLocation() is true and both coordinates
        // are non-zero, so the fixed 1 matches the state checked there.
        Data.put("gps_status", 1);  //TODO consumir el metodo GPSTracker aqui para saber el estado actual del GPS
        // Coordinates, altitude, speed, bearing and accuracy are read from the current tracker at
        // build time; values may come from different fixes if the tracker updates mid-build.
        Data.put("gps_provider", gpsTracker.getProvider());
        Data.put("latitude", gpsTracker.getLatitude());
        Data.put("longitude", gpsTracker.getLongitude());
        Data.put("altitude", gpsTracker.getAltitude());
        Data.put("speed", gpsTracker.getSpeed());
        Data.put("course", gpsTracker.getBearing());
        Data.put("accuracy", gpsTracker.getAccuracy());
        Data.put("date", getDateTime());
        Data.put("service_id", serviceId);
        Data.put("service_unique_id", Controller.getServiceUniqueId());
        Data.put("id_service_accepted_missed", Controller.getLastServiceAcceptedMissed());
        Data.put("distance_traveled", distanceTraveled);
        Data.put("time_stopped", timeStopped);
        jsonBody.put("data", Data);
		
        // Moving the mark here means the next report sums only taximeter rows dated after this one
        // was built. The format has one-second resolution, so rows stamped in the same second as
        // this mark are compared against an equal string.
        dateLastReport = getDateTime();
        
        return jsonBody;
    }
    
    /**
     * Get current date time in string format
     * @return Current date time in string format
     */
    private String getDateTime(){    	
    	// A new formatter per call keeps the position and connect timer threads from sharing one
    	// SimpleDateFormat; the result uses the default time zone and locale, for example
    	// 2020-01-31 08:05:09 in that pattern.
    	SimpleDateFormat dateFormat = new SimpleDateFormat(
    		      "yyyy-MM-dd HH:mm:ss", Locale.getDefault()); 
    		Date date = new Date();
    		return dateFormat.format(date);
    }
    
    /**
    *  Make a dialog that will be displayed over all screens
    * @param message Text that you want to display in the dialog
    * @param isPrivateMessage Indicates if the message is private, it will get the client name
    * to display it with the message
    */
    private void showDialog(String message, Boolean isPrivateMessage){
    	// Below Android M no permission check is needed; from M onward the overlay is shown only
    	// when the app may draw over other apps, and otherwise the call does nothing at all.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext())){
			// Both fields are overwritten, so callers remove any overlay still on screen with
			// hideDialog before calling this, as the chat handling does.
			windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			overlayView = View.inflate (getApplicationContext(), R.layout.overlay_message_fragment, null);
			// Inflated with the application context and no parent because it is attached directly
			// to the window manager, not to an activity layout.
			overlayView.setTag(TAG);

			DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
			int screenHeight = displayMetrics.heightPixels;
			int halfScreenHeight = screenHeight/2;
			Button buttonClose = (Button)overlayView.findViewById(R.id.buttonClose);
			// Closing hides the view, removes it from the window manager and clears the chat
			// notification through Controller.
			buttonClose.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//close dialog
						overlayView.setVisibility(View.INVISIBLE);
						hideDialog();
						Controller.clearNotification();
					}
				}
			);
			// Writing hides and removes the overlay, then opens the chat screen.
			Button buttonWrite = (Button)overlayView.findViewById(R.id.buttonWrite);
			buttonWrite.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//close dialog
						overlayView.setVisibility(View.INVISIBLE);
						hideDialog();
						//go to chat screen
						Intent myIntent;
						myIntent = new Intent(getBaseContext(), ChatActivity.class);
						// NEW_TASK is required because the activity is started from the
						// application context, outside any activity.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
								| Intent.FLAG_FROM_BACKGROUND);
						getApplication().startActivity(myIntent);
					}
				}
			);
			//if private message add client name before the message content
			if(isPrivateMessage){
				// Private messages come from the current service client: the write button is
				// hidden and the text is prefixed with the first word of the client name. Example:
				// client name First Second Third splits with limit 2 into First and Second Third,
				// giving First: hello for hello.
				buttonWrite.setVisibility(View.GONE);
				// split with limit 2 keeps at most two parts; an empty client name yields one
				// empty part, giving a message that starts with a colon.
				String[] clientName = Controller.getServiceClientName().split(" ", 2);				
				message = clientName[0] + ": " + message;
			}
			TextView oTextView = (TextView)overlayView.findViewById(R.id.textView);
			oTextView.setMovementMethod(new ScrollingMovementMethod());
			oTextView.setText(message);
			
			// Full-screen window whose type depends on the SDK: TYPE_APPLICATION_OVERLAY from
			// Android O, TYPE_PHONE before it. The flags let it show over the lock screen, dismiss
			// a non-secure keyguard, turn the screen on and keep it on.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
												   WindowManager.LayoutParams.MATCH_PARENT,
												   WindowManager.LayoutParams.MATCH_PARENT,
												   0,
												   0,
												   Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
												   WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
												   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
												   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
												   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,// flags
												   PixelFormat.RGBA_8888);
			// Made visible again because the close and write buttons set an earlier overlay
			// invisible before removing it.
			overlayView.setVisibility(View.VISIBLE);
			try{
				// Failures to add the window are swallowed, so the message is simply not shown;
				// overlayView still refers to the view afterwards.
				windowManager.addView(overlayView, params);
			}catch(Exception e){}
		}  	
    }
    
    /**
     * Take out the overlay shown over other screens
     */
    private void hideDialog() {
    	// Removal must happen on the main thread; the chat path posts through a main-looper
    	// Handler before calling this. If removeView throws, the exception is ignored and
    	// overlayView keeps its value.
    	try {
    		if (overlayView != null && windowManager!= null) {   
    			windowManager.removeView(overlayView);
    			overlayView = null;
    		}
		} catch (Exception e) {}
      
    }
    
    /**
     * Returns if socket service has an incoming taxi service, if true, the driver can't see another service
     * offered
     * @return Return tru if has an incoming taxi service offered, false otherwise
     */
    public Boolean getHasIncomingService() {
		// Bound activities read this to know whether an offer screen is already open;
		// processMessage declines or hides further offers while it is true.
		return hasIncomingService;
	}
    
    /**
     * This variable controls all Incoming Service that arrives to the Driver, evaluates as active until
     * the driver accept, cancels, or notifications are over
     * @return true if has an incoming service postulated, false otherwise
     */
    public Boolean getHasServicePostulated() {
		// Returns the flag as last set by setHasServicePostulated; it starts false.
		return hasServicePostulated;
	}
    
    /**
     * Get the value of latitude
     * @return Latitude value
     */
    public double getLatitude(){
    	// Delegates to the current GPSTracker, which the position timer may replace at any tick,
    	// so two calls may read different trackers.
    	return gpsTracker.getLatitude();
    }

    /**
     * Get the value of longitude
     * @return Longitude value
     */
    public double getLongitude(){
    	return gpsTracker.getLongitude();
    }
    
    /**
     * Stops the tracker about to be replaced: its location updates, and the looper of the thread
     * that built it (none for the first tracker, built on the main thread). The calling thread's
     * looper is kept for the next replacement.
     */
    private void releaseGpsTracker() {
    	((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsTracker);
    	// The first tracker was built on the main thread, which has no saved looper, so nothing is
    	// quit for it.
    	if(mGpsTrackerLooper != null){
    		mGpsTrackerLooper.quit();
    	}
    	// Saves the worker thread's own looper so the next replacement can quit it and end that
    	// thread's Looper.loop().
    	mGpsTrackerLooper = Looper.myLooper();
    }
    
    /**
     * Get if there is a socket connection alive
     * @return true if there is a socket connection alive
     */
    public Boolean isSocketConnectionAlive(){
    	// Both conditions are needed: streams may be open before the login ack has been queued,
    	// and offers are only declined back to the server after that ack.
    	if(isConnectionAlive && isInitialMessageSent == true){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Extended Binder class in order to have access to methods in this service        
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Gives a bound client direct access to this service's public methods such as sendMessage
    	 * and the flag setters.
    	 */
    	public SocketService getService() {
        	return SocketService.this;
        }
	}
    
    @Override
    public IBinder onBind(Intent arg0) {
        // Every bind receives the same LocalBinder instance created with the service.
        return mBinder;
    }
    
    @Override
    public void onDestroy() {
    	//stop all timers
    	try {
    		// All steps share one try, so an exception at any step skips every step after it and
    		// is only printed.
    		mTimerTaskConnectTcpClient.cancel();
    		mTimerConnectTCPClient.cancel();
    		mTimerTaskSendGpsPosition.cancel();
    		mTimerSendGPSPosition.cancel();
    		mTimerResetGpsProviderTask.cancel();
    		mTimerResetGpsProvider.cancel();
    		mThreadSocket.wait();
		} catch (Exception e) {
			e.printStackTrace();
		}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Each start command runs the whole setup again: new Controller, helper, tracker, socket
    	// Runnable and timers.
    	super.onStartCommand(intent, flags, startId);
    	
    	//Initialize Controller
    	Controller = new Controller(getBaseContext());
    	
    	//Initialize SQLiteHelper
    	mSqlHelper = new SQLiteHelper(getBaseContext());
    	
    	//Initialize GPSTracker
    	gpsTracker = new GPSTracker(getBaseContext());

    	//datos de la app
		versionCode = 41;
		// Version code and name are fixed values here and are sent in the login ack, GPS status
		// and position messages.
		versionName = "1.4.1";
		androidVersion = 0;
		// androidVersion stays 0 if reading SDK_INT throws.
		try{
			androidVersion = android.os.Build.VERSION.SDK_INT;
		}catch(Exception e){
			androidVersion = 0;
		}
		
		// mobileNumber is sent empty and isImei as the string false; imei carries the installation
		// id returned by Installation.id.
		mobileNumber = "";
		isImei = false;
		imei = Installation.id(getApplicationContext());
		
		// GPS interval in seconds, used both for the socket read timeout and for the position
		// timer period. Example: 10 gives a read timeout of 20000 ms and a report every 10000 ms.
		// A value of 0 or less makes Timer.schedule reject the period with
		// IllegalArgumentException.
		final int interval = Controller.getGPSInterval();
		
		// The thread object is only a holder for the Runnable; its body runs whenever
		// TimerTaskConnectTcpClient calls run() on it.
		mThreadSocket = new Thread(new Runnable(){
			
			public void run(){
				// Reset to true at each attempt so a loop stopped by the disconnect action or a
				// failed write can run again on reconnect.
				mRun = true;
					
					// The Socket constructor blocks until connected or failed; lookup and connect
					// failures fall to the outer catches, which leave isConnectionAlive false so
					// the next connect tick tries again.
					try {
						//connect to the server
						socket = new Socket(AppSettings.SERVER_GTS_IP, AppSettings.SERVER_GTS_PORT);
						// TCP keep-alive lets the operating system probe an idle link; the read
						// timeout below is what actually ends a silent connection.
						socket.setKeepAlive(true);
						//read timeout: GPS interval plus 10 seconds of tolerance
						socket.setSoTimeout((interval+10) * 1000);
						// Inner try owns the streams and read loop; its finally undoes all
						// connection state whichever way the loop ends.
						try {

							//create a buffer to receive data from the server
							incomingData = new DataInputStream(socket.getInputStream());
							// Both streams must exist before isConnectionAlive is set, so
							// sendMessage and isSocketConnectionAlive never see a live flag with
							// null streams.
							outputData = new DataOutputStream(socket.getOutputStream());
							// From here on the connect timer stops reconnecting and the timers
							// start sending the login ack and reports.
							isConnectionAlive = true;
							
							//update the app status with internet data
							Intent intentHasInternet = new Intent();
				            // Tells the app screens the server link is up; Controller keeps the
				            // same value for later readers.
				            intentHasInternet.setAction(AppSettings.BROADCAST_HAS_INTERNET);
				            Bundle bundleHasInternet = new Bundle();
				            bundleHasInternet.putBoolean(AppSettings.HAS_INTERNET, true);
				            intentHasInternet.putExtras(bundleHasInternet);
				                
				            //send the intent
				            sendBroadcast(intentHasInternet);
				            // Each frame read below is a two-byte length followed by modified
				            // UTF-8, matching writeUTF on the server side; end of stream raises
				            // EOFException, which the generic catch handles.
				            Controller.setHasInternet(true);

			                //receive data from server
			                while(mRun){			                    
			                    //get the data from the server
			                    serverMessage = incomingData.readUTF();
			    		        			    		        
			                    //this message needs the app to process the server message (JSON)
			                    Log.e("SERVER MESSAGE: ", "Received Message: '" + serverMessage + "'");
			    		        
			    		        //process the message
			    				processMessage(serverMessage);
			                }
						} catch (SocketTimeoutException ex) {
							// readUTF waited longer than the timeout set above. Example: interval
							// 15 gives 25 seconds of allowed silence.
							Log.e("Exception: ", ex.toString());
							//Main Activity must handle what to do based on socket status
							 Handler handler = new Handler(getBaseContext().getMainLooper());
							 // Posted to the main thread so stopSelf runs there; if the driver is
							 // still logged in the service keeps running and the connect timer
							 // opens a new socket after the finally block.
							 handler.post( new Runnable(){
							     public void run(){
							    	 if(!Controller.isLoggedIn()){
							    		 SocketService.this.stopSelf();							    		 
							    	 }
							     }
							 });
						     
						} catch (Exception e) {
			                // EOF, reset and other read or processing failures end the connection
			                // the same way, through the finally block.
			                Log.e("Exception: ", e.toString());
						} finally {
				                //close the connection when there is no connection after try
							isConnectionAlive = false;
							// Clearing all three flags makes the next connection send the login
							// ack and GPS status again.
							isInitialMessageSent = false;
							isInitialMessageGPSState = false;
							
							//update the app status with internet data
							Intent intentHasInternet = new Intent();
				            intentHasInternet.setAction(AppSettings.BROADCAST_HAS_INTERNET);
				            Bundle bundleHasInternet = new Bundle();
				            bundleHasInternet.putBoolean(AppSettings.HAS_INTERNET, false);
				            intentHasInternet.putExtras(bundleHasInternet);
				                
				            //send the intent
				            sendBroadcast(intentHasInternet);
				            Controller.setHasInternet(false);

							// Closing here also releases the socket when the loop ended through a
							// server disconnect that already closed it.
							try {
								if (socket != null) {
									socket.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (UnknownHostException e1) {
						// Connection failures only log and clear the flag; the finally above is
						// not reached because the inner try never started.
						isConnectionAlive = false;
						
						Log.e("UnknownHostException: ", e1.toString());
					} catch (IOException e1) {
						isConnectionAlive = false;
						
						Log.e("IOException: ", e1.toString());
					}catch (Exception e1) {
						isConnectionAlive = false;
						
						Log.e("IOException: ", e1.toString());
					}
				
			}
		});
		
		
		// Connect timer: first tick after 500 ms, then every 1000 ms measured from the end of the
		// previous run.
		mTimerConnectTCPClient = new Timer();
		mTimerTaskConnectTcpClient = new TimerTaskConnectTcpClient();
		mTimerConnectTCPClient.schedule(mTimerTaskConnectTcpClient, 500L, 1000L); //check after 500mS in order to wait to enter in method while 1s
		
		mTimerSendGPSPosition = new Timer();
		mTimerTaskSendGpsPosition = new TimerTaskSendGpsPosition();
		// Position timer: first tick after 2 seconds, then every interval seconds; the period is
		// computed in int milliseconds.
		mTimerSendGPSPosition.schedule(mTimerTaskSendGpsPosition, 2000L, interval * 1000);

		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// argument is not read, so a restart with a null intent runs the same setup.
		return START_STICKY;
	}
    
    /**
     * Process messages from server
     * @param _message messages received from server
     */
    public void processMessage(String _message) {
        //get JSON object
    	String jsonActionData = Utils.getJsonAction(_message);
        // Utils.getJsonAction extracts the action part; an empty result or a logged-out controller
        // skips the switch and goes straight to the login check at the end.
        if(jsonActionData.length()>0 && Controller.isLoggedIn()){
            //Action code
            int actionCode = Utils.getJsonActionCode(jsonActionData);            
            JSONObject jsonObject = Utils.string2JSONObjectData(_message);
	            // Many codes have empty cases that only consume the frame; the others either start
	            // an activity with the raw message, send a broadcast to open screens, or answer
	            // the server. Codes not listed are logged as unidentified.
	            switch(actionCode){
	                case 1: //This case is a request form the server, don't need a process here
	                	break;
	                
	            	case 2: //This case is a request form the server, don't need a process here
	                	break;
	            	case 5: //chat message
	            		try {
	        	            //--- get the message content ---
	        	        	final String chatMessage = jsonObject.getString("message");
	        	        	// The message is saved to the local database first, then a
	        	        	// notification, a broadcast and possibly an overlay announce it.
	        	        	// Notification vibration pattern: wait 100 ms, vibrate 200, pause 100,
	        	        	// vibrate 500. A non-numeric user_id throws NumberFormatException,
	        	        	// which the JSONException catch of this case does not handle, so it
	        	        	// leaves processMessage.
	        	        	String chatMessageSenderId = jsonObject.getString("user_id");
	        	        	
	        	        	//--- save message received in local database ---
	        	        	mSqlHelper.saveMessage(Controller.getUserId(), Controller.getVehicleId(), Integer.valueOf(chatMessageSenderId), chatMessage);
	        	        	
	        	            //--- help variables to notify changes ---
	        	            int notificationId = AppSettings.CHAT_NOTIFICATION_ID;
	        	            
	        	            //--- get the sound to reproduce ---
	        	            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        	         
	        		        //--- build a new simple notification ---
	        				NotificationCompat.Builder mBuilder =
	        				new NotificationCompat.Builder(getApplicationContext())
	        				.setAutoCancel(true)
	        				.setVibrate(new long[] { 100, 200, 100, 500})
	        				.setSound(soundUri)
	        				.setSmallIcon(R.drawable.ic_launcher)
	        				.setContentTitle(getString(R.string.txt_chat_message_notification_title))
	        				.setContentText(chatMessage);
	        				
	        				//--- define the intent that will process when clicked ---              
	        		        Intent notificationIntent = null;
	        		        PendingIntent pendingIntent = null;
	        				notificationIntent = new Intent(this, ChatActivity.class);
	        				// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending
	        				// intent for every chat notification.
	        				pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        		        mBuilder.setContentIntent(pendingIntent);
	        		        
	        		        //--- notify to the system ---
        					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        					// The fixed chat notification id makes each new chat message replace
        					// the previous notification instead of stacking.
        					mNotificationManager.notify(notificationId, mBuilder.build());

        		            // TODO Refresh chat messages view if view is visible
        		            Intent intentNewChatMessage = new Intent();
        		            // Open chat screens receive the text and sender id through this
        		            // broadcast.
        		            intentNewChatMessage.setAction(AppSettings.BROADCAST_NEW_MESSAGE);
        		            Bundle bundleNewChatMessage = new Bundle();
        		            bundleNewChatMessage.putString(AppSettings.KEY_MESSAGE_CONTENT, chatMessage);
        		            bundleNewChatMessage.putInt(AppSettings.KEY_MESSAGE_SENDER_ID, Integer.valueOf(chatMessageSenderId));
        		            intentNewChatMessage.putExtras(bundleNewChatMessage);
        		                
        		            //send the intent
        		            sendBroadcast(intentNewChatMessage);
        		            
        		            //--- check if the overlay message must be shown ---
        		            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        					// A message from the current service client is shown as a private
        					// overlay with the client name; any other sender is shown only when
        					// the locked-screen preference is on, which defaults to true. Example:
        					// the preference unset and a sender other than the client still shows
        					// the overlay.
        					if(Controller.getServiceClientId() == Integer.parseInt(chatMessageSenderId)){
        						//--- close the dialog if it is already opened because the dialog can't receive more than 1 message, so it should show the new one
        						Handler handler = new Handler(getBaseContext().getMainLooper());
        						// View work must run on the main thread, so hide and show are
        						// posted there; hiding first replaces any overlay already open.
        						handler.post( new Runnable(){
        							public void run(){
        								hideDialog();
        								showDialog(chatMessage, true);
        							}
        						});
        					}else{
        						if(mSharedPreferences.getBoolean("locked_screen_messages_checkbox", true)){
        							Handler handler = new Handler(getBaseContext().getMainLooper());
       							 	handler.post( new Runnable(){
       							     public void run(){
       							    	 hideDialog();
       						    		 showDialog(chatMessage, false);
       							     }
       							 });        							 
        						}
        					}
	        			} catch (JSONException e) {
	        				// A missing message or user_id field skips all notification steps for
	        				// this frame.
	        				break;
	        			}
						
	                	break;
	            	case 10: //TAXISERVICE
	            		try {
	                        //get the service id
	                		int serviceId = jsonObject.getJSONObject("service").getInt("id");

							// The offer timeout is optional: a missing or malformed value is
							// printed and the previous Controller value stays.
							try {
								int serviceTimeout= jsonObject.getJSONObject("service").getInt("timeout");
								Controller.setServiceTimeout(serviceTimeout);
							}catch(Exception e){
								e.printStackTrace();
							}

                		
                		    //--- Get all tags from JSONArray response ---
	        				try {
	        					// Tags, taximeter configuration and app configuration are each
	        					// optional; every block stores what it finds in Controller for the
	        					// offer screen and leaves the old value when the field is absent.
	        					JSONArray tagsJson = jsonObject.getJSONArray("tags");
	        					Controller.setJsonArrayTags(tagsJson);
	        				}catch(Exception e){
	        					Log.e("tagsJson", e.getMessage());
	        					e.printStackTrace();
	        				}
	        				
	        				//--- Get the taximeter configuration from JSON response ---
	        				try {
								JSONObject taximeterJson = jsonObject.getJSONObject("taximeter");
								Controller.setJsonTaximeterConfigurationResponse(taximeterJson);
	        				}catch(Exception e){
	        					Log.e("taximeterJson", e.getMessage());
	        					e.printStackTrace();
	        				}
	        				
	        				//--- Get the app configuration from JSON response ---
	        				try {
								JSONObject configurationJson = jsonObject.getJSONObject("configuration");
								Controller.setJsonConfigurationResponse(configurationJson);
	        				}catch(Exception e){
	        					Log.e("configurationJson", e.getMessage());
	        					e.printStackTrace();
	        				}
	        				
	        				//option with intent
	        				Intent myIntent;
	        				// The offer screen is prepared before the availability check so it can
	        				// be started directly when the driver is free.
	        				myIntent = new Intent(getBaseContext(), IncomingTaxiServiceActivity.class);
	        				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	        						| Intent.FLAG_FROM_BACKGROUND);
	        				
	        				//send data
	        				Bundle notificationData = new Bundle();
	        				// The screen receives the raw frame plus the driver's current
	        				// coordinates under the destiny keys.
	        				notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
	        				notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
	        				notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
	        				myIntent.putExtras(notificationData);

	        				// Logs the three values that decide below whether the offer is shown
	        				// or declined.
	        				Log.e("hasATaxiService", String.valueOf(Controller.hasATaxiService()));
	        				Log.e("getVehicleStateCode", String.valueOf(Controller.getVehicleStateCode()));
	        				Log.e("hasIncomingService", String.valueOf(hasIncomingService));

	        				//if the dispatcher has not service associated, and has not an incoming service postulated then show it
	        				if(!Controller.hasATaxiService() && Controller.getVehicleStateCode() == 1 && !hasIncomingService){
								// Set before starting the screen so an offer arriving while it
								// opens is declined.
								hasIncomingService = true;
	        					getApplication().startActivity(myIntent);
	        				}else{

								// The decline uses the driver's own ids from Controller, not ids
								// from the incoming frame.
								int dispatcherId = Controller.getUserId();
								int companyId = Controller.getCompanyId();
								// Without a positive service, user and company id no decline is
								// sent, and a closed connection also drops the offer silently.
								if(serviceId > 0 && dispatcherId > 0 && companyId > 0){
									//send mobileDeclineTaxiServiceSolicitude message to notify to the server
									if(isSocketConnectionAlive()){
										try {
											//--- create message to send ---
											JSONObject jsonMessage = new JSONObject();
											// Decline frame with reason 99 and fixed countdown,
											// distance, language and time zone values; the server
											// receives the declined service id.
											jsonMessage.put("code", 1);
											jsonMessage.put("action", "mobileDeclineTaxiServiceSolicitude");
											//--- json data ---
											JSONObject jsonData = new JSONObject();
											jsonData.put("service_id", serviceId);
											jsonData.put("user_id", dispatcherId);
											jsonData.put("company_id", companyId);
											jsonData.put("vehicle_id", Controller.getVehicleId());
											jsonData.put("gps_device_id", Controller.getGpsDeviceID());
											jsonData.put("reason", 99);
											jsonData.put("countdown", 0);
											jsonData.put("distance", 0);
											jsonData.put("lang", "english");
											jsonData.put("time_zone", 5);
											jsonMessage.put("data", jsonData);

											// Sent on a separate thread by sendMessage, so this
											// case returns before the frame is written.
											sendMessage(jsonMessage.toString());
										} catch (JSONException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}else{
									Log.e("TIENE UN SERVICIO", "1");								}
							}
	            		} catch (JSONException e) {
	            			Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
	            		}catch (Exception e){
							Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}
		                break;
		            // Acceptance ack for an immediate offer: acted on only when user_id matches
		            // the logged-in driver, and frames for other drivers are ignored.
		            case 12:
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getInt("service_id");
		            		int dispatcherId = jsonObject.getInt("user_id");
		            		if(dispatcherId == Controller.getUserId()){
		            			//play accepted tone
            	            	try {
            	            		// Tone failures are caught here so the broadcast below is
            	            		// still sent.
            	            		Uri notification = RingtoneManager
            	            				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            	            		Ringtone r = RingtoneManager.getRingtone(getBaseContext(),
            	            				notification);
            	            		r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
            	            	
	        	            	// Open screens learn through this broadcast which service id the
	        	            	// server confirmed.
	        	            	Intent intent = new Intent();
	        	                intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_ACCEPTED_ACK);
	        	                Bundle b = new Bundle();
	        	                b.putInt(AppSettings.KEY_SERVICE_ID, serviceId);
	        	                intent.putExtras(b);
	        	                sendBroadcast(intent);
		            		}
	            		} catch (JSONException e) {
	            			Log.e("ACK: ", e.getMessage());
	            			e.printStackTrace();
	            		}
		                break;
	            	case 17: //Get the current taximeter
	            		
	            		break;
	            		
	            	case 18: //Get the taximeter configuration
	            		
	            		break;
	            		
		            case 19: //dispatcher unreachable
		            	break;
		            case 20: //dispatcher reachable
		            	break;
		            case 21: //gps unavailable
		            	break;
		            case 22: //gps available
		            	break;
		            case 23: //password invalid
		            	break;
		            // A scheduled service assignment is always shown once the service id parses,
		            // without checking vehicle state or an open offer.
		            case 24: //Scheduled taxi service assigned
		            	try {
		            		//get the service id
		            		Integer serviceId = jsonObject.getJSONObject("service").getInt("id");
		            		
		            		// The id is read above only so a frame without service.id fails into
		            		// the catch and shows nothing.
		            		Intent myIntent;
			        		myIntent = new Intent(getBaseContext(), NotificationPendingScheduledTaxiServiceActivity.class);
			        		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			        				| Intent.FLAG_FROM_BACKGROUND);
			        		
			        		//send data
			        		Bundle notificationData = new Bundle();
			        		notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
			        		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
			        		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
			        		myIntent.putExtras(notificationData);

			        		// Marks an incoming screen as open so immediate offers are declined
			        		// until a client clears the flag.
			        		hasIncomingService = true;
			        		getApplication().startActivity(myIntent);
		            		
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
						} catch (Exception e){
							Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}		            	
		                break;
		            case 25: //taxi service started
		            	break;
		            case 26: //taxi service finished
		            	break;
		            case 27: //taxi service capture
		            	break;
		            case 28: //taxi service not capture
		            	break;
		            case 29: //Notification receive reminder sent before new scheduled service
		            	break;
		            case 30: //password blocked
		            	break;
		            case 31: //password reference number change
		            	break;
		            case 32: //alert password block notice off
		            	break;
		            case 33: //alert password block notice off
		            	break;
		            case 34: //scheduled service ready to start 
		            	break;
		            case 43: //vehicle state change acknowledge
		            	try {
			            	// availabilityCode arrives as a string and is parsed here; a
			            	// non-numeric value throws NumberFormatException, which the
			            	// JSONException catch of this case does not handle. A code of 0 or
			            	// less sends nothing.
			            	int availabilityCode = Integer.parseInt(jsonObject.getString("availabilityCode"));		            		
			            	if(availabilityCode > 0){
			            		Intent intent = new Intent();
			            		intent.setAction(AppSettings.BROADCAST_TAXI_STATE_ACK);
			            		Bundle bundle = new Bundle();
			            		bundle.putInt(AppSettings.KEY_VEHICLE_STATE, availabilityCode);
			            		intent.putExtras(bundle);
			            		sendBroadcast(intent);
			            	}

						} catch (JSONException e) {
							e.printStackTrace();
						}
		            	
		            	break;		            	
		            case 63: //server receive the taxi service driver arrived
		            	try {
		            		// Only responseCode 1 counts as confirmation; any other value is
		            		// ignored.
		            		int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
		            		if(responseCode == 1){
		            			//--- launch the intent that send the message to the server ---
		            			Intent intent = new Intent();
		                        // Confirmed arrival is broadcast with service state 2.
		                        intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_DRIVER_ARRIVED_ACK);
		                        Bundle b = new Bundle();
		                        //--- set the state ---
		                        b.putInt(AppSettings.KEY_SERVICE_STATE, 2);
		                        intent.putExtras(b);
		                        //--- send the broadcast ---
		                        sendBroadcast(intent);
		            		}
						} catch (JSONException e) {
			        		e.printStackTrace();
						}
		            	break;		
		            case 65: //taxi service is boarded server response
		            	try {
		            		// Confirmed boarding is broadcast with service state 7.
		            		int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
		            		if(responseCode == 1){
		            			//--- send via broadcast to make the useful task in the app view to change colors ---
		            			Intent intent = new Intent();
		                        intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_ABOARD_ACK);
		                        Bundle b = new Bundle();
		                        b.putInt(AppSettings.KEY_SERVICE_STATE, 7);
		                        intent.putExtras(b);
		                        sendBroadcast(intent);

		            		}
						} catch (JSONException e) {
			        		e.printStackTrace();
						}

		            	break;		            	
		            case 67: //server receive the taxi service finished
		            	try {
		            		//get responseCode
		            		int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
		            		// Confirmed finish is broadcast with service state 3; the broader
		            		// catch also handles a non-numeric responseCode.
		            		if(responseCode == 1){
		            			//--- send via broadcast to make the useful task in the app view to change colors ---
		            			Intent intent = new Intent();
		                        intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK);
		                        Bundle b = new Bundle();
		                        b.putInt(AppSettings.KEY_SERVICE_STATE, 3);
		                        intent.putExtras(b);
		                        sendBroadcast(intent);

		            		}
						} catch (JSONException e) {
							Log.e("JSONException: ", e.toString());
						}catch (Exception e){
							Log.e("Exception: ", e.toString());
						}		            	
		            	break;
		            case 69: //server receive the taxi service canceled
		            	try {
		            		//get responseCode
		            		int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
		            		// Confirmed cancellation is broadcast with service state 4.
		            		if(responseCode == 1){
		            			//--- send via broadcast to make the useful task in the app view to change colors ---
		            			Intent intent = new Intent();
		                        intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_CANCELED_ACK);
		                        Bundle b = new Bundle();
		                        b.putInt(AppSettings.KEY_SERVICE_STATE, 4);
		                        intent.putExtras(b);
		                        sendBroadcast(intent);

		            		}
						} catch (JSONException e) {
							Log.e("JSONException: ", e.toString());
						}catch (Exception e){
							Log.e("Exception: ", e.toString());
						}		            	
		            	break;
		            case 70: //taxi service canceled notification
		            	try {
		            		// canceledAt is passed on as received; a missing field throws and
		            		// nothing is shown.
		            		int serviceId = jsonObject.getInt("service_id");
		            		int userId = jsonObject.getInt("user_id");
		            		String canceledAt = jsonObject.getString("canceledAt");
		            		
		            		//verify service id, that should be the same with the one that the driver has assigned
		            		if( Controller.hasATaxiService() && Controller.getVehicleStateCode() == 2 && Controller.getServiceId() == serviceId){
		            			//create a new activity
		            			Intent myIntent;
		            			// Reached only when the driver has a taxi service, the vehicle
		            			// state is 2 and the frame's service id equals the current one;
		            			// cancellations for any other service are ignored.
		            			myIntent = new Intent(getBaseContext(), NotificationTaxiServiceCanceledActivity.class);
		            			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            					| Intent.FLAG_FROM_BACKGROUND);
		            			//send data
		            			Bundle notificationData = new Bundle();
		            			// Ids are passed as strings, and the frame's user_id travels under
		            			// the client DNI key.
		            			notificationData.putString(AppSettings.KEY_SERVICE_ID, String.valueOf(serviceId));
		            			notificationData.putString(AppSettings.KEY_SERVICE_CLIENT_DNI, String.valueOf(userId));
		            			notificationData.putString(AppSettings.KEY_SERVICE_CANCELED_AT, canceledAt);
		            			myIntent.putExtras(notificationData);
		            			//start the activity
		            			getApplication().startActivity(myIntent);		            					    			
		            		}
						} catch (JSONException e) {
							Log.e("JSONException: ", e.toString());
						}catch (Exception e){
							Log.e("Exception: ", e.toString());
						}		            	
		            	break;
		            case 91: //alert acknowledge from the server
		            	try {
		            		// Alert acknowledgements for other users are ignored; a match is
		            		// broadcast with the alert id.
		            		int alertId = jsonObject.getInt("alert_id");
		            		int userId = jsonObject.getInt("user_id");

			            	if(userId == Controller.getUserId()){
		            			//send via broadcast to make the useful task in the app view to change colors
		            			Intent intent = new Intent();
		                        intent.setAction(AppSettings.BROADCAST_ALARM_ACKNOWLEDGE);
		                        Bundle bundle = new Bundle();
		                        bundle.putInt(AppSettings.KEY_ALARM_ID, alertId);
		                        intent.putExtras(bundle);
		                        sendBroadcast(intent);

		            		}
						} catch (JSONException e) {
							Log.e("JSONException: ", e.toString());
						}catch (Exception e){
							Log.e("Exception: ", e.toString());
						}
		            	break;		            		                
		            case 200: //user automatic log out
		            	try {
		                    int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
		                    // Only responseCode 1 opens the automatic logout screen.
		                    if(responseCode == 1){
		                    	//open the intent to the main activity as a notification
		                		Intent myIntent;
		                		myIntent = new Intent(getBaseContext(), NotificationAutomaticLogoutActivity.class);
		                		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                				| Intent.FLAG_FROM_BACKGROUND);
		                		// The action is set to the string value of CATEGORY_HOME and the
		                		// launcher category is added; the extras bundle is empty.
		                		myIntent.setAction(Intent.CATEGORY_HOME);
		                		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		                		//send data
		                		Bundle notificationData = new Bundle();
		                		myIntent.putExtras(notificationData);

		                		getApplication().startActivity(myIntent);
		                    }
		                } catch (JSONException e) {
		                    Log.e("JSONException: ", e.toString());
		                }catch (Exception e){
		                	Log.e("Exception: ", e.toString());
		                }
		            	break;
		            case 201: //driver newer version existence
		            	try {
		            		int userId = jsonObject.getInt("user_id");
		            		// This local versionCode shadows the field, so the broadcast carries
		            		// the server's new version code, not the running one.
		            		int versionCode = jsonObject.getInt("new_version_code");

			            	if(userId == Controller.getUserId()){
		            			//send via broadcast to make the useful task in the app view to change colors
		            			Intent intent = new Intent();
		                        intent.setAction(AppSettings.BROADCAST_APP_NEW_VERSION);
		                        Bundle bundle = new Bundle();
		                        bundle.putInt(AppSettings.KEY_NEW_APP_VERSION, versionCode);
		                        intent.putExtras(bundle);
		                        sendBroadcast(intent);
		            		}		            		
						} catch (JSONException e) {
							Log.e("JSONException: ", e.toString());
						}catch (Exception e){
							Log.e("Exception: ", e.toString());
						}
		            	break;
		            // Service reactivation: accepted only when the driver is idle at state 1, no
		            // offer is open and the id equals the last accepted-then-missed service.
		            case 202: //taxi service reactivation
		            	try {
		            		//get the service id
		            		Long serviceId = (long) jsonObject.getJSONObject("service").getInt("id");
		            		//verify service id, that should be the same with the one that the driver has assigned
		            		
		            		if( !Controller.hasATaxiService() && Controller.getVehicleStateCode() == 1 && !hasIncomingService && serviceId.equals(Controller.getLastServiceAcceptedMissed())){
		            			//save the new taxi service and set the services state as accepted

		            			//--- set the new status ---
		            			Controller.setVehicleStateCode(2);
		        				// State, flag and raw response are stored in Controller before
		        				// saving, because saveService reads type, state and assignment
		        				// mode back from Controller.
		        				Controller.setHasATaxiService(true);
		        				Controller.setJsonStringTaxiServiceResponse(_message);

								//--- add service ---
								String unique_service_id = Controller.createUniqueServiceID();
								// A new unique id is created per reactivation and the row stores
								// the raw message, the current taximeter configuration and an
								// empty JSON object.
								Long service_local_id = mSqlHelper.saveService(Controller.getUserId(), Controller.getVehicleId(), unique_service_id, _message, Controller.getJsonStringTaximeterConfigurationResponse(), "{}", Utils.currentDateTimeString(), Controller.getServiceType(), Controller.getServiceTypeCode(), Controller.getServiceState(), Controller.getServiceStateCode(), Controller.getServiceAssignmentMode());

								// The local row id and the unique id are stored so the taxi
								// service and taximeter screens refer to this saved service.
								Controller.setServiceLocalID(service_local_id);
								Controller.setTaxiServiceUniqueID(unique_service_id);
								Controller.setTaximeterServiceUniqueID(unique_service_id);

		        				//go to taxiservice activity
								Intent myIntent;
								myIntent = new Intent(getBaseContext(), TaxiServiceActivity.class);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_FROM_BACKGROUND);
								myIntent.setAction(Intent.CATEGORY_HOME);
								myIntent.addCategory(Intent.CATEGORY_LAUNCHER);

								// Opens the service screen directly with the launcher category,
								// since the service counts as accepted at this point.
								getApplication().startActivity(myIntent);

		        				// Cleared because the reactivated service replaces any pending
		        				// offer state.
		        				hasIncomingService = false;
		            		}
						} catch (JSONException e) {
							Log.e("JSONException: ", e.toString());
						}catch (Exception e){
							Log.e("Exception: ", e.toString());
						}
		            	
		            	
		            	break;
		            // Service offer: follows the same show-or-decline rule as the immediate
		            // service above, and also stores optional hourly riding and waiting costs.
		            case 401: //Offer taxi service
		        		try {
		            		//get the service id
		            		Integer serviceId = jsonObject.getJSONObject("service").getInt("id");

	            			// Timeout and both costs are read independently; each missing value is
	            			// printed and leaves the previous Controller value.
	            			try {
								int serviceTimeout = jsonObject.getJSONObject("service").getInt("timeout");
								Controller.setServiceTimeout(serviceTimeout);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double ridingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourRiding");
								Controller.setRidingHourCostDriver(ridingHourCostDriver);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double waitingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourWaiting");
								Controller.setWaitingHourCostDriver(waitingHourCostDriver);
							}catch (Exception e){
								e.printStackTrace();
							}
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), IncomingTaxiServiceOfferActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            	
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		// Same availability check as the immediate service: no taxi service,
		            		// state 1 and no open offer.
		            		if(!Controller.hasATaxiService() && Controller.getVehicleStateCode() == 1 && !hasIncomingService){
								hasIncomingService = true;
		            			getApplication().startActivity(myIntent);
		            		}else{
		            			Integer dispatcherId = Controller.getUserId();
		            			Integer companyId = Controller.getCompanyId();
		            			if(serviceId > 0 && dispatcherId > 0 && companyId > 0){
		            				//send mobileTaxiServiceOfferSolicitudeDecline message to notify to the server
		            				if(isSocketConnectionAlive()){
		            					try {
		            						JSONObject jsonMessage = new JSONObject();
		            						jsonMessage.put("code", 1);
		            						// Decline frame for offers; same fixed fields as the
		            						// immediate decline, under this action name.
		            						jsonMessage.put("action", "mobileTaxiServiceOfferSolicitudeDecline");
		            						JSONObject jsonData = new JSONObject();
		            						jsonData.put("service_id", serviceId);
		            						jsonData.put("user_id", dispatcherId);
		            						jsonData.put("company_id", companyId);
		            						jsonData.put("vehicle_id", Controller.getVehicleId());
		            						jsonData.put("gps_device_id", Controller.getGpsDeviceID());
		            						jsonData.put("reason", 99);
		            						jsonData.put("countdown", 0);
		            						jsonData.put("distance", 0);
		            						jsonData.put("lang", "english");
		            						jsonData.put("time_zone", 5);
		            						jsonMessage.put("data", jsonData);
		            						sendMessage(jsonMessage.toString());
		            					} catch (JSONException e) {
		            						e.printStackTrace();
		            					} catch (Exception e) {
		            						e.printStackTrace();
		            					}
		            				}
		            			}else{
									Log.e("TIENE UN SERVICIO", "1");		            				
		            			}
		            		}

		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
		            	} catch (Exception e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
						}		            	
		                break;
		            // Offer acceptance ack: same matching on user_id as the immediate ack, with
		            // its own broadcast action.
		            case 403: //ACK cuando acepto un taxi service offer
		            	//get the ack data
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getInt("service_id");
		            		int dispatcherId = jsonObject.getInt("user_id");
		            		if(dispatcherId == Controller.getUserId()){
		            			//play accepted tone
            	            	try {
            	            		Uri notification = RingtoneManager
            	            				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            	            		Ringtone r = RingtoneManager.getRingtone(getBaseContext(),
            	            				notification);
            	            		r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
            	            	
	        	            	Intent intent = new Intent();
	        	                intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_OFFER_ASSIGNED_ACK);
	        	                Bundle b = new Bundle();
	        	                b.putInt(AppSettings.KEY_SERVICE_ID, serviceId);
	        	                intent.putExtras(b);
	        	                sendBroadcast(intent);
		            		}
	            		} catch (JSONException e) {
	            			Log.e("ACK: ", e.getMessage());
	            			e.printStackTrace();
	            		}
		                break;
		            // Scheduled offer: same show-or-decline rule and optional timeout and costs as
		            // the plain offer.
		            case 421: //Offer taxi service scheduled
		        		try {
		            		//get the service id
		            		Integer serviceId = jsonObject.getJSONObject("service").getInt("id");

							try {
								int serviceTimeout = jsonObject.getJSONObject("service").getInt("timeout");
								Controller.setServiceTimeout(serviceTimeout);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double ridingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourRiding");
								Controller.setRidingHourCostDriver(ridingHourCostDriver);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double waitingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourWaiting");
								Controller.setWaitingHourCostDriver(waitingHourCostDriver);
							}catch (Exception e){
								e.printStackTrace();
							}
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), IncomingTaxiServiceScheduledOfferActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		// Shown only when the driver is idle at state 1 with no open offer;
		            		// otherwise declined under the scheduled-offer action.
		            		if(!Controller.hasATaxiService() && Controller.getVehicleStateCode() == 1 && !hasIncomingService){
								hasIncomingService = true;
		            			getApplication().startActivity(myIntent);
		            		}else{
		            			Integer dispatcherId = Controller.getUserId();
		            			Integer companyId = Controller.getCompanyId();
		            			if(serviceId > 0 && dispatcherId > 0 && companyId > 0){
		            				//send mobileTaxiServiceScheduledOfferSolicitudeDecline message to notify to the server
		            				if(isSocketConnectionAlive()){
		            					try {
		            						JSONObject jsonMessage = new JSONObject();
		            						jsonMessage.put("code", 1);
		            						// Decline frame for scheduled offers; the fields match
		            						// the plain offer decline.
		            						jsonMessage.put("action", "mobileTaxiServiceScheduledOfferSolicitudeDecline");
		            						JSONObject jsonData = new JSONObject();
		            						jsonData.put("service_id", serviceId);
		            						jsonData.put("user_id", dispatcherId);
		            						jsonData.put("company_id", companyId);
		            						jsonData.put("vehicle_id", Controller.getVehicleId());
		            						jsonData.put("gps_device_id", Controller.getGpsDeviceID());
		            						jsonData.put("reason", 99);
		            						jsonData.put("countdown", 0);
		            						jsonData.put("distance", 0);
		            						jsonData.put("lang", "english");
		            						jsonData.put("time_zone", 5);
		            						jsonMessage.put("data", jsonData);
		            						sendMessage(jsonMessage.toString());
		            					} catch (JSONException e) {
		            						e.printStackTrace();
		            					} catch (Exception e) {
		            						e.printStackTrace();
		            					}
		            				}
		            			}else{
									Log.e("TIENE UN SERVICIO", "1");		            				
		            			}
		            		}
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
		            	} catch (Exception e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
						}		            	
		                break;
		            // Scheduled offer ack: no tone is played, and the broader catch also covers
		            // failures while building the broadcast.
		            case 423: //ACK cuando acepto un taxi service preprogramado offer
		            	//get the ack data
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getInt("service_id");
		            		int dispatcherId = jsonObject.getInt("user_id");
		            		if(dispatcherId == Controller.getUserId()){            	            	
	        	            	Intent intent = new Intent();
	        	                intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_SCHEDULED_OFFER_ASSIGNED_ACK);
	        	                Bundle b = new Bundle();
	        	                b.putInt(AppSettings.KEY_SERVICE_ID, serviceId);
	        	                intent.putExtras(b);
	        	                sendBroadcast(intent);
		            		}
	            		} catch (JSONException e) {
	            			Log.e("ACK: ", e.getMessage());
	            			e.printStackTrace();
	            		}catch (Exception e){
							Log.e("Exception: ", e.getMessage());
							e.printStackTrace();
						}
		                break;
		            // Airport candidate offer: shown without checking vehicle state or an open
		            // offer, and the raw frame goes under the airport response key.
		            case 500: //Offer airport taxi service candidate
		        		try {
		            		//get the service id
		            		int serviceId = jsonObject.getJSONObject("service").getInt("id");

							try {
								int serviceTimeout = jsonObject.getJSONObject("service").getInt("timeout");
								Controller.setServiceTimeout(serviceTimeout);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double ridingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourRiding");
								Controller.setRidingHourCostDriver(ridingHourCostDriver);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double waitingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourWaiting");
								Controller.setWaitingHourCostDriver(waitingHourCostDriver);
							}catch (Exception e){
								e.printStackTrace();
							}
		            		
		            		Intent myIntent;

		            		myIntent = new Intent(getBaseContext(), IncomingAirportServiceCandidateActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		// Set unconditionally, so immediate offers arriving while this screen
		            		// is open are declined.
		            		hasIncomingService = true;
		            		getApplication().startActivity(myIntent);
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
		            	} catch (Exception e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
						}		            	

		                break; 
		                
		            // Airport candidate ack: tone plus broadcast when the user matches.
		            case 502: //ACK cuando acepto un airport taxi service candidate
		            	//get the ack data
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getInt("service_id");
		            		int dispatcherId = jsonObject.getInt("user_id");
		            		if(dispatcherId == Controller.getUserId()){
		            			//play accepted tone
            	            	try {
            	            		Uri notification = RingtoneManager
            	            				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            	            		Ringtone r = RingtoneManager.getRingtone(getBaseContext(),
            	            				notification);
            	            		r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
            	            	
	        	            	Intent intent = new Intent();
	        	                intent.setAction(AppSettings.BROADCAST_AIRPORT_SERVICE_CANDIDATE_ASSIGNED_ACK);
	        	                Bundle b = new Bundle();
	        	                b.putInt(AppSettings.KEY_SERVICE_ID, serviceId);
	        	                intent.putExtras(b);
	        	                sendBroadcast(intent);
		            		}
	            		} catch (JSONException e) {
	            			Log.e("ACK: ", e.getMessage());
	            			e.printStackTrace();
	            		}
		                break;
		            // Airport offer: same availability rule as the immediate service, with its own
		            // decline action.
		            case 510: //Offer airport taxi service
		        		try {
		            		//get the service id
		            		int serviceId = jsonObject.getJSONObject("service").getInt("id");

							try {
								int serviceTimeout = jsonObject.getJSONObject("service").getInt("timeout");
								Controller.setServiceTimeout(serviceTimeout);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double ridingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourRiding");
								Controller.setRidingHourCostDriver(ridingHourCostDriver);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double waitingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourWaiting");
								Controller.setWaitingHourCostDriver(waitingHourCostDriver);
							}catch (Exception e){
								e.printStackTrace();
							}
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), IncomingAirportServiceActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		// Shown only when the driver is idle at state 1 with no open offer.
		            		if(!Controller.hasATaxiService() && Controller.getVehicleStateCode() == 1 && !hasIncomingService){
								hasIncomingService = true;
		            			getApplication().startActivity(myIntent);
		            		}else{
		            			int dispatcherId = Controller.getUserId();
		            			int companyId = Controller.getCompanyId();
		            			if(serviceId > 0 && dispatcherId > 0 && companyId > 0){
		            				//send mobileDeclineAirportServiceSolicitude message to notify to the server
		            				if(isSocketConnectionAlive()){
		            					try {
		            						JSONObject jsonMessage = new JSONObject();
		            						jsonMessage.put("code", 1);
		            						// The airport decline carries no gps_device_id or
		            						// distance, unlike the taxi declines.
		            						jsonMessage.put("action", "mobileDeclineAirportServiceSolicitude");
		            						JSONObject jsonData = new JSONObject();
		            						jsonData.put("service_id", serviceId);
		            						jsonData.put("user_id", dispatcherId);
		            						jsonData.put("company_id", companyId);
		            						jsonData.put("vehicle_id", Controller.getVehicleId());
		            						jsonData.put("reason", 99);
		            						jsonData.put("countdown", 0);
		            						jsonData.put("lang", "english");
		            						jsonData.put("time_zone", 5);
		            						jsonMessage.put("data", jsonData);
		            						sendMessage(jsonMessage.toString());
		            					} catch (JSONException e) {
		            						e.printStackTrace();
		            					} catch (Exception e) {
		            						e.printStackTrace();
		            					} 
		            				}
		            			}else{
		            				Log.e("TIENE UN SERVICIO", "1");
		            			}
		            		}

		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
		            	} catch (Exception e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
						}		            	
		                break;
		            // Airport acceptance ack: tone plus broadcast when the user matches.
		            case 512: //ACK cuando acepto un taxi service offer airport taxi service
		            	//get the ack data
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getInt("service_id");
		            		int dispatcherId = jsonObject.getInt("user_id");
		            		if(dispatcherId == Controller.getUserId()){
		            			//play accepted tone
            	            	try {
            	            		Uri notification = RingtoneManager
            	            				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            	            		Ringtone r = RingtoneManager.getRingtone(getBaseContext(),
            	            				notification);
            	            		r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
            	            	
	        	            	Intent intent = new Intent();
	        	                intent.setAction(AppSettings.BROADCAST_AIRPORT_SERVICE_ACCEPTED_ACK);
	        	                Bundle b = new Bundle();
	        	                b.putInt(AppSettings.KEY_SERVICE_ID, serviceId);
	        	                intent.putExtras(b);
	        	                sendBroadcast(intent);
		            		}
	            		} catch (JSONException e) {
	            			Log.e("ACK: ", e.getMessage());
	            			e.printStackTrace();
	            		}
		                break;
		            // Passenger-progress notifications for airport services do not set
		            // hasIncomingService and are skipped while an offer screen is open.
		            case 544: //Notification receive msg before enter in immigration
	        		try {
	            		//get the service id
	            		int serviceId = jsonObject.getJSONObject("service").getInt("id");		            		
	            		
	            		Intent myIntent;
	            		myIntent = new Intent(getBaseContext(), NotificationAirportServicePassengerEnterImmigrationActivity.class);
	            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	            				| Intent.FLAG_FROM_BACKGROUND);
	            		
	            		//send data
	            		Bundle notificationData = new Bundle();
	            		notificationData.putString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE, _message);
	            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
	            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
	            		myIntent.putExtras(notificationData);

	            		// Frames arriving while an offer is on screen are dropped, not queued.
	            		if(!hasIncomingService){
	            			getApplication().startActivity(myIntent);
	            		}

	            	}  catch (JSONException e) {
	            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
	            	} catch (Exception e) {
	            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
					}
					break;
		            // Passenger left immigration: same rule as the previous case, skipped while an
		            // offer is open.
		            case 545: //Notification receive msg after leaving immigration
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getJSONObject("service").getInt("id");		            		
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), NotificationAirportServicePassengerLeaveImmigrationActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		// Dropped while an offer screen is open.
		            		if(!hasIncomingService){
		            			getApplication().startActivity(myIntent);
		            		}
		            		
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
						} catch (Exception e){
							Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}		            	
		                break;
		            // Passenger claimed baggage: same rule, skipped while an offer is open.
		            case 546: //Notification receive msg after passenger claimed baggage
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getJSONObject("service").getInt("id");		            		
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), NotificationAirportServicePassengerClaimedBaggageActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		if(!hasIncomingService){
		            			getApplication().startActivity(myIntent);
		            		}
		            		
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
						} catch (Exception e){
							Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}		            	
		                break;
		            // Passenger ready and waiting: same rule, skipped while an offer is open.
		            case 547: //Notification receive msg when passenger is ready and waiting
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getJSONObject("service").getInt("id");		            		
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), NotificationAirportServicePassengerReadyWaitingActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		if(!hasIncomingService){
		            			getApplication().startActivity(myIntent);
		            		}
		            		
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());			            		
						} catch (Exception e){
							Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}		            	
		                break;
		            // Server-requested disconnect: clearing mRun ends the read loop once this call
		            // returns, and closing the socket makes the finally block broadcast the lost
		            // connection.
		            case 1000: //Disconnect server acknowledge
		            	try {
		            		// With isConnectionAlive false, the next connect tick opens a new
		            		// socket.
		            		isConnectionAlive = false;
		            		mRun = false;
							socket.close();
		            	} catch (IOException e) {
							e.printStackTrace();
		            	}
		                break;
		            // Scheduled assignment of an accepted offer: always shown once service.id
		            // parses, and marks an incoming screen as open.
		            case 111: //Scheduled Taxi Service offer asigned/accepted			            		
		            	try {
		            		//get the service id
		            		Integer serviceId = jsonObject.getJSONObject("service").getInt("id");		            		
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), NotificationTaxiServiceScheduledAssignedActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		//go to notification activity
		            		hasIncomingService = true;
		            		// Started from the application context, which the NEW_TASK flag set
		            		// above allows.
		            		getApplication().startActivity(myIntent);
		            		
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						} catch (Exception e){
							Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}		            	
		                break;
		            // Geodriver scheduled assignment: shown once service.id parses, with no
		            // availability check.
		            case 131: //Scheduled Taxi Service assigned (geodriver)			            		
		            	try {
		            		//get the service id
		            		Integer serviceId = jsonObject.getJSONObject("service").getInt("id");		            		
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), NotificationTaxiServiceScheduledAssignedGeodriverActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		//go to notification activity
		            		hasIncomingService = true;
		            		getApplication().startActivity(myIntent);
		            		
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						} catch (Exception e){
							Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}		            	
		                break;
		            // Geodriver scheduled cancellation: shown once service.id parses, with no
		            // availability check.
		            case 133: //Scheduled Taxi Service canceled (geodriver)			            		
		            	try {
		            		//get the service id
		            		Integer serviceId = jsonObject.getJSONObject("service").getInt("id");		            		
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), NotificationTaxiServiceScheduledCanceledGeodriverActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		//go to notification activity
		            		hasIncomingService = true;
		            		getApplication().startActivity(myIntent);
		            		
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						} catch (Exception e){
							Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}		            	
		                break;

						// Geodriver scheduled edit: shown once service.id parses, with no
						// availability check.
						case 135: //Scheduled Taxi Service edited (geodriver)
							try {
								//get the service id
								Integer serviceId = jsonObject.getJSONObject("service").getInt("id");

								Intent myIntent;
								myIntent = new Intent(getBaseContext(), NotificationTaxiServiceScheduledEditedGeodriverActivity.class);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_FROM_BACKGROUND);

								//send data
								Bundle notificationData = new Bundle();
								notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
								notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
								notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
								myIntent.putExtras(notificationData);

								//go to notification activity
								hasIncomingService = true;
								getApplication().startActivity(myIntent);

							} catch (JSONException e) {
								Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
							} catch (Exception e){
								Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
							}
							break;

						// Scheduled offer to candidates: stores optional timeout and costs, then
						// always shows the candidate screen.
						case 137: //Scheduled Taxi Service offer candidates		            		
		            	try {
		            		//get the service id
		            		Integer serviceId = jsonObject.getJSONObject("service").getInt("id");


	            			// Each optional value has its own try so a missing one does not stop
	            			// the others or the screen.
	            			try {
								int serviceTimeout = jsonObject.getJSONObject("service").getInt("timeout");
								Controller.setServiceTimeout(serviceTimeout);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double ridingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourRiding");
								Controller.setRidingHourCostDriver(ridingHourCostDriver);
							}catch(Exception e){
								e.printStackTrace();
							}

							try {
								double waitingHourCostDriver = jsonObject.getJSONObject("service").getDouble("costHourWaiting");
								Controller.setWaitingHourCostDriver(waitingHourCostDriver);
							}catch (Exception e){
								e.printStackTrace();
							}
		            		
		            		Intent myIntent;
		            		myIntent = new Intent(getBaseContext(), IncomingTaxiServiceScheduledCandidateActivity.class);
		            		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            				| Intent.FLAG_FROM_BACKGROUND);
		            		
		            		//send data
		            		Bundle notificationData = new Bundle();
		            		notificationData.putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, _message);
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY, getLatitude());
		            		notificationData.putDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY, getLongitude());
		            		myIntent.putExtras(notificationData);

		            		//go to notification activity
		            		hasIncomingService = true;
		            		getApplication().startActivity(myIntent);
		            		
		            	} catch (JSONException e) {
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}catch (Exception e){
		            		Log.e(TAG, "Error procesando \"" + jsonActionData + "\": " + e.getMessage());
						}
		                break;
		            // Candidate assignment ack: tone plus broadcast when the user matches.
		            case 139: //ACK cuando acepto un taxi service preprogramado offer asigned
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getInt("service_id");
		            		int dispatcherId = jsonObject.getInt("user_id");
		            		if(dispatcherId == Controller.getUserId()){
		            			//play accepted tone
            	            	try {
            	            		Uri notification = RingtoneManager
            	            				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            	            		Ringtone r = RingtoneManager.getRingtone(getBaseContext(),
            	            				notification);
            	            		r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
            	            	
	        	            	Intent intent = new Intent();
	        	                intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_SCHEDULED_CANDIDATE_ASSIGNED_ACK);
	        	                Bundle b = new Bundle();
	        	                b.putInt(AppSettings.KEY_SERVICE_ID, serviceId);
	        	                intent.putExtras(b);
	        	                sendBroadcast(intent);
		            		}
	            		} catch (JSONException e) {
	            			Log.e("ACK: ", e.getMessage());		            			
	            			e.printStackTrace();
	            		}     
		                
		                break;
		            
		            // Offer ack under this code uses the same broadcast action as the
		            // immediate-service ack.
		            case 171: //ACK cuando acepto un taxi service offer
		            	//get the ack data
		            	try {
		            		//get the service id
		            		int serviceId = jsonObject.getInt("service_id");
		            		int dispatcherId = jsonObject.getInt("user_id");
		            		if(dispatcherId == Controller.getUserId()){
		            			//play accepted tone
            	            	try {
            	            		Uri notification = RingtoneManager
            	            				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            	            		Ringtone r = RingtoneManager.getRingtone(getBaseContext(),
            	            				notification);
            	            		r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
            	            	
	        	            	Intent intent = new Intent();
	        	                intent.setAction(AppSettings.BROADCAST_TAXI_SERVICE_ACCEPTED_ACK);
	        	                Bundle b = new Bundle();
	        	                b.putInt(AppSettings.KEY_SERVICE_ID, serviceId);
	        	                intent.putExtras(b);
	        	                sendBroadcast(intent);
		            		}
	            		} catch (JSONException e) {
	            			Log.e("ACK: ", e.getMessage());
	            			e.printStackTrace();
	            		}
		                break;

		            // Unknown codes are only logged; the login check below still runs.
		            default:
		            	Log.e(TAG, "Mensaje no identificado");
		            	break;
	            }
        }
        //verify login
        if(!Controller.isLoggedIn()){
        	// Runs after every frame, including frames skipped because the action was empty, so a
        	// logout recorded in Controller stops the service on the next incoming message.
        	stopSelf();
        }

    }
    
    /**
     * Sends one frame asynchronously: trims the text and, if the output stream exists, writes it
     * on a new thread. Separate calls run on separate threads, so two frames queued close together
     * may reach the server in either order.
     */
    public void sendMessage(String message){
        final String sendMessage = message.trim();
        // Before the first connection the stream is null and the message is dropped without
        // notice.
        if (outputData != null){
        	new Thread() {
        		public void run() {
        			// writeUTF limits a frame to 65535 encoded bytes; a longer message throws
        			// UTFDataFormatException, an IOException, and is handled like a write failure.
        			try {
        				// One frame at a time: writeUTF fills a buffer the stream shares between calls.
        				synchronized (outputData) {
        				outputData.writeUTF(sendMessage);
        				outputData.flush();
        				}

						Log.e("SEND TO SERVER: ", "Message: " + sendMessage);
        			} catch (IOException e) {
        				// A failed write closes the socket, which makes the blocked readUTF on the
        				// socket thread throw and end the connection there as well.
        				try {
							socket.close();
						} catch (IOException e1) {
						}
        				// Flags are cleared so the connect timer reconnects and the login ack and
        				// GPS status are sent again.
        				mRun = false;
						isInitialMessageSent = false;
						isInitialMessageGPSState = false;

        				isConnectionAlive = false;
        			}
        		}
        	}.start();
        }
    }

    /**
     * Bound screens clear this after an offer is accepted, declined or times out, letting the next
     * offer be shown.
     */
    public void setHasIncomingService(Boolean receivedIncomingService) {
    	hasIncomingService = receivedIncomingService;
	}

    /**
     * Stores the value for later getHasServicePostulated calls.
     */
    public void setHasServicePostulated(Boolean receivedServicePostulated) {
    	hasServicePostulated = receivedServicePostulated;
	}
    
	/**
	 * Class that makes a task when the time slice given to run ends
	 */
    class TimerTaskSendGpsPosition extends TimerTask {
    	
    	/**
    	 * Runs every GPS interval: login ack if still pending, then either a position report with
    	 * a one-time GPS status, or a GPS-off status and a tracker rebuild when location is
    	 * unavailable.
    	 */
    	@Override
    	public void run() {

			// stopSelf does not return from this method, so the rest of this tick still runs after
			// it.
			if(!Controller.isLoggedIn()){
				SocketService.this.stopSelf();
			}

    		// Same login ack as the connect timer; whichever timer sees the flag clear first sends
    		// it.
    		if(!isInitialMessageSent && isConnectionAlive){
				//send driver: authentication, id and connection status
				try {
					JSONObject jsonMessage = new JSONObject();
					jsonMessage.put("code", 1);
					jsonMessage.put("action", "mobileLogInAck");
					JSONObject jsonData = new JSONObject();
					jsonData.put("user_id", Controller.getUserId());
					jsonData.put("company_id", Controller.getCompanyId());
					jsonData.put("vehicle_id", Controller.getVehicleId());
					jsonData.put("gps_device_id", Controller.getGpsDeviceID());
					jsonData.put("mobile_number", mobileNumber);
					jsonData.put("app_version_code", String.valueOf(versionCode));
					jsonData.put("app_version_name", versionName);
					jsonData.put("android_version", String.valueOf(androidVersion));
					jsonData.put("imei", imei);
					jsonData.put("is_imei", String.valueOf(isImei));
					jsonMessage.put("data", jsonData);
					sendMessage(jsonMessage.toString());
					// Set right after queuing, before the frame is actually written by its sender
					// thread.
					isInitialMessageSent = true;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		
    		//send position
    		//verificar que se pueda obtener la localización
    		if(gpsTracker.canGetLocation()){
    			//update the app status with location data
    			Intent intentCanGetLocation = new Intent();
    			// Location is available here: screens are told so and Controller records it.
    			intentCanGetLocation.setAction(AppSettings.BROADCAST_CAN_GET_LOCATION);
    			Bundle bundleCanGetLocation = new Bundle();
    			bundleCanGetLocation.putBoolean(AppSettings.CAN_GET_LOCATION, true);
    			intentCanGetLocation.putExtras(bundleCanGetLocation);

    			//send the intent
    			sendBroadcast(intentCanGetLocation);
    			Controller.setCanGetLocation(true);

    			// Both broadcasts repeat each tick so screens opened later pick up the current
    			// state.
    			if(isConnectionAlive){
    				Intent intentHasInternet = new Intent();
    				intentHasInternet.setAction(AppSettings.BROADCAST_HAS_INTERNET);
    				Bundle bundleHasInternet = new Bundle();
    				bundleHasInternet.putBoolean(AppSettings.HAS_INTERNET, true);
    				intentHasInternet.putExtras(bundleHasInternet);

    				//send the intent
    				sendBroadcast(intentHasInternet);

					// Reports are sent only while the driver is logged in and the vehicle state
					// code is above 0.
					if(Controller.getVehicleStateCode() > 0 && Controller.isLoggedIn()){
						// A coordinate of exactly 0 is treated as no fix yet; either coordinate
						// being 0 takes the rebuild path below.
						if(gpsTracker.getLatitude() != 0 && gpsTracker.getLongitude() != 0){
							try {
								// Building the report also reconciles the vehicle state and moves
								// the taximeter date mark.
								JSONObject jsonMessage = createJsonPositionReportMessage();
								//update it admitted message
								sendMessage(jsonMessage.toString());
								// Also marks the login as sent, so the connection counts as usable
								// after the first report even if the ack path was skipped.
								isInitialMessageSent = true;
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							//update the app status with location data
							Intent intentCanGetLocationNO = new Intent();
							// No usable fix despite an available provider: screens are told
							// location is unavailable and the tracker is rebuilt.
							intentCanGetLocationNO.setAction(AppSettings.BROADCAST_CAN_GET_LOCATION);
							Bundle bundleCanGetLocationNO = new Bundle();
							bundleCanGetLocationNO.putBoolean(AppSettings.CAN_GET_LOCATION, false);
							intentCanGetLocationNO.putExtras(bundleCanGetLocationNO);

							//send the intent
							sendBroadcast(intentCanGetLocationNO);
							Controller.setCanGetLocation(false);


							//-- corregir el servicio sin provider que se caida --
							new  Thread(new Runnable() {
								// The handler is created inside run() because it must belong to
								// the looper this worker thread prepares.
								Handler handler;
								@Override
								public void run() {
									// The new GPSTracker is built on this worker thread with its
									// own looper, so its location callbacks arrive here rather
									// than on a timer thread, which has no looper.
									Looper.prepare();
									handler = new Handler() {
										@Override
										public void dispatchMessage(Message msg) {
											// Calling handleMessage directly skips callback
											// dispatch, so dispatching below runs the rebuild
											// synchronously on this thread.
											handleMessage(msg);
										}

										@Override
										public void handleMessage(Message msg) {
											// The old tracker's updates and its worker's looper
											// are released first, and this thread's looper is
											// saved so the next rebuild can end this thread.
											releaseGpsTracker();
											gpsTracker = new GPSTracker(getBaseContext());
										}
									};

									Message msg = handler.obtainMessage();

									// Dispatched directly rather than posted, so the rebuild
									// finishes before the loop starts.
									handler.dispatchMessage(msg);

									// Keeps the thread alive to deliver location callbacks until a
									// later releaseGpsTracker quits this looper.
									Looper.loop();

								}
							}).start();


						}

						// The GPS-on status goes out once per connection, and is sent even on
						// ticks where the coordinates were still 0.
						if(!isInitialMessageGPSState){
							try {
								JSONObject jsonMessage = createJsonGpsStatusMessage(1);
								sendMessage(jsonMessage.toString());
								isInitialMessageGPSState = true;
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

    			}else{//No hay conexion
					// Without a connection the flag is cleared so the GPS-on status is sent again
					// after reconnecting.
					isInitialMessageGPSState = false;
    			}
    		}else{
					// Location unavailable: the flag is cleared so the GPS-on status is resent
					// when location returns.
					isInitialMessageGPSState = false;
    			//update the app status with location data
    			Intent intentCanGetLocation = new Intent();
    			intentCanGetLocation.setAction(AppSettings.BROADCAST_CAN_GET_LOCATION);
    			Bundle bundleCanGetLocation = new Bundle();
    			bundleCanGetLocation.putBoolean(AppSettings.CAN_GET_LOCATION, false);
    			intentCanGetLocation.putExtras(bundleCanGetLocation);

    			//send the intent
    			sendBroadcast(intentCanGetLocation);
    			Controller.setCanGetLocation(false);

    			// While connected, a GPS-off status is sent on every tick without location, since
    			// this branch does not check the flag it sets.
    			if(isConnectionAlive){
    				Intent intentHasInternet = new Intent();
    				intentHasInternet.setAction(AppSettings.BROADCAST_HAS_INTERNET);
    				Bundle bundleHasInternet = new Bundle();
    				bundleHasInternet.putBoolean(AppSettings.HAS_INTERNET, true);
    				intentHasInternet.putExtras(bundleHasInternet);

    				//send the intent
    				sendBroadcast(intentHasInternet);

    				try {
    					JSONObject jsonMessage = createJsonGpsStatusMessage(0);
    					sendMessage(jsonMessage.toString());
						// Setting the flag here does not stop the next off-status; it only
						// suppresses an on-status while location remains off.
						isInitialMessageGPSState = true;
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
    			
    			//-- corregir el servicio sin provider que se caida --
    			new  Thread(new Runnable() {
    				Handler handler;
    				@Override
    				public void run() {
    					// Same tracker rebuild as the no-fix path: a fresh worker thread with its
    					// own looper on every tick without location.
    					Looper.prepare();
    					handler = new Handler() {
    						@Override
    						public void dispatchMessage(Message msg) {
    							handleMessage(msg);
    						}
    						@Override
    						public void handleMessage(Message msg) {
    							Log.e("GPSTracker?: ", "NO");
    								// The previous worker's looper is quit here, so only the most
    								// recent rebuild thread keeps running.
    								releaseGpsTracker();
    								gpsTracker = new GPSTracker(getBaseContext());
    						}
    					};
    					Message msg = handler.obtainMessage();

    					handler.dispatchMessage(msg);
    					
    					Looper.loop();    					
    				}
    			}).start();
    			
    		}
    		
    	}
	}
    
    /**
	 * Class that makes a task when the time slice given to run ends
	 */
    class TimerTaskResetGpsProvider extends TimerTask {
    		
    	/**
    	 * Service whose tracker this task clears; the task reads its connection flag and tracker
    	 * through this field.
    	 */
    	SocketService socketService;
    	
    	@Override
    	public void run() {

    		// The provider cache is cleared only while that service's connection is alive.
    		if(socketService.isConnectionAlive){
        		socketService.gpsTracker.deleteGpsProviderCacheData();
        	}
    		
    	}
	}
    
    /**
	 * Class that makes a task when the time slice given to run ends
	 */
    class TimerTaskConnectTcpClient extends TimerTask {
    	
    	/**
    	 * Runs every second: sends the pending login ack when connected, or runs the socket body
    	 * inline when no connection is alive.
    	 */
    	@Override
    	public void run() {

			// stopSelf does not end this tick, so the checks below still run after it.
			if(!Controller.isLoggedIn()){
				stopSelf();
			}
    	// The ack is sent from here when the connection opened between position ticks, so the
    	// server learns the driver's ids within about a second.
    	if(!isInitialMessageSent && isConnectionAlive){
				//send driver: authentication, id and connection status
				try {
					JSONObject jsonMessage = new JSONObject();
					jsonMessage.put("code", 1);
					jsonMessage.put("action", "mobileLogInAck");
					JSONObject jsonData = new JSONObject();
					jsonData.put("user_id", Controller.getUserId());
					jsonData.put("company_id", Controller.getCompanyId());
					jsonData.put("vehicle_id", Controller.getVehicleId());
					jsonData.put("gps_device_id", Controller.getGpsDeviceID());
					jsonData.put("mobile_number", mobileNumber);
					jsonData.put("app_version_code", String.valueOf(versionCode));
					jsonData.put("app_version_name", versionName);
					jsonData.put("android_version", String.valueOf(androidVersion));
					jsonData.put("imei", imei);
					jsonData.put("is_imei", String.valueOf(isImei));
					jsonMessage.put("data", jsonData);
					sendMessage(jsonMessage.toString());
					isInitialMessageSent = true;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
    	}else if(!isConnectionAlive){
				//reconnect on this timer thread
				mThreadSocket.run();
				// Reached only after the inline connection attempt returns, that is after a failed
				// connect or when an open connection has ended; both flags are cleared again for
				// the next attempt, including the failed-connect path that never reached the
				// socket body's finally.
				isInitialMessageGPSState = false;
    		isInitialMessageSent = false;
    	}
    	
    	
    	}
	}

}
