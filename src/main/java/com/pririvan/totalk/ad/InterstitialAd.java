/*
 * Decides whether to show an interstitial ad over an activity. The gated path skips during an
 * active call, for accounts with two or more phone numbers and for VIP users, then shows only on a
 * random draw of 50 or below. The other method shows the ad with no checks and returns the SDK's
 * result.
 */
package com.pririvan.totalk.ad;

import android.app.Activity;

import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;

import java.util.List;

public class InterstitialAd {

    public static void showInterstitialIfEligible(Activity activity) {
        // not show ad if in  call
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        if (inCallVM.getCallInfo().getValue() != null) {
            return;
        }
        // A null list is treated like a single number and does not block the ad.
        List<?> data = AppConfig.getInstance().getMyPhoneNumbers();
        if (data == null) {
            AppLog.debug("InterstitialAd, second number data size is null");
        } else {
            AppLog.debug("InterstitialAd, second number data size: " + data.size());
            if (data.size() >= 2) {
                AppLog.debug("InterstitialAd, has second number, ignore");
                return;
            }
        }
        int random = AppUtils.randomInt(0, 100);
        AppLog.debug("InterstitialAd, random: " + random);
        AppLog.debug("cAd, random: " + activity);
        // For example, a non-VIP user drawing 37 sees the ad, while a draw of 51 does not.
        if (!AppConfig.getInstance().isVip() && random <= 50 && activity != null) {
            TkInterstitialAd.getInstance().showAd(activity);
        }
    }

    public static boolean tryShowInterstitial(Activity activity) {
        return TkInterstitialAd.getInstance().showAd(activity);
    }
}
