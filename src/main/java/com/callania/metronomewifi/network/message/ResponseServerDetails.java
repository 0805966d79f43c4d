package com.callania.metronomewifi.network.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Передача имени сервера и адреса сервера.
 */
public final class ResponseServerDetails extends Response {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    // Имя сервера.
    public String serverName;

    // Адрес сервера.
    public String serverAddress;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public ResponseServerDetails(MWFMessageHandler handler) {
        // The code is fixed at construction and survives reuse from the pool.
        super(handler);
        setActionCode(Protocol.ACTION_RESPONSE_SERVER_DETAILS);
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    /**
     * Получение адреса сервера.
     *
     * @return Адрес сервера.
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Получение имени сервера.
     *
     * @return Имя сервера.
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Инициализация данными, подлежащими отсылке.
     *
     * @param request Запрос, на который создается этот ответ.
     * @param serverName Имя сервера.
     * @param serverAddress Адрес сервера.
     */
    public void init(Request request, String serverName, String serverAddress) {
        super.init(request);
        this.serverName = serverName;
        this.serverAddress = serverAddress;
    }

    @Override
    public void receiveData(DataInputStream dis) throws IOException {
        // The order must match sendData: name first, then address.
        serverName = dis.readUTF();
        serverAddress = dis.readUTF();
    }

    @Override
    public void sendData(DataOutputStream dos) throws IOException {
        super.sendData(dos);
        // writeUTF prefixes each string with a 2-byte length. It throws NullPointerException for
        // null and UTFDataFormatException when the encoded string exceeds 65535 bytes.
        dos.writeUTF(serverName);
        dos.writeUTF(serverAddress);
    }
}
