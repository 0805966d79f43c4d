/*
 * Simulates a metronome pendulum on a background thread and reports ticks, bells and metronoming
 * starts to a Callback. The physics values (angle, speed, acceleration, omega) live here.
 * Per-state behaviour lives in the Pendulumable objects of the states map, and each of them
 * changes the shared values through the inner PendulumContext. startThread, called by init, runs a
 * loop that every 15 ms calls stepPendulum and then processReaccenting. stepPendulum passes the
 * elapsed time to the current state's update. processReaccenting restarts metronoming after an
 * accent change once the swing has reversed. Many public methods take lock, which the loop also
 * holds for each step.
 */
package com.callania.metronomewifi.metronome.mechanics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.Accenter;

/**
 * Механика метронома.
 */
@SuppressWarnings("WeakerAccess")
public class MetronomeMechanics {
    /**
     * Factor of √π used in getGravityTorque.
     */
    public static final float SQRT_PI = (float) Math.sqrt((float) Math.PI);

    public final Callback callback;
    /**
     * The only handle the state objects get on this class. Its methods mostly delegate without
     * locking, because the states call them from update and setup. Those run while the caller
     * already holds lock: stepPendulum, setQuite, setWorking and the other locked callers. The
     * constructor's first changeState is the exception.
     */
    public final PendulumContext context = new PendulumContext() {
        @Override
        public void setAcceleration(final float acceleration) {
            MetronomeMechanics.this.setAcceleration(acceleration);
        }

        @Override
        public void setAngle(final float angle) {
            MetronomeMechanics.this.setAngle(angle, false);
        }

        @Override
        public void beforeMetronomeSound() {
            // Takes lock itself, unlike the other context methods. Because it is a ReentrantLock,
            // this also works when the caller already holds it. Each call turns the key by 0.7 and
            // ticks the accenter.
            lock.lock();
            try {
                tickAccenter();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public float getAngle() {
            return MetronomeMechanics.this.getAngle();
        }

        @Override
        public float getSpeed() {
            return MetronomeMechanics.this.getSpeed();
        }

        @Override
        public float getGravityTorque() {
            return MetronomeMechanics.this.getGravityTorque();
        }

        @Override
        public float getFrequency() {
            return MetronomeMechanics.this.getFrequency();
        }

        @Override
        public boolean isAngleNearZero() {
            // Angles within ±0.007 count as at rest. The flying and hooked states use this to drop
            // into QUITE.
            return Math.abs(angle) <= 0.007f;
        }

        @Override
        public float getAcceleration() {
            return MetronomeMechanics.this.getAcceleration();
        }

        @Override
        public boolean consumeCatch() {
            // One-shot: once the body has crossed the catch position, the catcher is reset,
            // clearing both caught and crossed, and true is returned. That ends the freeze that
            // setAngle, setSpeed and setAcceleration apply, so the caller can switch state.
            if (catcher.hasCrossed()) {
                catcher.stopCatching();
                return true;
            }
            return false;
        }

        @Override
        public void stopMetronoming() {
            callback.stopMetronoming();
        }

        @Override
        public boolean isInclined() {
            return pendulumInclined;
        }

        @Override
        public boolean isSpeedNearZero() {
            // Speeds within ±0.0009 count as stopped.
            return Math.abs(speed) <= 0.0009f;
        }

        @Override
        public void stepAngle(final float frameSeconds) {
            MetronomeMechanics.this.stepAngle(frameSeconds);
        }

        @Override
        public void setSpeed(final float speed) {
            MetronomeMechanics.this.setSpeed(speed);
        }

        @Override
        public void changeState(final Pendulumable.State state) {
            MetronomeMechanics.this.changeState(state);
        }

        @Override
        public void startMetronoming(final long halfPeriodNanos,
                                     final long periodNanos,
                                     final BeforeMetronomeSoundListener tickNanosListener) {
            // Reads accent and beats at call time and invokes the callback on the calling thread,
            // unlike startMetronomingInThread.
            final int bobAccent = accenter.getAccent();
            final int beats = accenter.getBeats();
            callback.startMetronoming(
                    halfPeriodNanos,
                    periodNanos,
                    bobAccent,
                    beats,
                    tickNanosListener);
        }
    };

    /**
     * Guards the fields shared between the physics thread and callers on other threads. Because it
     * is a ReentrantLock, locked methods can reach other locked code, such as
     * beforeMetronomeSound, without deadlocking.
     */
    public final Lock lock = new ReentrantLock();
    public final CatchingMechanics catcher;
    public final Accenter accenter;
    /**
     * Bound on |angle|. setAngle clamps to ±maxAngle and zeroes speed and acceleration when the
     * bound is hit.
     */
    public final float maxAngle;
    public float tempo;
    /**
     * Deflection of the bob. |angle| ≥ 1 is the threshold for entering WORKING and for the
     * out-of-work tick in setAngle, and getGravityTorque treats an angle of 1 as 30 degrees.
     */
    public float angle;
    /**
     * Copy of angle, refreshed whenever setAngle runs with setCurrent false. setPhase leaves it
     * unchanged, and setPhaseReal writes it directly.
     */
    public float phaseReal;
    public float speed;
    /**
     * Rate derived from the tempo by setBob, starting at 1. It scales gravity, bounds speeds in
     * the states and sets the constant step of stepAngle.
     */
    public float omega;
    public float acceleration;
    public float bobHeight;
    public float bobHeightReal;
    public float accenterRelationShift;
    public float accenterRelationShiftReal;
    public float keyTurnAngle;
    public boolean pendulumInclined;
    public boolean bobHooked;
    public final Map<Pendulumable.State, Pendulumable> states;
    /**
     * Current state. isInState dereferences it, so it must hold a state; the constructor sets it
     * to QUITE.
     */
    public Pendulumable pendulum;
    public Thread thread;
    /**
     * -1 means no frame timestamp yet. In that case stepPendulum only records the time, so the
     * first update never gets a delta measured from -1.
     */
    public long lastNanoTime;
    /**
     * Progress of an accent change. setAccenter sets CHANGE_REQUEST, processReaccenting moves it
     * to a WAITING_FOR_* phase and then back to NONE. It is atomic so the loop can check it before
     * taking lock.
     */
    public final AtomicReference<ReaccentingPhase> reaccentingPhase;

    /**
     * Конструктор.
     *
     * @param callback обратный вызов.
     * @param tempo    темп.
     * @param maxAngle максимальное отклонение маятника.
     */
    public MetronomeMechanics(final Callback callback,
                              final float tempo,
                              final float maxAngle) {
        this.callback = callback;
        catcher = new CatchingMechanics();
        accenter = new Accenter(callback);
        this.maxAngle = maxAngle;
        this.tempo = tempo;
        angle = 0;
        phaseReal = 0;
        speed = 0;
        omega = 1;
        acceleration = 0;
        this.bobHeight = 0;
        bobHeightReal = 0;
        accenterRelationShift = 0;
        accenterRelationShiftReal = 0;
        keyTurnAngle = 0;
        pendulumInclined = false;
        bobHooked = false;
        // The map must be filled before changeState. QUITE's setup calls context.setAngle, and
        // setAngle runs isInState on the state just assigned.
        states = new HashMap<>();
        states.put(Pendulumable.State.QUITE, new PendulumQuite(context));
        states.put(Pendulumable.State.HOOKED, new PendulumHooked(context));
        states.put(Pendulumable.State.FLYING, new PendulumFlying(context));
        states.put(Pendulumable.State.WORKING, new PendulumWorking(context));
        changeState(Pendulumable.State.QUITE);
        thread = null;
        lastNanoTime = -1;
        reaccentingPhase = new AtomicReference<>(ReaccentingPhase.NONE);
    }

    /**
     * Освобождает используемые ресурсы.
     */
    public void dispose() {
        stopThread();
    }

    /**
     * Сбрасывает механику маятника.
     */
    public void disposePendulum() {
        lock.lock();
        try {
            // Calls the current state's dispose without switching state.
            pendulum.dispose();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает текущее значение люфта.
     *
     * @return текущее значение люфта.
     */
    public int getAccent() {
        lock.lock();
        try {
            return accenter.getAccent();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает текущий сдвиг ухватки.
     *
     * @return текущий сдвиг ухватки.
     */
    public float getAccenterRelationShift() {
        return accenterRelationShift;
    }

    /**
     * Возвращает текущий сдвиг ухватки в относительных единицах высоты бобины.
     *
     * @return текущий сдвиг ухватки в относительных единицах высоты бобины.
     */
    public float getAccenterRelationShiftReal() {
        return accenterRelationShiftReal;
    }

    /**
     * Возвращает в относительных единицах высоты текущее значение высоты бобышки.
     *
     * @return текущее значение высоты бобышки в относительных единицах.
     */
    public float getBobRelationHeight() {
        return bobHeight;
    }

    /**
     * Возвращает в относительных единицах высоты текущее значение смещения бобины.
     *
     * @return текущее значение смещения бобины в относительных единицах.
     */
    public float getBobRelationHeightReal() {
        return bobHeightReal;
    }

    /**
     * Возвращает текущий угол поворота ключа.
     *
     * @return текущий угол поворота ключа.
     */
    public float getKeyTurnAngle() {
        lock.lock();
        try {
            return keyTurnAngle;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает текущую фазу раскачки.
     *
     * @return фаза раскачки.
     */
    public float getPhase() {
        lock.lock();
        try {
            // Same value as getAngle, read under lock.
            return getAngle();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает текущую фазу раскачки.
     *
     * @return фаза раскачки.
     */
    public float getPhaseReal() {
        lock.lock();
        try {
            return phaseReal;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает текущий темп.
     *
     * @return темп.
     */
    public float getTempo() {
        return tempo;
    }

    /**
     * Фиксирует бобышку.
     */
    public void hookBob() {
        bobHooked = true;
    }

    /**
     * Фиксирует маятник.
     */
    public void hookPendulum() {
        lock.lock();
        try {
            pendulum.hook();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Запускает поток физики.
     */
    public void init() {
        startThread();
    }

    /**
     * @return истина, если бобышка зафиксирована.
     */
    public boolean isBobHooked() {
        return bobHooked;
    }

    /**
     * @return истина, если ловитель близок к телу маятника.
     */
    public boolean isCatcherNear() {
        lock.lock();
        try {
            return catcher.isNear(angle);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return истина, если ловитель активен.
     */
    public boolean isCatching() {
        lock.lock();
        try {
            return catcher.isCatching();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return истина, если маятник летит или работает.
     */
    public boolean isPendulumActive() {
        lock.lock();
        try {
            return isInState(Pendulumable.State.FLYING)
                    || isInState(Pendulumable.State.WORKING);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return истина, если маятник зафиксирован.
     */
    public boolean isPendulumHooked() {
        lock.lock();
        try {
            return isInState(Pendulumable.State.HOOKED);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return истина, если маятник наклонен.
     */
    public boolean isPendulumInclined() {
        return pendulumInclined;
    }

    /**
     * Определяет, работает ли механизм метронома.
     *
     * @return истина, если механизм метронома запущен.
     */
    public boolean isWorking() {
        lock.lock();
        try {
            return isInState(Pendulumable.State.WORKING);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает состояние покоя маятника, не освобождая предыдущее состояние.
     */
    public void justSetQuite() {
        lock.lock();
        try {
            if (!isInState(Pendulumable.State.QUITE)) {
                // assignState skips dispose on the outgoing state, unlike setQuite, which goes
                // through changeState.
                assignState(Pendulumable.State.QUITE);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Удаляет ловитель.
     */
    public void removePendulumCatcher() {
        lock.lock();
        try {
            catcher.stopCatching();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает сдвиг ухватки.
     *
     * @param accenterRelationShift сдвиг ухватки.
     * @param bobAccent             люфт.
     */
    public void setAccenter(final float accenterRelationShift,
                            final int bobAccent) {
        // Written outside lock; only the accent comparison and change below are guarded.
        this.accenterRelationShift = accenterRelationShift;
        lock.lock();
        try {
            // A request is raised only when the accent actually differs, so passing the current
            // accent again restarts nothing. A request made while not WORKING is dropped by
            // processReaccenting.
            if (bobAccent != accenter.getAccent()) {
                accenter.setAccent(bobAccent);
                reaccentingPhase.set(ReaccentingPhase.CHANGE_REQUEST);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает в относительных единицах высоты текущее смещение ухватки.
     *
     * @param accenterRelationShiftReal смещение ухватки в относительных единицах.
     */
    public void setAccenterRelationShiftReal(final float accenterRelationShiftReal) {
        this.accenterRelationShiftReal = accenterRelationShiftReal;
    }

    /**
     * Устанавливает высоту бобышки и темп.
     *
     * @param bobHeight высота бобышки.
     * @param tempo     темп.
     */
    public void setBob(final float bobHeight,
                       final float tempo) {
        this.bobHeight = bobHeight;
        this.tempo = tempo;
        lock.lock();
        // For example, tempo 120 gives omega 120·2/60 = 4, and tempo 60 gives 2. Only the omega
        // write is guarded; bobHeight and tempo are written unlocked.
        final float omega = tempo * 2 / 60;
        try {
            this.omega = omega;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает в относительных единицах высоты бобышки смещение бобины.
     *
     * @param bobRelationHeightReal смещение бобины в относительных единицах.
     */
    public void setBobRelationHeightReal(final float bobRelationHeightReal) {
        this.bobHeightReal = bobRelationHeightReal;
    }

    /**
     * Устанавливает угол поворота ключа.
     *
     * @param keyTurnAngle угол поворота ключа.
     */
    public void setKeyTurnAngle(final float keyTurnAngle) {
        lock.lock();
        try {
            this.keyTurnAngle = keyTurnAngle;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает ловитель маятника.
     *
     * @param catchPosition текущее положение тела, которое вступило в контакт с ловителем.
     */
    public void setPendulumCatcher(final float catchPosition) {
        lock.lock();
        try {
            catcher.startCatching(catchPosition);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает флаг наклона маятника.
     *
     * @param pendulumInclined истина - для установки флага.
     */
    public void setPendulumInclined(final boolean pendulumInclined) {
        this.pendulumInclined = pendulumInclined;
    }

    /**
     * Устанавливает фазу раскачки.
     *
     * @param phase фаза раскачки.
     */
    public void setPhase(final float phase) {
        lock.lock();
        try {
            // With setCurrent true the angle changes but phaseReal keeps its previous value. The
            // call is still ignored while the catcher reports a crossing.
            setAngle(phase, true);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает фазу раскачки.
     *
     * @param phaseReal текущая фаза раскачки.
     */
    public void setPhaseReal(final float phaseReal) {
        lock.lock();
        try {
            this.phaseReal = phaseReal;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает состояние, исключающее раскачку маятника.
     */
    public void setQuite() {
        lock.lock();
        try {
            if (!isInState(Pendulumable.State.QUITE)) {
                // changeState disposes the outgoing state before setting up QUITE, whose setup
                // zeroes angle, speed and acceleration.
                changeState(Pendulumable.State.QUITE);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Устанавливает состояние чередования раскачки.
     */
    public void setWorking() {
        lock.lock();
        try {
            // An inclined pendulum is not started, and a running one is not restarted.
            if (pendulumInclined || isInState(Pendulumable.State.WORKING)) {
                return;
            }
            // The angle is set before entering WORKING, so setAngle still sees a non-WORKING
            // state. If the old |angle| was below 1 and maxAngle is at least 1, that fires
            // tickAccenter and accenter.reset once.
            setAngle(1, true);
            changeState(Pendulumable.State.WORKING);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Снимает фиксацию с бобышки.
     */
    public void unhookBob() {
        bobHooked = false;
    }

    /**
     * Расфиксирует маятник.
     */
    public void unhookPendulum() {
        lock.lock();
        try {
            pendulum.unhook();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает ускорение, возвращающее маятник к вертикали.
     */
    public final float getGravityTorque() {
        // Restoring term −ω²/2·sin(angle·30°)·√π, where 0.017453292 converts degrees to radians.
        // Example: ω = 1 and angle = 1 give sin 30° = 0.5, so −0.5·0.5·1.772 ≈ −0.443. The sign
        // opposes the deflection while |angle| < 6.
        return -omega * omega / 2 * (float) Math.sin(angle * 30 * 0.017453292f)
                * SQRT_PI;
    }

    public final float getSpeed() {
        return speed;
    }

    public final float getFrequency() {
        return omega;
    }

    public final void startThread() {
        if (thread == null) {
            // Only one loop thread is created; a call while one exists does nothing.
            thread = new Thread() {
                @Override
                public void run() {
                    // Each pass advances the physics before checking for a pending accent change,
                    // so reaccenting sees the freshly updated angle and direction.
                    while (!isInterrupted()) {
                        stepPendulum();
                        processReaccenting();

                        try {
                            // The real elapsed time is measured in stepPendulum, so a longer pause
                            // gives a larger step, up to 0.03 s, rather than slowing the
                            // simulation.
                            TimeUnit.MILLISECONDS.sleep(15);
                        } catch (final InterruptedException e) {
                            // sleep clears the interrupt flag when it throws. Raising the flag
                            // again lets the while condition end the loop.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            };
            thread.start();
        }
    }

    public final void stopThread() {
        // Interrupts the loop and waits for it to finish, then clears the reference so startThread
        // can create a new thread.
        while (thread != null) {
            thread.interrupt();
            try {
                thread.join();
                thread = null;
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public final void advanceKeyTurn() {
        // Each tick turns the key by 0.7, wrapped into (0, 360]. For example, 359.8 becomes 360.5
        // and then 0.5, while exactly 360 is kept.
        keyTurnAngle += 0.7f;
        while (keyTurnAngle > 360) {
            keyTurnAngle -= 360;
        }
    }

    /**
     * Перезапускает метрономинг с новым люфтом, дождавшись нужного направления качания.
     */
    public final void processReaccenting() {
        // Unlocked check, so passes with no pending accent change skip the lock.
        if (reaccentingPhase.get() != ReaccentingPhase.NONE) {
            lock.lock();
            try {
                if (isInState(Pendulumable.State.WORKING)) {
                    final PendulumWorking pendulum =
                            (PendulumWorking) states.get(Pendulumable.State.WORKING);
                    if (pendulum != null) {
                        // Direction of the current swing. The first pass after a request records
                        // which direction to wait for, so the restart happens only after the swing
                        // has reversed.
                        final boolean pendulumForward = pendulum.isForward();
                        if (reaccentingPhase.get() == ReaccentingPhase.CHANGE_REQUEST) {
                            if (pendulumForward) {
                                reaccentingPhase.set(
                                        ReaccentingPhase.WAITING_FOR_COUNTERCLOCKWISE);
                            } else {
                                reaccentingPhase.set(
                                        ReaccentingPhase.WAITING_FOR_CLOCKWISE);
                            }
                        } else if ((reaccentingPhase.get() ==
                                ReaccentingPhase.WAITING_FOR_CLOCKWISE && pendulumForward)
                                || (reaccentingPhase.get() ==
                                ReaccentingPhase.WAITING_FOR_COUNTERCLOCKWISE && !pendulumForward)) {
                            // Reached once the swing runs opposite to the direction seen when the
                            // request was recorded: forward waits for not forward, and the other
                            // way round.
                            final float bobCurrentPosition = getAngle();
                            // The restart also waits until the bob is within ±0.78 of centre.
                            // Otherwise the phase stays set and the check repeats on later passes.
                            if (Math.abs(bobCurrentPosition) < 0.78f) {
                                final float frequency = getFrequency();
                                // A zero frequency also leaves the phase pending for a later pass.
                                if (frequency != 0) {
                                    final long halfPeriodNanos = PendulumWorking
                                            .calcSwingNanos(
                                                    bobCurrentPosition,
                                                    frequency);
                                    final long periodNanos = PendulumWorking
                                            .calcPeriodNanos(
                                                    frequency);
                                    final int beats = accenter.getBeats();
                                    // Started on a new thread because this code still holds lock,
                                    // so the callback does not run inside the physics loop. The
                                    // working state object serves as the before-sound listener.
                                    startMetronomingInThread(
                                            halfPeriodNanos,
                                            periodNanos,
                                            accenter.getAccent(),
                                            beats,
                                            pendulum);
                                    reaccentingPhase.set(
                                            ReaccentingPhase.NONE);
                                }
                            }
                        }
                    }
                } else {
                    // Outside WORKING a pending request is dropped. The new accent was already
                    // stored in accenter by setAccenter.
                    reaccentingPhase.set(ReaccentingPhase.NONE);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    public final void stepPendulum() {
        if (lastNanoTime >= 0) {
            lock.lock();
            try {
                float frameSeconds;
                final long timeNanos = System.nanoTime();
                final long deltaTimeNanos = timeNanos - lastNanoTime;
                // Nanoseconds to seconds, capped at 0.03 s so a stalled thread produces one
                // bounded step. For example, a 100 ms gap still advances the physics by only 0.03
                // s.
                frameSeconds = deltaTimeNanos / 1000000000f;
                if (frameSeconds > 0.03f) {
                    frameSeconds = 0.03f;
                }
                // update runs under lock, which is why the context methods it calls do not lock
                // again.
                pendulum.update(frameSeconds);
                // timeNanos was read before update, so update's own duration counts toward the
                // next delta.
                lastNanoTime = timeNanos;
            } finally {
                lock.unlock();
            }

        } else {
            lastNanoTime = System.nanoTime();
        }
    }

    public final void setSpeed(final float speed) {
        // While the catcher reports a crossing, speed is frozen, as are angle and acceleration.
        if (catcher.hasCrossed()) {
            return;
        }
        // A sign change, or a zero old or new speed, resets acceleration. For example, going from
        // 0.5 to −0.2 gives a product of −0.1, so acceleration becomes 0.
        if (this.speed * speed <= 0) {
            acceleration = 0;
        }
        this.speed = speed;
    }

    public final float getAcceleration() {
        return acceleration;
    }

    public final void setAcceleration(final float acceleration) {
        if (catcher.hasCrossed()) {
            return;
        }
        this.acceleration = acceleration;
    }

    /**
     * Устанавливает угол с ограничением по максимальному отклонению и с учётом ловителя.
     * Если setCurrent ложно, реальная фаза тоже обновляется.
     */
    public final void setAngle(final float angle,
                               final boolean setCurrent) {
        // Frozen once the catch position has been crossed, until consumeCatch or
        // removePendulumCatcher clears the catcher.
        if (catcher.hasCrossed()) {
            return;
        }
        final float oldAngle = this.angle;
        this.angle = angle;
        // Hitting either bound stops the bob: speed and acceleration are zeroed.
        if (this.angle > maxAngle) {
            this.angle = maxAngle;
            speed = 0;
            acceleration = 0;
        } else if (this.angle < -maxAngle) {
            this.angle = -maxAngle;
            speed = 0;
            acceleration = 0;
        }
        // Outside WORKING, moving outward through |angle| = 1 counts as one tick, followed by an
        // accenter reset. For example, going from 0.98 to 1.01 while FLYING or HOOKED does this.
        if (!isInState(Pendulumable.State.WORKING) && (Math.abs(oldAngle) < 1)
                && (Math.abs(this.angle) >= 1)) {
            tickAccenter();
            accenter.reset();
        }
        // Compares with the previous angle, so a crossing between frames is caught. On the first
        // crossing the bob snaps to the catch position and stops.
        catcher.checkCrossing(this.angle, oldAngle);
        if (catcher.hasCrossed()) {
            this.angle = catcher.getCatchPosition();
            speed = 0;
            acceleration = 0;
        }
        if (!setCurrent) {
            phaseReal = this.angle;
        }
    }

    /**
     * Sets up the new state without disposing the old one; used by justSetQuite.
     */
    public final void assignState(final Pendulumable.State state) {
        pendulum = states.get(state);
        if (pendulum != null) {
            pendulum.setup();
        }
    }

    public final void changeState(final Pendulumable.State state) {
        if (pendulum != null) {
            pendulum.dispose();
        }
        // The old state is disposed first. pendulum is reassigned before setup so that calls made
        // during setup, such as setAngle reaching isInState, see the incoming state.
        pendulum = states.get(state);
        if (pendulum != null) {
            pendulum.setup();
        }
    }

    public final void stepAngle(final float frameSeconds) {
        // Moves the angle toward zero at the constant rate omega, with no physics, and stops at
        // exactly zero instead of overshooting. Example: angle 0.05, omega 2 and a 0.03 s frame
        // give −0.01; the signs differ, so 0 is used.
        float newAngle = angle > 0
                ? angle - omega * frameSeconds
                : angle + omega * frameSeconds;
        if (angle * newAngle < 0) {
            newAngle = 0;
        }
        setAngle(newAngle, false);
    }

    public final float getAngle() {
        return angle;
    }

    public final boolean isInState(final Pendulumable.State state) {
        // Compares the current state's reported state, so pendulum must be set.
        return pendulum.getState() == state;
    }

    public final void tickAccenter() {
        // Each tick, whether it comes from beforeMetronomeSound or from setAngle, also advances
        // the key.
        advanceKeyTurn();
        accenter.tick();
    }

    public final void startMetronomingInThread(final long halfPeriodNanos,
                                               final long periodNanos,
                                               final int bobAccent,
                                               final int beats,
                                               final BeforeMetronomeSoundListener tickNanosListener) {
        // A fresh thread per call, so the callback runs off the caller's thread and outside any
        // lock the caller holds.
        new Thread() {
            @Override
            public void run() {
                callback.startMetronoming(
                        halfPeriodNanos,
                        periodNanos,
                        bobAccent,
                        beats,
                        tickNanosListener);
            }
        }.start();
    }

    /**
     * Phases of an accent change, stepped through by processReaccenting.
     */
    public enum ReaccentingPhase {
        NONE,
        CHANGE_REQUEST,
        WAITING_FOR_CLOCKWISE,
        WAITING_FOR_COUNTERCLOCKWISE
    }

    /**
     * Operations the pendulum states use to read and change the mechanics; implemented by the
     * context field.
     */
    public interface PendulumContext {
        void setAcceleration(final float acceleration);

        void setAngle(final float angle);

        void startMetronoming(final long halfPeriodNanos,
                              final long periodNanos,
                              final BeforeMetronomeSoundListener tickNanosListener);

        void beforeMetronomeSound();

        void changeState(final Pendulumable.State state);

        boolean isInclined();

        boolean isSpeedNearZero();

        void stepAngle(final float frameSeconds);

        void setSpeed(final float speed);

        boolean consumeCatch();

        boolean isAngleNearZero();

        float getGravityTorque();

        float getFrequency();

        float getAcceleration();

        float getAngle();

        float getSpeed();

        void stopMetronoming();
    }
}
