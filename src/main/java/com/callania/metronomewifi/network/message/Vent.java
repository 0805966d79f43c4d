package com.callania.metronomewifi.network.message;

import java.io.DataOutputStream;

/**
 * Собщение-пустышка. Предназначено для формальной отсылки по сети
 * внутреннего сообщения о приостановке исходящих передач неинтеллектуальной особи.
 */
public final class Vent extends MWFMessage {

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public Vent(MWFMessageHandler handler) {
        super(handler);
        // The code is fixed at construction. With no payload the message is exactly 4 bytes, and
        // the receiver maps it back to a pooled Vent.
        setActionCode(Protocol.ACTION_VENT);
    }

    @Override
    public void sendData(DataOutputStream dos) {
        // empty
    }
}
