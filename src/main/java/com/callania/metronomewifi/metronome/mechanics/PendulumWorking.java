package com.callania.metronomewifi.metronome.mechanics;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Метрономный маятник, который работает.
 */
public class PendulumWorking implements Pendulumable, BeforeMetronomeSoundListener
{
    public final MetronomeMechanics.PendulumContext host;
    public final Lock lock;

    /**
     * Время, прошедшее с начала текущего качания маятника (в секундах).
     */
    public float elapsed;

    /**
     * Флаг того, что текущее качание маятника началось с положительного отклонения.
     */
    public boolean forward;

    /*== Конструктор ======================================================================================*/

    public PendulumWorking(final MetronomeMechanics.PendulumContext host)
    {
        this.lock = new ReentrantLock();
        this.host = host;
    }

    /*== Интерфейс Pendulumable ===========================================================================*/

    @Override
    public void setup()
    {
        final float frequency = host.getFrequency();
        // With zero frequency nothing is set up and metronoming is not started.
        if (frequency == 0f)
        {
            return;
        }
        final float angle = host.getAngle();
        // The angle is measured in units of the maximum deviation. Example: an angle of 0.5 at
        // frequency 2 gives elapsed 0.25, and update then yields 1 - 0.25 * 2 = 0.5. An angle of
        // 1.5, beyond the extreme, gives elapsed -0.25.
        elapsed = calcInitialElapsed(angle, frequency);
        // A zero angle counts as not forward, so that swing moves toward +1.
        forward = isPositive(angle);
        // This is the time to reach the opposite extreme at constant speed. Example: an angle of
        // 0.5 at frequency 2 gives (0.5 - 1 + 2) / 2 = 0.75 s, that is 750000000 ns.
        final long swingNanos = calcSwingNanos(angle, frequency);
        // This is a full swing between the two extremes. Example: frequency 2 gives 1 s, that is
        // 1000000000 ns.
        final long periodNanos = calcPeriodNanos(frequency);
        host.startMetronoming(swingNanos, periodNanos, this);
    }

    @Override
    public void dispose()
    {
        host.stopMetronoming();
    }

    @Override
    public void update(final float delta)
    {
        final float frequency = host.getFrequency();
        float angle;
        float speed;
        // beforeMetronomeSound changes elapsed and forward together. The lock keeps update from
        // combining an old elapsed with a new direction.
        lock.lock();
        try
        {
            elapsed += delta;
            angle = elapsed * frequency;
            // A forward swing goes from +1 down to -1 over 2 / frequency seconds. A backward swing
            // mirrors it from -1 up.
            angle = forward ? (1f - angle) : (-1f + angle);
            speed = forward ? -frequency : frequency;
        }
        finally
        {
            lock.unlock();
        }
        host.setAngle(angle);
        host.setSpeed(speed);
        // Motion between the extremes is linear, so acceleration is always zero in this state.
        host.setAcceleration(0f);
        // The catch is checked only after this frame's angle is published, so HOOKED takes over
        // from that position.
        if (host.consumeCatch())
        {
            host.changeState(State.HOOKED);
        }
    }

    @Override
    public State getState()
    {
        return State.WORKING;
    }

    @Override
    public void hook()
    {
        host.changeState(State.HOOKED);
    }

    @Override
    public void unhook()
    {
        host.changeState(State.FLYING);
    }

    /*===================================== INTERNAL METHODS ==============================================*/

    public boolean isForward()
    {
        return forward;
    }

    /*===================================== BeforeMetronomeSoundListener ==================================*/

    @Override
    public void beforeMetronomeSound()
    {
        // Each sound marks an extreme, so the next swing starts from zero time on the other side.
        // The host is told before the reset, outside the lock.
        host.beforeMetronomeSound();
        lock.lock();
        try
        {
            elapsed = 0f;
            forward = !forward;
        }
        finally
        {
            lock.unlock();
        }
    }

    /*===================================== INTERNAL STATIC METHODS =======================================*/

    /**
     * Вычисляет время, прошедшее с начала текущего качания маятника.
     *
     * @param angle     угол отклонения от положения равновесия, на который сдвинут маятник
     *                  и с которого ему ещё надо пройти до положения равновесия.
     * @param frequency частота колебаний маятника.
     * @return время в секундах.
     */
    public static float calcInitialElapsed(float angle, final float frequency)
    {
        float result;
        if (frequency != 0f)
        {
            angle = calcExcessAngle(angle);
            result = -angle / frequency;
        }
        else
        {
            result = Float.MAX_VALUE;
        }
        return result;
    }

    /**
     * Вычисляет время качания маятника от текущего положения
     * до точки максимального отклонения в другую сторону.
     *
     * @param angle     угол отклонения от положения равновесия, на который сдвинут маятник
     *                  и с которого ему ещё надо пройти до точки максимального отклонения в другую сторону.
     * @param frequency частота колебаний маятника.
     * @return время в наносекундах.
     */
    public static long calcSwingNanos(float angle, final float frequency)
    {
        long result;
        if (frequency != 0f)
        {
            angle = calcExcessAngle(angle);
            // Adding 2 covers the full distance from one extreme to the other.
            angle += 2f;
            result = (long) ((angle / frequency) * 1e9f);
        }
        else
        {
            result = Long.MAX_VALUE;
        }
        return result;
    }

    /**
     * Вычисляет превышение угла отклонения маятника над максимальным отклонением в одну из сторон.
     *
     * @param angle угол отклонения маятника относительно положения равновесия.
     * @return превышение.
     */
    public static float calcExcessAngle(float angle)
    {
        angle = Math.abs(angle);
        angle -= 1f;
        return angle;
    }

    /**
     * Вычисляет время одного качания маятника из крайнего положения в другое.
     *
     * @param frequency частота колебаний маятника.
     * @return время в наносекундах.
     */
    public static long calcPeriodNanos(final float frequency)
    {
        long result;
        if (frequency != 0f)
        {
            result = (long) ((2f / frequency) * 1e9f);
        }
        else
        {
            result = Long.MAX_VALUE;
        }
        return result;
    }

    /**
     * Проверяет, положительно ли данное число.
     *
     * @param value проверяемое число.
     * @return <code>true</code> - если:<br/>
     * <code>value &gt; 0.0</code>,<br/>
     * <code>false</code> - в противном случае.
     */
    public static boolean isPositive(final float value)
    {
        return value > 0;
    }
}
