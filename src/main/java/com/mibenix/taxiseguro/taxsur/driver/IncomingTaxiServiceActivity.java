package com.mibenix.taxiseguro.taxsur.driver;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;

/**
 * Activity which presents a taxi service request (SocketService code 10). Once the server
 * acknowledges the acceptance (12) the service becomes the active one and the ride screen opens.
 */
public class IncomingTaxiServiceActivity extends BaseIncomingServiceActivity {

    @Override
    protected int getActionTitle() {
        return R.string.incoming_taxi_service_title;
    }

    @Override
    protected int getActionMessage() {
        return R.string.incoming_taxi_service_message;
    }

    @Override
    protected String getAcceptAction() {
        return "mobileAcceptTaxiServiceSolicitude";
    }

    @Override
    protected String getDeclineAction() {
        return "mobileDeclineTaxiServiceSolicitude";
    }

    @Override
    protected String getTimeoutAction() {
        return "mobileTimeoutTaxiServiceSolicitude";
    }

    @Override
    protected String getAcknowledgeAction() {
        return AppSettings.BROADCAST_TAXI_SERVICE_ACCEPTED_ACK;
    }

    @Override
    protected boolean hasDistanceField() {
        return true;
    }

    @Override
    protected boolean becomesActiveService() {
        return true;
    }
}
