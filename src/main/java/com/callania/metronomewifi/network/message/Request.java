package com.callania.metronomewifi.network.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Запрос с уникальным идентификатором. На запрос следует ответить.
 */
public final class Request extends MWFMessage {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    // Выделение идентификаторов запросов.
    public static final Random random = new Random();

    // Уникальный идентификатор запроса.
    public long requestId;

    // Действие, подлежащее выполнению.
    public Action action;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public Request(MWFMessageHandler handler) {
        super(handler);
    }

    //****************************************************************************
    // Class logic
    //****************************************************************************
    /**
     * Получение числового идентификатора действия.
     *
     * @param action Действие.
     * @return Числовой идентификатор действия.
     */
    public static int toActionCode(Action action) {
        // An action not listed here leaves ACTION_ABSENT (0). A null action makes the switch throw
        // NullPointerException.
        int result = Protocol.ACTION_ABSENT;
        switch (action) {
        case REQUEST_PLAYING_DETAILS:
            result = Protocol.ACTION_REQUEST_PLAYING_DETAILS;
            break;

        case REQUEST_SERVER_DETAILS:
            result = Protocol.ACTION_REQUEST_SERVER_DETAILS;
            break;

        case REQUEST_TIME_NOW:
            result = Protocol.ACTION_REQUEST_TIME_NOW;
            break;

        case REQUEST_URGENT_MODE_BEGIN:
            result = Protocol.ACTION_REQUEST_URGENT_MODE_BEGIN;
            break;

        case REQUEST_URGENT_MODE_END:
            result = Protocol.ACTION_REQUEST_URGENT_MODE_END;
            break;
        }
        return result;
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    /**
     * Получение идентификатора запроса.
     *
     * @return Идентификатор запроса.
     */
    public long getRequestId() {
        return requestId;
    }

    /**
     * Получение действия.
     *
     * @return Действие.
     */
    public Action getAction() {
        return action;
    }

    /**
     * Инициализация данными, подлежащими отсылке.
     *
     * @param action Дейстие.
     */
    public void init(Action action) {
        // Sending side: each call draws a new random 64-bit id, so a reused pooled Request never
        // keeps an earlier id.
        setActionCode(toActionCode(action));
        this.action = action;
        requestId = random.nextLong();
    }

    @Override
    public void sendData(DataOutputStream dos) throws IOException {
        // The 8-byte id follows the 4-byte code, so a request is 12 bytes on the wire.
        dos.writeLong(requestId);
    }

    /**
     * Инициализация данными, подлежащими приему.
     *
     * @param action Дейстие.
     * @param dis Входной поток с заданной очередностью байт.
     * @throws IOException в случае ошибки ввода/вывода.
     */
    public void init(Action action, DataInputStream dis) throws IOException {
        // Receiving side: keeps the id read from the peer, so a Response initialised from this
        // request echoes it back.
        setActionCode(toActionCode(action));
        this.action = action;
        requestId = dis.readLong();
    }

    //****************************************************************************
    // Auxiliary classes
    //****************************************************************************
    /**
     * Возможные варианты действия.
     */
    public enum Action {

        REQUEST_SERVER_DETAILS,
        REQUEST_URGENT_MODE_BEGIN,
        REQUEST_URGENT_MODE_END,
        REQUEST_TIME_NOW,
        REQUEST_PLAYING_DETAILS;

    }
}
