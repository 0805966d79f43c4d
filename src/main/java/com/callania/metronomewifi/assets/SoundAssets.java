package com.callania.metronomewifi.assets;

import com.evnoza.arnold.framework.Sound;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Класс, содержащий в себе набор аудио-ассетов.
 * Содержит их состояние и защищает доступ к нему блокировкой.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SoundAssets
{
    /**
     * Тип того, какая информация о звуковых ассетах
     * хранится в этом классе.
     */
    public enum State
    {
        /**
         * READY is set only once the ready counter equals TOTAL_SOUNDS.
         */
        NOT_READY, READY
    }

    ///// Sound ///////

    public Sound pigLuckOneEuro;
    // Public fields filled by AssetsManager.loadSounds on the loader thread and cleared by
    // releaseSounds.
    public Sound pigLuckTwoEuro;
    public Sound pigLuckFiveEuro;
    public Sound pigSorrow;

    // Текущее состояние набора аудио-ассетов.
    public volatile State state;
    // Объект мьютекса, защищающий доступ к состоянию.
    private final Lock stateLock;
    // Счетчик звуков, готовых к использованию.
    private final AtomicInteger readySoundsCount;

    // Общее количество звуков.
    public static final int TOTAL_SOUNDS = 4;

    {
        state = State.NOT_READY;
        stateLock = new ReentrantLock();
        // Raised from the load-complete callback, so it is atomic and concurrent increments are
        // not lost.
        readySoundsCount = new AtomicInteger(0);
    }

    public int getReadySoundsCount() {
        return readySoundsCount.get();
    }

    public void incReadySoundsCount() {
        // Called only for successful loads; the count goes from 0 to TOTAL_SOUNDS.
        readySoundsCount.incrementAndGet();
    }

    public void setReadySoundsCount(int value)
    {
        // Reset to 0 whenever the sounds are released, before a new load.
        readySoundsCount.set(value);
    }

    public State getState() {
        stateLock.lock();
        try {
            return state;
        } finally {
            stateLock.unlock();
        }
    }

    public void setState(State state)
    {
        stateLock.lock();
        try {
            this.state = state;
        } finally {
            stateLock.unlock();
        }
    }
}
