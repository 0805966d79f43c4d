package com.callania.metronomewifi.network.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Передача позиции на ленте расчета времени воспроизведения.
 */
public final class ResponseTimeNow extends Response {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    // Позиция на ленте расчета времени воспроизведения.
    public long nanoTime;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public ResponseTimeNow(MWFMessageHandler handler) {
        // The code is fixed at construction and survives reuse from the pool.
        super(handler);
        setActionCode(Protocol.ACTION_RESPONSE_TIME_NOW);
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    /**
     * Получение позиции на ленте расчета времени воспроизведения.
     *
     * @return Позиция на ленте расчета времени воспроизведения.
     */
    public long getNanoTime() {
        return nanoTime;
    }

    /**
     * Инициализация данными, подлежащими отсылке.
     *
     * @param request Запрос, на который создается этот ответ.
     * @param nanoTime Позиция на ленте расчета времени воспроизведения.
     */
    public void init(Request request, long nanoTime) {
        super.init(request);
        // The value is copied as given; nothing here converts or checks it.
        this.nanoTime = nanoTime;
    }

    @Override
    public void receiveData(DataInputStream dis) throws IOException {
        // The 8-byte value follows the request id, so this message is 4 + 8 + 8 = 20 bytes on the
        // wire.
        nanoTime = dis.readLong();
    }

    @Override
    public void sendData(DataOutputStream dos) throws IOException {
        super.sendData(dos);
        // Written after super.sendData so the order matches receiveData on the peer.
        dos.writeLong(nanoTime);
    }
}
