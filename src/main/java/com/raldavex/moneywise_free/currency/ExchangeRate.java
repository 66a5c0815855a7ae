/*
 * Value holder for one stored exchange rate: fromAmount units of fromCurrency equal toAmount units
 * of toCurrency on a date, with a database id. Callers derive the per-unit rate as toAmount /
 * fromAmount, so 100 USD = 92.5 EUR gives 0.925.
 */
package com.raldavex.moneywise_free.currency;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExchangeRate {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Stays 0 when the constructor without an id is used.
     */
    private int id;

    /**
     * A whole number, while toAmount may be fractional.
     */
    private int fromAmount;
    private String fromCurrency;
    private float toAmount;
    private String toCurrency;

    private Date date;

    public ExchangeRate(int fromAmount, String fromCurrency, float toAmount, String toCurrency, Date date) {
        this.fromAmount = fromAmount;
        this.fromCurrency = fromCurrency;
        this.toAmount = toAmount;
        this.toCurrency = toCurrency;
        this.date = date;
    }

    public ExchangeRate(int id, int fromAmount, String fromCurrency, float toAmount, String toCurrency, Date date) {
        this.id = id;
        this.fromAmount = fromAmount;
        this.fromCurrency = fromCurrency;
        this.toAmount = toAmount;
        this.toCurrency = toCurrency;
        this.date = date;
    }

    public int getFromAmount() {
        return fromAmount;
    }

    public String getFromCurrency() {
        return fromCurrency;
    }

    public float getToAmount() {
        return toAmount;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    public Date getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // The date goes straight to the formatter, so it must be non-null here. The output reads
        // like "3, 100 USD=92.5 EUR" followed by the date in year-month-day form.
        return id + ", " + fromAmount + " " + fromCurrency + "=" + toAmount + " " + toCurrency + " " + DATE_FORMAT.format(date);
    }
}
