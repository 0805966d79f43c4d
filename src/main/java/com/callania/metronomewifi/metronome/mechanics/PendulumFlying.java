/*
 * Free-swing state: each update adds gravity and the stored acceleration to the speed, then
 * applies angle-dependent damping. It moves to HOOKED when a catch is consumed, to WORKING when
 * the swing turns at |angle| ≥ 1, and to QUITE once it settles near zero.
 */
package com.callania.metronomewifi.metronome.mechanics;

public class PendulumFlying implements Pendulumable {
    public final MetronomeMechanics.PendulumContext context;

    public PendulumFlying(final MetronomeMechanics.PendulumContext context) {
        this.context = context;
    }

    @Override
    public State getState() {
        return State.FLYING;
    }

    @Override
    public void setup() {
        // Only an inclined pendulum starts flying from rest.
        if (context.isInclined()) {
            context.setSpeed(0);
            context.setAcceleration(0);
        }
    }

    @Override
    public void update(final float frameSeconds) {
        if (context.consumeCatch()) {
            context.changeState(State.HOOKED);
        } else {
            final float angle = context.getAngle();
            final float tau = context.getGravityTorque();
            final float acceleration = context.getAcceleration();
            final float oldSpeed = context.getSpeed();
            float newSpeed = oldSpeed + (tau + acceleration) * frameSeconds;
            // Damping is skipped while the current speed is near zero, so a swing can start from
            // rest.
            if (!context.isSpeedNearZero()) {
                newSpeed = computeFlightSpeed(angle, newSpeed, frameSeconds);
            }
            final float newAngle = angle + newSpeed * frameSeconds;
            // A reversal or stop at or beyond |angle| = 1 hands the swing to WORKING.
            if ((oldSpeed * newSpeed <= 0)
                    && ((Math.abs(newAngle) >= 1) || (Math.abs(angle) >= 1))) {
                context.setAngle(newAngle);
                context.changeState(State.WORKING);
            } else if (Math.abs(newSpeed) < context.getFrequency()) {
                if (context.isAngleNearZero()) {
                    context.changeState(State.QUITE);
                } else {
                    context.stepAngle(frameSeconds);
                    if (context.isAngleNearZero()) {
                        context.changeState(State.QUITE);
                    }
                }
            } else {
                context.setSpeed(newSpeed);
                context.setAngle(newAngle);
            }
        }
    }

    @Override
    public void hook() {
        context.changeState(State.HOOKED);
    }

    @Override
    public void unhook() {
        // не актуально
    }

    @Override
    public void dispose() {
        // не актуально
    }

    /**
     * Гасит скорость с коэффициентом трения, зависящим от отклонения маятника.
     */
    public final float computeFlightSpeed(final float angle,
                                          final float speed,
                                          final float deltaTime) {
        final float speedSquare = speed * speed;
        final float deltaS = speed * deltaTime;
        float L;
        if (Math.abs(angle) > 1) {
            L = 1;
        } else {
            L = Math.abs(angle);
        }
        // k runs from 0.33 at centre to 0.55 at |angle| ≥ 1. Example: speed 2, dt 0.015 and angle
        // 0.5 give k = 0.44 and 4 − 0.0132 = 3.9868, so the result is ≈ 1.9967.
        final float k = 0.55f * L + (1 - L) * 0.33f;
        final float rightSquare = speedSquare - Math.abs(k * deltaS);
        // If the loss exceeds v², the speed drops to 0.
        if (rightSquare <= 0) {
            return 0;
        } else {
            final boolean negative = speed < 0;
            final float s = (float) Math.sqrt(rightSquare);
            return negative ? -s : s;
        }
    }
}
