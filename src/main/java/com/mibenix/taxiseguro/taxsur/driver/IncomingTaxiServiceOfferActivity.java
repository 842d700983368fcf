package com.mibenix.taxiseguro.taxsur.driver;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;

/**
 * Activity which presents a taxi service offer (SocketService code 401). Once the server assigns
 * it (403) the service becomes the active one and the ride screen opens.
 */
public class IncomingTaxiServiceOfferActivity extends BaseIncomingServiceActivity {

    @Override
    protected int getActionTitle() {
        return R.string.incoming_taxi_service_offer_title;
    }

    @Override
    protected int getActionMessage() {
        return R.string.incoming_taxi_service_offer_message;
    }

    @Override
    protected String getAcceptAction() {
        return "mobileTaxiServiceOfferSolicitudeAccept";
    }

    @Override
    protected String getDeclineAction() {
        return "mobileTaxiServiceOfferSolicitudeDecline";
    }

    @Override
    protected String getTimeoutAction() {
        return "mobileTimeoutTaxiServiceOfferSolicitude";
    }

    @Override
    protected String getAcknowledgeAction() {
        return AppSettings.BROADCAST_TAXI_SERVICE_OFFER_ASSIGNED_ACK;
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
