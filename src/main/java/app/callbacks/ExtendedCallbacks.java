package app.callbacks;

import java.util.List;

import ly.persona.sdk.OooO_2;
import ly.persona.sdk.model.OooOOO_2;

/**
 * Adds more empty no-op hooks beside the inherited ones, so subclasses override selectively.
 */
public class ExtendedCallbacks extends BaseCallbacks {

    public void onItemsLoaded(List<OooOOO_2> items) {}
    public void onBind(OooO_2 v) {}
    public void onLoad() {}
    public void onRelease() {}
}
