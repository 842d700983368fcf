/*
 * Supplies the title, message and socket action names that BaseIncomingServiceActivity uses for a
 * candidacy to a scheduled taxi service. Unlike the taxi service and offer screens, it overrides
 * neither hasDistanceField nor becomesActiveService, so both keep the base class's defaults.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;

/**
 * Activity which presents a candidacy for a scheduled taxi service (SocketService code 137). The
 * screen closes once the server records the candidacy (139).
 */
public class IncomingTaxiServiceScheduledCandidateActivity extends BaseIncomingServiceActivity {

    @Override
    protected int getActionTitle() {
        return R.string.incoming_taxi_service_scheduled_candidate_title;
    }

    @Override
    protected int getActionMessage() {
        return R.string.incoming_taxi_service_scheduled_candidate_message;
    }

    /**
     * Accept, decline and timeout are literal action names, so a misspelling would not be caught
     * at compile time; only the acknowledgement name comes from AppSettings.
     */
    @Override
    protected String getAcceptAction() {
        return "mobileAcceptTaxiServiceScheduledCandidateSolicitude";
    }

    @Override
    protected String getDeclineAction() {
        return "mobileDeclineTaxiServiceScheduledCandidateSolicitude";
    }

    @Override
    protected String getTimeoutAction() {
        return "mobileTimeoutTaxiServiceScheduledCandidateSolicitude";
    }

    @Override
    protected String getAcknowledgeAction() {
        return AppSettings.BROADCAST_TAXI_SERVICE_SCHEDULED_CANDIDATE_ASSIGNED_ACK;
    }
}
