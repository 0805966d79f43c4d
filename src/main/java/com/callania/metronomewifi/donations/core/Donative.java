package com.callania.metronomewifi.donations.core;

/**
 * The donation's item value.
 */
public enum Donative
{
    /**
     * 1 EURO.
     */
    EURO_1,

    /**
     * 2 EURO.
     */
    EURO_2,

    /**
     * 5 EURO.
     */
    EURO_5,
}
