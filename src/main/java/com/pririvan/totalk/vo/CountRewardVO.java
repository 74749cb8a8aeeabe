/*
 * Holds the state of a count-based reward: a lottery threshold and time, the user's times against
 * a maximum, and two nested prize records. LuckyScoreBean and ScorePrizeBean have the same four
 * string fields and accessors but are separate types, so one cannot be assigned to the other.
 * getLotteryThresHold is the only getter that adds behaviour.
 */
package com.pririvan.totalk.vo;

public class CountRewardVO {
    private String lotteryThresHold;
    private long lotteryTime;
    private LuckyScoreBean luckyScore;
    /**
     * maxTimes and myTimes are ints, and nothing checks that myTimes stays at or below maxTimes;
     * both are 0 when unset.
     */
    private int maxTimes;
    private int myTimes;
    private ScorePrizeBean scorePrize;

    public String getLotteryThresHold() {
        // Returns "0" instead of null, so a caller that parses the result never meets null. An
        // unset threshold reads as "0", while any set value, even an empty one, passes through
        // unchanged.
        return lotteryThresHold == null ? "0" : lotteryThresHold;
    }

    public long getLotteryTime() {
        return lotteryTime;
    }

    public LuckyScoreBean getLuckyScore() {
        return luckyScore;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public int getMyTimes() {
        return myTimes;
    }

    public ScorePrizeBean getScorePrize() {
        return scorePrize;
    }

    public void setLotteryThresHold(String lotteryThresHold) {
        this.lotteryThresHold = lotteryThresHold;
    }

    public void setLotteryTime(long lotteryTime) {
        this.lotteryTime = lotteryTime;
    }

    public void setLuckyScore(LuckyScoreBean luckyScore) {
        this.luckyScore = luckyScore;
    }

    public void setMaxTimes(int maxTimes) {
        this.maxTimes = maxTimes;
    }

    public void setMyTimes(int myTimes) {
        this.myTimes = myTimes;
    }

    public void setScorePrize(ScorePrizeBean scorePrize) {
        this.scorePrize = scorePrize;
    }

    /**
     * Every field is a String, times and award included, so counts and amounts must be parsed by
     * the caller.
     */
    public static class LuckyScoreBean {
        private String award;
        private String phoneNum;
        private String times;
        private String unit;

        public String getAward() {
            return award;
        }

        public String getPhoneNum() {
            return phoneNum;
        }

        public String getTimes() {
            return times;
        }

        public String getUnit() {
            return unit;
        }

        public void setAward(String award) {
            this.award = award;
        }

        public void setPhoneNum(String phoneNum) {
            this.phoneNum = phoneNum;
        }

        public void setTimes(String times) {
            this.times = times;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }
    }

    /**
     * Same shape as LuckyScoreBean but a distinct type; a change to one class is not reflected in
     * the other.
     */
    public static class ScorePrizeBean  {
        private String award;
        private String phoneNum;
        private String times;
        private String unit;

        public String getAward() {
            return award;
        }

        public String getPhoneNum() {
            return phoneNum;
        }

        public String getTimes() {
            return times;
        }

        public String getUnit() {
            return unit;
        }

        public void setAward(String award) {
            this.award = award;
        }

        public void setPhoneNum(String phoneNum) {
            this.phoneNum = phoneNum;
        }

        public void setTimes(String times) {
            this.times = times;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }
    }
}
