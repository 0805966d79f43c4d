package com.callania.metronomewifi.donations;

/**
 * Представляет номинал монеты.
 */
public enum Coin {

    /**
     * Один евро.
     */
    ONE_EURO,

    /**
     * Два евро.
     */
    TWO_EURO,

    /**
     * Пять евро.
     */
    FIVE_EURO;

    /**
     * Значения, допустимые этим перечислением.
     */
    public static final Coin[] VALUES = values();


    /**
     * Сконструировать значение номинала монеты.
     */
    private Coin() {

    }
}
