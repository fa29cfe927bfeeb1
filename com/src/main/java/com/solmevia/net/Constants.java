package com.solmevia.net;

/**
 * Public constants for the com.solmevia.net package.
 *
 **/
public interface Constants {
    String SessionOutgoingSummary = "Outgoing messages this session:";
    String SessionIncomingSummary = "Incoming messages this session:";

    /**
     * Header listing the recipients an outgoing message is sent to.
     **/
    String SendToHeader = "X-SolmeVia-SendTo";
}
