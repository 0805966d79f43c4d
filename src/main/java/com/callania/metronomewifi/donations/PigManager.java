package com.callania.metronomewifi.donations;

import androidx.annotation.NonNull;

import com.callania.metronomewifi.assets.SoundAssets;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Управляет анимацией - последовательностью изображений, сменяющейся на экране.
 */
public class PigManager {

    /**
     * Набор звуков приложения.
     */
    @NonNull
    public final SoundAssets soundAssets;

    /**
     * Текущий вид анимации.
     */
    @NonNull
    public Animation animation;

    /**
     * Позиция изображения внутри анимации.
     */
    public float position;

    /**
     * Нижняя граница текущей анимации.
     */
    public float lowerBound;

    /**
     * Верхняя граница текущей анимации.
     */
    public float upperBound;

    /**
     * Блокировщик доступа к полю текущего состояния анимации.
     */
    @NonNull
    public final Lock lock;


    /**
     * Конструктор.
     *
     * @param soundAssets набор всех звуков приложения.
     */
    public PigManager(@NonNull final SoundAssets soundAssets) {
        // The lock must exist before any animation method runs. WAITING plays no sound, so
        // construction is silent and starts at position 0 with bounds 0..2.
        this.soundAssets = soundAssets;
        animation = Animation.WAITING;
        lock = new ReentrantLock();
        startAnimation(animation);
    }

    /**
     * Устанавливает текущий вид анимации.
     *
     * @param animation новый вид анимации.
     */
    public void setAnimation(@NonNull final Animation animation) {
        // Only the kind changes here. Bounds and position keep the waiting loop until advance hits
        // a bound.
        lock.lock();
        try {
            this.animation = animation;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает позицию фрейма анимации поросенка.
     *
     * @return позиция фрейма поросенка.
     */
    public float getPosition() {
        return position;
    }

    /**
     * Сдвигает изображение текущей анимации.
     *
     * @param deltaTime промежуток вызова.
     */
    public void advance(final float deltaTime) {
        lock.lock();
        try {
            // WAITING moves forward at normal speed. Any other kind means a coin or sorrow is
            // queued, and the current range is left at double speed.
            if (animation == Animation.WAITING) {
                position += deltaTime;
            } else {
                final float speed = deltaTime * 2;
                final float middle =
                        (upperBound - lowerBound) * 0.5f + lowerBound;
                // The frame moves away from the middle toward the nearer bound, so the switch
                // happens quickly. Example: bounds 0..2, middle 1, position 1.5 moves up and
                // switches on reaching 2. A frame exactly at the middle moves up.
                if (position < middle) {
                    position -= speed;
                } else {
                    position += speed;
                }
            }
            // Reaching either bound restarts with the requested kind. A zero deltaTime at
            // lowerBound also counts as reaching it.
            if (position <= lowerBound || upperBound <= position) {
                // This must run before the reset to WAITING, since it reads the requested kind.
                // Afterwards the new range plays once at normal speed, then the waiting loop
                // restarts at 0.
                startAnimation(animation);
                animation = Animation.WAITING;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Начинает представлять анимацию.
     *
     * @param animation представляемая анимация.
     */
    public final void startAnimation(@NonNull final Animation animation) {
        setBounds(animation);
        // The start is exactly on lowerBound; only a positive deltaTime moves it off without a new
        // restart.
        position = lowerBound;
        playSound(animation);
    }

    /**
     * Устанавливает границы текущей анимации.
     *
     * @param animation представляемая анимация.
     */
    public final void setBounds(@NonNull final Animation animation) {
        // Consecutive 2-unit frame ranges: waiting 0..2, one euro 2..4, two euro 4..6, five euro
        // 6..8, sorrow 8..10.
        switch (animation) {
            case WAITING:
                lowerBound = 0f;
                upperBound = 2f;
                break;
            case ONE_EURO:
                lowerBound = 2f;
                upperBound = 4f;
                break;
            case TWO_EURO:
                lowerBound = 4f;
                upperBound = 6f;
                break;
            case FIVE_EURO:
                lowerBound = 6f;
                upperBound = 8f;
                break;
            case SORROW:
                lowerBound = 8f;
                upperBound = 10f;
                break;
            default:
                // do nothing
        }
    }

    /**
     * Проигрывает звук, соответствующий представляемой анимации.
     *
     * @param animation представляемая анимация.
     */
    public final void playSound(@NonNull final Animation animation) {
        // WAITING has no sound, so restarting the waiting loop is silent.
        switch (animation) {
            case ONE_EURO:
                soundAssets.pigLuckOneEuro.play(1f);
                break;
            case TWO_EURO:
                soundAssets.pigLuckTwoEuro.play(1f);
                break;
            case FIVE_EURO:
                soundAssets.pigLuckFiveEuro.play(1f);
                break;
            case SORROW:
                soundAssets.pigSorrow.play(1f);
                break;
            default:
                // do nothing
        }
    }

    /**
     * Определяет совокупность анимаций поросенка.
     */
    public enum Animation {

        /**
         * Режим ожидания.
         */
        WAITING,

        /**
         * Выбранная монета - 1 евро.
         */
        ONE_EURO,

        /**
         * Выбранная монета - 2 евро.
         */
        TWO_EURO,

        /**
         * Выбранная монета - 5 евро.
         */
        FIVE_EURO,

        /**
         * Грусть.
         */
        SORROW;
    }

}
