package com.callania.metronomewifi.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Socket helpers of the network code.
 */
public class SocketUtils {

    /**
     * Closes a client or server socket.
     *
     * @param socket socket to close.
     * @return {@code true} if the socket has been closed, {@code false} if closing failed.
     */
    public static boolean closeSocket(Closeable socket) {
        try {
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
