/*
 * Held state: while measuring, speed and acceleration are derived from successive angle samples in
 * a Speedometer. After unhook, the next update releases the pendulum into WORKING, QUITE or FLYING
 * depending on speed and angle.
 */
package com.callania.metronomewifi.metronome.mechanics;

public class PendulumHooked implements Pendulumable {
    public final MetronomeMechanics.PendulumContext context;
    public final Speedometer speedometer;
    public volatile boolean measuring;

    public PendulumHooked(final MetronomeMechanics.PendulumContext context) {
        this.context = context;
        speedometer = new Speedometer();
        speedometer.setPeriod(0.05f);
    }

    @Override
    public State getState() {
        return State.HOOKED;
    }

    @Override
    public void setup() {
        context.setSpeed(0);
        context.setAcceleration(0);
        speedometer.reset();
        // Seeds the speedometer with the current angle at zero elapsed time. measuring is
        // re-enabled each time the state is entered.
        speedometer.addMeasurement(context.getAngle(), 0);
        measuring = true;
    }

    @Override
    public void update(final float frameSeconds) {
        if (measuring) {
            speedometer.addMeasurement(context.getAngle(), frameSeconds);
            final float oldSpeed = context.getSpeed();
            // Speed is clamped to ±1.66·frequency, for example ±3.32 when frequency is 2.
            final float maxSpeed = 1.66f * context.getFrequency();
            float speed = speedometer.calcSpeed();
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
            if (speed < -maxSpeed) {
                speed = -maxSpeed;
            }
            // A zero frame time or a zero speed yields zero acceleration, which avoids dividing by
            // a zero frame.
            final float acceleration = (frameSeconds != 0) && (speed != 0) ?
                    (speed - oldSpeed) / frameSeconds : 0;
            context.setSpeed(speed);
            context.setAcceleration(acceleration);
        } else {
            // On release, a stop at |angle| ≥ 1 starts WORKING and a stop near zero rests in
            // QUITE. Anything else flies.
            if (context.isSpeedNearZero()) {
                if (Math.abs(context.getAngle()) >= 1) {
                    context.changeState(State.WORKING);
                } else if (context.isAngleNearZero()) {
                    context.changeState(State.QUITE);
                } else {
                    context.changeState(State.FLYING);
                }
            } else {
                context.changeState(State.FLYING);
            }
        }
    }

    @Override
    public void hook() {
        // не актуально
    }

    @Override
    public void unhook() {
        measuring = false;
    }

    @Override
    public void dispose() {
        // не актуально
    }
}
