/*
 * Forwards a QueryInfo generation result to an OooO00o_2 listener. Failures pass on their message
 * unchanged. Success passes on the stored placementId, the query string and the QueryInfo.
 */
package pelmetec;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.unity3d.scar.adapter.common.signals.OooO00o_2;

public class PlacementSignalCallback extends QueryInfoGenerationCallback {
  private String placementId;
  private OooO00o_2 signalListener;

  public PlacementSignalCallback(String placementId, OooO00o_2 listener) {

    this.placementId = placementId;
    this.signalListener = listener;
  }

  @Override
  public void onFailure(String s) {
    signalListener.onFailure(s);
  }

  @Override
  public void onSuccess(QueryInfo queryInfo) {
    signalListener.OooO00o(placementId,  queryInfo.getQuery(), queryInfo);
  }
}
