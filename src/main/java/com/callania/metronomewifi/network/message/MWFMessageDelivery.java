/*
 * Turns the byte stream into message objects and back. receive reads a 4-byte action code and
 * takes a blank instance of the matching type from the shared MWFMessagePool. That instance then
 * reads its own payload from the same stream. send writes a message's code and payload through
 * MWFMessage.write. Each object returned by receive comes from the pool, and the caller can hand
 * it back through MWFMessagePool.recycle.
 */
package com.callania.metronomewifi.network.message;

import com.callania.metronomewifi.network.interact.Message;
import com.callania.metronomewifi.network.interact.MessageDelivery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reading and writing must agree byte for byte: each case below consumes exactly what the matching
 * sendData writes.
 */
public class MWFMessageDelivery implements MessageDelivery {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    public final MWFMessagePool pool;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public MWFMessageDelivery(MWFMessagePool pool) {
        this.pool = pool;
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    @Override
    public Message receive(DataInputStream dis) throws IOException {
        // Stays null when the code matches no case, and no further bytes are consumed then, so
        // callers must handle a null result.
        Message result = null;
        // readInt takes four bytes in big-endian order and throws EOFException if the stream ends
        // first.
        int actionCode = dis.readInt();
        switch (actionCode) {
        // Broadcast has no payload; init sets both the enum action and the numeric code,
        // overwriting whatever a reused instance held.
        case Protocol.ACTION_BROADCAST_PLAY:
            {
                MWFMessage message = pool.getBlankBroadcast();
                Broadcast broadcast = (Broadcast)message;
                broadcast.init(Broadcast.Action.BROADCAST_PLAY);
                result = message;
            }
            break;

        case Protocol.ACTION_BROADCAST_STOP:
            {
                MWFMessage message = pool.getBlankBroadcast();
                Broadcast broadcast = (Broadcast)message;
                broadcast.init(Broadcast.Action.BROADCAST_STOP);
                result = message;
            }
            break;

        // GoodBye fixes its code in its constructor and has no payload, so nothing else is read.
        case Protocol.ACTION_GOOD_BYE:
            {
                result = pool.getBlankGoodBye();
            }
            break;

        // Request.init(action, dis) maps the action back to this same code and reads the 8-byte
        // request id, so for example ACTION_REQUEST_TIME_NOW plus its id takes 4 + 8 = 12 bytes.
        case Protocol.ACTION_REQUEST_PLAYING_DETAILS:
            {
                MWFMessage message = pool.getBlankRequest();
                Request request = (Request)message;
                request.init(Request.Action.REQUEST_PLAYING_DETAILS, dis);
                result = message;
            }
            break;

        case Protocol.ACTION_REQUEST_SERVER_DETAILS:
            {
                MWFMessage message = pool.getBlankRequest();
                Request request = (Request)message;
                request.init(Request.Action.REQUEST_SERVER_DETAILS, dis);
                result = message;
            }
            break;

        case Protocol.ACTION_REQUEST_TIME_NOW:
            {
                MWFMessage message = pool.getBlankRequest();
                Request request = (Request)message;
                request.init(Request.Action.REQUEST_TIME_NOW, dis);
                result = message;
            }
            break;

        case Protocol.ACTION_REQUEST_URGENT_MODE_BEGIN:
            {
                MWFMessage message = pool.getBlankRequest();
                Request request = (Request)message;
                request.init(Request.Action.REQUEST_URGENT_MODE_BEGIN, dis);
                result = message;
            }
            break;

        case Protocol.ACTION_REQUEST_URGENT_MODE_END:
            {
                MWFMessage message = pool.getBlankRequest();
                Request request = (Request)message;
                request.init(Request.Action.REQUEST_URGENT_MODE_END, dis);
                result = message;
            }
            break;

        // Response.init reads the 8-byte request id and then calls receiveData, which reads
        // startNanoTime and, only when it is not -1, the element id and a tape from the
        // ClearTapeProvider loaded from the stream.
        case Protocol.ACTION_RESPONSE_PLAYING_DETAILS:
            {
                MWFMessage message = pool.getBlankResponsePlayingDetails();
                ResponsePlayingDetails response = (ResponsePlayingDetails)message;
                response.init(dis);
                result = message;
            }
            break;

        case Protocol.ACTION_RESPONSE_SERVER_DETAILS:
            {
                MWFMessage message = pool.getBlankResponseServerDetails();
                ResponseServerDetails response = (ResponseServerDetails)message;
                response.init(dis);
                result = message;
            }
            break;

        // Code, request id and nanoTime make 4 + 8 + 8 = 20 bytes in all.
        case Protocol.ACTION_RESPONSE_TIME_NOW:
            {
                MWFMessage message = pool.getBlankResponseTimeNow();
                ResponseTimeNow response = (ResponseTimeNow)message;
                response.init(dis);
                result = message;
            }
            break;

        // Urgent-mode responses stop after the request id, since their receiveData reads nothing.
        case Protocol.ACTION_RESPONSE_URGENT_MODE_BEGIN:
            {
                MWFMessage message = pool.getBlankResponseUrgentModeBegin();
                ResponseUrgentModeBegin response = (ResponseUrgentModeBegin)message;
                response.init(dis);
                result = message;
            }
            break;

        case Protocol.ACTION_RESPONSE_URGENT_MODE_END:
            {
                MWFMessage message = pool.getBlankResponseUrgentModeEnd();
                ResponseUrgentModeEnd response = (ResponseUrgentModeEnd)message;
                response.init(dis);
                result = message;
            }
            break;

        // Vent, like GoodBye, is nothing but its code on the wire.
        case Protocol.ACTION_VENT:
            {
                result = pool.getBlankVent();
            }
            break;
        }
        return result;
    }

    /**
     * write puts the code first and then the payload from sendData, the order receive expects.
     */
    @Override
    public void send(Message message, DataOutputStream dos) throws IOException {
        // Any message that is not an MWFMessage is skipped and nothing is written.
        if (message instanceof MWFMessage) {
            ((MWFMessage)message).write(dos);
        }
    }
}
