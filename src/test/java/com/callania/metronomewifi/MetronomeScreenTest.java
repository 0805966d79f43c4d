package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.callania.metronomewifi.manipulations.Positioner;
import com.callania.metronomewifi.metronome.MetronomeDashboard.Marking;
import com.callania.metronomewifi.metronome.MetronomeSkin;
import com.callania.metronomewifi.metronome.ScreenMetronome;
import com.callania.metronomewifi.play.ShadowNativePlayer;
import com.callania.metronomewifi.play.Tape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

import unnamed.AudioLatencyInfo;
import unnamed.BobPositionValidator;
import unnamed.PhaseMapper;
import unnamed.StrikeDetector;
import unnamed.TempoBobController;
import unnamed.TickSampleSet;

/**
 * The metronome screen as the app opens it, operated by touches on its GL surface: they reach the
 * screen's touch handler on the GL thread. The touch points come from the projection of the named
 * parts that the screen and the skin use; the waits are real time, as the GL thread, the pendulum's
 * physics and the players run on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MetronomeScreenTest {
    private MetronomeGLFragment gl;
    private ScreenMetronome screen;
    private MetronomeSkin skin;
    private BobPositionValidator validator;
    private final StrikeDetector locator = new StrikeDetector();
    private long downTime;

    @Test
    public void pendulumPushedOrWoundTicksAtTheBobsTempoWithTheAccentersBellUntilCaught() {
        openMetronome();
        App app = AppStarter.app();
        DJ dj = app.getDj();
        float bobShift = (TempoBobController.tempoToBobRelation(184) - TempoBobController.tempoToBobRelation(120))
                * TempoBobController.relationToBobHeight(1);
        drag(bob(), 0, bobShift);
        assertEquals(184, skin.mechanics.getTempo(), 0);
        // Accent 3 is the middle of the accenter's five positions, 10 units along its 20.
        drag(accenter(), 10.5f, 0);
        assertEquals(3, skin.mechanics.getAccent());
        MetronomeDescription stored = new MetronomeDescription(app);
        assertEquals(184, stored.getTempo(), 0);
        assertEquals(3, stored.getAccent());

        swing(pendulumTop(), 1.2f, true);
        AppStarter.idleUntil(() -> dj.musicCenter.getCurrentSource() == MusicCenter.SoundSource.PLAYER_M,
                5_000, "the wound metronome to play");
        Tape tape = new Tape();
        tape.copy(dj.musicCenter.mechanicalPlayer.tape);
        tape.start(-1);
        for (int beat = 0; beat < 6; beat++, tape.nextTick()) {
            assertEquals(60e9 / 184, tape.getTickDuration(), 1e3);
            assertEquals(beat % 3 == 2, tape.isTickAccented());
        }
        // Each beat turns the key a step; six beats take six beats' time.
        float step = 0.7f;
        float key = skin.mechanics.getKeyTurnAngle();
        AppStarter.idleUntil(() -> skin.mechanics.getKeyTurnAngle() > key + step / 2, 20_000, "a beat");
        long start = System.nanoTime();
        AppStarter.idleUntil(() -> skin.mechanics.getKeyTurnAngle() > key + 6.5f * step, 40_000, "six beats");
        assertEquals(6 * 60_000 / 184, (System.nanoTime() - start) / 1_000_000, 6 * 60_000 / 184 / 4);
        TickSampleSet sounds = new TickSampleSet(app, new AudioLatencyInfo(app, new com.callania.metronomewifi.log.Logger()));
        byte[] last = ((ShadowNativePlayer) Shadow.extract(dj.musicCenter.nativePlayer)).getLastSound();
        assertTrue(Arrays.equals(sounds.mechanicalShortBell, last) || Arrays.equals(sounds.mechanicalLongBell, last));

        catchPendulum();
        AppStarter.idleUntil(() -> dj.musicCenter.getCurrentSource() == MusicCenter.SoundSource.NONE,
                5_000, "the caught metronome to stop");

        swing(pendulumTop(), 0.9f, false);
        AppStarter.idleUntil(() -> dj.musicCenter.getCurrentSource() == MusicCenter.SoundSource.PLAYER_M,
                5_000, "the pushed metronome to play");
        catchPendulum();
    }

    @Test
    public void dashboardButtonsInclineThePendulumAndChooseWhatSlidesDo() {
        openMetronome();
        Positioner positioner = screen.positioner;

        tap(button(Marking.Button.INCLINE_PENDULUM));
        assertTrue(skin.isPendulumInclined());
        assertTrue(new MetronomeDescription(AppStarter.app()).isPendulumInclined());
        tap(button(Marking.Button.DECLINE_PENDULUM));
        assertFalse(skin.isPendulumInclined());

        tap(button(Marking.Button.MOVE_HORIZONTAL));
        tap(button(Marking.Button.MOVE_VERTICAL));
        float turn = positioner.getTurnAngle();
        float incline = positioner.getInclineAngle();
        slide();
        assertNotEquals(0, positioner.getPositionX(), 0);
        assertNotEquals(0, positioner.getPositionY(), 0);
        assertEquals(turn, positioner.getTurnAngle(), 0);
        assertEquals(incline, positioner.getInclineAngle(), 0);

        tap(button(Marking.Button.TURN));
        tap(button(Marking.Button.INCLINE));
        float x = positioner.getPositionX();
        float y = positioner.getPositionY();
        slide();
        assertNotEquals(turn, positioner.getTurnAngle(), 0);
        assertNotEquals(incline, positioner.getInclineAngle(), 0);
        assertEquals(x, positioner.getPositionX(), 0);
        assertEquals(y, positioner.getPositionY(), 0);
        MetronomeLookDescription look = new MetronomeLookDescription(AppStarter.app());
        assertEquals(positioner.getTurnAngle(), look.getTurnAngle(), 0);
        assertEquals(Positioner.HorizontalSlideAction.TURN, look.getHorizontalSlideAction());
    }

    private void openMetronome() {
        MainActivity main = AppStarter.startMain().get();
        Fragment metronome = AppStarter.screen(main);
        gl = (MetronomeGLFragment) metronome.getChildFragmentManager().findFragmentById(R.id.content_child_frame);
        AppStarter.idleUntil(() -> gl.getCurrentScreen() instanceof ScreenMetronome
                && ((ScreenMetronome) gl.getCurrentScreen()).setupNotified, 5_000, "the metronome's first frame");
        screen = (ScreenMetronome) gl.getCurrentScreen();
        skin = screen.skin;
        validator = new BobPositionValidator(skin.callback);
        AppStarter.awaitFrames(gl, 2);
    }

    private void touch(int action, float[] point) {
        dispatch(action, point);
        AppStarter.awaitFrames(gl, 2);
    }

    private void dispatch(int action, float[] point) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, point[0], point[1], 0);
        gl.glSurfaceView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float[] point) {
        touch(MotionEvent.ACTION_DOWN, point);
        touch(MotionEvent.ACTION_UP, point);
    }

    /** A diagonal slide over the empty left of the surface. */
    private void slide() {
        float h = gl.glSurfaceView.getHeight();
        touch(MotionEvent.ACTION_DOWN, new float[] {10, h / 2});
        touch(MotionEvent.ACTION_MOVE, new float[] {40, h / 2 + 30});
        touch(MotionEvent.ACTION_UP, new float[] {40, h / 2 + 30});
    }

    private float[] button(Marking.Button button) {
        Marking marking = screen.dashboard.getMarking(gl.getDisplay(), gl.glSurfaceView.getWidth(),
                gl.glSurfaceView.getHeight());
        return new float[] {gl.glSurfaceView.getWidth() / 2f + marking.getX(button),
                gl.glSurfaceView.getHeight() / 2f - marking.getY(button)};
    }

    /** Surface point of a point of the pendulum's plane, in the space of the given matrix. */
    private float[] project(float[] matrix, float x, float y) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, matrix, 0, new float[] {x, y, PhaseMapper.PIVOT_Z, 1}, 0);
        return new float[] {(out[0] / out[3] + 1) / 2 * gl.glSurfaceView.getWidth(),
                (1 - out[1] / out[3]) / 2 * gl.glSurfaceView.getHeight()};
    }

    /** Body-space point on the pendulum's plane under a surface point. */
    private float[] locate(float[] point) {
        locator.prepare(screen.modelViewProjection);
        float[] out = new float[2];
        locator.locate(2 * point[0] / gl.glSurfaceView.getWidth() - 1,
                1 - 2 * point[1] / gl.glSurfaceView.getHeight(), out);
        return out;
    }

    /** Surface point of the part the validator last tested, at the given shares of its bounds. */
    private float[] part(float shareX, float shareY) {
        float[] b = validator.bounds;
        return project(validator.partMatrix, b[0] + shareX * (b[2] - b[0]), b[1] + shareY * (b[3] - b[1]));
    }

    private float[] bob() {
        validator.isBobReached(0, 0, skin.getPendulumSlopeAngle(), 0, skin.getBobDeltaY(), screen.modelViewProjection);
        return part(0.5f, 0.5f);
    }

    private float[] accenter() {
        validator.isAccenterReached(0, 0, skin.getAccenterDeltaX(), 1, screen.modelViewProjection);
        return part(0.5f, 0.5f);
    }

    /** The pendulum's rod between the bob and its top. */
    private float[] pendulumTop() {
        validator.isPendulumReached(0, 0, skin.getPendulumSlopeAngle(), 0, 1, screen.modelViewProjection);
        return part(0.5f, 0.9f);
    }

    /** Drags from a surface point by the given shift on the pendulum's plane, in steps. */
    private void drag(float[] from, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, from);
        float[] start = locate(from);
        float[] point = from;
        for (int i = 1; i <= 4; i++) {
            point = project(screen.modelViewProjection, start[0] + dx * i / 4, start[1] + dy * i / 4);
            touch(MotionEvent.ACTION_MOVE, point);
        }
        touch(MotionEvent.ACTION_UP, point);
    }

    /**
     * Takes the pendulum at a point and turns it about its pivot to the given phase; winding holds
     * it there before letting go, pushing lets go while it moves.
     */
    private void swing(float[] from, float phase, boolean wind) {
        touch(MotionEvent.ACTION_DOWN, from);
        float[] start = locate(from);
        float dx = start[0] - PhaseMapper.PIVOT_X;
        float dy = start[1] - PhaseMapper.PIVOT_Y;
        double radius = Math.hypot(dx, dy);
        double a0 = Math.atan2(dx, dy);
        double a1 = Math.toRadians(phase * PhaseMapper.getRelationDenominator());
        float[] point = from;
        int steps = wind ? 6 : 3;
        for (int i = 1; i <= steps; i++) {
            double a = a0 + (a1 - a0) * i / steps;
            point = project(screen.modelViewProjection, PhaseMapper.PIVOT_X + (float) (radius * Math.sin(a)),
                    PhaseMapper.PIVOT_Y + (float) (radius * Math.cos(a)));
            if (wind) {
                touch(MotionEvent.ACTION_MOVE, point);
            } else {
                // A flick: the pendulum's speed is measured over its last few hundredths of a second.
                dispatch(MotionEvent.ACTION_MOVE, point);
                AppStarter.sleep(10);
            }
        }
        if (wind) {
            AppStarter.awaitFrames(gl, 8);
        }
        touch(MotionEvent.ACTION_UP, point);
    }

    /** Holds a finger where the swinging pendulum passes until it is caught, then lets go. */
    private void catchPendulum() {
        float[] point = project(screen.modelViewProjection, PhaseMapper.PIVOT_X, PhaseMapper.PIVOT_Y + 100);
        touch(MotionEvent.ACTION_DOWN, point);
        AppStarter.idleUntil(() -> !skin.mechanics.isWorking(), 10_000, "the pendulum to be caught");
        touch(MotionEvent.ACTION_UP, point);
    }
}
