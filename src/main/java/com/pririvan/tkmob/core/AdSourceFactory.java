/*
 * Maps an AdSourceVO to what one ad network needs. createAdParams turns the VO's ids and keys into
 * an Android Bundle through one private builder per network. The create*Ad methods each pick an
 * adapter class for one ad shape. Every choice is an if-else chain comparing vo.getAdSource()
 * case-insensitively with the SOURCE_NAME constants in AdSdkConfig, and the first match wins. An
 * unmatched name is logged as a warning and yields null, so callers must handle a null Bundle or
 * adapter. Only the app-wall and bid-native creators pass a Bundle to the adapter; the other
 * creators construct adapters with no arguments.
 */
package com.pririvan.tkmob.core;

import android.os.Bundle;

import com.pririvan.tkmob.adsource.adfalcon.AdfalconInterstitialAd;
import com.pririvan.tkmob.adsource.adfalcon.AdfalconRewardedAd;
import com.pririvan.tkmob.adsource.admob.AdmobBannerAd;
import com.pririvan.tkmob.adsource.admob.AdmobInterstitial;
import com.pririvan.tkmob.adsource.admob.AdmobNativeAdapter;
import com.pririvan.tkmob.adsource.admob.AdmobRewardedAdapter;
import com.pririvan.tkmob.adsource.applovin.AppLovinInterstitial;
import com.pririvan.tkmob.adsource.applovin.AppLovinRewarded;
import com.pririvan.tkmob.adsource.applovin.ApplovinBannerAdapter;
import com.pririvan.tkmob.adsource.appnext.AppNextAppWallNativeAdapter;
import com.pririvan.tkmob.adsource.appnext.AppNextBidNativeAdapter;
import com.pririvan.tkmob.adsource.appnext.AppNextInterstitialAdapter;
import com.pririvan.tkmob.adsource.appnext.AppNextNativeAdapter;
import com.pririvan.tkmob.adsource.appnext.AppnextRewardedAd;
import com.pririvan.tkmob.adsource.facebook.FacebookInterstitialAd;
import com.pririvan.tkmob.adsource.facebook.FacebookNativeAdapter;
import com.pririvan.tkmob.adsource.inmobi.InMobiInterstitialAdapter;
import com.pririvan.tkmob.adsource.inmobi.InMobiNativeAdapter;
import com.pririvan.tkmob.adsource.inmobi.InMobiRewardAdapter;
import com.pririvan.tkmob.adsource.mintegral.MintegralAppWallAdapter;
import com.pririvan.tkmob.adsource.mintegral.MintegralBannerAdapter;
import com.pririvan.tkmob.adsource.mintegral.MintegralBidNativeAdapter;
import com.pririvan.tkmob.adsource.mintegral.MintegralInterstitialAd;
import com.pririvan.tkmob.adsource.mintegral.MintegralNativeAd;
import com.pririvan.tkmob.adsource.mintegral.RewardVideoAd;
import com.pririvan.tkmob.adsource.startapp.StartAppInterstitial;
import com.pririvan.tkmob.adsource.startapp.StartAppNativeAdapter;
import com.pririvan.tkmob.adsource.startapp.StartAppRewardAd;
import com.pririvan.tkmob.core.api.AppWallAdapter;
import com.pririvan.tkmob.core.api.NativeListAdapter;
import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.api.InterstitialAdapter;
import com.pririvan.tkmob.core.api.NativeAdapter;
import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.vo.AdSourceVO;

public class AdSourceFactory {

    /**
     * Baidu takes an int pid, so the unit id goes through Integer.parseInt: "678" gives pid 678. A
     * null or non-numeric id throws NumberFormatException out of createAdParams.
     */
    private static Bundle buildBaiduParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        int pid = Integer.parseInt(vo.getAdUnitId());
        bundle.putInt(AdSdkConfig.BaiduParams.KEY_PID, pid);
        return bundle;
    }

    /**
     * Appicad stores the SDK key under app_key and the unit id under unitId, with enable_test
     * forced to false.
     */
    private static Bundle buildAppicadParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AdSdkConfig.AppicadParams.KEY_ENABLE_TEST, false);
        bundle.putString(AdSdkConfig.AppicadParams.KEY_APP_KEY, vo.getAdSdkKey());
        bundle.putString(AdSdkConfig.AppicadParams.KEY_UNIT_ID, vo.getAdUnitId());
        return bundle;
    }

    /**
     * Returns a network-specific Bundle, or null for an unknown source; vo must be non-null
     * because getAdSource is called first. Example: adSource "applovin" matches "AppLovin"
     * ignoring case, so a vo with SDK key k and unit id z yields sdk_key=k, zone_id=z,
     * enable_test=false. Every builder except Baidu and Mintegral writes enable_test as false.
     */
    public static Bundle createAdParams(AdSourceVO vo) {
        final String adSource = vo.getAdSource();
        if (AdSdkConfig.AppLovinParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildAppLovinParams(vo);
        } else if (AdSdkConfig.InMobiParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildInMobiParams(vo);
        } else if (AdSdkConfig.FacebookParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildFacebookParams(vo);
        } else if (AdSdkConfig.MintegralParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildMintegralParams(vo);
        } else if (AdSdkConfig.BaiduParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildBaiduParams(vo);
        } else if (AdSdkConfig.VponParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildVponParams(vo);
        } else if (AdSdkConfig.YomobParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildYomobParams(vo);
        } else if (AdSdkConfig.MopubParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildMopubParams(vo);
        } else if (AdSdkConfig.AdfalconParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildAdfalconParams(vo);
        } else if (AdSdkConfig.BytedanceParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildBytedanceParams(vo);
        } else if (AdSdkConfig.AdmobParams.SOURCE_NAME.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK1.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK2.equalsIgnoreCase(adSource)) {
            return buildAdmobParams(vo);
        } else if (AdSdkConfig.UnityParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildUnityParams(vo);
        } else if (AdSdkConfig.AppnextParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildAppnextParams(vo);
        } else if (AdSdkConfig.AdtimingParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildAdtimingParams(vo);
        }  else if (AdSdkConfig.StartappParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildStartappParams(vo);
        } else if (AdSdkConfig.AppicadParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return buildAppicadParams(vo);
        } else {
            // Unknown sources throw nothing; after the warning, control falls through to the null
            // return.
            Logger.warn("Unknown createAdParams AdSource " + adSource);
        }
        return null;
    }



    /**
     * Adfalcon: only the unit id under unitId, plus enable_test false.
     */
    private static Bundle buildAdfalconParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.AdfalconParams.KEY_UNIT_ID, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.AdfalconParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Shared by Admob, admob_bak1 and admob_bak2; the Bundle holds only unitId and enable_test
     * false.
     */
    private static Bundle buildAdmobParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.AdmobParams.KEY_UNIT_ID, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.AdmobParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * AppLovin puts the unit id under zone_id rather than a unitId key, next to the SDK key.
     */
    private static Bundle buildAppLovinParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.AppLovinParams.KEY_SDK_KEY, vo.getAdSdkKey());
        bundle.putString(AdSdkConfig.AppLovinParams.KEY_ZONE_ID, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.AppLovinParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Adtiming stores the unit id under unitId and the SDK key under app_key.
     */
    private static Bundle buildAdtimingParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.AdtimingParams.KEY_UNIT_ID, vo.getAdUnitId());
        bundle.putString(AdSdkConfig.AdtimingParams.KEY_APP_KEY, vo.getAdSdkKey());
        bundle.putBoolean(AdSdkConfig.AdtimingParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Appnext: unit id under unitId, enable_test false.
     */
    private static Bundle buildAppnextParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.AppnextParams.KEY_UNIT_ID, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.AppnextParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Returns an AppWallAdapter, only for Mintegral or Appnext. createAdParams runs before the
     * source check, so the VO's builder runs first for any source. For example, an InMobi or Baidu
     * vo with a non-numeric unit id throws NumberFormatException here instead of being logged as
     * unknown.
     */
    public static AppWallAdapter createNativeAd(AdSourceVO vo) {
        final String adSource = vo.getAdSource();
        // Built once and handed to the chosen adapter's constructor; for the two handled sources
        // it is never null.
        Bundle params = createAdParams(vo);
        if (AdSdkConfig.MintegralParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new MintegralAppWallAdapter(params);
        } else if (AdSdkConfig.AppnextParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AppNextAppWallNativeAdapter(params);
        } else {
            Logger.warn("Unknown Native AdSource " + adSource);
        }
        return null;
    }

    /**
     * Banner adapters are typed as InterstitialAdapter. Admob (all three spellings), AppLovin and
     * Mintegral are handled, and no params Bundle is built here.
     */
    public static InterstitialAdapter createBannerAd(AdSourceVO vo) {
        final String adSource = vo.getAdSource();
        if (AdSdkConfig.AdmobParams.SOURCE_NAME.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK1.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK2.equalsIgnoreCase(adSource)) {
            return new AdmobBannerAd();
        } else if (AdSdkConfig.AppLovinParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new ApplovinBannerAdapter();
        } else if (AdSdkConfig.MintegralParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new MintegralBannerAdapter();
        } else {
            Logger.warn("Unknown Banner AdSource " + adSource);
        }
        return null;
    }

    /**
     * Same shape as createNativeAd but returns bid-native NativeAdapter implementations. Params
     * are built before matching, so InMobi and Baidu ids can throw parse exceptions here too.
     */
    public static NativeAdapter createNativeBidAd(AdSourceVO vo) {
        final String adSource = vo.getAdSource();
        Bundle params = createAdParams(vo);
        if (AdSdkConfig.MintegralParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new MintegralBidNativeAdapter(params);
        } else if (AdSdkConfig.AppnextParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AppNextBidNativeAdapter(params);
        } else {
            Logger.warn("Unknown Native AdSource " + adSource);
        }
        return null;
    }

    /**
     * Bytedance stores the unit id under unitId and the SDK key under app_key.
     */
    private static Bundle buildBytedanceParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.BytedanceParams.KEY_UNIT_ID, vo.getAdUnitId());
        bundle.putString(AdSdkConfig.BytedanceParams.KEY_APP_KEY, vo.getAdSdkKey());
        bundle.putBoolean(AdSdkConfig.BytedanceParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * InMobi's placement id must be numeric, and Long.parseLong runs before the Bundle exists. For
     * example, "1500000000000" fits a long though it would overflow an int, while a non-numeric id
     * throws NumberFormatException. account_id takes the SDK key.
     */
    private static Bundle buildInMobiParams(AdSourceVO vo) {
        long placementId = Long.parseLong(vo.getAdUnitId());
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.InMobiParams.KEY_ACCOUNT_ID, vo.getAdSdkKey());
        bundle.putLong(AdSdkConfig.InMobiParams.KEY_PLACEMENT_ID, placementId);
        bundle.putBoolean(AdSdkConfig.InMobiParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Facebook: unit id under placement_id, enable_test false.
     */
    private static Bundle buildFacebookParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.FacebookParams.KEY_PLACEMENT_ID, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.FacebookParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Full-screen interstitial adapters for eight networks, each constructed without params; the
     * Admob branch covers all three Admob spellings.
     */
    public static FullScreenAdapter createInterstitialAd(AdSourceVO vo) {
        final String adSource = vo.getAdSource();
        if (AdSdkConfig.FacebookParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new FacebookInterstitialAd();
        } else if (AdSdkConfig.AppLovinParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AppLovinInterstitial();
        } else if (AdSdkConfig.MintegralParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new MintegralInterstitialAd();
        } else if (AdSdkConfig.InMobiParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new InMobiInterstitialAdapter();
        } else if (AdSdkConfig.AdfalconParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AdfalconInterstitialAd();
        } else if (AdSdkConfig.StartappParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new StartAppInterstitial();
        } else if (AdSdkConfig.AdmobParams.SOURCE_NAME.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK1.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK2.equalsIgnoreCase(adSource)) {
            return new AdmobInterstitial();
        } else if (AdSdkConfig.AppnextParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AppNextInterstitialAdapter();
        } else {
            Logger.warn("Unknown Interstitial AdSource " + adSource);
        }
        return null;
    }

    /**
     * The only builder that reads getAdSdkId (as app_id). It also writes app_key and unitId and,
     * unlike most builders, no enable_test.
     */
    private static Bundle buildMintegralParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.MintegralParams.KEY_APP_ID, vo.getAdSdkId());
        bundle.putString(AdSdkConfig.MintegralParams.KEY_APP_KEY, vo.getAdSdkKey());
        bundle.putString(AdSdkConfig.MintegralParams.KEY_UNIT_ID, vo.getAdUnitId());
        return bundle;
    }

    /**
     * Native list adapters for six networks: InMobi, Facebook, Mintegral, the Admob spellings,
     * Appnext and Startapp, all without params.
     */
    public static NativeListAdapter createNativeListAd(AdSourceVO vo) {
        final String adSource = vo.getAdSource();
        if (AdSdkConfig.InMobiParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new InMobiNativeAdapter();
        } else if (AdSdkConfig.FacebookParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new FacebookNativeAdapter();
        } else if (AdSdkConfig.MintegralParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new MintegralNativeAd();
        } else if (AdSdkConfig.AdmobParams.SOURCE_NAME.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK1.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK2.equalsIgnoreCase(adSource)) {
            return new AdmobNativeAdapter();
        } else if (AdSdkConfig.AppnextParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AppNextNativeAdapter();
        } else if (AdSdkConfig.StartappParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new StartAppNativeAdapter();
        } else {
            Logger.warn("Unknown Native AdSource " + adSource);
        }
        return null;
    }

    /**
     * Mopub: unit id under unitId, enable_test false.
     */
    private static Bundle buildMopubParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.MopubParams.KEY_UNIT_ID, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.MopubParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Rewarded adapters for seven networks; Mintegral maps to RewardVideoAd. As with the other
     * creators, an unknown source is logged and null is returned.
     */
    public static RewardedAdapter createRewardAd(AdSourceVO vo) {
        final String adSource = vo.getAdSource();
        if (AdSdkConfig.AppLovinParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AppLovinRewarded();
        } else if (AdSdkConfig.MintegralParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new RewardVideoAd();
        } else if (AdSdkConfig.InMobiParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new InMobiRewardAdapter();
        } else if (AdSdkConfig.AdfalconParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AdfalconRewardedAd();
        } else if (AdSdkConfig.AdmobParams.SOURCE_NAME.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK1.equalsIgnoreCase(adSource)
                || AdSdkConfig.AdmobParams.SOURCE_NAME_BAK2.equalsIgnoreCase(adSource)) {
            return new AdmobRewardedAdapter();
        } else if (AdSdkConfig.AppnextParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new AppnextRewardedAd();
        } else if (AdSdkConfig.StartappParams.SOURCE_NAME.equalsIgnoreCase(adSource)) {
            return new StartAppRewardAd();
        } else {
            Logger.warn("Unknown Reward AdSource " + adSource);
        }
        return null;
    }



    /**
     * Unity stores the SDK key as gameId and the unit id as placement_id.
     */
    private static Bundle buildUnityParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.UnityParams.KEY_GAME_ID, vo.getAdSdkKey());
        bundle.putString(AdSdkConfig.UnityParams.KEY_PLACEMENT_ID, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.UnityParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Ignores vo entirely; the Bundle holds only enable_test false.
     */
    private static Bundle buildStartappParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AdSdkConfig.StartappParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Vpon's licenseKey comes from the unit id, not the SDK key.
     */
    private static Bundle buildVponParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.VponParams.KEY_LICENSE_KEY, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.VponParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

    /**
     * Yomob: unit id under placement_id, enable_test false.
     */
    private static Bundle buildYomobParams(AdSourceVO vo) {
        Bundle bundle = new Bundle();
        bundle.putString(AdSdkConfig.YomobParams.KEY_PLACEMENT_ID, vo.getAdUnitId());
        bundle.putBoolean(AdSdkConfig.YomobParams.KEY_ENABLE_TEST, false);
        return bundle;
    }

}
