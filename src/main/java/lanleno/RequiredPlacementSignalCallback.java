/*
 * Adapts a QueryInfo generation result to an OooO00o_2 listener. A failure message is passed on
 * unchanged. On success the listener receives the placementId given at construction, together with
 * the query string and the QueryInfo itself.
 */
package lanleno;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.unity3d.scar.adapter.common.signals.OooO00o_2;

public class RequiredPlacementSignalCallback extends QueryInfoGenerationCallback {
  private String placementId;
  private OooO00o_2 signalListener;

  public RequiredPlacementSignalCallback(String placementId, OooO00o_2 listener) {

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
