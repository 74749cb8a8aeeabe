/*
 * Wraps a shared-preferences file that holds device, location, EULA, referrer, banner-source and
 * per-product order values. Each getter returns an empty string, 0 or true when its key is
 * missing. Each setter writes at once through PrefsStore. A single lazily created instance is
 * shared by all callers.
 */
package com.pririvan.totalk.cfg;

import com.pririvan.totalk.util.AppLogger;

/**
 * {@linkplain CommonConfig} 设备、位置与应用通用配置的持久化封装：
 * 提供设备标识、位置（经纬度/国家）、EULA 时间、订单 ID、banner 来源、referrer 等读取/写入与清理。
 */

public class CommonConfig extends PrefsStore {
    private static final String PREF_NAME = "common_config";
    private static CommonConfig instance;

    private CommonConfig() {
        super(PREF_NAME);
    }

    public static CommonConfig getInstance() {
        if (instance == null) {
            instance = new CommonConfig();
        }
        return instance;
    }

    public void clear() {
        // Wipes every key in the file, including the device id, the EULA time and every stored
        // order id.
        edit2().clear().commit();
    }

    public String getBannerSource() {
        return getString2("banner_source", "");
    }

    public String getDeviceId() {
        return getString2("device_id", "");
    }

    public long getEulaTime() {
        // Returns 0 while no EULA time has been stored.
        return getLong2("eula_time", 0);
    }

    public String getLocationCountry() {
        return getString2("location_country", "");
    }

    public String getLocationLatLng() {
        return getString2("location_lat_lnt", "");
    }

    public String getNativeId() {
        return getString2("native_id", "");
    }

    public boolean shouldShowFreePtRedDot() {
        // True once more than 12 hours (43,200,000 ms) have passed since the time saved by
        // setFreePtRedDotTime. With nothing saved, the default 0 makes it true. For example, a
        // time saved at T gives false at T+6h and true at T+12h+1ms.
        long lastShowTime = getLong2("show_free_pt_red_dot", 0);
        return (System.currentTimeMillis() - lastShowTime) > (12 * 60 * 60 * 1000);
    }

    public String getOrderId(String productId) {
        // Order ids are stored under the raw product id as the key, in the same file as the fixed
        // keys. A missing id logs as a blank, because of the " " default in the log line, but
        // returns "".
        AppLogger.debug("getOrderId token: " + productId + " orderId: " + getString2(productId, " "));
        return getString2(productId, "");
    }

    public boolean getNotePermission() {
        // Defaults to true until disableNotePermission writes false; no method here sets it back
        // to true.
        return getBoolean2("note_permission", true);
    }

    public String getReferrer() {
        return getString2("referrer", "");
    }

    public void setBannerSource(String source) {
        setString("banner_source", source);
    }

    public void saveOrderId(String productId,String orderId){
        // Overwrites any earlier order id stored for the same product.
        setString(productId,orderId);
    }

    public void removeOrderId(String productId) {
        edit2().remove(productId).commit();
    }

    public void setDeviceId(String deviceId) {
        setString("device_id", deviceId);
    }

    public void setFreePtRedDotTime(long time) {
        setLong("show_free_pt_red_dot", time);
    }

    public void setEulaTime(long time) {
        setLong("eula_time", time);
    }

    public void setLocationLatLng(String lalng) {
        setString("location_lat_lnt", lalng);
    }

    public void setLocationCountry(String code) {
        setString("location_country", code);
    }

    public void setNativeId(String id) {
        setString("native_id", id);
    }

    public void disableNotePermission() {
        setBoolean("note_permission", false);
    }

    public void setReferrer(String referrer) {
        setString("referrer", referrer);
    }
}
