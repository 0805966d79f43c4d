package com.callania.metronomewifi.network.wifi;

/**
 * Receives messages from WiFi control. The receiver should implement this interface to interact
 * with it.
 */
public interface Output {

    /**
     * Possible message codes.
     */
    enum Message {
        /**
         * Channel lost.
         */
        CHANNEL_LOST
    }

    /**
     * Possible important message codes.
     */
    enum ImportantMessage {
        /**
         * Channel lost permanently.
         */
        CHANNEL_LOST_PERMANENTLY
    }

    /**
     * Shows the message.
     *
     * @param message Message code.
     */
    void showMessage(Message message);

    /**
     * Shows the important message.
     *
     * @param dialogMessage Dialog message code.
     */
    void showImportantMessage(ImportantMessage dialogMessage);

    /**
     * Invalidates dialogs.
     */
    void invalidateDialogs();
}
