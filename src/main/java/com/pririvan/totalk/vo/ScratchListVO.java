/*
 * Holds one list of products with the unlock price, its unit and the next refresh time. ProdsItem
 * turns its award text into a number, so a list of cards sorted with Collections.sort or List.sort
 * comes out smallest award first.
 */
package com.pririvan.totalk.vo;

import java.util.List;

/**
 * The scratch-card products (/game/scratchCard/productList): the cards, the price of unlocking
 * one, and when the list refreshes next (ms; 0 when unknown).
 */
public class ScratchListVO {
    private List<ProdsItem> prods;
    private String unlockPrice;
    private String unlockPriceUnit;
    /**
     * A long, so an unset value reads 0, the same as the unknown case.
     */
    private long nextRefresh;

    public List<ProdsItem> getProds() {
        return prods;
    }

    public String getUnlockPrice() {
        return unlockPrice;
    }

    public String getUnlockPriceUnit() {
        return unlockPriceUnit;
    }

    public long getNextRefresh() {
        return nextRefresh;
    }

    public void setProds(List<ProdsItem> prods) {
        this.prods = prods;
    }

    public void setUnlockPrice(String unlockPrice) {
        this.unlockPrice = unlockPrice;
    }

    public void setUnlockPriceUnit(String unlockPriceUnit) {
        this.unlockPriceUnit = unlockPriceUnit;
    }

    public void setNextRefresh(long nextRefresh) {
        this.nextRefresh = nextRefresh;
    }

    /**
     * One card: its id, the award and unit, and whether it is locked ("Y"). Cards order by award.
     */
    public static class ProdsItem implements Comparable<ProdsItem> {
        private String id;
        private String award;
        private String unit;
        private String locked;

        public String getId() {
            return id;
        }

        public String getAward() {
            return award;
        }

        public String getUnit() {
            return unit;
        }

        /**
         * Only the exact string "Y" counts as locked, so null, "y" and "N" all read as unlocked.
         * Calling equals on the literal keeps a null locked from throwing.
         */
        public boolean isLocked() {
            return "Y".equals(locked);
        }

        public String getLocked() {
            return locked;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setAward(String award) {
            this.award = award;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public void setLocked(String locked) {
            this.locked = locked;
        }

        /**
         * A null award makes parseDouble throw NullPointerException, and text such as "abc" throws
         * NumberFormatException. Both are RuntimeExceptions, so either case yields 0 instead of
         * failing the sort.
         */
        private double amount() {
            try {
                return Double.parseDouble(award);
            } catch (RuntimeException e) {
                return 0;
            }
        }

        @Override
        public int compareTo(ProdsItem o) {
            // Double.compare gives ascending order: for awards "5" and "1.5" it compares 5.0 with
            // 1.5, so the "1.5" card sorts first. An unreadable award counts as 0, so it ranks
            // level with a real "0" and ahead of any positive award.
            return Double.compare(amount(), o.amount());
        }
    }
}
