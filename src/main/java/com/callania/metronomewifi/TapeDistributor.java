package com.callania.metronomewifi;

import com.callania.metronomewifi.play.Tape;
import com.evnoza.arnold.framework.utils.IntegerHolder;
import com.evnoza.arnold.framework.utils.Pool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Раздаёт копии ленты потребителям, управляет жизненным циклом подписок потребителей.
 */
public class TapeDistributor {

    /**
     * Подписчик: копия ленты и идентификаторы потребителей, которые её получили.
     */
    public static class Subscriber {

        /**
         * Копия ленты.
         */
        public final Tape tape = new Tape();

        /**
         * Идентификаторы потребителей в обёртках из пула.
         */
        public final List<IntegerHolder> holders = new ArrayList<>();

        /**
         * Список удаления обёрток идентификаторов.
         */
        public final List<IntegerHolder> holdersToFree = new ArrayList<>();

        /**
         * Пул обёрток идентификаторов.
         */
        public final Pool<IntegerHolder> holderPool = createHolderPool();

        /**
         * Копирует заданную ленту в ленту подписчика.
         *
         * @param tape лента-источник.
         */
        public void updateTape(Tape tape) {
            // The subscriber keeps its own copy, so later changes to the source tape do not reach
            // consumers already served.
            this.tape.copy(tape);
        }

        /**
         * Регистрирует потребителя с заданным идентификатором, если он ещё не зарегистрирован,
         * и возвращает ленту подписчика.
         *
         * @param index идентификатор потребителя.
         * @return лента подписчика.
         */
        public Tape getTapeFor(int index) {
            // A consumer asking again for the same tape is registered only once.
            if (!hasHolder(index)) {
                addHolder(index);
            }
            return tape;
        }

        /**
         * Очищает список идентификаторов потребителей.
         */
        public void clearHolders() {
            // The holders go back to the pool and the list is emptied.
            freeHolders(holders);
        }

        /**
         * Удаляет потребителя с заданным идентификатором.
         *
         * @param index идентификатор потребителя.
         */
        public void unsubscribe(int index) {
            removeHolders(index);
        }

        /**
         * @return пул обёрток идентификаторов.
         */
        public final Pool<IntegerHolder> createHolderPool() {
            final Pool.PoolObjectFactory<IntegerHolder> factory =
                    new Pool.PoolObjectFactory<IntegerHolder>() {
                        @Override
                        public IntegerHolder createObject() {
                            return new IntegerHolder(0);
                        }
                    };
            return new Pool<>(factory, 256);
        }

        /**
         * Добавляет потребителя с заданным идентификатором.
         *
         * @param index идентификатор потребителя.
         */
        public final void addHolder(int index) {
            // A holder may come from the pool with an old value, so the value is always
            // overwritten.
            final IntegerHolder h = holderPool.newObject();
            h.value = index;
            holders.add(h);
        }

        /**
         * Удаляет все обёртки с заданным идентификатором и возвращает их в пул.
         *
         * @param index идентификатор потребителя.
         */
        public final void removeHolders(int index) {
            // Matches are collected first and removed afterwards. Removing inside a for-each over
            // holders would throw ConcurrentModificationException.
            for (IntegerHolder obj : holders) {
                if (obj.value == index) {
                    holdersToFree.add(obj);
                }
            }
            holders.removeAll(holdersToFree);
            // freeHolders also clears holdersToFree, so it is empty for the next call.
            freeHolders(holdersToFree);
        }

        /**
         * @return нет ли у подписчика потребителей.
         */
        public boolean isIdle() {
            return holders.isEmpty();
        }

        /**
         * Возвращает обёртки из заданного списка в пул и очищает список.
         *
         * @param holders заданный список.
         */
        public final void freeHolders(List<IntegerHolder> holders) {
            // This is used both for the live list and for the removal list; either one ends up
            // empty.
            for (IntegerHolder obj : holders) {
                holderPool.free(obj);
            }
            holders.clear();
        }

        /**
         * Проверяет, зарегистрирован ли потребитель с заданным идентификатором.
         *
         * @param index идентификатор потребителя.
         * @return зарегистрирован ли потребитель.
         */
        public final boolean hasHolder(int index) {
            for (IntegerHolder obj : holders) {
                if (obj.value == index) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Список подписчиков, новые — в начале.
     */
    public final List<Subscriber> entries = new ArrayList<>();

    /**
     * Подписчики, ожидающие возврата в пул.
     */
    public final List<Subscriber> pendingRemoval = new ArrayList<>();

    /**
     * Пул подписчиков.
     */
    public final Pool<Subscriber> subscriberPool = createSubscriberPool();

    /**
     * Блокировка списка подписчиков и их лент.
     */
    public final Lock lock = new ReentrantLock();

    /**
     * Берёт подписчика из пула, копирует в него заданную ленту и помещает его в начало списка.
     *
     * @param tape лента-источник.
     */
    public void subscribe(Tape tape) {
        lock.lock();
        try {
            // A pooled subscriber is cleared so no consumer ids carry over from an earlier use.
            final Subscriber subscriber = subscriberPool.newObject();
            subscriber.clearHolders();
            subscriber.updateTape(tape);
            // The newest tape goes to index 0 and is the one getTape serves. Consumers served
            // earlier stay registered on older entries until they unsubscribe.
            entries.add(0, subscriber);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Удаляет потребителя с заданным идентификатором у всех подписчиков и возвращает в пул
     * подписчиков, оставшихся без потребителей, кроме первого.
     *
     * @param index идентификатор потребителя.
     */
    public void unsubscribe(int index) {
        lock.lock();
        try {
            // A consumer can be registered on several entries; it is removed from all of them.
            for (Subscriber subscriber : entries) {
                subscriber.unsubscribe(index);
            }
            // removeIdle is called with the lock held and does not take the lock itself, so other
            // callers must hold it too.
            removeIdle();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param index идентификатор потребителя.
     * @return лента первого подписчика или {@code null}, если подписчиков нет.
     */
    public Tape getTape(int index) {
        lock.lock();
        try {
            // This returns null until the first subscribe. Otherwise the caller is registered on
            // the newest entry.
            return !entries.isEmpty() ?
                    entries.get(0).getTapeFor(index) :
                    null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает в пул всех подписчиков без потребителей, кроме первого.
     */
    public final void removeIdle() {
        // The loop starts at 1 because the newest entry is kept even with no consumers, so getTape
        // still has a tape to give. For [A idle, B idle, C with id 3], only B is freed.
        for (int i = 1; i < entries.size(); ++i) {
            final Subscriber subscriber = entries.get(i);
            if (subscriber.isIdle()) {
                pendingRemoval.add(subscriber);
            }
        }
        // Idle entries are collected before removal for the same reason as in removeHolders. The
        // list is cleared after use.
        entries.removeAll(pendingRemoval);
        for (Subscriber entry : pendingRemoval) {
            subscriberPool.free(entry);
        }
        pendingRemoval.clear();
    }

    public final Pool<Subscriber> createSubscriberPool() {
        final Pool.PoolObjectFactory<Subscriber> factory =
                new Pool.PoolObjectFactory<Subscriber>() {
                    @Override
                    public Subscriber createObject() {
                        return new Subscriber();
                    }
                };
        return new Pool<>(factory, 10);
    }
}
