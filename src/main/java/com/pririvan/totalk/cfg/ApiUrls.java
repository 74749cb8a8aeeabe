/*
 * Builds the full endpoint and page URLs the app uses by appending fixed paths to a base domain
 * that is read at call time. The two device-binding getters read the push domain from the
 * AppConfig singleton, and applyDomain writes that domain. Every other getter reads
 * ApiDomain.getTotalkDomain(). Nothing is cached, so a base changed before a call appears in the
 * next URL built, while strings already returned keep the old base. If a base is null, Java string
 * concatenation produces a URL that starts with the text null.
 */
package com.pririvan.totalk.cfg;

import android.content.Context;

import com.pririvan.totalk.util.DeviceIdManager;

/**
 * Only static getters live here. Each one returns base + literal path with no separator added, so
 * the base must not end in a slash: base B with /checkUpdate gives B/checkUpdate, and a base
 * ending in a slash would give a double slash.
 */
public class ApiUrls {
    /**
     * The constructor is private so the class cannot be instantiated; every member is reached
     * statically.
     */
    private ApiUrls() {
    }

    /**
     * Passes the value straight to AppConfig's push-domain setter, with no trimming or checks. In
     * this class, only getBindDeviceUrl and getUnbindDeviceUrl read the push domain, so this does
     * not change any getter built on ApiDomain.getTotalkDomain().
     */
    public static void applyDomain(String domain) {
        AppConfig.getInstance().setPushDomain(domain);
    }

    // Device binding goes through the push domain, not the API domain.
    public static String getBindDeviceUrl() {
        // The push domain is fetched on every call, so an applyDomain made earlier shows up here:
        // base P gives P/v1/bindDevice.
        return AppConfig.getInstance().getPushDomain() + "/v1/bindDevice";
    }

    /**
     * Uses the same push domain and /v1 prefix as the bind URL, so both follow applyDomain
     * together.
     */
    public static String getUnbindDeviceUrl() {
        return AppConfig.getInstance().getPushDomain() + "/v1/unbindDevice";
    }

    /**
     * This getter and every one after it builds on ApiDomain.getTotalkDomain(), which is read
     * again on each call and is never the push domain.
     */
    public static String getCheckUpdateUrl() {
        return ApiDomain.getTotalkDomain() + "/checkUpdate";
    }

    /**
     * Sits under /task along with getUserTasksUrl and getTaskClaimUrl, so a change to the server's
     * task prefix affects all three literals.
     */
    public static String getReportRewardAdUrl() {
        return ApiDomain.getTotalkDomain() + "/task/reportRewardAd";
    }

    /**
     * This is the only getter that takes an argument, and the only one that adds a query string.
     * The current DeviceIdManager id follows deviceId=, so with id D the result ends in
     * /fetchImageCode?deviceId=D and differs between devices.
     */
    public static String getImageCodeUrl(Context context) {
        return ApiDomain.getTotalkDomain() + "/fetchImageCode?deviceId=" + DeviceIdManager.getDeviceId();
    }

    /**
     * Not interchangeable with getLoginSendEmailCodeUrl: this path is under /account, and that one
     * is under /login.
     */
    public static String getSendEmailCodeUrl() {
        return ApiDomain.getTotalkDomain() + "/account/sendEmailCode";
    }

    public static String getLoginSendEmailCodeUrl() {
        return ApiDomain.getTotalkDomain() + "/login/sendEmailCode";
    }

    /**
     * The V2 suffix is part of the literal path, so moving to another server version means editing
     * this string; no parameter selects it.
     */
    public static String getLoginByEmailCodeUrl() {
        return ApiDomain.getTotalkDomain() + "/account/loginByEmailCodeV2";
    }

    public static String getLoginBySmsCodeUrl() {
        return ApiDomain.getTotalkDomain() + "/account/loginBySmsCodeV2";
    }

    public static String getModifyEmailUrl() {
        return ApiDomain.getTotalkDomain() + "/account/modifyEmail";
    }

    /**
     * OAuth paths follow /oauth2/<provider>/<action>. The provider segment is spelled facebook,
     * google or weChat, and case matters in the path.
     */
    public static String getFacebookOnlineBindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/facebook/onlineBind";
    }

    public static String getGoogleOnlineBindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/google/onlineBind";
    }

    public static String getWeChatOnlineBindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/weChat/onlineBind";
    }

    /**
     * Product listing and order creation both use V2 paths, while subscription creation sits under
     * /payment/order/subscription with no version segment.
     */
    public static String getPaymentProductsUrl() {
        return ApiDomain.getTotalkDomain() + "/payment/productsV2";
    }

    public static String getCreateOrderUrl() {
        return ApiDomain.getTotalkDomain() + "/payment/order/createV2";
    }

    public static String getSubscriptionCreateUrl() {
        return ApiDomain.getTotalkDomain() + "/payment/order/subscription/create";
    }

    /**
     * The subscription report path sits directly under /subscription, not under /payment/order
     * like getSubscriptionCreateUrl.
     */
    public static String getSubscriptionReportUrl() {
        return ApiDomain.getTotalkDomain() + "/subscription/report";
    }

    /**
     * The bind list is one path for all providers, unlike the per-provider bind and unbind paths
     * around it.
     */
    public static String getOauthBindListUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/bindList";
    }

    public static String getModifyMobileNoUrl() {
        return ApiDomain.getTotalkDomain() + "/account/modifyMobileNo";
    }

    public static String getBindEmailUrl() {
        return ApiDomain.getTotalkDomain() + "/account/bindEmail";
    }

    public static String getFacebookBindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/facebook/bind";
    }

    public static String getFacebookUnbindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/facebook/unbind";
    }

    public static String getFacebookBindByVerifyCodeUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/facebook/bindByVerifyCode";
    }

    public static String getGoogleBindByVerifyCodeUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/google/bindByVerifyCode";
    }

    public static String getWeChatBindByVerifyCodeUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/weChat/bindByVerifyCode";
    }

    public static String getGoogleBindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/google/bind";
    }

    public static String getWeChatBindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/weChat/bind";
    }

    public static String getGoogleLoginUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/google/login";
    }

    public static String getWeChatLoginUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/weChat/login";
    }

    public static String getWeChatUnbindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/weChat/unbind";
    }

    public static String getGoogleUnbindUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/google/unbind";
    }

    public static String getFacebookLoginUrl() {
        return ApiDomain.getTotalkDomain() + "/oauth2/facebook/login";
    }

    public static String getLoginByMobileNoUrl() {
        return ApiDomain.getTotalkDomain() + "/account/loginByMobileNoV2";
    }

    /**
     * The nonce and mob-token fetch paths are plain /account paths with no version segment, unlike
     * the V2 login paths.
     */
    public static String getFetchNonceUrl() {
        return ApiDomain.getTotalkDomain() + "/account/fetchNonce";
    }

    public static String getFetchMobTokenUrl() {
        return ApiDomain.getTotalkDomain() + "/account/fetchMobToken";
    }

    public static String getLoginByNickUrl() {
        return ApiDomain.getTotalkDomain() + "/account/loginByNickV2";
    }

    public static String getRegisterUrl() {
        return ApiDomain.getTotalkDomain() + "/account/registerV2";
    }

    public static String getResetPwdUrl() {
        return ApiDomain.getTotalkDomain() + "/account/resetPwd";
    }

    public static String getSetNickUrl() {
        return ApiDomain.getTotalkDomain() + "/account/setNick";
    }

    /**
     * Getters that end in .html return page addresses on the same base rather than /account-style
     * API paths.
     */
    public static String getVoiceRoomUrl() {
        return ApiDomain.getTotalkDomain() + "/voiceRoom.html";
    }

    public static String getUserTasksUrl() {
        return ApiDomain.getTotalkDomain() + "/task/userTasks";
    }

    public static String getTaskClaimUrl() {
        return ApiDomain.getTotalkDomain() + "/task/claim";
    }

    /**
     * There are two v3 SMS senders: this one at /smsCode/send/v3 with no /account prefix, and the
     * next one under /account. Verification uses /verify/v2, so the send and verify versions
     * differ.
     */
    public static String getSmsCodeSendV3Url() {
        return ApiDomain.getTotalkDomain() + "/smsCode/send/v3";
    }

    public static String getAccountSmsCodeSendUrl() {
        return ApiDomain.getTotalkDomain() + "/account/smsCode/send/v3";
    }

    public static String getSmsCodeVerifyUrl() {
        return ApiDomain.getTotalkDomain() + "/account/smsCode/verify/v2";
    }

    /**
     * The email code send and verify paths share /account/email/code and differ only in the last
     * segment.
     */
    public static String getEmailCodeSendUrl() {
        return ApiDomain.getTotalkDomain() + "/account/email/code/send";
    }

    public static String getEmailCodeVerifyUrl() {
        return ApiDomain.getTotalkDomain() + "/account/email/code/verify";
    }

    /**
     * All the chart lookups share /account/chart. They differ in whether they look up by chart id
     * or by account id, so pick the getter that matches the id you hold.
     */
    public static String getChartAccountIdUrl() {
        return ApiDomain.getTotalkDomain() + "/account/chart/getAccountIdByChartId";
    }

    public static String getChartByChartIdUrl() {
        return ApiDomain.getTotalkDomain() + "/account/chart/getByChartId";
    }

    public static String getChartByAccountIdUrl() {
        return ApiDomain.getTotalkDomain() + "/account/chart/getByAccountId";
    }

    public static String getChartSearchUrl() {
        return ApiDomain.getTotalkDomain() + "/account/chart/searchByChartId";
    }

    public static String getChartUpdateOrInsertUrl() {
        return ApiDomain.getTotalkDomain() + "/account/chart/updateOrInsert";
    }

    public static String getFetchCallerMobileNoUrl() {
        return ApiDomain.getTotalkDomain() + "/account/fetchCallerMobileNo";
    }

    /**
     * preCallAuth and callAuth are separate paths under /account; each getter returns only its own
     * path.
     */
    public static String getPreCallAuthUrl() {
        return ApiDomain.getTotalkDomain() + "/account/preCallAuth";
    }

    public static String getCallAuthUrl() {
        return ApiDomain.getTotalkDomain() + "/account/callAuth";
    }

    public static String getSoundVerifyCodeSendUrl() {
        return ApiDomain.getTotalkDomain() + "/soundVerifyCode/send";
    }

    public static String getMsgAckUrl() {
        return ApiDomain.getTotalkDomain() + "/msg/msgAck";
    }

    /**
     * A v2 segment comes before the action in /msg/v2/fetchNoAckMsg, while getMsgAckUrl has no
     * version segment.
     */
    public static String getFetchNoAckMsgUrl() {
        return ApiDomain.getTotalkDomain() + "/msg/v2/fetchNoAckMsg";
    }

    public static String getFetchByGlobalMobileUrl() {
        return ApiDomain.getTotalkDomain() + "/account/fetchByGlobalMobile";
    }

    /**
     * The four reward queries share the shape /account/<kind>/reward/query, with room, invitation,
     * sharing or active as the kind.
     */
    public static String getRoomRewardQueryUrl() {
        return ApiDomain.getTotalkDomain() + "/account/room/reward/query";
    }

    public static String getInvitationRewardQueryUrl() {
        return ApiDomain.getTotalkDomain() + "/account/invitation/reward/query";
    }

    public static String getSharingRewardQueryUrl() {
        return ApiDomain.getTotalkDomain() + "/account/sharing/reward/query";
    }

    public static String getActiveRewardQueryUrl() {
        return ApiDomain.getTotalkDomain() + "/account/active/reward/query";
    }

    /**
     * Room id and phone number fetches share /room. getVoiceRoomUrl is a page at voiceRoom.html,
     * not a path under /room.
     */
    public static String getFetchRoomIdUrl() {
        return ApiDomain.getTotalkDomain() + "/room/fetchRoomId";
    }

    public static String getFetchPhoneNumbersUrl() {
        return ApiDomain.getTotalkDomain() + "/room/fetchPhoneNumbers";
    }

    public static String getInvitedStatusUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/invitedStatus";
    }

    public static String getFetchRateUrl() {
        return ApiDomain.getTotalkDomain() + "/account/fetchRate";
    }

    public static String getExtraInfoUrl() {
        return ApiDomain.getTotalkDomain() + "/account/extraInfo";
    }

    public static String getAssistRulesUrl() {
        return ApiDomain.getTotalkDomain() + "/assistRules.html";
    }

    public static String getAssistRefundRulesUrl() {
        return ApiDomain.getTotalkDomain() + "/assistRefundRules.html";
    }

    public static String getTopUpUrl() {
        return ApiDomain.getTotalkDomain() + "/topup.html";
    }

    public static String getFlowsUrl() {
        return ApiDomain.getTotalkDomain() + "/flows.html";
    }

    /**
     * The en and zh pages come in pairs that differ only in the language segment. No locale is
     * read here, so the caller chooses the language by choosing the getter.
     */
    public static String getEnRecordUrl() {
        return ApiDomain.getTotalkDomain() + "/en/record.html";
    }

    public static String getZhRecordUrl() {
        return ApiDomain.getTotalkDomain() + "/zh/record.html";
    }

    public static String getEnScoreDescUrl() {
        return ApiDomain.getTotalkDomain() + "/en/scoreDesc.html";
    }

    public static String getZhScoreDescUrl() {
        return ApiDomain.getTotalkDomain() + "/zh/scoreDesc.html";
    }

    public static String getWalletCourseUrl() {
        return ApiDomain.getTotalkDomain() + "/walletCourse.html";
    }

    public static String getWalletRechargeDescUrl() {
        return ApiDomain.getTotalkDomain() + "/walletRechargeDesc.html";
    }

    public static String getCheckInviteCodeUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/checkInviteCode";
    }

    public static String getInviteMsgUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/inviteMsg";
    }

    /**
     * The GoIP device paths share /account/goipdevice, the query uses getV2, and SMS sending is
     * under /account/goipsms instead.
     */
    public static String getGoipDeviceBindUrl() {
        return ApiDomain.getTotalkDomain() + "/account/goipdevice/bind";
    }

    public static String getGoipDeviceUnbindUrl() {
        return ApiDomain.getTotalkDomain() + "/account/goipdevice/unbind";
    }

    public static String getGoipDeviceV2Url() {
        return ApiDomain.getTotalkDomain() + "/account/goipdevice/getV2";
    }

    public static String getGoipSmsSendUrl() {
        return ApiDomain.getTotalkDomain() + "/account/goipsms/sendSms";
    }

    public static String getTextInfoUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/getTextInfo";
    }

    public static String getPreAssistUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/preAssist";
    }

    public static String getAssistActivityUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/assist";
    }

    /**
     * Device check, reboot, SIM mark and sharing all share /account/device, and sharing adds a
     * deeper /sharing/set segment.
     */
    public static String getDeviceCheckUrl() {
        return ApiDomain.getTotalkDomain() + "/account/device/check";
    }

    public static String getDeviceRebootUrl() {
        return ApiDomain.getTotalkDomain() + "/account/device/reboot";
    }

    public static String getDeviceSetSimMarkUrl() {
        return ApiDomain.getTotalkDomain() + "/account/device/setSimMark";
    }

    public static String getDeviceSharingSetUrl() {
        return ApiDomain.getTotalkDomain() + "/account/device/sharing/set";
    }

    public static String getUserActivitiesUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/userActivities";
    }

    /**
     * The record paths share /record. getFetchRecordLinkUrl ends in fetchRecordUrl, while
     * getFetchRecordsUrl further down ends in fetchRecords.
     */
    public static String getRecordDownloadCheckUrl() {
        return ApiDomain.getTotalkDomain() + "/record/downloadCheck";
    }

    public static String getRecordDownloadedNotifyUrl() {
        return ApiDomain.getTotalkDomain() + "/record/downloadedNotify";
    }

    public static String getRecordRemoveUrl() {
        return ApiDomain.getTotalkDomain() + "/record/remove";
    }

    public static String getFetchRecordLinkUrl() {
        return ApiDomain.getTotalkDomain() + "/record/fetchRecordUrl";
    }

    /**
     * The call-forward execute and status paths share /account/callForward.
     */
    public static String getCallForwardExecuteUrl() {
        return ApiDomain.getTotalkDomain() + "/account/callForward/execute";
    }

    public static String getCallForwardStatusUrl() {
        return ApiDomain.getTotalkDomain() + "/account/callForward/queryStatus";
    }

    /**
     * The config path sits at the base root with no prefix, like the check-update path.
     */
    public static String getConfigInfoUrl() {
        return ApiDomain.getTotalkDomain() + "/getConfigInfo";
    }

    /**
     * The spread activity paths share /activity/spread: create, getById, receive and basePoint.
     */
    public static String getSpreadCreateUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/spread/create";
    }

    public static String getSpreadByIdUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/spread/getById";
    }

    public static String getSpreadReceiveUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/spread/receive";
    }

    public static String getSpreadBasePointUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/spread/basePoint";
    }

    public static String getModifyPwdUrl() {
        return ApiDomain.getTotalkDomain() + "/account/modifyPwd";
    }

    /**
     * The third-party game paths share /game/thirdParty. getHotGameLabsUrl ends in hotLabels, and
     * getGameListUrl ends in getByCategory.
     */
    public static String getSaveThirdPartyHistoryUrl() {
        return ApiDomain.getTotalkDomain() + "/game/thirdParty/saveHistory";
    }

    public static String getHotGameLabsUrl() {
        return ApiDomain.getTotalkDomain() + "/game/thirdParty/hotLabels";
    }

    public static String getThirdPartyIndexUrl() {
        return ApiDomain.getTotalkDomain() + "/game/thirdParty/index";
    }

    public static String getGameHistoryUrl() {
        return ApiDomain.getTotalkDomain() + "/game/thirdParty/getHistory";
    }

    public static String getGameListUrl() {
        return ApiDomain.getTotalkDomain() + "/game/thirdParty/getByCategory";
    }

    public static String getSearchGameUrl() {
        return ApiDomain.getTotalkDomain() + "/game/thirdParty/search";
    }

    public static String getInvitationSubmitUrl() {
        return ApiDomain.getTotalkDomain() + "/invitation/submit";
    }

    public static String getInvitationNumberUrl() {
        return ApiDomain.getTotalkDomain() + "/invitation/number";
    }

    /**
     * The fa and fo reports both sit under /referrer/v1 and differ only in the last segment.
     */
    public static String getFaReportUrl() {
        return ApiDomain.getTotalkDomain() + "/referrer/v1/fa";
    }

    public static String getFoReportUrl() {
        return ApiDomain.getTotalkDomain() + "/referrer/v1/fo";
    }

    /**
     * The Google Pay notify path carries its v2 as the final segment.
     */
    public static String getGooglePayNotifyUrl() {
        return ApiDomain.getTotalkDomain() + "/payment/order/googlePay/notify/v2";
    }

    public static String getVipExtensionUrl() {
        return ApiDomain.getTotalkDomain() + "/account/getVipExtension";
    }

    /**
     * The call-cashback paths share /activity/callCashBack: create, getById, getActive and
     * receive.
     */
    public static String getCallCashBackCreateUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/callCashBack/create";
    }

    public static String getCallCashBackByIdUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/callCashBack/getById";
    }

    public static String getCallCashBackActiveUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/callCashBack/getActive";
    }

    public static String getCallCashBackReceiveUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/callCashBack/receive";
    }

    public static String getAdReportUrl() {
        return ApiDomain.getTotalkDomain() + "/ad/report";
    }

    public static String getScratchCardStatisticUrl() {
        return ApiDomain.getTotalkDomain() + "/game/scratchCard/statistic";
    }

    public static String getRecentGrandPrizeUrl() {
        return ApiDomain.getTotalkDomain() + "/game/scratchCard/recentGrandPrize";
    }

    /**
     * The balance path has a v2 segment after /wallet, while the other wallet paths have none.
     */
    public static String getWalletBalanceUrl() {
        return ApiDomain.getTotalkDomain() + "/account/wallet/v2/balance";
    }

    /**
     * Card creation is under /activity/scratchCard, while most scratch-card actions are under
     * /game/scratchCard, so the two prefixes must not be merged.
     */
    public static String getScratchCardCreateUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/scratchCard/createIfNotExist";
    }

    public static String getScratchCardConfigUrl() {
        return ApiDomain.getTotalkDomain() + "/activity/scratchCard/getConfig";
    }

    public static String getScratchCardUrl() {
        return ApiDomain.getTotalkDomain() + "/game/scratchCard/getCard";
    }

    public static String getScratchCardProductListUrl() {
        return ApiDomain.getTotalkDomain() + "/game/scratchCard/productList";
    }

    public static String getScratchCardUnlockByAdUrl() {
        return ApiDomain.getTotalkDomain() + "/game/scratchCard/unlockByAD";
    }

    public static String getScratchedUrl() {
        return ApiDomain.getTotalkDomain() + "/game/scratchCard/scratched";
    }

    public static String getBonusReportUrl() {
        return ApiDomain.getTotalkDomain() + "/game/scratchCard/receiveBonusPrize";
    }

    public static String getWalletExchangeUrl() {
        return ApiDomain.getTotalkDomain() + "/account/wallet/exchange";
    }

    public static String getRecordPlayTimeUrl() {
        return ApiDomain.getTotalkDomain() + "/game/thirdParty/recordPlayTime";
    }

    /**
     * Score queries are under /account/wallet, next to the set and modify wallet-password paths.
     */
    public static String getWalletScoreUrl() {
        return ApiDomain.getTotalkDomain() + "/account/wallet/queryScore";
    }

    public static String getWalletPasswordSetUrl() {
        return ApiDomain.getTotalkDomain() + "/account/wallet/password/set";
    }

    public static String getWalletPasswordModifyUrl() {
        return ApiDomain.getTotalkDomain() + "/account/wallet/password/modify";
    }

    /**
     * The exchange paths share /exchange: exchange, getAll and luckDraw.
     */
    public static String getExchangeUrl() {
        return ApiDomain.getTotalkDomain() + "/exchange/exchange";
    }

    public static String getExchangeAllUrl() {
        return ApiDomain.getTotalkDomain() + "/exchange/getAll";
    }

    public static String getFetchRecordsUrl() {
        return ApiDomain.getTotalkDomain() + "/record/fetchRecords";
    }

    public static String getExchangeLuckDrawUrl() {
        return ApiDomain.getTotalkDomain() + "/exchange/luckDraw";
    }

    /**
     * The top-up API paths use a hyphenated top-up segment, while the page from getTopUpUrl is
     * topup.html. The two spellings are not interchangeable.
     */
    public static String getTopUpPreloadProductsUrl() {
        return ApiDomain.getTotalkDomain() + "/top-up/preloadProducts";
    }

    public static String getTopUpFetchFlowsUrl() {
        return ApiDomain.getTotalkDomain() + "/top-up/fetchFlows";
    }

    public static String getTopUpFetchProductsUrl() {
        return ApiDomain.getTotalkDomain() + "/top-up/fetchProducts";
    }

    public static String getTopUpSubmitUrl() {
        return ApiDomain.getTotalkDomain() + "/top-up/submit";
    }

    /**
     * Unlocking under /account/wallet is a different path from getScratchCardUnlockByAdUrl, which
     * is under /game/scratchCard and ends in unlockByAD.
     */
    public static String getUnlockScratchCardUrl() {
        return ApiDomain.getTotalkDomain() + "/account/wallet/unlockScratchCard";
    }

    public static String getTopUpPermissionCheckUrl() {
        return ApiDomain.getTotalkDomain() + "/top-up/permissionCheck";
    }

    public static String getTopUpPreloadProductsByMobileUrl() {
        return ApiDomain.getTotalkDomain() + "/top-up/preloadProductsByMobile";
    }

    /**
     * The dial card goes one level deeper than getScratchCardUrl, at
     * /game/scratchCard/dial/getCard.
     */
    public static String getDialCardUrl() {
        return ApiDomain.getTotalkDomain() + "/game/scratchCard/dial/getCard";
    }

    public static String getWalletTransferUrl() {
        return ApiDomain.getTotalkDomain() + "/account/wallet/transfer";
    }

    /**
     * The fee path extends the transfer path by /fee, so base B gives
     * B/account/wallet/transfer/fee next to B/account/wallet/transfer.
     */
    public static String getWalletTransferFeeUrl() {
        return ApiDomain.getTotalkDomain() + "/account/wallet/transfer/fee";
    }

}
