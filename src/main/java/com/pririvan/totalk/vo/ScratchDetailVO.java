/*
 * Holds the outcome of drawing one card: a CardBean with the lucky number, the shown numbers and
 * the award, and a separate BonusBean with its own award. The outer class and both beans implement
 * Serializable, so the whole graph goes through Java serialization. Any field added to either bean
 * must itself be serializable or marked transient.
 */
package com.pririvan.totalk.vo;

import java.io.Serializable;
import java.util.List;

/**
 * A scratch card drawn for a product (/game/scratchCard/getCard): the card with its lucky number,
 * its numbers and award, and the bonus prize.
 */
public class ScratchDetailVO implements Serializable {
    /**
     * card and bonus are null when never set, so check each before reading it.
     */
    private CardBean card;
    private BonusBean bonus;

    public CardBean getCard() {
        return card;
    }

    public BonusBean getBonus() {
        return bonus;
    }

    public void setCard(CardBean card) {
        this.card = card;
    }

    public void setBonus(BonusBean bonus) {
        this.bonus = bonus;
    }

    /**
     * The card wins when its numbers hold the lucky number.
     */
    public static class CardBean implements Serializable {
        private String id;
        private String luckyNumber;
        /**
         * List is not itself Serializable, so the list object held here must be of a serializable
         * class such as ArrayList. Entries are text like luckyNumber, so with equals or contains
         * "07" and "7" do not match.
         */
        private List<String> numbers;
        /**
         * award and unit are text, so any sum or comparison needs parsing first.
         */
        private String award;
        private String unit;

        public String getId() {
            return id;
        }

        public String getLuckyNumber() {
            return luckyNumber;
        }

        public List<String> getNumbers() {
            return numbers;
        }

        public String getAward() {
            return award;
        }

        public String getUnit() {
            return unit;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLuckyNumber(String luckyNumber) {
            this.luckyNumber = luckyNumber;
        }

        public void setNumbers(List<String> numbers) {
            this.numbers = numbers;
        }

        public void setAward(String award) {
            this.award = award;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }
    }

    public static class BonusBean implements Serializable {
        /**
         * The bonus has its own id, award and unit, kept apart from the card's award.
         */
        private String id;
        private String award;
        private String unit;

        public String getId() {
            return id;
        }

        public String getAward() {
            return award;
        }

        public String getUnit() {
            return unit;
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
    }
}
