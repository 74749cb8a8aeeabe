/*
 * Generates signals for a placement by calling QueryInfo.generate with a default AdRequest and a
 * format picked from the interstitial flag. The result goes to RequiredPlacementSignalCallback.
 * That callback forwards it to an OooO0o_2 that wraps the caller's callback, the stored
 * signalCallback and the listener.
 */
package lanleno;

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

public class RequiredPlacementSignalProvider extends OooO_2 implements OooO0OO_2 {
  private OooOO0O_2<QueryInfo> signalCallback;

  public RequiredPlacementSignalProvider(OooOO0O_2<QueryInfo> signalCallback) {
    this.signalCallback = signalCallback;
  }

  @Override
  public void OooO0OO(Context context, String placementId, boolean isInterstitial,
                         OooO0O0_2 callback, OooOO0_2 listener) {
    AdRequest adRequest = new AdRequest.Builder().build();
    // Any request that is not interstitial is treated as rewarded, so only these two formats can
    // be produced.
    AdFormat adFormat = isInterstitial ? AdFormat.INTERSTITIAL : AdFormat.REWARDED;
    QueryInfo.generate(context, adFormat, adRequest, new RequiredPlacementSignalCallback(placementId, new OooO0o_2<>(callback, signalCallback, listener)));
  }

  @Override
  public void OooO0Oo(Context context, boolean isInterstitial,
                      OooO0O0_2 callback, OooOO0_2 listener) {
    // No query is generated when there is no placementId. Instead, the inherited OooO0o0 is called
    // with a message saying a placementId is required, along with the callback and listener.
    OooO0o0("GMA v1950 - SCAR signal retrieval required a placementId", callback, listener);
  }
}
