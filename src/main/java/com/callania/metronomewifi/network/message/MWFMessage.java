package com.callania.metronomewifi.network.message;

import com.callania.metronomewifi.network.interact.Interactor;
import com.callania.metronomewifi.network.interact.Message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every message. On the wire it is a 4-byte action code followed by data that depends on
 * the subclass. Each instance keeps the handler it was created with for its whole life.
 */
public abstract class MWFMessage implements Message {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    // Обработчик сообщения.
    public final MWFMessageHandler handler;

    // Действие.
    public int actionCode;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public MWFMessage(MWFMessageHandler handler) {
        this.handler = handler;
        // Until a subclass sets a code, write() sends ACTION_ABSENT (0). receive() does not decode
        // 0 into any message.
        actionCode = Protocol.ACTION_ABSENT;
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    /**
     * Запись числового идентификатора действия и данных сообщения.
     *
     * @param dos Выходной поток с заданной очередностью байт.
     * @throws IOException в случае ошибки ввода/вывода.
     */
    public void write(DataOutputStream dos) throws IOException {
        // The code goes first so the receiver can choose the message type before reading anything
        // else. writeInt writes 4 bytes, high byte first.
        dos.writeInt(actionCode);
        sendData(dos);
    }

    /**
     * Получение числового идентификатора действия.
     *
     * @return Числовой идентификатор действия.
     */
    public int getActionCode() {
        return actionCode;
    }

    @Override
    public void handle(Interactor interactor) {
        // The handler chooses the processing method from the runtime type of this message.
        handler.dispatch(this, interactor);
    }

    //****************************************************************************
    // Abstract methods
    //****************************************************************************
    /**
     * Отсылка данных.
     *
     * @param dos Выходной поток с заданной очередностью байт.
     */
    public abstract void sendData(DataOutputStream dos) throws IOException;

    //****************************************************************************
    // Implementation
    //****************************************************************************
    /**
     * Установка нового числового идентификатора действия.
     *
     * @param actionCode Числовой идентификатор действия.
     */
    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }
}
