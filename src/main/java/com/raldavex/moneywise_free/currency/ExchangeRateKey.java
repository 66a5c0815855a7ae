package com.raldavex.moneywise_free.currency;

/**
 * Identifies an exchange rate by its currency pair. The direction matters:
 * (A, B) is not the same key as (B, A).
 */
public class ExchangeRateKey {

    private String fromCurrency;
    private String toCurrency;

    public ExchangeRateKey(String fromCurrency, String toCurrency) {
        this.fromCurrency = fromCurrency;
        this.toCurrency = toCurrency;
    }

    public String getFromCurrency() {
        return fromCurrency;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fromCurrency == null) ? 0 : fromCurrency.hashCode());
        result = prime * result + ((toCurrency == null) ? 0 : toCurrency.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExchangeRateKey other = (ExchangeRateKey) obj;
        if (fromCurrency == null) {
            if (other.fromCurrency != null)
                return false;
        } else if (!fromCurrency.equals(other.fromCurrency))
            return false;
        if (toCurrency == null) {
            return other.toCurrency == null;
        } else return toCurrency.equals(other.toCurrency);
    }
}
