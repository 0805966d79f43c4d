package com.callania.metronomewifi.network;

/**
 * Read and written under Client.modeLock. The current mode also decides how Client.disconnect says
 * good-bye.
 */
public enum InteractionMode
{
    /**
     * Нормальный режим.<br/>
     * <i>(обмен сообщениями)</i>
     */
    NORMAL,

    /**
     * Срочный режим.
     * <i>(обмен срочными числовыми кодами)</i>
     */
    URGENT
}
