/*
 * Holds the int action codes that open every message on the wire: MWFMessage.write sends one with
 * writeInt and MWFMessageDelivery.receive switches on it to pick the message type.
 */
package com.callania.metronomewifi.network.message;

public class Protocol {

    //****************************************************************************
    // Constants
    //****************************************************************************
    public static final int ACTION_ABSENT = 0;
    /**
     * Codes must stay distinct: they are compile-time constants used as case labels in receive, so
     * a duplicate would stop compilation. ACTION_ABSENT, 0, has no case there.
     */
    public static final int ACTION_VENT = -137016666;
    public static final int ACTION_GOOD_BYE = -137017777;
    public static final int ACTION_REQUEST_SERVER_DETAILS = -120012100;
    public static final int ACTION_RESPONSE_SERVER_DETAILS = -110012100;
    public static final int ACTION_REQUEST_URGENT_MODE_BEGIN = -120012200;
    public static final int ACTION_RESPONSE_URGENT_MODE_BEGIN = -110012200;
    public static final int ACTION_REQUEST_URGENT_MODE_END = -120012300;
    public static final int ACTION_RESPONSE_URGENT_MODE_END = -110012300;
    public static final int ACTION_REQUEST_TIME_NOW = -120012400;
    public static final int ACTION_RESPONSE_TIME_NOW = -110012400;
    public static final int ACTION_REQUEST_PLAYING_DETAILS = -120012500;
    public static final int ACTION_RESPONSE_PLAYING_DETAILS = -110012500;
    public static final int ACTION_BROADCAST_PLAY = -110011010;
    public static final int ACTION_BROADCAST_STOP = -110011020;
}
