/*
 * Holds an exchange listing: a list of exchange items and one lucky-draw entry. Both nested beans
 * keep canExchange as a raw string and expose it only as a boolean that is true when it equals
 * "Y". Counts and amounts are ints, while probability and prizeUnit stay strings.
 */
package com.pririvan.totalk.vo;

import android.text.TextUtils;

import java.util.List;

public class ExchangeVO {

    /**
     * Null until setExchanges is called. getExchanges returns the stored list itself, so changes
     * made through it affect this object.
     */
    private List<ExchangesBean> exchanges;
    private LuckDrawBean luckDraw;

    public List<ExchangesBean> getExchanges() {
        return exchanges;
    }

    public LuckDrawBean getLuckDraw() {
        return luckDraw;
    }

    public void setExchanges(List<ExchangesBean> exchanges) {
        this.exchanges = exchanges;
    }

    public void setLuckDraw(LuckDrawBean luckDraw) {
        this.luckDraw = luckDraw;
    }

    /**
     * One exchangeable item. amountOfDCT, exchangeAmount and inventory are plain ints with no
     * checks, so negative values or an inventory of 0 pass through unchanged.
     */
    public static class ExchangesBean {
        private int amountOfDCT;
        private String canExchange;
        private int exchangeAmount;
        private int inventory;
        private String productId;

        public int getAmountOfDCT() {
            return amountOfDCT;
        }

        /**
         * TextUtils.equals treats two nulls as equal, but one side here is the literal "Y". Only
         * "Y" yields true; null, "", "N" and "y" all yield false.
         */
        public boolean getCanExchange() {
            return TextUtils.equals(canExchange, "Y");
        }

        public int getExchangeAmount() {
            return exchangeAmount;
        }

        public int getInventory() {
            return inventory;
        }

        public String getProductId() {
            return productId;
        }

        public void setAmountOfDCT(int amountOfDCT) {
            this.amountOfDCT = amountOfDCT;
        }

        public void setCanExchange(String canExchange) {
            this.canExchange = canExchange;
        }

        public void setExchangeAmount(int exchangeAmount) {
            this.exchangeAmount = exchangeAmount;
        }

        public void setInventory(int inventory) {
            this.inventory = inventory;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

    }

    /**
     * The lucky-draw entry shares canExchange, exchangeAmount and productId with ExchangesBean but
     * is a separate type. It adds assistCount, baseAmount, prizeAmount, prizeUnit and probability.
     */
    public static class LuckDrawBean {
        private int assistCount;
        private int baseAmount;
        private String canExchange;
        private int exchangeAmount;
        private int prizeAmount;
        private String prizeUnit;
        private String probability;
        private String productId;

        public int getAssistCount() {
            return assistCount;
        }

        public int getBaseAmount() {
            return baseAmount;
        }

        /**
         * Same rule as ExchangesBean.getCanExchange: true only for exactly "Y".
         */
        public boolean getCanExchange() {
            return TextUtils.equals(canExchange, "Y");
        }

        public int getExchangeAmount() {
            return exchangeAmount;
        }

        public int getPrizeAmount() {
            return prizeAmount;
        }

        public String getPrizeUnit() {
            return prizeUnit;
        }

        /**
         * Kept as a String, so it is not checked as a number or against a range; parsing is up to
         * the caller.
         */
        public String getProbability() {
            return probability;
        }

        public String getProductId() {
            return productId;
        }

        public void setAssistCount(int assistCount) {
            this.assistCount = assistCount;
        }

        public void setBaseAmount(int baseAmount) {
            this.baseAmount = baseAmount;
        }

        public void setCanExchange(String canExchange) {
            this.canExchange = canExchange;
        }

        public void setExchangeAmount(int exchangeAmount) {
            this.exchangeAmount = exchangeAmount;
        }

        public void setPrizeAmount(int prizeAmount) {
            this.prizeAmount = prizeAmount;
        }

        public void setPrizeUnit(String prizeUnit) {
            this.prizeUnit = prizeUnit;
        }

        public void setProbability(String probability) {
            this.probability = probability;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

    }
}
