/*
 * Adds no-op hooks for native ad items, view binding, loading and release on top of the inherited
 * lifecycle, data and error hooks.
 */
package app.callbacks;

import java.util.List;

import ly.persona.sdk.NativeAdViews;
import ly.persona.sdk.model.NativeAdData;

public class ExtendedCallbacks extends BaseCallbacks {

    public void onItemsLoaded(List<NativeAdData> items) {}
    public void onBind(NativeAdViews v) {}
    public void onLoad() {}
    public void onRelease() {}
}
