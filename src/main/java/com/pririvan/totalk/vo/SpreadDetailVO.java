/*
 * Holds the full state of one spread activity as received, with a nested StatisticBean listing
 * helpers and winners. Every point value is kept as text: currentPoint, maxPoint, increasedPoint,
 * each helper's point and each winner's points. Progress math therefore needs parsing first. The
 * two deadlines are longs, and a winner's helper count is an int. Nothing is derived or checked,
 * so unset strings and lists read as null, unset numbers as 0 and canBasePoint as false.
 */
package com.pririvan.totalk.vo;

import java.util.List;

/**
 * One spread activity (/activity/spread/getById): its id and status, the points gathered, the
 * points to reach and the latest increase, the share text, the deadlines and who helped or won.
 */
public class SpreadDetailVO {
    private String id;
    private String status;
    /**
     * Progress comes from parsing both values: currentPoint "30" against maxPoint "100" gives 30 /
     * 100 = 0.3. A non-numeric or null value fails the parse, so check it first.
     */
    private String currentPoint;
    private String maxPoint;
    /**
     * Nothing here adds increasedPoint into currentPoint. Both are stored just as received.
     */
    private String increasedPoint;
    private String unit;
    private String text;
    /**
     * Both deadlines are longs that read 0 when unset, which compares earlier than any real time
     * value.
     */
    private long deadTime;
    private long receiveDeadTime;
    /**
     * Read through isCanBasePoint. It is false when unset.
     */
    private boolean canBasePoint;
    /**
     * Null when the statistic block is absent, so check it before reaching assists or rewards.
     */
    private StatisticBean statistic;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getCurrentPoint() {
        return currentPoint;
    }

    public String getMaxPoint() {
        return maxPoint;
    }

    public String getIncreasedPoint() {
        return increasedPoint;
    }

    public String getUnit() {
        return unit;
    }

    public String getText() {
        return text;
    }

    public long getDeadTime() {
        return deadTime;
    }

    public long getReceiveDeadTime() {
        return receiveDeadTime;
    }

    public boolean isCanBasePoint() {
        return canBasePoint;
    }

    public StatisticBean getStatistic() {
        return statistic;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCurrentPoint(String currentPoint) {
        this.currentPoint = currentPoint;
    }

    public void setMaxPoint(String maxPoint) {
        this.maxPoint = maxPoint;
    }

    public void setIncreasedPoint(String increasedPoint) {
        this.increasedPoint = increasedPoint;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDeadTime(long deadTime) {
        this.deadTime = deadTime;
    }

    public void setReceiveDeadTime(long receiveDeadTime) {
        this.receiveDeadTime = receiveDeadTime;
    }

    public void setCanBasePoint(boolean canBasePoint) {
        this.canBasePoint = canBasePoint;
    }

    public void setStatistic(StatisticBean statistic) {
        this.statistic = statistic;
    }

    /**
     * Who helped (assists) and who won (rewards).
     */
    public static class StatisticBean {
        /**
         * Either list is null when unset, which differs from an empty list, so check both before
         * iterating.
         */
        private List<AssistsBean> assists;
        private List<RewardsBean> rewards;

        public List<AssistsBean> getAssists() {
            return assists;
        }

        public List<RewardsBean> getRewards() {
            return rewards;
        }

        public void setAssists(List<AssistsBean> assists) {
            this.assists = assists;
        }

        public void setRewards(List<RewardsBean> rewards) {
            this.rewards = rewards;
        }

        /**
         * A friend's help: their number and the points it brought.
         */
        public static class AssistsBean {
            private String phoneNum;
            /**
             * Text like the outer point fields, with its own unit beside it.
             */
            private String point;
            private String unit;

            public String getPhoneNum() {
                return phoneNum;
            }

            public String getPoint() {
                return point;
            }

            public String getUnit() {
                return unit;
            }

            public void setPhoneNum(String phoneNum) {
                this.phoneNum = phoneNum;
            }

            public void setPoint(String point) {
                this.point = point;
            }

            public void setUnit(String unit) {
                this.unit = unit;
            }
        }

        /**
         * A winner: their number, how many friends helped, and the points won.
         */
        public static class RewardsBean {
            private String phoneNum;
            /**
             * A count held as an int, unlike StatisticBean.assists, which is the list of helpers.
             * The two share only a name.
             */
            private int assists;
            /**
             * Named points here, against point in AssistsBean. The accessors follow each field's
             * own name, getPoints versus getPoint.
             */
            private String points;
            private String unit;

            public String getPhoneNum() {
                return phoneNum;
            }

            public int getAssists() {
                return assists;
            }

            public String getPoints() {
                return points;
            }

            public String getUnit() {
                return unit;
            }

            public void setPhoneNum(String phoneNum) {
                this.phoneNum = phoneNum;
            }

            public void setAssists(int assists) {
                this.assists = assists;
            }

            public void setPoints(String points) {
                this.points = points;
            }

            public void setUnit(String unit) {
                this.unit = unit;
            }
        }
    }
}
