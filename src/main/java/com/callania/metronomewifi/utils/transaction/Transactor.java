/*
 * Runs transactions one at a time in arrival order, giving each a random id. performTransaction
 * starts a transaction at once when nothing is running and none is queued, and otherwise queues
 * it. The finishListener handed to every Transaction by newTransaction starts the next queued one
 * when the current one finishes. resetTransaction and skipTransaction route by id to the running
 * or a queued transaction.
 */
package com.callania.metronomewifi.utils.transaction;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evnoza.arnold.framework.utils.Pair;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class Transactor {


    private final OnFinishedListener finishListener= new OnFinishedListener() {
        @Override
        public void onFinished() {
            if (pending.isEmpty()) {
                current= null;
                currentId= NO_TRANSACTION_ID;
            } else {
                Pair<Transaction, Long> nextPair= pending.poll();
                current= nextPair.first;
                currentId= nextPair.second;
                current.start();
            }
        }
    };

    public interface OnFinishedListener {
        void onFinished();
    }

    public static final long NO_TRANSACTION_ID= -1L;

    private final Queue<Pair<Transaction, Long>> pending= new LinkedList<>();

    private Transaction current= null;

    private long currentId= NO_TRANSACTION_ID;

    private final static Random random= new Random();

    @NonNull
    public Transaction newTransaction(@NonNull Transaction.OnCompleteListener completeListener) {
        return new Transaction(finishListener, completeListener);
    }

    /**
     * current and currentId are set before start because start can finish synchronously, as an
     * empty transaction does. The finish listener then clears or replaces them, and its values
     * win. Returns NO_TRANSACTION_ID if the queue rejects the entry.
     */
    public long performTransaction(@NonNull Transaction transaction) {
        long id;
        if (current == null && pending.isEmpty()) {
            id= generateId();
            current= transaction;
            currentId= id;
            transaction.start();
        } else {
            id= generateId();
            Pair<Transaction, Long> pair= new Pair<>(transaction, id);
            return pending.offer(pair) ?
                    id :
                    NO_TRANSACTION_ID;
        }
        return id;
    }

    /**
     * Only the running transaction can be reset. Ids of queued or finished transactions are
     * ignored.
     */
    public void resetTransaction(long id) {
        if (id == currentId && current != null) {
            current.reset();
        }
    }

    /**
     * A queued transaction is removed and reported as unsuccessful and skipped, without ever
     * starting and without advancing the queue. An unknown id does nothing.
     */
    public void skipTransaction(long id) {
        if (id == currentId) {
            if (current != null) {
                current.skip();
            }
        } else {
            Pair<Transaction, Long> pair= findPending(id);
            if (pair != null) {
                pending.remove(pair);
                pair.first.notifyComplete(false, true);
            }
        }
    }

    /**
     * Math.abs yields either a non-negative value or Long.MIN_VALUE, so an id never equals
     * NO_TRANSACTION_ID.
     */
    private long generateId() {
        return Math.abs(random.nextLong());
    }

    @Nullable
    private Pair<Transaction, Long> findPending(long id) {
        for (Pair<Transaction, Long> pair : pending) {
            if (id == pair.second) {
                return pair;
            }
        }
        return null;
    }

}
