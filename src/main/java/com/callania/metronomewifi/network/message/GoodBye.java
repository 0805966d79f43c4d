/*
 * Marks that the client no longer means to use the connection; with no payload, its wire form is
 * just the 4-byte action code.
 */
package com.callania.metronomewifi.network.message;

import java.io.DataOutputStream;

/**
 * Признак того, что клиент больше не собирается использовать соединение.
 */
public final class GoodBye extends MWFMessage {

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public GoodBye(MWFMessageHandler handler) {
        super(handler);
        // The code is set once here, because receive reads nothing more after ACTION_GOOD_BYE.
        setActionCode(Protocol.ACTION_GOOD_BYE);
    }

    @Override
    public void sendData(DataOutputStream dos) {
        // empty
    }
}
