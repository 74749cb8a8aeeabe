// Stand-in for BitLabs' BitLabs SDK object: init keeps the app token and user id; the offer wall is a
// placeholder in the stand-in ad screen (opened only once initialised with a token).
package ai.bitlabs.sdk;

import android.content.Context;
import android.text.TextUtils;

import standin.ads.AdStandIn;

public final class BitLabs {
    public static final BitLabs INSTANCE = new BitLabs();
    private String token;
    private String uid;

    private BitLabs() {
    }

    public void init(Context context, String token, String uid) {
        this.token = token;
        this.uid = uid;
    }

    public void launchOfferWall(Context context) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid)) return;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
            }

            public void onClicked() {
            }

            public void onClosed(boolean completed) {
            }
        });
    }
}
