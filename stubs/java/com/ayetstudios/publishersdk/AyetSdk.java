// Stand-in for ayeT-Studios' AyetSdk: initialisation (a key is required) reports the user's balance, which
// starts at zero; the offer wall is a placeholder in the stand-in ad screen.
package com.ayetstudios.publishersdk;

import android.app.Application;
import android.text.TextUtils;

import com.ayetstudios.publishersdk.interfaces.UserBalanceCallback;
import com.ayetstudios.publishersdk.messages.SdkUserBalance;

import standin.ads.AdStandIn;

public class AyetSdk {
    private static boolean initialized;

    public static void init(Application application, String appKey, UserBalanceCallback callback) {
        AdStandIn.post(() -> {
            initialized = !TextUtils.isEmpty(appKey);
            if (callback == null) return;
            if (initialized) callback.userBalanceInitialized(new SdkUserBalance(0, 0, 0));
            else callback.initializationFailed();
        });
    }

    public static void showOfferwall(Application application, String adSlot) {
        if (!initialized) return;
        AdStandIn.show(application, new AdStandIn.FullScreen() {
            public void onShown() {
            }

            public void onClicked() {
            }

            public void onClosed(boolean completed) {
            }
        });
    }
}
