/*
 * Routes a message to one of five abstract handlers by its runtime type. MWFMessage.handle calls
 * dispatch with itself, and every message built by MWFMessagePool carries the same handler.
 * Subclasses supply the behaviour for each kind.
 */
package com.callania.metronomewifi.network.message;

import com.callania.metronomewifi.network.interact.Interactor;
import com.callania.metronomewifi.network.interact.Message;

public abstract class MWFMessageHandler {

    //****************************************************************************
    // Public interface
    //****************************************************************************
    /**
     * Диспетчеризация обработки сообщения.
     *
     * @param message Сообщение.
     * @param interactor Взаимодействующий объект.
     */
    public void dispatch(Message message, Interactor interactor) {
        // At most one test succeeds, as the concrete message classes are final and unrelated; a
        // message of any other type, including null, is ignored.
        if (message instanceof Broadcast) {
            handleBroadcast((Broadcast)message, interactor);
        } else if (message instanceof Request) {
            handleRequest((Request)message, interactor);
        } else if (message instanceof Response) {
            // Every Response subclass, such as ResponseTimeNow, lands here, so the handler has to
            // tell them apart itself, for example by action code.
            handleResponse((Response)message, interactor);
        } else if (message instanceof Vent) {
            handleVent((Vent)message, interactor);
        } else if (message instanceof GoodBye) {
            handleGoodBye((GoodBye)message, interactor);
        }
    }

    //****************************************************************************
    // Abstract methods
    //****************************************************************************
    public abstract void handleBroadcast(Broadcast broadcast, Interactor interactor);

    public abstract void handleGoodBye(GoodBye goodBye, Interactor interactor);

    public abstract void handleRequest(Request request, Interactor interactor);

    public abstract void handleResponse(Response response, Interactor interactor);

    public abstract void handleVent(Vent vent, Interactor interactor);
}
