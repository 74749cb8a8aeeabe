/*
 * Requests signals for a placement through QueryInfo.generate, using a default AdRequest and
 * either the INTERSTITIAL or the REWARDED format. PlacementSignalCallback receives the result and
 * hands it to an OooO0o_2 built from the caller's callback, the stored signalCallback and the
 * listener.
 */
package pelmetec;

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

public class PlacementSignalProvider extends OooO_2 implements OooO0OO_2 {
  private OooOO0O_2<QueryInfo> signalCallback;

  public PlacementSignalProvider(OooOO0O_2<QueryInfo> signalCallback) {
    this.signalCallback = signalCallback;
  }

  @Override
  public void OooO0OO(Context context, String placementId, boolean isInterstitial,
                         OooO0O0_2 callback, OooOO0_2 listener) {
    AdRequest adRequest = new AdRequest.Builder().build();
    // A false flag always yields REWARDED; no other format is chosen here.
    AdFormat adFormat = isInterstitial ? AdFormat.INTERSTITIAL : AdFormat.REWARDED;
    QueryInfo.generate(context, adFormat, adRequest, new PlacementSignalCallback(placementId, new OooO0o_2<>(callback, signalCallback, listener)));
  }

  @Override
  public void OooO0Oo(Context context, boolean isInterstitial,
                      OooO0O0_2 callback, OooOO0_2 listener) {
    // This path makes no QueryInfo request. It calls the inherited OooO0o0 with a message stating
    // that a placementId is required, together with the callback and listener.
    OooO0o0("GMA v1920 - SCAR signal retrieval required a placementId", callback, listener);
  }
}
