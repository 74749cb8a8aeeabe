/*
 * Holds the values a top-up screen shows as one serializable object: the destination country, the
 * mobile number in local and global form, point limits, a nonce, and the list of providers along
 * with the one currently chosen. Several fields share names and types with TopUpProductsVO, and
 * the provider list uses its nested TopUpProviderVo type. The selection is recorded twice, as an
 * object and as a position. Every getter returns the stored value unchanged except
 * getGlobalMobileNo, which adds a plus sign.
 */
package com.pririvan.totalk.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 展示信息
 */
public class TopUpBundleModule implements Serializable {
    private String countryCode;
    private String countryName;
    private String globalMobileNo;
    private String maxAvailablePt;
    private String mobileNo;
    private String nonce;
    private String percentOfAvailablePt;
    private String providerCode;
    private String providerName;
    /**
     * The setter stores the caller's list reference as given, so later changes to that list show
     * up here.
     */
    private ArrayList<TopUpProductsVO.TopUpProviderVo> providers;
    /**
     * selectProviderVo and selectTopUpProviderVoPos are set independently and nothing here keeps
     * them in step, so code that changes the selection must update both.
     */
    private TopUpProductsVO.TopUpProviderVo selectProviderVo;
    /**
     * Starts at 0, the first entry, even when providers is null or empty.
     */
    private int selectTopUpProviderVoPos = 0;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
     * Adds a plus sign to the stored number, so "44123" is returned as "+44123". A null stays null
     * rather than becoming "+null". An empty string comes back as "+".
     */
    public String getGlobalMobileNo() {
        if (globalMobileNo != null) {
            return "+" + globalMobileNo;
        }
        return null;
    }

    public String getMaxAvailablePt() {
        return maxAvailablePt;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getNonce() {
        return nonce;
    }

    public String getPercentOfAvailablePt() {
        return percentOfAvailablePt;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public String getProviderName() {
        return providerName;
    }

    public ArrayList<TopUpProductsVO.TopUpProviderVo> getProviders() {
        return providers;
    }

    public TopUpProductsVO.TopUpProviderVo getSelectProviderVo() {
        return selectProviderVo;
    }

    public int getSelectTopUpProviderVoPos() {
        return selectTopUpProviderVoPos;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setGlobalMobileNo(String globalMobileNo) {
        this.globalMobileNo = globalMobileNo;
    }

    public void setMaxAvailablePt(String maxAvailablePt) {
        this.maxAvailablePt = maxAvailablePt;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setPercentOfAvailablePt(String percentOfAvailablePt) {
        this.percentOfAvailablePt = percentOfAvailablePt;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setProviders(ArrayList<TopUpProductsVO.TopUpProviderVo> providers) {
        this.providers = providers;
    }

    public void setSelectProviderVo(TopUpProductsVO.TopUpProviderVo selectProviderVo) {
        this.selectProviderVo = selectProviderVo;
    }

    public void setSelectTopUpProviderVoPos(int selectTopUpProviderVoPos) {
        this.selectTopUpProviderVoPos = selectTopUpProviderVoPos;
    }
}
