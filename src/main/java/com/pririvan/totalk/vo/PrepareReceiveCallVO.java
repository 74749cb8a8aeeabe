/*
 * Mutable holder for a prepare-to-receive-call message: an int message id, a long timestamp and a
 * nested DataBean with the caller's details. Its toString embeds the DataBean's own toString, so
 * one print shows both levels.
 */
package com.pririvan.totalk.vo;

public class PrepareReceiveCallVO {
    // 消息ID
    private int mid;
    // 时间戳
    private long ti;
    //消息内容
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public int getMid() {
        return mid;
    }

    public long getTi() {
        return ti;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setTi(long ti) {
        this.ti = ti;
    }

    @Override
    public String toString() {
        // String concatenation turns a null data into the text null without calling any method on
        // it, so printing before setData does not throw.
        return "PrepareReceiveCallVO{" +
                "mid=" + mid +
                ", ti=" + ti +
                ", data=" + data +
                '}';
    }

    /**
     * Static nested class, so it can be created without an outer instance; it holds the caller's
     * mobile number, account ID, a business description and sn, all strings.
     */
    public static class DataBean {
        private String sn;
        //业务描述
        private String descri;
        //主叫方的全球手机号
        private String callerGlobalMobileNo;
        //主叫的飞语账户ID
        private String callerFyAccountId;

        public String getCallerFyAccountId() {
            return callerFyAccountId;
        }

        public String getCallerGlobalMobileNo() {
            return callerGlobalMobileNo;
        }

        public String getDescri() {
            return descri;
        }

        public String getSn() {
            return sn;
        }

        public void setCallerFyAccountId(String callerFyAccountId) {
            this.callerFyAccountId = callerFyAccountId;
        }

        public void setCallerGlobalMobileNo(String callerGlobalMobileNo) {
            this.callerGlobalMobileNo = callerGlobalMobileNo;
        }

        public void setDescri(String descri) {
            this.descri = descri;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        @Override
        public String toString() {
            // String fields are wrapped in single quotes, so a null value prints as 'null'.
            return "DataBean{" +
                    "sn='" + sn + '\'' +
                    ", descri='" + descri + '\'' +
                    ", callerGlobalMobileNo='" + callerGlobalMobileNo + '\'' +
                    ", callerFyAccountId='" + callerFyAccountId + '\'' +
                    '}';
        }
    }
}
