/*
 * Central constants for the SDK. They cover the fetch URL exposed through getFetchUrl, request
 * action paths, and the type and result values AdReporter sends. They also cover placement names,
 * and per-network source names with the Bundle keys that AdSourceFactory writes. Source names are
 * matched case-insensitively against AdSourceVO.getAdSource() to pick a network, and many networks
 * reuse the same key strings, such as enable_test and unitId. Package-private members, like the
 * result path and the event and result values, are reachable only from classes in the core
 * package.
 */
package com.pririvan.tkmob.core;

/**
 * 保存所有 <key, value> 格式的参数
 */
public final class AdSdkConfig {

    /**
     * Compile-time constant visible only inside the core package; because it is a constant false,
     * any branch that tests it is dead code.
     */
    static final boolean DEBUG = false;

    /**
     * Mutable static shared by every caller: getFetchUrl returns whatever setFetchUrl last stored,
     * and setFetchUrl stores the value as given with no null or format check.
     */
    private static String fetchUrl = "https://gate.adservice.example/fetchConnector";

    public static String getFetchUrl() {
        return fetchUrl;
    }

    /** Points the SDK at another ad server's connector (the start and tests use the local stand-in). */
    public static void setFetchUrl(String url) {
        fetchUrl = url;
    }

    /**
     * Static nested holder of placement name strings, all public compile-time constants.
     */
    public static final class PlacementNames {
        /**
         * 消息页插页
         */
        public static final String MESSAGE_INTERSTITIAL = "message_interstitial";

        public static final String BANNER = "banner";
        /**
         * 通话广告条
         */
        public static final String INCALL_BANNER = "incall_banner";

        public static final String NATIVE = "native";

        public static final String LAUNCHER_NATIVE = "launcher_native";
        public static final String BID_NATIVE = "bid_native";
        public static final String APP_WALL_NATIVE = "app_wall_native";

        public static final String REWARD = "reward";

        public static final String INTERSTITIAL = "interstitial";

    }

    /**
     * Action strings passed to RequestMessage.Builder.action. The class is an inner (non-static)
     * class, but its members are compile-time constants, so they are read as
     * AdSdkConfig.ApiPaths.X with no enclosing instance.
     */
    public final class ApiPaths {

        public static final String PING = "ping";

        public static final String FETCH_SOURCE_PATH = "ad/fetchSource";
        public static final String FETCH_INTERSTITIAL_SOURCE_PATH = "ad/fetchInterstitialSource";

        /**
         * Package-private, unlike the other paths, so only core-package code can target it.
         * AdReporter sends load and display outcomes here, while clicks and watched events use
         * REPORT_AD_EVENT_PATH.
         */
        static final String REPORT_AD_RESULT_PATH = "log/reportAdResult";

        public static final String REPORT_AD_EVENT_PATH = "log/reportAdEvent";

    }

    /**
     * Values for the type param of AdReporter messages; package-private, so only the core package
     * can use them.
     */
    final class EventTypes {
        static final String LOAD = "load";
        static final String DISPLAY = "display";
        static final String CLICK = "click";
        static final String WATCHED = "watched";
    }

    /**
     * Values for the result param. The class is public, but both constants are package-private, so
     * code outside the core package cannot read them.
     */
    public final class ResultValues {
        static final String SUCCESS = "success";
        static final String FAILURE = "failure";
    }

    /**
     * AppLovin's Bundle stores the SDK key under sdk_key and the ad unit id under zone_id. The
     * source name is package-private while the keys are public.
     */
    public final class AppLovinParams {

        static final String SOURCE_NAME = "AppLovin";

        public static final String KEY_SDK_KEY = "sdk_key";
        public static final String KEY_ZONE_ID = "zone_id";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class InMobiParams {
        static final String SOURCE_NAME = "InMobi";

        public static final String KEY_ACCOUNT_ID = "account_id";
        public static final String KEY_PLACEMENT_ID = "placement_id";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class BaiduParams {

        public static final String SOURCE_NAME = "Baidu";
        public static final String KEY_PID = "pid";

    }

    public final class FacebookParams {

        public static final String SOURCE_NAME = "Facebook";
        public static final String KEY_PLACEMENT_ID = "placement_id";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    /**
     * Mintegral is the only network whose Bundle uses AdSourceVO.getAdSdkId(), stored under
     * app_id, and it has no enable_test key.
     */
    public final class MintegralParams {

        public static final String SOURCE_NAME = "Mintegral";
        public static final String KEY_APP_ID = "app_id";
        public static final String KEY_APP_KEY = "app_key";
        public static final String KEY_UNIT_ID = "unitId";

    }

    public final class VponParams {
        public static final String SOURCE_NAME = "Vpon";
        public static final String KEY_LICENSE_KEY = "licenseKey";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class YomobParams {

        public static final String SOURCE_NAME = "Yomob";
        public static final String KEY_PLACEMENT_ID = "placement_id";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class MopubParams {

        public static final String SOURCE_NAME = "Mopub";
        public static final String KEY_UNIT_ID = "unitId";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class AdfalconParams {

        public static final String SOURCE_NAME = "Adfalcon";
        public static final String KEY_UNIT_ID = "unitId";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class BytedanceParams {

        public static final String SOURCE_NAME = "Bytedance";
        public static final String KEY_APP_KEY = "app_key";
        public static final String KEY_UNIT_ID = "unitId";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    /**
     * Three source names share these keys: Admob, admob_bak1 and admob_bak2 all lead to the same
     * params builder and adapters in AdSourceFactory.
     */
    public final class AdmobParams {

        public static final String SOURCE_NAME = "Admob";
        public static final String SOURCE_NAME_BAK1 = "admob_bak1";
        public static final String SOURCE_NAME_BAK2 = "admob_bak2";
        public static final String KEY_ENABLE_TEST = "enable_test";
        public static final String KEY_UNIT_ID = "unitId";

    }

    public final class AdmobToTalkParams {

        public static final String SOURCE_NAME = "Admob_ToTalk";
        public static final String KEY_UNIT_ID = "unitId";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class UnityParams {

        public static final String SOURCE_NAME = "Unity";
        public static final String KEY_GAME_ID = "gameId";
        public static final String KEY_PLACEMENT_ID = "placement_id";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class AppnextParams {

        public static final String SOURCE_NAME = "Appnext";
        public static final String KEY_UNIT_ID = "unitId";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    /**
     * The source name is lowercase; this still matches because every comparison uses
     * equalsIgnoreCase.
     */
    public final class AdtimingParams {
        public static final String SOURCE_NAME = "adtiming";
        public static final String KEY_UNIT_ID = "unitId";
        public static final String KEY_APP_KEY = "app_key";
        public static final String KEY_ENABLE_TEST = "enable_test";
    }

    /**
     * Startapp has no id keys, so its Bundle carries only enable_test.
     */
    public final class StartappParams {

        static final String SOURCE_NAME = "Startapp";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }

    public final class AppicadParams {

        static final String SOURCE_NAME = "appicad";
        public static final String KEY_UNIT_ID = "unitId";
        public static final String KEY_APP_KEY = "app_key";
        public static final String KEY_ENABLE_TEST = "enable_test";

    }


}
