/*
 * Acknowledges a request to end urgent mode; its wire form is the code plus the 8-byte request id
 * from Response.sendData, with nothing after.
 */
package com.callania.metronomewifi.network.message;

import java.io.DataInputStream;

/**
 * Сигнал о получении запроса на конец срочного режима мастер-особи.
 */
public final class ResponseUrgentModeEnd extends Response {

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public ResponseUrgentModeEnd(MWFMessageHandler handler) {
        super(handler);
        setActionCode(Protocol.ACTION_RESPONSE_URGENT_MODE_END);
    }

    /**
     * No payload follows the request id, so reading ends there.
     */
    @Override
    public void receiveData(DataInputStream dis) {
        // empty
    }
}
