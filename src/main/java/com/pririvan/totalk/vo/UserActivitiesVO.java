/*
 * Holds a user's two activity records, a call cash-back one and a spread one, each split into a
 * configuration part and a per-user info part. The two info types have the same fields: times as
 * longs, id and status as strings. They are still separate classes, so code written for one cannot
 * take the other. The configuration parts differ: cash-back has only a maximum percent, while
 * spread has minimum and maximum points and a unit, all kept as strings. None of these types is
 * Serializable, unlike the top-up types.
 */
package com.pririvan.totalk.vo;

public class UserActivitiesVO {

    private CallCashBackBean callCashBack;
    private SpreadActivityBean spreadActivity;

    public CallCashBackBean getCallCashBack() {
        return callCashBack;
    }

    public SpreadActivityBean getSpreadActivity() {
        return spreadActivity;
    }

    public void setCallCashBack(CallCashBackBean callCashBack) {
        this.callCashBack = callCashBack;
    }

    public void setSpreadActivity(SpreadActivityBean spreadActivity) {
        this.spreadActivity = spreadActivity;
    }

    /**
     * Pairs the cash-back settings with the user's own record; both are null until set.
     */
    public static class CallCashBackBean {

        private ConfBean conf;
        private InfoBean info;

        public ConfBean getConf() {
            return conf;
        }

        public InfoBean getInfo() {
            return info;
        }

        public void setConf(ConfBean conf) {
            this.conf = conf;
        }

        public void setInfo(InfoBean info) {
            this.info = info;
        }

        public static class ConfBean {

            /**
             * Kept as text with no parsing or range check here, so callers that convert it must
             * handle null and non-numeric values.
             */
            private String maxBackPercent;

            public String getMaxBackPercent() {
                return maxBackPercent;
            }

            public void setMaxBackPercent(String maxBackPercent) {
                this.maxBackPercent = maxBackPercent;
            }
        }

        /**
         * The user's entry in the cash-back activity.
         */
        public static class InfoBean {

            /**
             * The three long time fields default to 0 when never set, so a 0 cannot be told apart
             * from a missing value. Nothing here requires startTime to come before deadTime or
             * receiveDeadTime.
             */
            private long deadTime;
            private String id;
            private long receiveDeadTime;
            private long startTime;
            private String status;

            public long getDeadTime() {
                return deadTime;
            }

            public String getId() {
                return id;
            }

            public long getReceiveDeadTime() {
                return receiveDeadTime;
            }

            public long getStartTime() {
                return startTime;
            }

            public String getStatus() {
                return status;
            }

            public void setDeadTime(long deadTime) {
                this.deadTime = deadTime;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setReceiveDeadTime(long receiveDeadTime) {
                this.receiveDeadTime = receiveDeadTime;
            }

            public void setStartTime(long startTime) {
                this.startTime = startTime;
            }

            public void setStatus(String status) {
                this.status = status;
            }
        }
    }

    /**
     * Same shape as CallCashBackBean, but it uses the X-suffixed nested types with their own
     * fields.
     */
    public static class SpreadActivityBean {

        private ConfBeanX conf;
        private InfoBeanX info;

        public ConfBeanX getConf() {
            return conf;
        }

        public InfoBeanX getInfo() {
            return info;
        }

        public void setConf(ConfBeanX conf) {
            this.conf = conf;
        }

        public void setInfo(InfoBeanX info) {
            this.info = info;
        }

        public static class ConfBeanX {

            /**
             * Min and max points and the unit are plain strings, and nothing checks that minPoint
             * is not above maxPoint.
             */
            private String maxPoint;
            private String minPoint;
            private String unit;

            public String getMaxPoint() {
                return maxPoint;
            }

            public String getMinPoint() {
                return minPoint;
            }

            public String getUnit() {
                return unit;
            }

            public void setMaxPoint(String maxPoint) {
                this.maxPoint = maxPoint;
            }

            public void setMinPoint(String minPoint) {
                this.minPoint = minPoint;
            }

            public void setUnit(String unit) {
                this.unit = unit;
            }
        }

        /**
         * Repeats InfoBean field for field. A change to one class does not carry over to the
         * other, so both must be edited together if the record changes.
         */
        public static class InfoBeanX {

            private long deadTime;
            private String id;
            private long receiveDeadTime;
            private long startTime;
            private String status;

            public long getDeadTime() {
                return deadTime;
            }

            public String getId() {
                return id;
            }

            public long getReceiveDeadTime() {
                return receiveDeadTime;
            }

            public long getStartTime() {
                return startTime;
            }

            public String getStatus() {
                return status;
            }

            public void setDeadTime(long deadTime) {
                this.deadTime = deadTime;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setReceiveDeadTime(long receiveDeadTime) {
                this.receiveDeadTime = receiveDeadTime;
            }

            public void setStartTime(long startTime) {
                this.startTime = startTime;
            }

            public void setStatus(String status) {
                this.status = status;
            }
        }
    }
}
