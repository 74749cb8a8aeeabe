/*
 * Produces signals by passing a default AdRequest and a format chosen from the interstitial flag
 * to QueryInfo.generate. The outcome goes to NoPlacementSignalCallback, which relays it to an
 * OooO0o_2 combining the caller's callback, the stored signalCallback and the listener.
 */
package zenrilio;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.OooO0O0_2;
import com.unity3d.scar.adapter.common.signals.OooO0OO_2;
import com.unity3d.scar.adapter.common.signals.OooO0o_2;
import com.unity3d.scar.adapter.common.signals.OooOO0O_2;
import com.unity3d.scar.adapter.common.signals.OooOO0_2;
import com.unity3d.scar.adapter.common.signals.OooO_2;

public class NoPlacementSignalProvider extends OooO_2 implements OooO0OO_2 {
  private OooOO0O_2<QueryInfo> signalCallback;

  public NoPlacementSignalProvider(OooOO0O_2<QueryInfo> signalCallback) {
    this.signalCallback = signalCallback;
  }

  @Override
  public void OooO0OO(Context context, String placementId, boolean isInterstitial,
                         OooO0O0_2 callback, OooOO0_2 listener) {
    AdRequest adRequest = new AdRequest.Builder().build();
    // INTERSTITIAL is used when the flag is true; every other request is treated as REWARDED.
    AdFormat adFormat = isInterstitial ? AdFormat.INTERSTITIAL : AdFormat.REWARDED;
    QueryInfo.generate(context, adFormat, adRequest, new NoPlacementSignalCallback(placementId, new OooO0o_2<>(callback, signalCallback, listener)));
  }

  @Override
  public void OooO0Oo(Context context, boolean isInterstitial,
                      OooO0O0_2 callback, OooOO0_2 listener) {
    // No query is generated here. The inherited OooO0o0 gets a message saying retrieval without a
    // placementId is not relevant, plus the callback and listener.
    OooO0o0("GMA v2000 - SCAR signal retrieval without a placementId " +
         "not relevant", callback, listener);
  }
}
