package com.callania.metronomewifi.network.message;

import java.io.DataOutputStream;

/**
 * Признак того, что нужно начать или закончить воспроизведение текста.
 */
public final class Broadcast extends MWFMessage {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    // Действие (начать воспроизводить или закончить).
    public Action action;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public Broadcast(MWFMessageHandler handler) {
        super(handler);
    }

    //****************************************************************************
    // Class logic
    //****************************************************************************
    /**
     * Получение числового идентификатора действия.
     *
     * @param action Дейстие.
     * @return Числовой идентификатор действия.
     */
    public static int toActionCode(Action action) {
        // An action not listed here leaves ACTION_ABSENT (0). A null action makes the switch throw
        // NullPointerException.
        int result = Protocol.ACTION_ABSENT;
        switch (action) {
        case BROADCAST_PLAY:
            result = Protocol.ACTION_BROADCAST_PLAY;
            break;
        case BROADCAST_STOP:
            result = Protocol.ACTION_BROADCAST_STOP;
            break;
        }
        return result;
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    /**
     * Получение действия.
     *
     * @return Дейстие.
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
        // Broadcast sends no payload, so this code, written by write(), is the only thing that
        // tells the peer whether to play or stop.
        setActionCode(toActionCode(action));
        this.action = action;
    }

    /**
     * Nothing follows the action code, so a broadcast is exactly 4 bytes on the wire. The receiver
     * rebuilds the action from the code alone.
     */
    @Override
    public void sendData(DataOutputStream dos) {
        // empty
    }

    //****************************************************************************
    // Auxiliary classes
    //****************************************************************************
    /**
     * Возможные варианты действия.
     */
    public enum Action {

        BROADCAST_PLAY,
        BROADCAST_STOP;

    }
}
