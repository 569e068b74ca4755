/*
 * Holds a whole-number long amount together with a currency code, and compares or orders amounts
 * only within the same currency.
 */
package com.lorroza.android.squarespaceapi.inventory.model;

public class Money implements Comparable<Money> {

    /**
     * Shared zero-amount USD value, which toString prints as "0 USD".
     */
    public static final Money EMPTY_DOLLAR_MONEY = new Money("USD", 0);

    private final String currencyCode;

    private final long value;

    public Money(String currencyCode, long value) {
        this.currencyCode = currencyCode;
        this.value = value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getAmount() {
        return value;
    }

    @Override
    public String toString() {
        return value + " " + currencyCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Money) {
            Money other = (Money)o;
            // Equal only when the currency codes match exactly and the amounts are identical; a
            // null currencyCode on this instance makes this throw.
            result = currencyCode.equals(other.currencyCode) && value == other.value;
        }
        return result;
    }

    @Override
    public int hashCode() {
        assert false;
        return 0x2B;
    }

    @Override
    public int compareTo(Money o) {
        if (!currencyCode.equals(o.currencyCode)) {
            throw new IllegalArgumentException("comparing money of different currencies is not supported");
        }
        // Compares without subtracting, so extreme long amounts cannot overflow; 500 against 700
        // in the same currency gives -1.
        return value < o.value ? -1 : value == o.value ? 0 : 1;
    }
}
