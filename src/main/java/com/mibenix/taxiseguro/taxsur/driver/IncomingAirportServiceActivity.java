package com.mibenix.taxiseguro.taxsur.driver;

import android.view.View;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;

import org.json.JSONObject;

/**
 * Activity which presents an airport service request (SocketService code 510) with its flight.
 * Once the server acknowledges the acceptance (512) the service becomes the active one and the
 * ride screen opens.
 */
public class IncomingAirportServiceActivity extends BaseIncomingServiceActivity {

    @Override
    protected int getActionTitle() {
        return R.string.incoming_airport_service_title;
    }

    @Override
    protected int getActionMessage() {
        return R.string.incoming_airport_service_message;
    }

    @Override
    protected String getAcceptAction() {
        return "mobileAcceptAirportServiceSolicitude";
    }

    @Override
    protected String getDeclineAction() {
        return "mobileDeclineAirportServiceSolicitude";
    }

    @Override
    protected String getTimeoutAction() {
        return "mobileTimeoutAirportServiceSolicitude";
    }

    @Override
    protected String getAcknowledgeAction() {
        return AppSettings.BROADCAST_AIRPORT_SERVICE_ACCEPTED_ACK;
    }

    @Override
    protected String getResponseKey() {
        return AppSettings.KEY_AIRPORT_SERVICE_RESPONSE;
    }

    @Override
    protected boolean becomesActiveService() {
        return true;
    }

    /**
     * Airport, terminal and gate of the arriving flight, for example "Terminal: 2".
     */
    @Override
    protected void showKindInformation(JSONObject data) {
        JSONObject mJsonObjectAirport = data.optJSONObject("flight");
        if (mJsonObjectAirport == null) {
            return;
        }

        mTextViewAirportName.setText(mJsonObjectAirport.optString("arrivalAirportName"));
        mTextViewTerminal.setText(getString(R.string.layout_text_view_terminal_title) + ": " + mJsonObjectAirport.optString("arrivalTerminal"));
        mTextViewGate.setText(getString(R.string.layout_text_view_gate_title) + ": " + mJsonObjectAirport.optString("arrivalGate"));
        mViewAirportInformation.setVisibility(View.VISIBLE);
    }
}
