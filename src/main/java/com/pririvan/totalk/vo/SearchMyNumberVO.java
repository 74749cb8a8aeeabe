package com.pririvan.totalk.vo;

import java.util.List;

/**
 * The number service's answer to a "search" for the numbers an account holds: each with its service
 * number and expiry.
 */
public class SearchMyNumberVO {

    private List<DataDTO> data;

    public List<DataDTO> getData() {
        return data;
    }

    public void setData(List<DataDTO> data) {
        this.data = data;
    }

    public static class DataDTO {
        private String servicenum;
        private String expire;

        public String getServicenum() {
            return servicenum;
        }

        public void setServicenum(String servicenum) {
            this.servicenum = servicenum;
        }

        public String getExpire() {
            return expire;
        }

        public void setExpire(String expire) {
            this.expire = expire;
        }
    }
}
