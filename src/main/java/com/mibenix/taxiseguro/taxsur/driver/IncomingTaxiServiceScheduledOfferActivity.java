package com.mibenix.taxiseguro.taxsur.driver;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;

/**
 * Activity which presents a scheduled taxi service offer (SocketService code 421). The screen
 * closes once the server assigns it (423); the service comes back through the scheduled list.
 */
public class IncomingTaxiServiceScheduledOfferActivity extends BaseIncomingServiceActivity {

    @Override
    protected int getActionTitle() {
        return R.string.incoming_taxi_service_scheduled_offer_title;
    }

    @Override
    protected int getActionMessage() {
        return R.string.incoming_taxi_service_scheduled_offer_message;
    }

    @Override
    protected String getAcceptAction() {
        return "mobileTaxiServiceScheduledOfferSolicitudeAccept";
    }

    @Override
    protected String getDeclineAction() {
        return "mobileTaxiServiceScheduledOfferSolicitudeDecline";
    }

    @Override
    protected String getTimeoutAction() {
        return "mobileTimeoutTaxiServiceScheduledOfferSolicitude";
    }

    @Override
    protected String getAcknowledgeAction() {
        return AppSettings.BROADCAST_TAXI_SERVICE_SCHEDULED_OFFER_ASSIGNED_ACK;
    }

    @Override
    protected boolean hasDistanceField() {
        return true;
    }
}
