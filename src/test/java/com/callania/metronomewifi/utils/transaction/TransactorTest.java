/*
 * Checks that a Transactor rolls back a transaction whose step fails right away and that the next
 * queued transaction still runs.
 */
package com.callania.metronomewifi.utils.transaction;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TransactorTest {

    private final Transactor transactor = new Transactor();
    private final List<String> events = new ArrayList<>();

    /**
     * The action reports its result before returning, so each step finishes within the call that
     * started it.
     */
    private Transaction.Action answering(boolean success) {
        return (transaction, listener) -> listener.onPerformed(success, null);
    }

    /**
     * Each undo records its step name and reports success, which makes the rollback order visible
     * in events.
     */
    private Transaction.Reaction undoing(String step) {
        return (transaction, listener) -> {
            events.add("undo " + step);
            listener.onPerformed(true, null);
        };
    }

    /** A step that fails at once, as a join does when nothing is selected, rolls back once. */
    @Test
    public void stepFailingAtOnceRollsBackAndCompletesOnce() {
        transactor.performTransaction(transactor
                .newTransaction((success, skipped) -> events.add("complete " + success))
                .nextStep(answering(true), undoing("0"), null)
                .nextStep(answering(false), undoing("1"), null));
        transactor.performTransaction(transactor
                .newTransaction((success, skipped) -> events.add("next " + success))
                .nextStep(answering(true), undoing("next"), null));

        // The failing step's own undo runs first, then the earlier step's, and completion is
        // reported once with false before the second transaction runs.
        assertEquals(List.of("undo 1", "undo 0", "complete false", "next true"), events);
    }
}
