/*
 * Rest state: setup zeroes angle, speed and acceleration through the context, update does nothing,
 * and hook moves to HOOKED.
 */
package com.callania.metronomewifi.metronome.mechanics;

public class PendulumQuite implements Pendulumable {
    public final MetronomeMechanics.PendulumContext context;

    public PendulumQuite(final MetronomeMechanics.PendulumContext context) {
        this.context = context;
    }

    @Override
    public State getState() {
        return State.QUITE;
    }

    @Override
    public void update(float frameSeconds) {
    }

    @Override
    public void setup() {
        // Goes through setAngle, so a crossed catcher leaves the angle unchanged.
        context.setAngle(0);
        context.setSpeed(0);
        context.setAcceleration(0);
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
}
