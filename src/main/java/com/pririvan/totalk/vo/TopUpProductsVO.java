/*
 * Models a top-up offer as a three-level tree. The top object carries the global number, point
 * limits, a nonce and a list of providers. Each provider carries a code, a name and a list of
 * products, and each product carries its id, amounts, currency and charge as strings. All three
 * levels are Serializable, so the tree can be passed as one value. Only the product's
 * getServiceCharge normalises its result.
 */
package com.pririvan.totalk.vo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 渠道选择
 */
public class TopUpProductsVO implements Serializable {

    private String globalMobileNo;
    private String maxAvailablePt;
    private String nonce;
    private String percentOfAvailablePt;
    /**
     * Declared as the concrete ArrayList, while a provider's products are a plain List; both
     * setters keep the reference they are given.
     */
    private ArrayList<TopUpProviderVo> providers;

    public String getGlobalMobileNo() {
        return globalMobileNo;
    }

    public String getMaxAvailablePt() {
        return maxAvailablePt;
    }

    public String getNonce() {
        return nonce;
    }

    public String getPercentOfAvailablePt() {
        return percentOfAvailablePt;
    }

    public ArrayList<TopUpProviderVo> getProviders() {
        return providers;
    }

    public void setGlobalMobileNo(String globalMobileNo) {
        this.globalMobileNo = globalMobileNo;
    }

    public void setMaxAvailablePt(String maxAvailablePt) {
        this.maxAvailablePt = maxAvailablePt;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setPercentOfAvailablePt(String percentOfAvailablePt) {
        this.percentOfAvailablePt = percentOfAvailablePt;
    }

    public void setProviders(ArrayList<TopUpProviderVo> providers) {
        this.providers = providers;
    }

    /**
     * One product offered under a provider.
     */
    public static class TopUpProductVo implements Serializable {
        private String dct;
        private String productId;
        private String receive;
        private String receiveCurrency;
        private String serviceCharge;

        public String getDct() {
            return dct;
        }

        public String getProductId() {
            return productId;
        }

        public String getReceive() {
            return receive;
        }

        public String getReceiveCurrency() {
            return receiveCurrency;
        }

        public String getServiceCharge() {
            // Null, empty and the literal text "null" all give "0": "null" gives "0", "" gives
            // "0", and "1.5" gives "1.5". TextUtils.equals accepts a null field without throwing,
            // and any other text, even non-numeric, is returned unchanged.
            if (!TextUtils.equals("null", serviceCharge) && !TextUtils.isEmpty(serviceCharge)) {
                return serviceCharge;
            }
            return "0";
        }

        public void setDct(String dct) {
            this.dct = dct;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setReceive(String receive) {
            this.receive = receive;
        }

        public void setReceiveCurrency(String receiveCurrency) {
            this.receiveCurrency = receiveCurrency;
        }

        public void setServiceCharge(String serviceCharge) {
            this.serviceCharge = serviceCharge;
        }
    }

    /**
     * Groups products under a provider code and name; products stays null until set.
     */
    public static class TopUpProviderVo implements Serializable {
        private List<TopUpProductVo> products;
        private String providerCode;
        private String providerName;

        public List<TopUpProductVo> getProducts() {
            return products;
        }

        public String getProviderCode() {
            return providerCode;
        }

        public String getProviderName() {
            return providerName;
        }

        public void setProducts(List<TopUpProductVo> products) {
            this.products = products;
        }

        public void setProviderCode(String providerCode) {
            this.providerCode = providerCode;
        }

        public void setProviderName(String providerName) {
            this.providerName = providerName;
        }
    }
}
