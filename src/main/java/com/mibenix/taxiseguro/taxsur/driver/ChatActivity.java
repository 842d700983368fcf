/*
 * Runs the in-app chat between the driver and the server side. On creation it loads the messages
 * stored in SQLite for the current user and vehicle, reversed, into a list backed by
 * ChatListAdapter. While resumed it binds to SocketService and listens for new-message broadcasts,
 * turning each one into an incoming bubble, and it rebuilds the list from the database. Sending
 * builds a JSON chat envelope, writes it to the socket, stores it locally and appends it as the
 * driver's own message. The receiver is unregistered in onPause and the service is unbound in
 * onDestroy.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.adapter.chat.ChatListAdapter;
import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.model.Message;
import com.mibenix.taxiseguro.taxsur.driver.receiver.MyBroadcastReceiver;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    /**
     * Session accessor for ids, names and notification clearing, created in onCreate.
     */
    private Controller Controller;
    private SQLiteHelper mSQLiteHelper;
    private ImageView mButtonBack;
    private Button btnSend;
    private EditText inputMsg;
    private ListView listViewMessages;

    private ChatListAdapter adapter;
    /**
     * Backing list shared with the adapter, so adding to it or clearing it changes what the
     * ListView shows once notifyDataSetChanged runs.
     */
    private List<Message> listMessages;

    /**
     * Assigned in onServiceConnected; while it is still null, sending shows the no-socket-service
     * toast.
     */
    private SocketService mSocketService;

    private String name = null;
    private MyBroadcastReceiver mMyReceiver;
    /**
     * Holds the result of the latest bindService call in onResume, is set to true again on
     * connection and is cleared after unbinding in onDestroy.
     */
    boolean serviceBound = false;

    private void appendMessage(final Message m) {
        // Posting to the UI thread lets the broadcast receiver add messages from any thread; when
        // called on the UI thread, as in onCreate, runOnUiThread runs the action at once.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listMessages != null) {
                    listMessages.add(m);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Set up the action bar.
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL
        );
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBarView);

        mButtonBack = (ImageView) actionBarView.findViewById(R.id.imageViewBack);
        mButtonBack.setVisibility(View.VISIBLE);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Controller = new Controller(getApplicationContext());
        mSQLiteHelper = new SQLiteHelper(getBaseContext());

        btnSend = (Button) findViewById(R.id.btnSend);
        inputMsg = (EditText) findViewById(R.id.inputMsg);
        listViewMessages = (ListView) findViewById(R.id.list_view_messages);

        btnSend.setOnClickListener(new SendMessageClickListener());

        listMessages = new ArrayList<Message>();

        adapter = new ChatListAdapter(this, listMessages);
        listViewMessages.setAdapter(adapter);

        try {

            // The stored order is reversed before display; any exception while loading is ignored
            // and the chat simply starts empty.
            ArrayList<Message> arrayMessages = (ArrayList<Message>) mSQLiteHelper.getAllMessages(Controller.getUserId(), Controller.getVehicleId());
            Collections.reverse(arrayMessages);

            for (Message m : arrayMessages) {
                appendMessage(m);
            }

        } catch (Exception ignored) {
        }

        // Built here but registered only in onResume and unregistered in onPause, so broadcasts
        // are handled only while this screen is in the foreground.
        mMyReceiver = new MyBroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Checks the action again, although registration already limits the receiver to
                // BROADCAST_NEW_MESSAGE.
                if (intent.getAction().equals(AppSettings.BROADCAST_NEW_MESSAGE)) {

                    Bundle extras = intent.getExtras();

                    final String messageContent = extras.getString(AppSettings.KEY_MESSAGE_CONTENT);
                    final int senderId = extras.getInt(AppSettings.KEY_MESSAGE_SENDER_ID);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // The sender label defaults to the app name. When the sender id
                            // matches the current service's client id, it becomes the first word
                            // of the client's name; for example, "First Last" becomes "First". Any
                            // exception there keeps the app name.
                            String senderName = getString(R.string.app_name);

                            if (senderId == Controller.getServiceClientId()) {

                                try {
                                    senderName = Controller.getServiceClientName().split(" ", 2)[0];
                                } catch (Exception e) {
                                }
                            }

                            // Incoming messages are marked as not the driver's own and are stamped
                            // with the local time of receipt.
                            Message m = new Message(
                                    senderName,
                                    messageContent,
                                    false, // BELONGS TO ME
                                    Utils.currentDateTimeString()
                            );

                            // Appending the message to chat list
                            appendMessage(m);
                            // The message is already on screen, so the pending notification is
                            // dismissed.
                            Controller.clearNotification();

                        }
                    });
                }
            }
        };
    }

    /**
     * Sends the typed message through the socket service
     */
    class SendMessageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            String msg = inputMsg.getText().toString();

            // Blank or whitespace-only input does nothing; the untrimmed text is what gets sent
            // and stored.
            if (!TextUtils.isEmpty(msg.trim())) {

                Vibrator v1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // The 100 ms vibration comes before the connection checks, so it also happens when
                // the send is refused.
                v1.vibrate(100);

                // Send to service
                if (mSocketService != null) {

                    if (mSocketService.isSocketConnectionAlive()) {

                        try {

                            // Envelope: code 1, action "mobileChatMessage", and a data object with
                            // the text, user, company and vehicle ids, the vehicle status code,
                            // the service's latitude and longitude, and the GPS device id.
                            JSONObject finalMessageJSONObject = new JSONObject();
                            finalMessageJSONObject.put("code", 1);
                            finalMessageJSONObject.put("action", "mobileChatMessage");

                            JSONObject dataJSONObject = new JSONObject();
                            dataJSONObject.put("message", msg);
                            dataJSONObject.put("user_id", Controller.getUserId());
                            dataJSONObject.put("company_id", Controller.getCompanyId());
                            dataJSONObject.put("vehicle_id", Controller.getVehicleId());
                            dataJSONObject.put("vehicle_status_code", Controller.getVehicleStateCode());

                            dataJSONObject.put("latitude", mSocketService.getLatitude());
                            dataJSONObject.put("longitude", mSocketService.getLongitude());

                            dataJSONObject.put("gps_device_id", Controller.getGpsDeviceID());

                            finalMessageJSONObject.put("data", dataJSONObject);

                            mSocketService.sendMessage(finalMessageJSONObject.toString());

                            // The input is cleared only after sendMessage returns without
                            // throwing.
                            inputMsg.setText("");

                        } catch (JSONException e) {
                            e.printStackTrace();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Save message
                        mSQLiteHelper.saveMessage(
                                Controller.getUserId(),
                                Controller.getVehicleId(),
                                Controller.getUserId(),
                                msg
                        );

                        // The save above and this local echo run even when building or writing the
                        // envelope threw; saveMessage gets the user id both as the owner and as
                        // the sender.
                        Message m = new Message(
                                Controller.getDriverFullName(),
                                msg,
                                true, // BELONGS TO ME
                                Utils.currentDateTimeString()
                        );

                        // Appending the message to chat list
                        appendMessage(m);

                    } else {
                        // The socket service exists but its connection is down; nothing is sent,
                        // stored or shown, and the text stays in the input.
                        Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // No service instance has been bound yet, so the message goes nowhere and the
                    // text stays in the input.
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    // Create the service connection
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Bound to the local socket service, so the binder can be cast
            // directly to obtain the service instance.

            SocketService.LocalBinder mLocalBinder = (SocketService.LocalBinder) service;
            // The cast to LocalBinder works because SocketService runs in this process and hands
            // back its own binder.
            mSocketService = mLocalBinder.getService();

            serviceBound = true;

        }

        // Leaves mSocketService and serviceBound unchanged.
        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Still bound: the binding lasts until unbindService
        }

    };

    @Override
    protected void onDestroy() {

        // Here if the service is bound
        if (serviceBound) {

            // Unbinding only when bound avoids the IllegalArgumentException that unbindService
            // throws for a connection that is not registered.
            unbindService(mConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mMyReceiver);
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Flags 0 (no BIND_AUTO_CREATE) mean the binding does not start SocketService;
        // onServiceConnected fires only once the service is running.
        serviceBound = bindService(
                new Intent(this, SocketService.class),
                mConnection,
                0
        );

        // Listen for new messages
        IntentFilter filter = new IntentFilter();

        filter.addAction(AppSettings.BROADCAST_NEW_MESSAGE);
        // Only broadcasts from senders holding AppSettings.BROADCAST_PERMISSION reach the
        // receiver.
        registerReceiver(mMyReceiver, filter, AppSettings.BROADCAST_PERMISSION, null);

        if (mSQLiteHelper != null) {

            try {

                ArrayList<Message> arrayMessages = (ArrayList<Message>) mSQLiteHelper.getAllMessages(Controller.getUserId(), Controller.getVehicleId());
                Collections.reverse(arrayMessages);

                // Reload the whole history without duplicating already shown messages
                if (listMessages != null) {
                    // Clearing first keeps the history loaded in onCreate from appearing twice
                    // when the database is read again here.
                    listMessages.clear();
                }

                for (Message m : arrayMessages) {
                    appendMessage(m);
                }

            } catch (Exception ignored) {
            }
        }

        // Opening or returning to the chat dismisses the pending message notification.
        Controller.clearNotification();
        MyApplication.activityResumed();
    }

    // Plays device's default notification sound
    public void playBeep() {

        // Any failure while getting or playing the default notification ringtone is printed and
        // ignored.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
