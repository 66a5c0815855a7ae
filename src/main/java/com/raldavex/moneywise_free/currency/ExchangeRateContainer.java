package com.raldavex.moneywise_free.currency;

import java.util.Date;

/**
 * One historical exchange rate together with the period in which it applies.
 */
public class ExchangeRateContainer {

    private ExchangeRate exchangeRate;
    private Date startDate;
    private Date endDate;

    public ExchangeRateContainer(ExchangeRate exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public ExchangeRate getExchangeRate() {
        return exchangeRate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
