/*
 * Holds fixed string constants and a few private static values for the rest of the app. Broadcast
 * actions, stored-entry names, server paths, page paths and event names are all compile-time
 * `static final` strings, so the compiler copies them into the code that uses them. The three
 * domains are private, non-final fields read only through their getters. The three stored strings
 * are passed to TurkeyMagic.func0x02 each time a getter is called. No method here takes input or
 * keeps state beyond these static fields, so calls can be made in any order.
 */
package com.pririvan.totalk.cfg;

import com.beltanex.base.TurkeyMagic;

/**
 * Static constants for the rest of the app, plus the three domains and three stored strings.
 * ACTION_ values are broadcast action names. KEY_ values are names of stored entries. PATH_ and
 * PAGE_ values are server paths to append to a domain. EVENT_ values are event names. Most
 * constants are package-private, so code outside com.pririvan.totalk.cfg sees only the public ones.
 */
public class ApiConfig {

    /**
     * Returns the private field declared further down. The field is private and nothing in this
     * class assigns it after its initialiser, so every call returns that initial string.
     */
    public static String getSecondaryDomain() {
        return secondaryDomain;
    }

    /**
     * Same pattern as the other domain getters: the private field is never reassigned here, so
     * this always yields its initialiser.
     */
    public static String getTotalkDomain() {
        return totalkDomain;
    }

    /**
     * Returns the domain with no trailing slash. Joining it with a path that starts with "/" gives
     * one slash at the join: `getPrimaryDomain() + PATH_PING` ends in the domain followed by
     * "/ping".
     */
    public static String getPrimaryDomain() {
        return primaryDomain;
    }

    /**
     * Action strings are matched exactly, including case. This one uses an upper-case suffix while
     * the next three use lower case with underscores or dots, so a sender and receiver must share
     * the constant rather than retype the text.
     */
    public static final String ACTION_MSG_CHANGED = "com.pririvan.totalk.MSG_CHANGED";
    public static final String ACTION_CALL_LOG = "com.pririvan.totalk.call_log";
    public static final String ACTION_VIP_INFO = "com.pririvan.totalk.vip_info";
    public static final String ACTION_LAUNCH_AD = "com.pririvan.totalk.launch.ad";

    /**
     * Stored-entry names are package-private and are the actual lookup keys. Changing a value
     * means entries already saved under the old name are no longer found, so a rename needs a
     * migration.
     */
    static final String KEY_SDK_LOG = "sdk_log";
    /**
     * The stored name carries a "_v2" suffix that the field name lacks. Code looking up this entry
     * must use the constant, not a string built from the field name.
     */
    static final String KEY_ACCOUNT_ID = "account_id_v2";
    static final String KEY_COUNTRY_CODE = "country_code";
    static final String KEY_LOCAL_MOBILE_NUMBER = "local_mobile_number";
    static final String KEY_REFERRER = "referrer";
    static final String KEY_WALLET_TRADE_DESC="wallet_trade_desc";
    /**
     * The stored name mixes camel case and an underscore. Lookups are by exact string, so the
     * spelling must be kept as is.
     */
    static final String KEY_ORDER_ID_NONCE="orderId_nonce";
    static final String KEY_SHOW_VPN = "show_vpn";
    static final String KEY_EMAIL_ADDRESS = "email_address";
    static final String KEY_INVITE_CODE = "invite_code";
    static final String KEY_VIP_INFO="vip_info";
    static final String KEY_P2P_CALL_TIMEOUT_MILLIS = "p2p_call_timeout_millis";
    static final String KEY_LAST_CONTACT_UPDATE_MILLIS="last_contact_update_millis";
    static final String KEY_CALL_PUSH_EXPIRE_TIMEOUT_MILLIS = "call_push_expire_call_timeout_millis";
    static final String KEY_LAST_UPDATE_TIME = "last_update_time";//上一次更新时间

    /**
     * Private and not final, yet never reassigned in this class. It is read only through
     * getPrimaryDomain.
     */
    private static String primaryDomain = "https://p.callcloud.example";

    // Encrypted values, decoded at runtime via TurkeyMagic
    private static String encryptedKeyA="deb257dba9b7389b3fa1feeedd13de9a25da4322634defbed7add2e891e57993da707ccb151463c34395944b8af40841";
    /**
     * Private and reachable only through getDecryptedKeyB. The value is used as given and never
     * parsed or changed in this class.
     */
    private static String encryptedKeyB="93d187dc968cbff9c7226c2008fecacd7d9c4441bf651f0851a06dfbcb3291999938d343084ae2a678819b347fc3b9f7";

    /**
     * Read only by getDecryptedKeyC. Like the other two stored strings, it is passed to the
     * library call unchanged.
     */
    private  static String encryptedKeyC="280feb52e9e00305af56426a2670607d986eb0b63ce2dc8f61e869213d4cbdf7386f586cbcc0dca56271cee4d0ffc8e2";

    /**
     * Returned by getTotalkDomain. It has no trailing slash, matching the other two domains, so
     * the same paths can be joined to any of them.
     */
    private static String totalkDomain="https://app.callcloud.example";

    /**
     * Returned by getSecondaryDomain. It is declared after the others, but field order has no
     * effect because each getter reads its own field.
     */
    private static String secondaryDomain = "https://p.callapp.example";


    /**
     * Calls TurkeyMagic.func0x02 with the stored string and a null second argument, and returns
     * its result directly. Nothing is cached, so each call repeats the library call; a caller that
     * needs the value often can keep the returned string.
     */
    public static String getDecryptedKeyB(){
       return TurkeyMagic.func0x02(encryptedKeyB,null);
    }

    /**
     * Works like getDecryptedKeyB but on encryptedKeyA. The null second argument is passed on
     * every call.
     */
    public static String getDecryptedKeyA(){
        return TurkeyMagic.func0x02(encryptedKeyA,null);
    }

    /**
     * Works like the other two getters but on encryptedKeyC. It returns whatever func0x02 returns,
     * with no check of the result here.
     */
    public static String getDecryptedKeyC(){
        return TurkeyMagic.func0x02(encryptedKeyC,null);
    }




    /**
     * Both ping constants hold the same text. Comparing a path by value cannot tell which constant
     * was used, so a caller that needs the difference must track the domain it joined the path to.
     */
    public static final String PATH_PING = "/ping";
    /**
     * Public like PATH_PING, so code outside the package can build a ping request. Most other
     * paths are package-private.
     */
    public static final String PATH_PUSH_PING = "/ping";

    /**
     * Version markers such as "V2" are part of the path text. A request only reaches the same
     * endpoint if the suffix is kept exactly.
     */
    static final String PATH_REGISTER = "/account/registerV2";
    static final String PATH_LOGIN_BY_NICK = "/account/loginByNickV2";
    static final String PATH_LOGIN_BY_MOBILE = "/account/loginByMobileNoV2";
    static final String PATH_LOGIN_BY_SMS_CODE = "/account/loginBySmsCodeV2";
    static final String PATH_LOGIN_BY_EMAIL_CODE = "/account/loginByEmailCodeV2";
    static final String PATH_FETCH_PHONE_NUMBERS = "/room/fetchPhoneNumbers";
    static final String PATH_FETCH_ROOM_ID = "/room/fetchRoomId";
    static final String PATH_RESET_PWD = "/account/resetPwd";
    static final String PATH_SEND_EMAIL_CODE = "/account/sendEmailCode";
    static final String PATH_LOGIN_SEND_EMAIL_CODE = "/login/sendEmailCode";
    /**
     * The send and verify paths carry different versions: sending uses "/v3" and verifying uses
     * "/v2". A flow that sends a code and then checks it uses both versions together.
     */
    static final String PATH_SEND_SMS_CODE = "/smsCode/send/v3";
    /**
     * It differs from PATH_SEND_SMS_CODE only by the leading "/account" segment. The two are
     * separate endpoints, not aliases.
     */
    static final String PATH_ACCOUNT_SEND_SMS_CODE = "/account/smsCode/send/v3";
    static final String PATH_VERIFY_SMS_CODE="/account/smsCode/verify/v2";
    static final String PATH_SEND_SOUND_VERIFY_CODE="/soundVerifyCode/send";
    static final String PATH_SET_NICK = "/account/setNick";
    static final String PATH_WALLET_BALANCE_V2 = "/account/wallet/v2/balance";
    static final String PATH_WALLET_UNLOCK_SCRATCH_CARD = "/account/wallet/unlockScratchCard";
    static final String PATH_WALLET_TRANSFER_FEE = "/account/wallet/transfer/fee";
    static final String PATH_WALLET_TRANSFER = "/account/wallet/transfer";
    static final String PATH_MODIFY_PWD = "/account/modifyPwd";
    static final String PATH_MODIFY_EMAIL = "/account/modifyEmail";
    static final String PATH_MODIFY_MOBILE_NO="/account/modifyMobileNo";
    static final String PATH_INVITATION_NUMBER = "/invitation/number";
    static final String PATH_INVITATION_SUBMIT = "/invitation/submit";
    static final String PATH_FETCH_MOB_TOKEN = "/account/fetchMobToken";
    /**
     * The version here is a leading "/v1" segment, not a trailing suffix. Joined to a domain, it
     * becomes the first path segment.
     */
    static final String PATH_UNBIND_DEVICE_V1 = "/v1/unbindDevice";
    static final String PATH_BIND_DEVICE_V1 = "/v1/bindDevice";
    static final String PATH_FETCH_RATE = "/account/fetchRate";
    static final String PATH_PRELOAD_PRODUCTS = "/top-up/preloadProducts";
    static final String PATH_TOP_UP_PERMISSION_CHECK = "/top-up/permissionCheck";
    static final String PATH_FETCH_RECORDS = "/record/fetchRecords";
    static final String PATH_REMOVE_RECORD = "/record/remove";
    /**
     * Public, unlike most paths here, so it can be read outside com.pririvan.totalk.cfg. Making it
     * package-private would hide it from such callers.
     */
    public static final String PATH_CHOOSE_PUSH_TYPE = "/v1/choosePushType";
    /**
     * The version appears as a trailing "/v2" segment after "notify". This differs from the "V2"
     * glued onto names elsewhere.
     */
    static final String PATH_GOOGLE_PAY_NOTIFY = "/payment/order/googlePay/notify/v2";
    static final String PATH_SUBSCRIPTION_CREATE_ORDER = "/payment/order/subscription/create";
    static final String PATH_WALLET_PASSWORD_SET = "/account/wallet/password/set";
    static final String PATH_WALLET_PASSWORD_MODIFY = "/account/wallet/password/modify";
    static final String PATH_EMAIL_CODE_SEND = "/account/email/code/send";
    static final String PATH_EMAIL_CODE_VERIFY = "/account/email/code/verify";
    static final String PATH_WALLET_QUERY_SCORE = "/account/wallet/queryScore";
    static final String PATH_CHECK_INVITE_CODE = "/activity/checkInviteCode";
    static final String PATH_CHECK_UPDATE="/checkUpdate";
    static final String PATH_FETCH_NO_ACK_MSG = "/msg/v2/fetchNoAckMsg";
    static final String PATH_MSG_ACK = "/msg/msgAck";
    static final String PATH_TOP_UP_SUBMIT = "/top-up/submit";
    static final String PATH_INVITED_STATUS = "/activity/invitedStatus";
    static final String PATH_INVITE_MSG = "/activity/inviteMsg";
    static final String PATH_THIRD_PARTY_HOT_LABELS = "/game/thirdParty/hotLabels";
    static final String PATH_SUBSCRIPTION_REPORT = "/subscription/report";
    static final String PATH_AD_REPORT = "/ad/report";
    static final String PATH_FETCH_RECORD_URL = "/record/fetchRecordUrl";
    static final String PATH_DOWNLOAD_CHECK = "/record/downloadCheck";
    static final String PATH_DOWNLOADED_NOTIFY = "/record/downloadedNotify";
    static final String PATH_DEVICE_SHARING_SET = "/account/device/sharing/set";
    static final String PATH_DEVICE_CHECK = "/account/device/check";
    static final String PATH_DEVICE_REBOOT = "/account/device/reboot";
    static final String PATH_GOIP_BIND = "/account/goipdevice/bind";
    /**
     * This path ends in "getV2" while the bind and unbind paths beside it have no version. Each
     * constant has to be used as written.
     */
    static final String PATH_GOIP_GET = "/account/goipdevice/getV2";
    static final String PATH_GOIP_UNBIND = "/account/goipdevice/unbind";
    static final String PATH_GOIP_SEND_SMS = "/account/goipsms/sendSms";
    static final String PATH_PRELOAD_PRODUCTS_BY_MOBILE = "/top-up/preloadProductsByMobile";
    static final String PATH_PAYMENT_PRODUCTS = "/payment/productsV2";
    static final String PATH_DEVICE_SET_SIM_MARK = "/account/device/setSimMark";
    static final String PATH_TOP_UP_FETCH_PRODUCTS = "/top-up/fetchProducts";
    static final String PATH_CREATE_ORDER = "/payment/order/createV2";
    static final String PATH_TOP_UP_FETCH_FLOWS = "/top-up/fetchFlows";
    static final String PATH_FETCH_IMAGE_CODE = "/fetchImageCode";
    static final String PATH_FETCH_NONCE = "/account/fetchNonce";
    static final String PATH_TASK_USER_TASKS = "/task/userTasks";
    static final String PATH_TASK_REPORT_REWARD_AD = "/task/reportRewardAd";
    static final String PATH_TASK_CLAIM = "/task/claim";
    static final String PATH_CASH_BACK_GET_ACTIVE = "/activity/callCashBack/getActive";
    static final String PATH_CASH_BACK_CREATE = "/activity/callCashBack/create";
    static final String PATH_REFERRER_FO = "/referrer/v1/fo";
    static final String PATH_REFERRER_FA = "/referrer/v1/fa";


    /**
     * Event names in this block are public while the neighbouring paths are package-private.
     * Outside this package only the event names are visible.
     */
    public static final String EVENT_SCRATCH_GET_CARD = "scratch_get_card";
    static final String PATH_SCRATCH_CARD_GET_CARD = "/game/scratchCard/getCard";
    static final String PATH_SCRATCH_CARD_UNLOCK_BY_AD = "/game/scratchCard/unlockByAD";
    static final String PATH_SCRATCH_CARD_RECENT_GRAND_PRIZE = "/game/scratchCard/recentGrandPrize";
    static final String PATH_SCRATCH_CARD_PRODUCT_LIST = "/game/scratchCard/productList";
    static final String PATH_SCRATCH_CARD_STATISTIC = "/game/scratchCard/statistic";
    static final String PATH_ACTIVE_REWARD_QUERY = "/account/active/reward/query";
    static final String PATH_INVITATION_REWARD_QUERY = "/account/invitation/reward/query";
    static final String PATH_SHARING_REWARD_QUERY = "/account/sharing/reward/query";
    static final String PATH_ROOM_REWARD_QUERY = "/account/room/reward/query";
    static final String PATH_SCRATCH_CARD_SCRATCHED = "/game/scratchCard/scratched";
    static final String PATH_SCRATCH_CARD_RECEIVE_BONUS = "/game/scratchCard/receiveBonusPrize";
    static final String PATH_WALLET_EXCHANGE = "/account/wallet/exchange";
    /**
     * Report events come in failed/success pairs for cards and for bonuses. A reader counting
     * outcomes must add up both names of a pair.
     */
    public static final String EVENT_SCRATCH_CARD_REPORT_FAILED = "scratch_card_report_failed";
    public static final String EVENT_SCRATCH_CARD_REPORT_SUCCESS = "scratch_card_report_success";
    public static final String EVENT_SCRATCH_BONUS_REPORT_FAILED = "scratch_bonus_report_failed";
    public static final String EVENT_SCRATCH_BONUS_REPORT_SUCCESS = "scratch_bonus_report_success";

    public static final String EVENT_APP_OPEN_LOADED = "app_open_loaded";
    /**
     * The four timing events differ only by the final letter a to d. Each is a separate name with
     * nothing linking them beyond the shared prefix.
     */
    public static final String EVENT_APP_OPEN_LOADED_TIME_A = "app_open_loaded_time_a";
    public static final String EVENT_APP_OPEN_LOADED_TIME_B = "app_open_loaded_time_b";
    public static final String EVENT_APP_OPEN_LOADED_TIME_C = "app_open_loaded_time_c";
    public static final String EVENT_APP_OPEN_LOADED_TIME_D = "app_open_loaded_time_d";
    public static final String EVENT_APP_OPEN_SHOW = "app_open_show";
    public static final String EVENT_APP_OPEN_A_SHOW = "app_open_a_show";
    public static final String EVENT_APP_OPEN_B_SHOW = "app_open_b_show";
    public static final String EVENT_APP_OPEN_SHOW_FAILED = "app_open_show_failed";
    public static final String EVENT_APP_OPEN_FAILED = "app_open_failed";
    public static final String EVENT_APP_OPEN_START_LOAD_BACKGROUND = "app_open_start_load_in_background";
    public static final String EVENT_APP_OPEN_START_LOAD_FOREGROUND = "app_open_start_load_in_foreground";

    /**
     * Purchase failure events separate the pay step from the notify step, and subscriptions add an
     * ack step. Each step has its own name, so a failure can be attributed to one stage.
     */
    public static final String EVENT_BUY_DCT_PAY_FAILED = "buy_dct_pay_failed";
    public static final String EVENT_BUY_DCT_NOTIFY_FAILED = "buy_dct_notify_failed";
    public static final String EVENT_BUY_SUB_PAY_FAILED = "buy_sub_pay_failed";
    public static final String EVENT_BUY_SUB_NOTIFY_FAILED = "buy_sub_notify_failed";
    public static final String EVENT_BUY_SUB_ACK_FAILED = "buy_sub_ack_failed";

    /**
     * Another package-private group of paths. Callers in other packages cannot reference them.
     */
    static final String PATH_FETCH_BY_GLOBAL_MOBILE = "/account/fetchByGlobalMobile";
    static final String PATH_EXTRA_INFO = "/account/extraInfo";
    static final String PATH_CALL_AUTH = "/account/callAuth";
    static final String PATH_PRE_CALL_AUTH = "/account/preCallAuth";
    /**
     * Public event names for code-based sign-in and change flows. Each flow has its own name, so
     * login, register and the two modify cases are recorded apart.
     */
    public static final String EVENT_CALL_AUTH = "call_auth";
    public static final String EVENT_SMS_CODE_LOGIN = "sms_code_login";
    public static final String EVENT_SMS_CODE_REGISTER = "sms_code_register";
    public static final String EVENT_SMS_CODE_MODIFY_PHONE = "sms_code_modify_phone";
    public static final String EVENT_SMS_CODE_MODIFY_PAY_PWD = "sms_code_modify_pay_pwd";
    public static final String EVENT_FETCH_NO_ACK_MSG = "fetch_no_ack_msg";
    static final String PATH_CALL_FORWARD_QUERY_STATUS = "/account/callForward/queryStatus";
    static final String PATH_CALL_FORWARD_EXECUTE = "/account/callForward/execute";
    static final String PATH_CHART_UPDATE_OR_INSERT = "/account/chart/updateOrInsert";
    static final String PATH_CHART_GET_BY_CHART_ID = "/account/chart/getByChartId";
    static final String PATH_CHART_SEARCH_BY_CHART_ID = "/account/chart/searchByChartId";
    static final String PATH_CHART_GET_ACCOUNT_ID_BY_CHART_ID = "/account/chart/getAccountIdByChartId";
    static final String PATH_CHART_GET_BY_ACCOUNT_ID = "/account/chart/getByAccountId";
    static final String PATH_THIRD_PARTY_GET_BY_CATEGORY = "/game/thirdParty/getByCategory";
    static final String PATH_THIRD_PARTY_GET_HISTORY = "/game/thirdParty/getHistory";
    static final String PATH_THIRD_PARTY_SAVE_HISTORY = "/game/thirdParty/saveHistory";
    static final String PATH_THIRD_PARTY_RECORD_PLAY_TIME = "/game/thirdParty/recordPlayTime";
    static final String PATH_THIRD_PARTY_SEARCH = "/game/thirdParty/search";
    static final String PATH_THIRD_PARTY_INDEX = "/game/thirdParty/index";
    static final String PATH_FETCH_CALLER_MOBILE_NO = "/account/fetchCallerMobileNo";
    static final String PATH_BIND_EMAIL = "/account/bindEmail";
    /**
     * The sign-in providers share one layout: "/oauth2/<provider>/" followed by bind,
     * bindByVerifyCode, onlineBind, unbind or login. PATH_OAUTH_BIND_LIST sits directly under
     * "/oauth2".
     */
    static final String PATH_WECHAT_BIND="/oauth2/weChat/bind";
    static final String PATH_WECHAT_BIND_BY_VERIFY_CODE="/oauth2/weChat/bindByVerifyCode";
    static final String PATH_WECHAT_UNBIND="/oauth2/weChat/unbind";
    static final String PATH_WECHAT_LOGIN="/oauth2/weChat/login";
    static final String PATH_WECHAT_ONLINE_BIND="/oauth2/weChat/onlineBind";
    static final String PATH_GOOGLE_BIND="/oauth2/google/bind";
    static final String PATH_GOOGLE_BIND_BY_VERIFY_CODE="/oauth2/google/bindByVerifyCode";
    static final String PATH_GOOGLE_ONLINE_BIND="/oauth2/google/onlineBind";
    static final String PATH_GOOGLE_UNBIND="/oauth2/google/unbind";
    static final String PATH_GOOGLE_LOGIN="/oauth2/google/login";
    static final String PATH_FACEBOOK_BIND="/oauth2/facebook/bind";
    static final String PATH_FACEBOOK_BIND_BY_VERIFY_CODE="/oauth2/facebook/bindByVerifyCode";
    static final String PATH_FACEBOOK_ONLINE_BIND="/oauth2/facebook/onlineBind";
    static final String PATH_FACEBOOK_LOGIN="/oauth2/facebook/login";
    static final String PATH_FACEBOOK_UNBIND="/oauth2/facebook/unbind";
    static final String PATH_OAUTH_BIND_LIST="/oauth2/bindList";
    static final String PATH_ACTIVITY_GET_TEXT_INFO = "/activity/getTextInfo";
    static final String PATH_ACTIVITY_ASSIST = "/activity/assist";
    static final String PATH_ACTIVITY_PRE_ASSIST = "/activity/preAssist";
    static final String PATH_EXCHANGE = "/exchange/exchange";
    static final String PATH_EXCHANGE_GET_ALL = "/exchange/getAll";
    static final String PATH_EXCHANGE_LUCK_DRAW = "/exchange/luckDraw";
    public static final String EVENT_AD_WATCH_REWARD = "ad_watch_reward";
    /**
     * Unlike most event values, these start with "event_". Anything matching recorded names must
     * use the value, not the field name.
     */
    public static final String EVENT_PLAY_GAME = "event_play_game";
    /**
     * The numbered variants 3, 5, 8 and 10 plus "other" are distinct fixed names. No number is
     * computed into the string.
     */
    public static final String EVENT_IM_LOGIN_3 = "event_im_login_3";
    public static final String EVENT_IM_LOGIN_5 = "event_im_login_5";
    public static final String EVENT_IM_LOGIN_8 = "event_im_login_8";
    public static final String EVENT_IM_LOGIN_10 = "event_im_login_10";
    public static final String EVENT_IM_LOGIN_OTHER = "event_im_login_other";



    /**
     * The recorded value is the lower-case string, not the field name.
     */
    public static final String EVENT_START_TAPJOY= "start_tapjoy";
    public static final String EVENT_START_POLLFISH= "start_pollfish";

    static final String PATH_SPREAD_RECEIVE = "/activity/spread/receive";
    static final String PATH_USER_ACTIVITIES = "/activity/userActivities";
    static final String PATH_CASH_BACK_RECEIVE = "/activity/callCashBack/receive";
    static final String PATH_CASH_BACK_GET_BY_ID = "/activity/callCashBack/getById";
    static final String PATH_SCRATCH_CARD_GET_CONFIG = "/activity/scratchCard/getConfig";
    static final String PATH_SCRATCH_CARD_CREATE_IF_NOT_EXIST = "/activity/scratchCard/createIfNotExist";
    static final String PATH_SPREAD_CREATE = "/activity/spread/create";
    static final String PATH_SPREAD_BASE_POINT = "/activity/spread/basePoint";
    static final String PATH_SPREAD_GET_BY_ID = "/activity/spread/getById";

    static final String PATH_GET_VIP_EXTENSION = "/account/getVipExtension";
    static final String PATH_GET_CONFIG_INFO="/getConfigInfo";
    /**
     * Five public event names, each beginning "abnormal_". Code outside the package can report
     * them with the same spelling.
     */
    public static final String EVENT_ABNORMAL_ROOT="abnormal_root";
    public static final String EVENT_ABNORMAL_MOBILE="abnormal_mobile";
    public static final String EVENT_ABNORMAL_SIGNATURE="abnormal_signature";
    public static final String EVENT_ABNORMAL_PATH="abnormal_path";
    public static final String EVENT_ABNORMAL_PACKNAME="abnormal_packname";

    /**
     * Stored-entry names for the two domains. They are kept apart from the domain fields above,
     * which are never written from here.
     */
    static final String KEY_APP_DOMAIN = "app_domain";
    static final String KEY_IM_ID = "im_id";
    static final String KEY_APP_LOG_LEVEL = "app_log_level";
    static final String KEY_PUSH_DOMAIN = "push_domain";
    static final String KEY_NICK_NAME = "nick_name";
    static final String KEY_USER_IS_ACTIVITY = "user_is_activity";
    static final String KEY_BIRTHDAY = "birthday";
    /**
     * Public, unlike the package-private keys around it, so code outside the package can look up
     * this entry.
     */
    public static final String KEY_GENDER = "gender";
    static final String KEY_IS_CONFIG_TRADE_PWD = "is_config_trade_pwd";
    static final String KEY_IS_CONFIG_PWD="is_config_pwd";
    /**
     * The four balance entries have separate names per unit, so each is read and written on its
     * own.
     */
    static final String KEY_BALANCE_DCT = "balance_dct";
    static final String KEY_BALANCE_USD = "balance_usd";
    static final String KEY_BALANCE_ADDRESS = "balance_address";
    static final String KEY_BALANCE_PT = "balance_pt";
    static final String KEY_DEVICE_SHARE_AGREEMENT = "device_share_agreement";
    static final String KEY_TOP_UP_DISTRICT_CODES = "top_up_district_codes";
    static final String KEY_DCT_FROZEN_HOURS = "dct_frozen_hours";
    static final String KEY_NOTE_PERMISSION = "note_permission";
    static final String KEY_EULA_TIME = "eula_time";
    static final String KEY_NATIVE_ID = "native_id";
    static final String KEY_BANNER_SOURCE = "banner_source";
    /**
     * Some stored names include a "key_" prefix and others do not. The prefix is part of the
     * lookup string and cannot be dropped when reading an entry.
     */
    static final String KEY_GAME_AD_SOURCE = "key_game_ad_source";
    static final String KEY_GOOGLE_VIP_TAG = "key_google_vip_tag";
    static final String KEY_SHOW_FREE_PT_RED_DOT = "show_free_pt_red_dot";
    static final String KEY_SHOW_VIP_DATA = "show_vip_data";
    /**
     * Public, while KEY_SHOW_VIP_DATA just above is package-private. Only this one of the pair can
     * be read outside the package.
     */
    public static final String KEY_SHOW_VIP_DIALOG = "show_vip_dialog";
    static final String KEY_VIP_ANONYMOUS_TELEPHONE = "vip_anonymous_telephone";
    static final String KEY_DEVICE_ID = "device_id";
    static final String KEY_IM_EXT = "im_ext";
    static final String KEY_LOCATION_LAT_LNG = "location_lat_lnt";
    static final String KEY_LOCATION_COUNTRY = "location_country";
    static final String KEY_SEARCH_GAME_HISTORY = "search_game_history";
    static final String KEY_OAUTH_BIND_LIST = "oauth_bind_list";
    static final String KEY_DEFAULT_AD_CLICK_RATE="default_ad_click_rate";


    /**
     * PAGE_ values end in ".html" and start with "/", so they join to a domain the same way as the
     * server paths.
     */
    static final String PAGE_VOICE_ROOM = "/voiceRoom.html";
    /**
     * A sub-path under the scratch card group that adds a "dial" segment before "getCard". It is a
     * different endpoint from PATH_SCRATCH_CARD_GET_CARD.
     */
    static final String PATH_SCRATCH_CARD_DIAL_GET_CARD = "/game/scratchCard/dial/getCard";

    public static final String EVENT_SCRATCH_DIAL_GET_CARD = "scratch_dial_get_card";

    static final String PAGE_TOPUP = "/topup.html";
    static final String PAGE_WALLET_RECHARGE_DESC = "/walletRechargeDesc.html";
    static final String PAGE_FLOWS = "/flows.html";
    static final String PAGE_WALLET_COURSE = "/walletCourse.html";
    static final String PAGE_ASSIST_RULES = "/assistRules.html";
    static final String PAGE_ASSIST_REFUND_RULES = "/assistRefundRules.html";
    /**
     * The two language versions differ only in the leading "/en" or "/zh" segment. The caller
     * picks one constant of each pair; nothing here chooses between them.
     */
    static final String PAGE_SCORE_DESC_EN = "/en/scoreDesc.html";
    static final String PAGE_SCORE_DESC_ZH = "/zh/scoreDesc.html";
    /**
     * Same language split as the score pages, with a matching pair for the record page.
     */
    static final String PAGE_RECORD_EN = "/en/record.html";
    static final String PAGE_RECORD_ZH = "/zh/record.html";

    /**
     * From here the stored names mostly start with "key_". They must be read back with exactly
     * these strings.
     */
    static final String KEY_DEVICE_CHECK_TIME= "key_device_check_time";
    static final String KEY_SHOW_BIND_DEVICE= "key_show_bind_device";
    static final String KEY_SHOW_CONTACT= "key_show_contact";
    static final String KEY_HAS_VOIP_CARRIER= "key_has_voip_carrier";
    static final String KEY_HAS_VOIP_DEVICE= "key_has_voip_device";

    /**
     * The stored name has "key" at both ends. The whole string is the lookup name.
     */
    static final String KEY_NEW_MISS= "key_new_miss_key";
    static final String KEY_IS_CLEAR_DATA= "key_is_clear_data";
    static final String KEY_APP_OPEN_TIME= "key_app_open_time";
    static final String KEY_CLEAR_DATA_DURATION= "key_clear_data_duration";


    static final String KEY_MY_PHONE_NUMBER= "key_my_phone_number";
    static final String KEY_IM_SIGN= "key_im_sign";

    static final String KEY_GOOGLE_PAY_VIP_TAG= "key_google_pay_vip_tag";
    static final String KEY_TIKTOK_VIDEO_DATA= "key_tiktok_video_data";

    static final String KEY_SEARCH_FRIEND_HISTORY = "key_search_friend_history";

    /**
     * No "key_" prefix, unlike its neighbours. The entry is stored under exactly this text.
     */
    static final String KEY_IS_BEEN_INVITED = "is_been_invited";

    static final String KEY_RECORD_DATA = "key_record_data";
    static final String KEY_ACTIVITY_MSG_ID = "key_activity_msg_id";

    static final String KEY_OPEN_AI = "key_open_ai";

    /**
     * Separate stored names for each setting, so each is saved and read on its own.
     */
    static final String KEY_MAX_TOKENS = "key_max_tokens";
    static final String KEY_TEMPERATURE = "key_temperature";
    static final String KEY_COMMAND_LINE = "key_command_line";

    /**
     * The last stored-entry name in the class. Like every KEY_ here, it is a package-private
     * compile-time string.
     */
    static final String KEY_DISCOVER_IP_CALL = "key_discover_ip_call";
}
