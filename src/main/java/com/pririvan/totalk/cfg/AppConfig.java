/*
 * Keeps per-account state for the app in the preference store named "app_config": identity and
 * login fields, VIP status held as JSON, search histories, balances, server domains, phone
 * numbers, timestamps and flags. Most getters read a single key and return a fixed default when it
 * is unset. Richer values are stored as JSON strings through fastjson and parsed again on every
 * read, so no parsed copy is kept in memory. The save methods take server objects and spread their
 * fields over several keys. Some reads build on others: the VIP checks parse the stored VIP JSON,
 * setVipInfo resets the anonymous-telephone flag through isVip, and the domain getters fall back
 * first to CommonConfig and then to ApiConfig.
 */
package com.pririvan.totalk.cfg;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.totalk.App;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.BalanceVO;
import com.pririvan.totalk.vo.ConfigInfoVO;
import com.pririvan.totalk.vo.ExtraVO;
import com.pririvan.totalk.vo.OAuthLoginVO;
import com.pririvan.totalk.vo.RegisterVO;
import com.pririvan.totalk.vo.TiktokBean;
import com.pririvan.totalk.vo.VipInfoVO;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfig extends PrefsStore {

    private static final String PREF_NAME = "app_config";
    /**
     * Created lazily by the first getInstance call and then reused; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static AppConfig instance;

    private AppConfig() {
        super(PREF_NAME);
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Wipes every key in this store, so each getter below returns its default again, for example
     * "1" from getCountryCode and true from isShowVpn.
     */
    public void clearAll() {
        edit2().clear().commit();
    }

    public void setImId(String imId) {
        setString("im_id", imId);
    }

    public String getImId() {
        return getString2("im_id", "");
    }

    public void setImSign(String imSign) {
        setString("key_im_sign", imSign);
    }

    /**
     * Unlike getImId, this returns null rather than "" when nothing is stored, so callers must
     * check for null.
     */
    public String getImSign() {
        return getString2("key_im_sign", null);
    }

    public void setConfigPwd(String isConfigPwd) {
        setString("is_config_pwd", isConfigPwd);
    }

    /**
     * Only the exact string "Y" counts as configured; null, "N" or any other value gives false.
     */
    public boolean isConfigPwd() {
        return "Y".equals(getString2("is_config_pwd", null));
    }

    public void setConfigTradePwd(String isConfigPwd) {
        setString("is_config_trade_pwd", isConfigPwd);
    }
//Y 交易密码设置与否 N为没有

    public boolean isConfigTradePwd() {
        // Reads the same way as isConfigPwd, so a missing key also reads as not set.
        return "Y".equals(getString2("is_config_trade_pwd", null));
    }

    public String getEmailAddress() {
        return getString2("email_address", null);
    }

    public void setEmailAddress(String emailAddress) {
        setString("email_address", emailAddress);
    }

    public String getNickName() {
        return getString2("nick_name", null);
    }

    public void setNickName(String nickName) {
        setString("nick_name", nickName);
    }

    public String getAccountId() {
        return getString2("account_id_v2", null);
    }

    private void setAccountId(String value) {
        setString("account_id_v2",value);
    }

    /**
     * Goes through getInstance, which is this same singleton, and treats both a null and an empty
     * account id as no account.
     */
    public boolean isAccountAvailable() {
        String accountId = AppConfig.getInstance().getAccountId();
        AppLogger.debug("isAccountAvailable accountId: " + accountId);
        return !TextUtils.isEmpty(accountId);
    }


    public void setLocalMobileNumber(String localMobileNumber) {
        setString("local_mobile_number", localMobileNumber);
    }

    public String getLocalMobileNumber() {
        return getString2("local_mobile_number", null);
    }

    /**
     * Falls back to "1" when no country code has been saved yet.
     */
    public String getCountryCode() {
        return getString2("country_code", "1");
    }

    public void setCountryCode(String countryCode) {
        setString("country_code", countryCode);
    }

    public String getInviteCode() {
        return getString2("invite_code", "");
    }

    private void setInviteCode(String inviteCode) {
        setString("invite_code", inviteCode);
    }

    private void setBalanceAddress(String address) {
        setString("balance_address", address);
    }

    public String getBalanceAddress() {
        return getString2("balance_address", "");
    }

    public int getSdkLogLevel() {
        return getInt2("sdk_log", 0);
    }

    public void setSdkLogLevel(int filter) {
        setInt("sdk_log", filter);
    }

    public int getAppLogLevel() {
        // If nothing has been set, the default level 5 is returned.
        return getInt2("app_log_level", 5);  // android.util.Log.WARN
    }

    public void setAppLogLevel(int level) {
        setInt("app_log_level", level);
    }

    public void setGender(String gender) {
        setString("gender", gender);
    }

    public String getGender() {
        return getString2("gender", "0");
    }

    public void setIsBeenInvited(String isBeenInvited) {
        setString("is_been_invited", isBeenInvited);
    }

    public String getIsBeenInvited() {
        return getString2("is_been_invited", "");
    }

    public void setOauthBindList(String oauthBindList) {
        setString("oauth_bind_list", oauthBindList);
    }

    public String getOauthBindList() {
        return getString2("oauth_bind_list", "");
    }

    public void setBirthday(String birthday) {
        setString("birthday", birthday);
    }

    public String getBirthday() {
        return getString2("birthday", null);
    }

    /**
     * The new JSON must be stored before isVip runs, because isVip reads it back from the store;
     * when the account is not VIP after the write, the anonymous-telephone flag is turned off, and
     * only then are listeners told through the broadcast.
     */
    public void setVipInfo(String vipInfo) {
        setString("vip_info", vipInfo);
        if (!isVip()) {
            setVipAnonymousTelephone(false);
        }
        App.sendVipInfoChangeBroadcast();
    }

    /**
     * Parses the stored JSON on every call; an unset or empty value gives false, and so does any
     * vip field other than "Y".
     */
    public boolean isVip() {
        String vipString = getString2("vip_info", "");
        if (TextUtils.isEmpty(vipString)) {
            AppLogger.warn("vipString,vipString is null");
            return false;
        }
        VipInfoVO vipVo = JSON.parseObject(vipString, VipInfoVO.class);
        return vipVo != null && TextUtils.equals("Y", vipVo.getVip());
    }

    /**
     * Returns true only when the stored VIP JSON has a Google subscription whose status is exactly
     * "Paused"; each missing layer (no JSON, no object, no subscription) gives false.
     */
    public boolean isVipPaused() {
        String vipString = getString2("vip_info", "");
        if (TextUtils.isEmpty(vipString)) {
            return false;
        }
        VipInfoVO vipVo = JSON.parseObject(vipString, VipInfoVO.class);
        if (vipVo == null) {
            return false;
        }
        VipInfoVO.GoogleSubscriptionBean googleSubscription = vipVo.getGoogleSubscription();
        if (googleSubscription == null) {
            return false;
        }
        return TextUtils.equals("Paused", googleSubscription.getStatus());
    }

    /**
     * Requires an active VIP whose span from start to expiry exceeds 345,600,000, which is four
     * days in milliseconds; for example start 0 and expiry 432,000,000 (five days) gives true,
     * while exactly four days gives false because the comparison is strict.
     */
    public boolean isLongTermVip() {
        VipInfoVO vipVo = getVipInfo();
        if (vipVo == null) {
            return false;
        }
        return TextUtils.equals("Y", vipVo.getVip()) &&
                vipVo.getExpiryTime() - vipVo.getStartTime() > 4 * 24 * 60 * 60 * 1000L;
    }

    /**
     * Returns null when nothing is stored, so callers such as isLongTermVip check for null before
     * using the result.
     */
    public VipInfoVO getVipInfo() {
        String vipString = getString2("vip_info", "");

        if (TextUtils.isEmpty(vipString)) {
            return null;
        }
        return JSON.parseObject(vipString, VipInfoVO.class);
    }

    public void clearSearchFriendHistory() {
        setString("key_search_friend_history", "");
    }


    public void clearSearchGameHistory() {
        setString("search_game_history", "");
    }

    /**
     * Keeps the list most recent first with no duplicates: an existing entry is removed and
     * re-added at index 0. With ten entries stored, adding an eleventh drops the oldest one at the
     * end. Empty input is ignored.
     */
    public void addSearchGameHistory(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        List<String> history = getSearchGameHistory();
        if (history == null) {
            history = new ArrayList<>();
        }
        history.remove(str);
        history.add(0, str);
        int max = 10;
        if (history.size() > max) {
            history = history.subList(0, max);
        }
        setString("search_game_history", JSON.toJSONString(history));
    }

    public void removeSearchGameHistory(String urlId) {
        if (TextUtils.isEmpty(urlId)) {
            return;
        }
        List<String> history = getSearchGameHistory();
        if (history == null) {
            history = new ArrayList<>();
        }
        history.remove(urlId);
        setString("search_game_history", JSON.toJSONString(history));
    }

    /**
     * When nothing is stored, the empty string is parsed and fastjson returns null for blank
     * input, which is why both writers above replace a null result with a new list.
     */
    public List<String> getSearchGameHistory() {
        return JSON.parseArray(getString2("search_game_history", ""), String.class);
    }


    /**
     * Unlike the game history, a repeated id is moved to the end of the list rather than the
     * front, and the list has no size limit.
     */
    public void addSearchFriendHistory(String friendId) {
        List<String> friendHistory = getSearchFriendHistory();
        if (friendHistory == null) {
            friendHistory = new ArrayList<>();
        }
        friendHistory.remove(friendId);
        friendHistory.add(friendId);
        setString("key_search_friend_history", JSON.toJSONString(friendHistory));
    }

    /**
     * Returns an empty list instead of parsing when nothing is stored.
     */
    public List<String> getSearchFriendHistory() {
        String json = getString2("key_search_friend_history", "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(json, String.class);
    }

    /**
     * The stored time defaults to 0, so a non-VIP user gets true on the first check for any
     * duration shorter than the current epoch time; recordShowVipTime resets the interval.
     */
    public boolean shouldShowVipDialog(long duration) {
        return !isVip() && System.currentTimeMillis() - getLong2("show_vip_data", 0L) > duration;
    }

    public void removeShowVpn() {
        putFalse("show_vpn");
    }

    /**
     * Reads true until removeShowVpn has written the key through putFalse.
     */
    public boolean isShowVpn() {
        return getBoolean2("show_vpn", true);
    }

    public void recordShowVipTime() {
        setLong("show_vip_data", System.currentTimeMillis());
    }

    public void setNewMissCall(boolean isNewMissCall) {
        setBoolean("key_new_miss_key", isNewMissCall);
    }

    public boolean isNewMissCall() {
        return getBoolean2("key_new_miss_key", false);
    }

    private void setGoogleVipTag(boolean b) {
        setBoolean("key_google_vip_tag", b);
    }

    public boolean isGoogleVip() {
        return getBoolean2("key_google_vip_tag", false);
    }

    private void setGooglePayVipTag(boolean isSucc) {
        setBoolean("key_google_pay_vip_tag", isSucc);
    }

    public boolean isGooglePayVip() {
        return getBoolean2("key_google_pay_vip_tag", false);
    }

    private void setWalletTradeDesc(String tradeDesc) {
        setString("wallet_trade_desc", tradeDesc);
    }

    public String getWalletTradeDesc() {
        return getString2("wallet_trade_desc", "");
    }

    private void setDctFrozenHours(String dctFrozenHours) {
        setString("dct_frozen_hours", dctFrozenHours);
    }

    public String getDctFrozenHours() {
        return getString2("dct_frozen_hours", "0");
    }

    public long getDeviceCheckTime() {
        return getLong2("key_device_check_time", 0L);
    }

    public void setDeviceCheckTime(long lastTime) {
        setLong("key_device_check_time", lastTime);
    }

    private long getLastUpdateTime() {
        return getLong2("last_update_time", 0L);
    }

    /**
     * The window is 7,200,000 ms (two hours). With no stored time the difference is measured from
     * 0, so the first call reports expired until updateLastUpdateTime has run.
     */
    public boolean isLastUpdateExpired() {
        long lastUpdateTime = getLastUpdateTime();
        long current = System.currentTimeMillis();
        long hours2 = 2 * 60 * 60 * 1000L;
        return (current - lastUpdateTime) > hours2;
    }

    public void updateLastUpdateTime() {
        setLong("last_update_time", System.currentTimeMillis());
    }

    public void setImExt(String imExt) {
        setString("im_ext", imExt);
    }

    /**
     * Passes the stored value, or "" when unset, through EaseUserUtils.getBase4Str and returns
     * that method's result.
     */
    public String getDecodedImExt() {
        String ext = getString2("im_ext", "");
        return EaseUserUtils.getBase4Str(ext);
    }

    public String getCommandLine() {
        return getString2("key_command_line", "");
    }

    public void setCommandLine(String json) {
        setString("key_command_line", json);
    }

    public boolean isClearData() {
        return getBoolean2("key_is_clear_data", false);
    }

    public void setClearData(boolean isClear) {
        setBoolean("key_is_clear_data", isClear);
    }


    /**
     * A null list is stored as the JSON of an empty list, so a later read parses "[]" rather than
     * a blank string.
     */
    public void setTiktokVideoData(List<TiktokBean> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        String json = JSON.toJSONString(list);
        setString("key_tiktok_video_data", json);
    }

    /**
     * Parses "" when nothing has been stored, so callers should be ready for a null result.
     */
    public List<TiktokBean> getTiktokVideoData() {
        String json = getString2("key_tiktok_video_data", "");
        return JSON.parseArray(json, TiktokBean.class);
    }

    public String getHasVoipDevice() {
        return getString2("key_has_voip_device", null);
    }

    public void setHasVoipDevice(String hasVoipDevice) {
        setString("key_has_voip_device", hasVoipDevice);
    }

    public String getHasVoipCarrier() {
        return getString2("key_has_voip_carrier", null);
    }

    public void setHasVoipCarrier(String hasVoipCarrier) {
        setString("key_has_voip_carrier", hasVoipCarrier);
    }

    public boolean isUserActivity() {
        return getBoolean2("user_is_activity", false);
    }

    public void setUserIsActivity(boolean isActivity) {
        setBoolean("user_is_activity", isActivity);
    }

    public String getActivityMsgId() {
        return getString2("key_activity_msg_id", "");
    }

    public void setActivityMsgId(String id) {
        setString("key_activity_msg_id", id);
    }

    public boolean isShowContact() {
        return getBoolean2("key_show_contact", true);
    }

    public void setShowContact(boolean isShow) {
        setBoolean("key_show_contact", isShow);
    }

    public boolean isShowBindDevice() {
        return getBoolean2("key_show_bind_device", true);
    }

    /**
     * Once this runs, isShowBindDevice stays false until the store is cleared, since nothing in
     * this class sets the key back to true.
     */
    public void disableBindDevicePrompt() {
        setBoolean("key_show_bind_device", false);
    }

    public long getAppOpenTime() {
        return getLong2("key_app_open_time", 0);
    }

    public void setAppOpenTime(long openTime) {
        setLong("key_app_open_time", openTime);
    }

    /**
     * The domains below: the one stored here, else the one set in CommonConfig's file (which
     * clearAll leaves, so a setting that points the app at another machine outlives a log-out),
     * else the fixed one.
     */
    public String getAppDomain() {
        // The CommonConfig lookup and the ApiConfig default are evaluated on every call as method
        // arguments, even when this store already holds a domain.
        return getString2("app_domain", CommonConfig.getInstance().getString2("app_domain", ApiConfig.getTotalkDomain()));
    }

    public String getPushDomain() {
        return getString2("push_domain", CommonConfig.getInstance().getString2("push_domain", ApiConfig.getPrimaryDomain()));
    }

    /** The backup domain that the network check pings beside the push and API domains. */
    public String getSecondaryDomain() {
        return getString2("secondary_domain", CommonConfig.getInstance().getString2("secondary_domain", ApiConfig.getSecondaryDomain()));
    }

    /** The number service's domain (the second numbers an account holds, SMS from them). */
    public String getNumberDomain() {
        return getString2("number_domain", CommonConfig.getInstance().getString2("number_domain", "https://api.example"));
    }

    /**
     * Writes only this store's value, so clearAll removes it and the push domain falls back to the
     * CommonConfig value or the ApiConfig default.
     */
    void setPushDomain(String domain) {
        setString("push_domain", domain);
    }

    public String getMaxTokens() {
        return getString2("key_max_tokens", "800");
    }

    public void setMaxTokens(String maxTokens) {
        setString("key_max_tokens", maxTokens);
    }

    public String getTemperature() {
        return getString2("key_temperature", "7");
    }

    public void setTemperature(String temperature) {
        setString("key_temperature", temperature);
    }

    /**
     * Defaults to 7 when unset.
     */
    public int getClearDataDuration() {
        return getInt2("key_clear_data_duration", 7);
    }

    public void setClearDataDuration(int duration) {
        setInt("key_clear_data_duration", duration);
    }

    public String getOpenAiKey() {
        return getString2("key_open_ai", "");
    }

    public void setOpenAiKey(String openAiKey) {
        setString("key_open_ai", openAiKey);
    }

    /**
     * The stored flag is honoured only while isVip holds, so a lapsed VIP reads false even if "Y"
     * is still stored.
     */
    public boolean isVipAnonymousTelephone() {
        if (!isVip()) {
            return false;
        }
        String isAnonymous = getString2("vip_anonymous_telephone", "N");
        return TextUtils.equals("Y", isAnonymous);
    }

    public void setVipAnonymousTelephone(boolean isAnonymousTelephone) {
        setString("vip_anonymous_telephone", isAnonymousTelephone ? "Y" : "N");
    }

    /**
     * When the stored list is missing or empty, a single default entry marked local, default and
     * index 0 is built and written back, so reading here can change the store. Its number comes
     * from the database first and then from the saved local mobile number, and it stays empty if
     * neither source has one. The result is sorted by MyPhoneNumberVO's own ordering on every
     * call.
     */
    public List<MyPhoneNumberVO> getMyPhoneNumbers() {
        String myPhoneNumbers = getString2("key_my_phone_number", "");
        List<MyPhoneNumberVO> phoneNumberList = JSON.parseArray(myPhoneNumbers, MyPhoneNumberVO.class);
        if (phoneNumberList == null || phoneNumberList.isEmpty()) {
            // nothing stored yet: seed the list with the local number as default
            String currentUserPhone = DatabaseManager.getInstance(App.instance()).getCurrentUserPhone();
            if (TextUtils.isEmpty(currentUserPhone)) {
                currentUserPhone = AppConfig.getInstance().getLocalMobileNumber();
            }
            phoneNumberList = new ArrayList<>();
            MyPhoneNumberVO vo = new MyPhoneNumberVO();
            vo.setNumber(currentUserPhone);
            vo.setDefault(true);
            vo.setLocal(true);
            vo.setIndex(0);
            phoneNumberList.add(vo);
            setMyPhoneNumbers(phoneNumberList);

        }
        Collections.sort(phoneNumberList);
        return phoneNumberList;
    }

    /**
     * Matches the exact string, so the same number formatted differently will not match; an empty
     * caller number returns null without reading the list.
     */
    public MyPhoneNumberVO findMyPhoneNumber(String callerNumber) {
        if (TextUtils.isEmpty(callerNumber)) {
            return null;
        }
        for (MyPhoneNumberVO vo : getMyPhoneNumbers()) {
            if (TextUtils.equals(callerNumber, vo.getNumber())) {
                return vo;
            }
        }
        return null;
    }

    /**
     * True only for an exact match on an entry not flagged local, so the seeded default entry
     * never counts.
     */
    public boolean isNonLocalNumber(String phoneNumber) {
        for (MyPhoneNumberVO vo : getMyPhoneNumbers()) {
            if (TextUtils.equals(phoneNumber, vo.getNumber()) && !vo.isLocal()) {
                return true;
            }
        }
        return false;

    }

    public void clearDeviceShareAgreement() {
        putFalse("device_share_agreement");
    }

    /**
     * Reads as agreed (true) until clearDeviceShareAgreement has written the key through putFalse.
     */
    public boolean isDeviceShareAgreed() {
        return getBoolean2("device_share_agreement", true);
    }

    private void setP2pCallTimeoutMillis(long maxMillis) {
        setLong("p2p_call_timeout_millis", maxMillis);
    }

    public long getP2pCallTimeoutMillis() {
        // Defaults to 10000 when no config has been saved.
        return getLong2("p2p_call_timeout_millis", 10000L);
    }

    private void setCallPushExpireCallTimeoutMillis(long callPushExpireMillis) {
        setLong("call_push_expire_call_timeout_millis", callPushExpireMillis);
    }

    private void setTopUpDistrictCodes(String topUpDistrictCodes) {
        setString("top_up_district_codes", topUpDistrictCodes);
    }

    /**
     * A null config is ignored, leaving the earlier values in place; otherwise all five fields are
     * written, including any null strings the server sent.
     */
    public void saveConfigInfo(ConfigInfoVO config) {
        if (config == null) {
            return;
        }
        setP2pCallTimeoutMillis(config.getP2pTimeoutMillis());
        setCallPushExpireCallTimeoutMillis(config.getCallPushExpireMillis());
        setTopUpDistrictCodes(config.getTopupDistrictCodes());
        setDctFrozenHours(config.getDctFrozenHours());
        setWalletTradeDesc(config.getWalletTradeDesc());
    }

    public String getTopUpDistrictCodes() {
        return getString2("top_up_district_codes", "0");
    }

    /**
     * Stores the JSON as given, with no parsing; a later getMyPhoneNumbers call parses it and
     * seeds a default entry if it yields no numbers.
     */
    public void setMyPhoneNumberJson(String json) {
        setString("key_my_phone_number", json);
    }

    public void setMyPhoneNumbers(List<MyPhoneNumberVO> phoneNumbers) {
        setString("key_my_phone_number", JSON.toJSONString(phoneNumbers));
    }

    /**
     * The default uses the same "≈ amount unit" layout that saveBalance writes.
     */
    public String getBalanceUsd() {
        return getString2("balance_usd", "≈ 0.00 USD");

    }

    public String getBalanceDct() {
        return getString2("balance_dct", "0.00000000 DCT");

    }

    public String getBalancePt() {
        return getString2("balance_pt", "0.00000000 PT");

    }

    /**
     * Builds display strings from each amount and its unit; for example usd "1.50" with unit "USD"
     * is stored as "≈ 1.50 USD", and dct "2" with unit "DCT" as "2 DCT". A null bean leaves the
     * old balances untouched.
     */
    public void saveBalance(BalanceVO bean) {
        if (bean == null) {
            return;
        }
        setString("balance_usd", "≈ " + bean.getUsd() + " " + bean.getUsdUnit());
        setString("balance_dct", bean.getDct() + " " + bean.getDctUnit());
        setString("balance_pt", bean.getPoint() + " " + bean.getPointUnit());
    }

    public void saveExtraInfo(ExtraVO vo) {
        if (vo == null) {
            return;
        }
        setBalanceAddress(vo.getWalletAddress());
        setInviteCode(vo.getInvitationCode());
        setIsBeenInvited(vo.getIsBeenInvited());
    }

    /**
     * The argument must not be null because it is dereferenced straight away; all seven fields are
     * overwritten, so a field the server omits is stored as null.
     */
    public void saveRegisterInfo(RegisterVO vo) {
        setLocalMobileNumber(vo.getLocalMobileNo());
        setAccountId(vo.getAccountId());
        setCountryCode(vo.getDistrictCode());
        setNickName(vo.getNick());
        setConfigPwd(vo.getIsConfigPwd());
        setConfigTradePwd(vo.getIsConfigTradePwd());
        setEmailAddress(vo.getEmail());
    }

    /**
     * Writes the same fields as saveRegisterInfo plus the OAuth bind list, and also needs a
     * non-null argument.
     */
    public void saveOAuthLoginInfo(OAuthLoginVO vo) {
        setLocalMobileNumber(vo.getLocalMobileNo());
        setAccountId(vo.getAccountId());
        setCountryCode(vo.getDistrictCode());
        setNickName(vo.getNick());
        setConfigPwd(vo.getIsConfigPwd());
        setConfigTradePwd(vo.getIsConfigTradePwd());
        setEmailAddress(vo.getEmail());
        setOauthBindList(vo.getOauthBindList());
    }

    public List<AdSourceVO> getGameAdSources() {
        String json = getString2("key_game_ad_source", "");
        return TkMobUtils.jsonToList(json, AdSourceVO.class);
    }

    public void setGameAdSource(String adSource) {
        setString("key_game_ad_source", adSource);
    }

    /**
     * getRecordData never returns null, so the map always comes from the store; a second call with
     * the same callAppId replaces the earlier number.
     */
    public void saveRecordData(String callAppId, String number) {
        Map<String, String> recordData = getRecordData();
        if (recordData == null) {
            recordData = new HashMap<>();
        }
        recordData.put(callAppId, number);
        setString("key_record_data", JSON.toJSONString(recordData));
    }

    /**
     * A blank store or a JSON null both give a new empty map, so callers can put into the result
     * directly.
     */
    public HashMap<String, String> getRecordData() {
        String json = getString2("key_record_data", "");
        if (TextUtils.isEmpty(json)) {
            return new HashMap<>();
        }
        HashMap<String, String> recordData = JSON.parseObject(json, HashMap.class);
        return recordData == null ? new HashMap<>() : recordData;
    }


    /**
     * Both numbers must be non-null, since isEuropeanCallee calls startsWith on them. Example:
     * virtual number "+447..." and callee "+33123" return "+101033123"; replace strips every '+',
     * not just the leading one. A virtual number in the prefix list that does not begin with "+44"
     * leaves the callee unchanged.
     */
    public String rewriteCallee(String virtualNumber, String callee) {
        // a +44 number calling a European callee dials through the +1010 prefix
        if (AppConfig.getInstance().isEuropeanCallee(virtualNumber) && isEuropeanCallee(callee)
                && virtualNumber.startsWith("+44")) {
            return "+1010" + callee.replace("+", "");
        }
        return callee;
    }

    /**
     * A plain prefix test that stops at the first prefix matching the start of the callee; longer
     * entries that share a start with shorter ones change nothing, because any match returns true.
     * A null callee throws.
     */
    public boolean isEuropeanCallee(String callee) {
        String[] prefixes = {"+31", "+32", "+33", "+34", "+358", "+370", "+371", "+372", "+386", "+39", "+4160", "+41754",
                "+41774", "+41775", "+4179", "+4186079", "+4178", "+4186078", "+4176", "+41772", "+4186076", "+43",
                "+44", "+45", "+46", "+48", "+49"};
        for (int i = 0; i < prefixes.length; i++) {
            if (callee.startsWith(prefixes[i])) {
                return true;
            }
        }
        return false;
    }

    public void setLastContactUpdateMillis(long millis) {
        setLong("last_contact_update_millis", millis);
    }

    /**
     * Returns 0 until a contact update time has been recorded.
     */
    public long getLastContactUpdateMillis() {
        return getLong2("last_contact_update_millis", 0L);
    }
}
