package com.callania.metronomewifi.network.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ответ на запрос с соответствующим идентификатором.
 */
public abstract class Response extends MWFMessage {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    // Уникальный идентификатор запроса
    // на который данное сообщение является ответом.
    public long requestId;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public Response(MWFMessageHandler handler) {
        // Every response carries the id of the request it answers. That lets the requester pair
        // the two.
        super(handler);
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    @Override
    public void sendData(DataOutputStream dos) throws IOException {
        // Subclasses call this first so the id precedes their own data. That is the order
        // init(DataInputStream) reads.
        dos.writeLong(requestId);
    }

    //****************************************************************************
    // Abstract methods
    //****************************************************************************
    public void init(Request request) {
        // Copies the request's id. The response must be initialised from the request it answers.
        requestId = request.getRequestId();
    }

    /**
     * Прием данных.
     *
     * @param dis Входной поток с заданной очередностью байт.
     * @throws IOException в случае ошибки ввода/вывода.
     */
    public abstract void receiveData(DataInputStream dis) throws IOException;

    //****************************************************************************
    // Implementation
    //****************************************************************************
    /**
     * Инициализация данными, подлежащими приему.
     *
     * @param dis Входной поток с заданной очередностью байт.
     * @throws IOException в случае ошибки ввода/вывода.
     */
    public void init(DataInputStream dis) throws IOException {
        // The order must mirror sendData: the 8-byte id first, then the subclass data.
        requestId = dis.readLong();
        receiveData(dis);
    }
}
