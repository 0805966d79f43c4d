package unnamed;

import com.callania.metronomewifi.metronome.mechanics.Callback;

/**
 * Counts the beats of a bar and sounds each one: the bell on the first beat of the bar, a tick on
 * the others. The beat index follows the tape that Recorder.record writes from the same accent and
 * beat, so a metronome started with {@link #getBeats()} stays in step with this counter.
 */
public class Accenter
{
    public final Callback callback;

    /**
     * Beats per bar; 0 means no bell.
     */
    public int accent;

    /**
     * Index of the last sounded beat within the bar; 0 is the bell.
     */
    public int beats;

    public Accenter(Callback callback)
    {
        this.callback = callback;
        accent = 0;
        beats = 0;
    }

    public int getAccent()
    {
        return accent;
    }

    /**
     * The beat index is kept. If it is beyond the new bar, the next beat is the bell, as on the
     * tape recorded with the same values.
     */
    public void setAccent(int accent)
    {
        this.accent = accent;
    }

    public int getBeats()
    {
        return beats;
    }

    /**
     * Advances to the next beat and sounds it. Example: with accent 3 the beats go 1, 2, 0 (bell),
     * 1, 2, 0 (bell).
     */
    public void tick()
    {
        if (accent > 0)
        {
            beats++;
            if (beats >= accent)
            {
                beats = 0;
            }
        }
        else
        {
            beats = 0;
        }
        if (accent > 0 && beats == 0)
        {
            callback.bell();
        }
        else
        {
            callback.tick();
        }
    }

    /**
     * Makes the last sounded beat the first of a bar.
     */
    public void reset()
    {
        beats = 0;
    }
}
