package com.callania.metronomewifi.play;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.evnoza.arnold.framework.utils.Pool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A player tape.
 */
public class Tape {
    /**
     * No playing number.
     */
    public static final int NO_NUMBER = -1;

    public static final int TICKS_POOL_MAX_SIZE = 4096;
    public static final int OPENERS_POOL_MAX_SIZE = 512;
    public static final int REPEATERS_POOL_MAX_SIZE = 512;
    public static final int COUNTERS_POOL_MAX_SIZE = 512;
    public static final int PLAYING_NUMBERS_POOL_MAX_SIZE = 512;

    public final List<Record> records_;
    public final Stack<Repeater> repeaters_;
    public final Stack<Counter> counters_;
    public final SparseArray<AtomicInteger> playingNumbers_;
    public final Pool<Tick> ticksPool_;
    public final Pool<Opener> openersPool_;
    public final Pool<Repeater> repeatersPool_;
    public final Pool<Counter> countersPool_;
    public final Pool<AtomicInteger> playingNumbersPool_;
    public int currentRecordIndex_;
    public boolean finished_;
    public OnPlayingNumbersChangeListener onPlayingNumbersChangeListener_;
    public boolean playingNumbersChangeFixed_;

    /**
     * Constructs empty tape in forward state.
     */
    public Tape() {
        this.records_ = new ArrayList<Record>();
        this.repeaters_ = new Stack<Repeater>();
        this.counters_ = new Stack<Counter>();
        this.playingNumbers_ = new SparseArray<AtomicInteger>();
        this.ticksPool_ = createTicksPool();
        this.openersPool_ = createOpenersPool();
        this.repeatersPool_ = createRepeatersPool();
        this.countersPool_ = createCountersPool();
        this.playingNumbersPool_ = createPlayingNumbersPool();
        forward();
    }

    /**
     * Adds tick to the end of tape.
     *
     * @param duration    tick duration.
     * @param accented    <tt>true</tt> if tick accented, and <tt>false</tt> otherwise.
     * @param fake        <tt>true</tt> if tick is fake, and <tt>false</tt> otherwise.
     * @param intervalId  interval identifier of tick. If tick not related with any interval,
     *                    it must be equal to {@link #NO_NUMBER}.
     */
    public void addTick(long duration, boolean accented, boolean fake, int intervalId) {
        Tick tick = ticksPool_.newObject();
        tick.duration = duration;
        tick.accented = accented;
        tick.fake = fake;
        tick.elementId = intervalId;
        records_.add(tick);
        forward();
    }

    /**
     * Clears the tape.
     */
    public void clear() {
        clearRecords();
        clearRepeaters();
        clearCounters();
        clearPlayingNumbers();
        forward();
    }

    /**
     * Closes the loop at the end of tape.
     */
    public void closeLoop() {
        // Does nothing if no loop is open. Otherwise it closes the most recently opened loop.
        if (!repeaters_.empty()) {
            Repeater repeater = repeaters_.pop();
            records_.add(repeater);
            forward();
        }
    }

    /**
     * Copies the specified tape.
     *
     * @param source  tape to copy.
     */
    public void copy(Tape source) {
        clearRecords();
        clearRepeaters();
        clearCounters();
        clearPlayingNumbers();

        // Each record gets a new pooled object, so the two tapes share no records. The copy's
        // repeaters get their own ids.
        for (Record record : source.records_) {
            if (record instanceof Tick) {
                Tick srcTick = (Tick) record;
                Tick tick = ticksPool_.newObject();
                tick.duration = srcTick.duration;
                tick.accented = srcTick.accented;
                tick.fake = srcTick.fake;
                tick.elementId = srcTick.elementId;
                records_.add(tick);
            } else if (record instanceof Opener) {
                Opener srcOpener = (Opener) record;
                Opener opener = openersPool_.newObject();
                opener.infinite = srcOpener.infinite;
                opener.countable = srcOpener.countable;
                opener.elementId = srcOpener.elementId;
                records_.add(opener);
            } else if (record instanceof Repeater) {
                Repeater srcRepeater = (Repeater) record;
                Repeater repeater = repeatersPool_.newObject();
                repeater.openerIndex = srcRepeater.openerIndex;
                repeater.infinite = srcRepeater.infinite;
                repeater.repeatsCount = srcRepeater.repeatsCount;
                repeater.elementId = srcRepeater.elementId;
                records_.add(repeater);
            }
        }

        forward();
    }

    /**
     * Gets playing number of interval with specified identifier on the tape.
     *
     * @param intervalId  interval identifier.
     * @return playing number, or -1 if the interval is not playing.
     */
    public int getPlayingNumber(int intervalId) {
        AtomicInteger playingCounter = playingNumbers_.get(intervalId);

        if (playingCounter != null) {
            return playingCounter.get();
        } else {
            return -1;
        }
    }

    /**
     * Gets duration of current tick.
     *
     * @return tick duration.
     */
    public long getTickDuration() {
        return getTick().duration;
    }

    /**
     * Gets interval identifier related with current tick.
     *
     * @return identifier of interval that current tick is related with.
     */
    public int getTickElementId() {
        return getTick().elementId;
    }

    /**
     * Gets state of tape.
     *
     * @return <tt>true</tt> if tape is finished, and <tt>false</tt> otherwise.
     */
    public boolean isFinished() {
        return finished_;
    }

    /**
     * Probes if current tick is accented.
     *
     * @return <tt>true</tt> if tick accented, and <tt>false</tt> otherwise.
     */
    public boolean isTickAccented() {
        return getTick().accented;
    }

    /**
     * Probes if current tick is fake.
     *
     * @return <tt>true</tt> if tick is fake, and <tt>false</tt> otherwise.
     */
    public boolean isTickFake() {
        return getTick().fake;
    }

    /**
     * Loads tape records from specified input stream.
     *
     * @param istream  input stream.
     * @throws IOException on I/O error.
     */
    public void load(DataInputStream istream) throws IOException {
        clearRecords();
        clearRepeaters();
        clearCounters();
        clearPlayingNumbers();

        // Format: a record count, then for each record its elementId, its type tag as modified
        // UTF, and the fields of that type. The order must match save().
        int numRecords = istream.readInt();

        for (int i = 0; i < numRecords; ++i) {
            int elementId = istream.readInt();
            String tagStr = istream.readUTF();
            RecordType recordType = null;
            boolean recordTypeDefined = true;

            try {
                recordType = RecordType.valueOf(tagStr);
            } catch (NullPointerException npe) {
                recordTypeDefined = false;
            } catch (IllegalArgumentException iae) {
                recordTypeDefined = false;
            }

            // A record with UNKNOWN or an unrecognised tag is dropped, and no further fields are
            // read for it.
            if (recordTypeDefined) {
                switch (recordType) {
                    case TICK: {
                        Tick tick = ticksPool_.newObject();
                        tick.duration = istream.readLong();
                        tick.accented = istream.readBoolean();
                        tick.fake = istream.readBoolean();
                        tick.elementId = elementId;
                        records_.add(tick);
                        break;
                    }
                    case OPENER: {
                        Opener opener = openersPool_.newObject();
                        opener.infinite = istream.readBoolean();
                        opener.countable = istream.readBoolean();
                        opener.elementId = elementId;
                        records_.add(opener);
                        break;
                    }
                    case REPEATER: {
                        Repeater repeater = repeatersPool_.newObject();
                        repeater.openerIndex = istream.readInt();
                        repeater.infinite = istream.readBoolean();
                        repeater.repeatsCount = istream.readInt();
                        repeater.elementId = elementId;
                        records_.add(repeater);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        forward();
    }

    /**
     * Moves tape to the next tick.
     */
    public void nextTick() {
        // Play mode: loops met from here on use their real repeat counts.
        incrementCurrentRecordIndex();
        ensureTick(false);
        invalidatePlayingNumbers();
    }

    /**
     * Opens loop at the end of tape.
     *
     * @param infinite    <tt>true</tt> if loop is indefinite, and <tt>false</tt> otherwise.
     * @param countable   <tt>true</tt> if this interval is counted in playing numbers
     *                    throughout a repetition of tape,
     *                    and <tt>false</tt> if it is counted only in single loop.
     * @param repeats     count of repeats. Ignored if <tt>infinite == true</tt>.
     * @param intervalId  identifier of interval that this loop is related with.
     */
    public void openLoop(boolean infinite, boolean countable, int repeats, int intervalId) {
        Repeater repeater = repeatersPool_.newObject();
        // forward() keeps the index at records_.size(), so this is the index that the opener added
        // below receives.
        repeater.openerIndex = currentRecordIndex_;
        repeater.infinite = infinite;
        // Stored as one less than the repeats, because the first pass through the body is not a
        // repeat.
        repeater.repeatsCount = repeats - 1;
        repeater.elementId = intervalId;
        // The repeater stays off the tape until closeLoop pops it, so loops nest in LIFO order. A
        // loop that is opened but never closed is not in records_, so save and copy do not include
        // it.
        repeaters_.push(repeater);

        Opener opener = openersPool_.newObject();
        opener.infinite = infinite;
        opener.countable = countable;
        opener.elementId = intervalId;
        records_.add(opener);

        forward();
    }

    /**
     * Saves tape records into specified output stream.
     *
     * @param ostream  output stream.
     * @throws IOException on I/O error.
     */
    public void save(DataOutputStream ostream) throws IOException {
        // The write order must match the read order in load(). Repeaters store openerIndex as a
        // position in records_, so the record order must be kept.
        ostream.writeInt(records_.size());

        for (Record record : records_) {
            ostream.writeInt(record.elementId);

            if (record instanceof Tick) {
                Tick tick = (Tick) record;
                ostream.writeUTF(RecordType.TICK.toString());
                ostream.writeLong(tick.duration);
                ostream.writeBoolean(tick.accented);
                ostream.writeBoolean(tick.fake);
            } else if (record instanceof Opener) {
                Opener opener = (Opener) record;
                ostream.writeUTF(RecordType.OPENER.toString());
                ostream.writeBoolean(opener.infinite);
                ostream.writeBoolean(opener.countable);
            } else if (record instanceof Repeater) {
                Repeater repeater = (Repeater) record;
                ostream.writeUTF(RecordType.REPEATER.toString());
                ostream.writeInt(repeater.openerIndex);
                ostream.writeBoolean(repeater.infinite);
                ostream.writeInt(repeater.repeatsCount);
            } else {
                // Only the tag is written here, and load() skips such a record.
                ostream.writeUTF(RecordType.UNKNOWN.toString());
            }
        }
    }

    /**
     * Sets change listener of playing numbers.
     * The listener is stored as strong reference
     * under a responsibility of caller side.
     *
     * @param listener  new change listener of playing numbers.
     */
    public void setOnPlayingNumbersChangeListener(
            OnPlayingNumbersChangeListener listener) {
        this.onPlayingNumbersChangeListener_ = listener;
    }

    /**
     * Skips specified change listener of playing numbers.
     *
     * @param listener  change listener of playing numbers to skip.
     */
    public void skipOnPlayingNumbersChangeListener(
            OnPlayingNumbersChangeListener listener) {
        // Clears the listener only if it is the same instance, so a caller cannot remove a
        // listener set later by someone else.
        if (listener == onPlayingNumbersChangeListener_) {
            onPlayingNumbersChangeListener_ = null;
        }
    }

    /**
     * Starts the tape from the first record of the element with the given identifier,
     * or from the beginning if it is equal to {@link #NO_NUMBER}.
     *
     * @param playingNumber  identifier of the element to start from.
     */
    public void start(int playingNumber) {
        // Counters and playing numbers are rebuilt by the scan from record 0, so any left from
        // earlier play must go first.
        clearCounters();
        clearPlayingNumbers();
        reel(playingNumber);
        // New counters use scan mode here, so an infinite loop met before the first tick cannot
        // hold the scan forever.
        ensureTick(true);
        makeCountersReal();
        invalidatePlayingNumbers();
    }

    /**
     * Returns a string representation of this tape.
     *
     * @return  string representation of the tape.
     */
    @Override
    public @NonNull String toString() {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("records count = ");
        sbuilder.append(records_.size());
        sbuilder.append("\n");

        for (int i = 0; i < records_.size(); ++i) {
            Record record = records_.get(i);
            sbuilder.append("----> record ");
            sbuilder.append(i);
            sbuilder.append("\n");
            sbuilder.append("element id = ");
            sbuilder.append(record.elementId);
            sbuilder.append("\n");

            if (record instanceof Tick) {
                Tick tick = (Tick) record;
                sbuilder.append("record type = ");
                sbuilder.append(RecordType.TICK.toString());
                sbuilder.append("\n");
                sbuilder.append("duration = ");
                sbuilder.append(tick.duration);
                sbuilder.append("\n");
                sbuilder.append("accented = ");
                sbuilder.append(tick.accented);
                sbuilder.append("\n");
                sbuilder.append("fake = ");
                sbuilder.append(tick.fake);
                sbuilder.append("\n");
            } else if (record instanceof Opener) {
                Opener opener = (Opener) record;
                sbuilder.append("record type = ");
                sbuilder.append(RecordType.OPENER.toString());
                sbuilder.append("\n");
                sbuilder.append("infinite = ");
                sbuilder.append(opener.infinite);
                sbuilder.append("\n");
                sbuilder.append("countable = ");
                sbuilder.append(opener.countable);
                sbuilder.append("\n");
            } else if (record instanceof Repeater) {
                Repeater repeater = (Repeater) record;
                sbuilder.append("record type = ");
                sbuilder.append(RecordType.REPEATER.toString());
                sbuilder.append("\n");
                sbuilder.append("opener index = ");
                sbuilder.append(repeater.openerIndex);
                sbuilder.append("\n");
                sbuilder.append("infinite = ");
                sbuilder.append(repeater.infinite);
                sbuilder.append("\n");
                sbuilder.append("repeats count = ");
                sbuilder.append(repeater.repeatsCount);
                sbuilder.append("\n");
            } else {
                sbuilder.append("record type = ");
                sbuilder.append(RecordType.UNKNOWN.toString());
                sbuilder.append("\n");
            }

            sbuilder.append("----> end record ");
            sbuilder.append(i);
            sbuilder.append("\n");
        }

        sbuilder.append("current record index = ");
        sbuilder.append(currentRecordIndex_);
        sbuilder.append("\n");

        return sbuilder.toString();
    }

    private void forward() {
        // Any edit of the records moves the position past the last record, so start() is needed
        // before the tape is played again. The state is renewed even when the index stays, as
        // it does when a tape at index 0 is left with no records.
        setCurrentRecordIndex(records_.size());
        invalidateState();
    }

    private void clearRecords() {
        for (Record record : records_) {
            if (record instanceof Tick) {
                Tick tick = (Tick) record;
                ticksPool_.free(tick);
            } else if (record instanceof Opener) {
                Opener opener = (Opener) record;
                openersPool_.free(opener);
            } else if (record instanceof Repeater) {
                Repeater repeater = (Repeater) record;
                repeatersPool_.free(repeater);
            }
        }

        records_.clear();
    }

    private void clearRepeaters() {
        for (Repeater repeater : repeaters_) {
            repeatersPool_.free(repeater);
        }

        repeaters_.clear();
    }

    private void clearCounters() {
        for (Counter counter : counters_) {
            countersPool_.free(counter);
        }

        counters_.clear();
    }

    private void clearPlayingNumbers() {
        for (int i = 0; i < playingNumbers_.size(); ++i) {
            int key = playingNumbers_.keyAt(i);
            AtomicInteger piNum = playingNumbers_.get(key);
            playingNumbersPool_.free(piNum);
        }

        playingNumbers_.clear();
        // Reset so that the next invalidatePlayingNumbers reports the cleared state.
        playingNumbersChangeFixed_ = false;
    }

    private Pool<Tick> createTicksPool() {
        Pool.PoolObjectFactory<Tick> factory = new Pool.PoolObjectFactory<Tick>() {
            @Override
            public Tick createObject() {
                return new Tick();
            }
        };
        Pool<Tick> pool = new Pool<>(factory, TICKS_POOL_MAX_SIZE);

        return pool;
    }

    private Pool<Opener> createOpenersPool() {
        Pool.PoolObjectFactory<Opener> factory = new Pool.PoolObjectFactory<Opener>() {
            @Override
            public Opener createObject() {
                return new Opener();
            }
        };
        Pool<Opener> pool = new Pool<>(factory, OPENERS_POOL_MAX_SIZE);

        return pool;
    }

    private Pool<Repeater> createRepeatersPool() {
        Pool.PoolObjectFactory<Repeater> factory = new Pool.PoolObjectFactory<Repeater>() {
            @Override
            public Repeater createObject() {
                return new Repeater();
            }
        };
        Pool<Repeater> pool = new Pool<>(factory, REPEATERS_POOL_MAX_SIZE);

        return pool;
    }

    private Pool<Counter> createCountersPool() {
        Pool.PoolObjectFactory<Counter> factory = new Pool.PoolObjectFactory<Counter>() {
            @Override
            public Counter createObject() {
                return new Counter();
            }
        };
        Pool<Counter> pool = new Pool<>(factory, COUNTERS_POOL_MAX_SIZE);

        return pool;
    }

    private Pool<AtomicInteger> createPlayingNumbersPool() {
        Pool.PoolObjectFactory<AtomicInteger> factory = new Pool.PoolObjectFactory<AtomicInteger>() {
            @Override
            public AtomicInteger createObject() {
                return new AtomicInteger(NO_NUMBER);
            }
        };
        Pool<AtomicInteger> pool = new Pool<>(factory, PLAYING_NUMBERS_POOL_MAX_SIZE);

        return pool;
    }

    private Tick getTick() {
        return (Tick) getCurrentRecord();
    }

    private Record getCurrentRecord() {
        Record currentRecord;

        if (!finished_) {
            currentRecord = records_.get(currentRecordIndex_);
        } else {
            // This stands in for a record past the end, so the tick getters on a finished tape
            // return zero duration, fake and NO_NUMBER.
            currentRecord = EMPTY_TICK;
        }

        return currentRecord;
    }

    private void incrementCurrentRecordIndex() {
        ++currentRecordIndex_;
        invalidateState();
    }

    private void setCurrentRecordIndex(int currentRecordIndex) {
        if (currentRecordIndex_ != currentRecordIndex) {
            currentRecordIndex_ = currentRecordIndex;
            invalidateState();
        }
    }

    private void invalidateState() {
        finished_ = currentRecordIndex_ >= records_.size();
    }

    private AtomicInteger ensurePlayingNumberHolder(int intervalId) {
        AtomicInteger playingNumberHolder;
        playingNumberHolder = playingNumbers_.get(intervalId);

        if (playingNumberHolder == null) {
            playingNumberHolder = playingNumbersPool_.newObject();
            // The holder is set to 0 whatever value it had, so the first increment gives 1.
            playingNumberHolder.set(0);
            playingNumbers_.put(intervalId, playingNumberHolder);
        }

        return playingNumberHolder;
    }

    private void ensureTick(boolean continueNewCounters) {
        Record currentRecord = getCurrentRecord();

        // Once the tape is finished, getCurrentRecord yields EMPTY_TICK, which is a Tick, so this
        // loop also ends at the end of the tape.
        while (!(currentRecord instanceof Tick)) {
            nextRecord(continueNewCounters);
            currentRecord = getCurrentRecord();
        }
    }

    private void nextRecord(boolean continueNewCounters) {
        Record currentRecord = getCurrentRecord();

        if (currentRecord instanceof Repeater) {
            Repeater repeater = (Repeater) currentRecord;
            repeat(repeater, continueNewCounters);
        } else if (currentRecord instanceof Opener) {
            Opener opener = (Opener) currentRecord;
            incrementPlayingsNumber(opener);
            incrementCurrentRecordIndex();
        } else {
            incrementCurrentRecordIndex();
        }
    }

    // Continue new counters - used for start playing,
    // forbid new counters - used for move to the next count in currently playing loop.
    private void repeat(Repeater repeater, boolean continueNewCounters) {
        Counter counter = null;

        if (!counters_.empty()) {
            counter = counters_.peek();
        }

        if (counter != null) {
            // Counters nest like loops, so only the top one can belong to this repeater. It is
            // matched by the repeater's id, not by elementId, so loops that share an interval
            // identifier stay apart.
            if (counter.repeaterId != repeater.id) {
                counter = null;
            }
        }

        // A counter is pushed when its repeater is first reached, and popped when the loop is
        // left.
        if (counter == null) {
            // new counter
            counter = countersPool_.newObject();
            counter.repeaterId = repeater.id;
            // A counter made while starting is finite with one repeat left, even for an infinite
            // loop, so the scan runs the loop body once more and then leaves it. The loop's real
            // state is kept in the start fields, and makeCountersReal restores it from them.
            counter.infinite = !continueNewCounters && repeater.infinite;
            counter.repeatsLeft = continueNewCounters ? 1 : repeater.repeatsCount;
            counter.startInfinite = repeater.infinite;
            counter.startRepeatsLeft = repeater.repeatsCount;

            counters_.push(counter);
        }

        // An infinite counter is never decremented, so it always jumps back. With repeats = 3,
        // repeatsCount is 2. In play the counter goes 2→1 (jump), 1→0 (jump), 0→-1 (leave), so the
        // body plays 3 times. With repeats 1 or 0 the loop is left on the first arrival.
        if (!counter.infinite) {
            --counter.repeatsLeft;
            --counter.startRepeatsLeft;
        }

        // On leaving, the loop's playing number is dropped, so getPlayingNumber returns -1 for it.
        // Listeners are told at once, without touching the batch flag.
        if (!counter.infinite && counter.repeatsLeft < 0) {
            skipPlayingsNumber(repeater.elementId);
            fixPlayingNumbersChange();

            incrementCurrentRecordIndex();

            counter = counters_.pop();
            countersPool_.free(counter);
        } else {
            // openerIndex is the opener's own index, so the jump passes the opener again and
            // raises its playing number.
            setCurrentRecordIndex(repeater.openerIndex);
        }
    }

    private void incrementPlayingsNumber(Opener opener) {
        AtomicInteger playingCounter = ensurePlayingNumberHolder(opener.elementId);

        // A countable interval goes up on every pass through its opener, including jumps back from
        // the repeater. Otherwise it is pinned to 1.
        if (opener.countable) {
            playingCounter.incrementAndGet();
        } else {
            playingCounter.set(1);
        }

        // Marks that a change is pending, so the next invalidatePlayingNumbers notifies the
        // listener.
        playingNumbersChangeFixed_ = false;
    }

    private void skipPlayingsNumber(int intervalId) {
        AtomicInteger piNum = playingNumbers_.get(intervalId);

        if (piNum != null) {
            playingNumbersPool_.free(piNum);
            playingNumbers_.remove(intervalId);
        }
    }

    private void invalidatePlayingNumbers() {
        // Listeners get at most one call per batch of changes, made at the end of nextTick or
        // start.
        if (!playingNumbersChangeFixed_) {
            fixPlayingNumbersChange();
            playingNumbersChangeFixed_ = true;
        }
    }

    private void fixPlayingNumbersChange() {
        if (onPlayingNumbersChangeListener_ != null) {
            onPlayingNumbersChangeListener_.onPlayingNumbersChange();
        }
    }

    private void reel(int playingNumber) {
        setCurrentRecordIndex(0);

        if (playingNumber != NO_NUMBER) {
            Record currentRecord = getCurrentRecord();

            // The scan counts openers and creates scan counters on the way. If no record has this
            // identifier, it stops at the end of the tape.
            while (!finished_ && currentRecord.elementId != playingNumber) {
                nextRecord(true);
                currentRecord = getCurrentRecord();
            }
        }
    }

    private void makeCountersReal() {
        for (Counter counter : counters_) {
            // Counters still on the stack belong to loops that enclose the start position. They
            // get their real repeat state back, so play continues as if the loop had been played
            // from its beginning.
            counter.infinite = counter.startInfinite;
            counter.repeatsLeft = counter.startRepeatsLeft;
        }
    }

    public enum RecordType {
        TICK,
        OPENER,
        REPEATER,
        UNKNOWN
    }

    /**
     * Interface definition for a callback to be invoked
     * when any playing numbers are changed on the tape.
     * Methods of the interface are called only for tape actions
     * that change state of playing numbers,
     * it depends from tape content and actions.
     *
     * @see Tape.Record#elementId
     */
    public interface OnPlayingNumbersChangeListener {
        /**
         * Called for tape actions that change state of playing numbers.
         */
        void onPlayingNumbersChange();
    }

    /**
     * elementId links the record to an interval. It is NO_NUMBER when the record belongs to none.
     */
    public abstract static class Record {
        public int elementId = NO_NUMBER;
    }

    public static class Tick extends Record {
        public long duration;
        public boolean accented;
        public boolean fake;

        public Tick() {
        }
    }

    public static class Opener extends Record {
        public boolean infinite;
        public boolean countable;

        public Opener() {
        }
    }

    public static class Repeater extends Record {
        /**
         * Static, so it is shared by all tapes.
         */
        public static int idCounter = 0;

        public final int id;
        public int openerIndex;
        public boolean infinite;
        public int repeatsCount;

        public Repeater() {
            // The id is assigned once per constructed object and kept when the object is recycled
            // through the pool.
            id = idCounter++;
        }
    }

    /**
     * Live repeat state of one loop while it is played. The start fields keep the real state
     * during the scan in start().
     */
    public static class Counter {
        public int repeaterId;
        public boolean infinite;
        public int repeatsLeft;

        public boolean startInfinite;
        public int startRepeatsLeft;

        public Counter() {
        }
    }

    public static final Tick EMPTY_TICK = new Tick();

    static {
        // Fake with zero duration and no element, so reads on a finished tape return defined
        // values.
        EMPTY_TICK.elementId = NO_NUMBER;
        EMPTY_TICK.duration = 0;
        EMPTY_TICK.accented = false;
        EMPTY_TICK.fake = true;
    }
}
