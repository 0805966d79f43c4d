package com.callania.metronomewifi.donations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callania.metronomewifi.donations.core.DonationResult;
import com.callania.metronomewifi.donations.core.DonationsManager;
import com.callania.metronomewifi.donations.core.DonationsManagerFactory;
import com.callania.metronomewifi.donations.core.Donative;
import com.callania.metronomewifi.donations.core.OnDonatingFinishedListener;
import com.callania.metronomewifi.donations.core.OnPricesUpdateListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Реализует логику работы с пожертвованиями.
 */
public class Donator
        implements OnPricesUpdateListener,
        OnDonatingFinishedListener {

    /**
     * Образцы цен на пожертвования по монетам.
     */
    public static final Map<Coin, String> COIN_PRICES = new HashMap<>();

    static {
        // Sample display strings only. Each coin uses a different currency and format (symbol
        // before or after, a space as thousands separator), so nothing should parse them or assume
        // they match the coin's name.
        COIN_PRICES.put(Coin.ONE_EURO, "$1.23");
        COIN_PRICES.put(Coin.TWO_EURO, "2.55€");
        COIN_PRICES.put(Coin.FIVE_EURO, "1 508.67₽");
    }

    /**
     * Менеджер пожертвований.
     */
    @NonNull
    public final DonationsManager donationsManager;

    /**
     * Цены на пожертвования по монетам.
     */
    @NonNull
    public final Map<Coin, String> prices;

    /**
     * Монета, выбранная для текущего пожертвования.
     */
    @Nullable
    public Coin pendingCoin;

    /**
     * Связанная с менеджером пожертвований активность.
     */
    @Nullable
    public Activity activity;

    /**
     * Слушатель обновления информации о пожертвованиях.
     */
    @Nullable
    public DonationsInfoListener infoListener;

    /**
     * Слушатель завершения пожертвования.
     */
    @Nullable
    public DonateListener donateListener;

    /**
     * Блокировщик доступа к полю текущей {@link Coin монеты} состояния.
     */
    @NonNull
    public final Lock coinLock;

    /**
     * Блокировщик доступа к полю цен.
     */
    @NonNull
    public final Lock priceLock;


    /**
     * Конструктор.
     *
     * @param context контекст приложения.
     */
    public Donator(@NonNull final Context context) {
        // This object is registered as both the price-update listener and the donation-finished
        // listener, so the manager's callbacks land in onPricesUpdate and onDonatingFinished
        // below.
        donationsManager =
                DonationsManagerFactory.createDonationsManager(context, this, this);
        prices = new HashMap<>();
        pendingCoin = null;
        activity = null;
        infoListener = null;
        donateListener = null;
        coinLock = new ReentrantLock();
        priceLock = new ReentrantLock();
    }

    /**
     * Сбросить выбранную монету и инициализировать менеджер пожертвований.
     */
    public void init() {
        // Clearing first means a coin chosen before a re-init is never reported by a later finish
        // callback.
        setPendingCoin(null);
        donationsManager.init();
    }

    /**
     * Обновить данные менеджера пожертвований.
     */
    public void refresh() {
        donationsManager.refresh();
    }

    /**
     * Освободить ресурсы менеджера пожертвований.
     */
    public void dispose() {
        donationsManager.dispose();
    }

    /**
     * Зарегистрировать активность, через которую производится оплата.
     *
     * @param activity активность.
     */
    public void registerActivity(@NonNull final Activity activity) {
        this.activity = activity;
    }

    /**
     * Отсоединить активность, если она зарегистрирована.
     *
     * @param activity активность.
     */
    public void unregisterActivity(@NonNull final Activity activity) {
        // Identity check: only the currently registered activity is detached. A late unregister
        // from an older activity leaves a newer registration in place.
        if (activity == this.activity) {
            this.activity = null;
        }
    }

    /**
     * Установить слушатель обновления информации о пожертвованиях.
     *
     * @param infoListener слушатель обновления информации о пожертвованиях.
     */
    public void setInfoListener(@NonNull final DonationsInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * Отсоединить слушатель обновления информации о пожертвованиях.
     *
     * @param infoListener слушатель обновления информации о пожертвованиях.
     */
    public void removeInfoListener(@NonNull final DonationsInfoListener infoListener) {
        // Same identity rule as for the activity: only the current listener is dropped.
        if (infoListener == this.infoListener) {
            this.infoListener = null;
        }
    }

    /**
     * Получить монету, выбранную для текущего пожертвования.
     *
     * @return выбранная монета.
     */
    public Coin getSelectedCoin() {
        return peekPendingCoin();
    }

    /**
     * Установить слушатель завершения пожертвования.
     *
     * @param donateListener слушатель завершения пожертвования.
     */
    public void setDonateListener(@NonNull final DonateListener donateListener) {
        this.donateListener = donateListener;
    }

    /**
     * Отсоединить слушатель завершения пожертвования.
     *
     * @param donateListener слушатель завершения пожертвования.
     */
    public void removeDonateListener(@NonNull final DonateListener donateListener) {
        // Same identity rule as for the activity: only the current listener is dropped.
        if (donateListener == this.donateListener) {
            this.donateListener = null;
        }
    }

    /**
     * Передать менеджеру пожертвований результат работы активности.
     *
     * @param requestCode код запроса.
     * @param resultCode  код результата.
     * @param data        данные результата.
     * @return признак обработки результата.
     */
    public boolean handleActivityResult(final int requestCode,
                                        final int resultCode,
                                        @Nullable final Intent data) {
        return donationsManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPricesUpdate(@NonNull final Map<Donative, String> prices) {
        // The lock is held while the listener runs. The listener receives the shared map itself,
        // and it is guarded only for the duration of the callback.
        priceLock.lock();
        try {
            // The old prices are fully replaced. A coin missing from the update loses its previous
            // price.
            convertPrices(prices, this.prices);
            if (infoListener != null) {
                infoListener.onDonationsInfoUpdate(this.prices);
            }
        } finally {
            priceLock.unlock();
        }
    }

    @Override
    public void onDonatingFinished(@NonNull final DonationResult result) {
        // The coin is taken and cleared even when no listener is set. A second finish callback for
        // the same donation therefore sees null.
        final Coin pendingCoin = takePendingCoin();
        // A local copy, so the null check and the call use the same reference even if the field is
        // changed concurrently.
        final DonateListener donateListener = this.donateListener;
        if (donateListener != null) {
            // The coin is reported only on OK. Any other result reports null, as does OK after the
            // coin was already taken.
            donateListener.onDonate((result != DonationResult.OK ? null : pendingCoin),
                    result);
        }
    }

    /**
     * Получить цену для введенного номинала монеты.
     *
     * @param coin Номинал монеты.
     * @return цена.
     */
    @Nullable
    public String getPrice(@NonNull final Coin coin) {
        priceLock.lock();
        try {
            // Null until a price update has supplied this coin.
            return prices.get(coin);
        } finally {
            priceLock.unlock();
        }
    }

    /**
     * Пожертвовать.
     *
     * @param coin номинал монеты.
     */
    public void donate(@NonNull final Coin coin) {
        // The coin stays pending even when there is no activity or no matching donative. It is
        // cleared only by a finish callback or by init.
        setPendingCoin(coin);
        // A local copy, so the checked reference is the one passed to the manager.
        final Activity activity = this.activity;
        if (activity != null) {
            final Donative donative = toDonative(coin);
            if (donative != null) {
                donationsManager.donate(activity, donative);
            }
        }
    }

    /**
     * Проверить состояние менеджера пожертвований.
     *
     * @return признак состояния менеджера.
     */
    public boolean isReady() {
        return donationsManager.isPzd();
    }

    /**
     * Найти соответствие номинала монеты категории пожертвования.
     *
     * @param coin номинал монеты.
     * @return категория пожертвования.
     */
    @Nullable
    public final Donative toDonative(@Nullable final Coin coin) {
        // A null coin maps to null. The default branch is reached by no current constant.
        Donative result = null;
        if (coin != null) {
            switch (coin) {
                case ONE_EURO:
                    result = Donative.EURO_1;
                    break;
                case TWO_EURO:
                    result = Donative.EURO_2;
                    break;
                case FIVE_EURO:
                    result = Donative.EURO_5;
                    break;
                default:
                    // do nothing
            }
        }
        return result;
    }

    /**
     * Найти соответствие категории пожертвования номиналу монеты.
     *
     * @param donative категория пожертвования.
     * @return номинал монеты.
     */
    @Nullable
    public final Coin toCoin(@Nullable final Donative donative) {
        Coin result = null;
        if (donative != null) {
            switch (donative) {
                case EURO_1:
                    result = Coin.ONE_EURO;
                    break;
                case EURO_2:
                    result = Coin.TWO_EURO;
                    break;
                case EURO_5:
                    result = Coin.FIVE_EURO;
                    break;
                default:
                    // do nothing
            }
        }
        return result;
    }

    /**
     * Конвертировать цены из {@link Donative Donative} в {@link Coin Coin}.
     *
     * @param from цены по категориям пожертвований
     * @param to   цены по номиналам монет
     */
    public final void convertPrices(@NonNull final Map<Donative, String> from,
                                    @NonNull final Map<Coin, String> to) {
        // Entries in `to` are removed before copying, so the result holds only coins present in
        // `from`.
        to.clear();
        for (Map.Entry<Donative, String> entry : from.entrySet()) {
            final Coin coin = toCoin(entry.getKey());
            if (coin == null) {
                continue;
            }
            to.put(coin, entry.getValue());
        }
    }

    /**
     * Получить текущую {@link Coin монету} состояния.
     *
     * @return текущая {@link Coin монета} состояния.
     */
    @Nullable
    public final Coin peekPendingCoin() {
        coinLock.lock();
        try {
            return pendingCoin;
        } finally {
            coinLock.unlock();
        }
    }

    /**
     * Получить текущую {@link Coin монету} состояния и сбросить значение.
     *
     * @return текущая {@link Coin монета} состояния.
     */
    @Nullable
    public final Coin takePendingCoin() {
        coinLock.lock();
        try {
            // Reading and clearing under one lock, so two concurrent takers cannot both receive
            // the same coin.
            final Coin pendingCoin = this.pendingCoin;
            this.pendingCoin = null;
            return pendingCoin;
        } finally {
            coinLock.unlock();
        }
    }

    /**
     * Установить текущую {@link Coin монету} состояния.
     *
     * @param pendingCoin текущая монета состояния.
     */
    public final void setPendingCoin(@Nullable final Coin pendingCoin) {
        coinLock.lock();
        try {
            this.pendingCoin = pendingCoin;
        } finally {
            coinLock.unlock();
        }
    }

    /**
     * Слушатель завершения пожертвования.
     */
    public interface DonateListener {

        /**
         * Обработать завершение пожертвования.
         *
         * @param coin   полученное пожертвование. Нулевое значение соответствует неудачной операции
         *               получения пожертвования.
         * @param result результат процесса.
         */
        void onDonate(@Nullable Coin coin,
                      @NonNull DonationResult result);
    }

    /**
     * Слушатель обновления информации о пожертвованиях.
     */
    public interface DonationsInfoListener {

        /**
         * Обработать обновление цен на пожертвования.
         *
         * @param prices цены по номиналам монет.
         */
        void onDonationsInfoUpdate(@NonNull Map<Coin, String> prices);
    }
}
