// Stand-in for Meta Audience Network's AdOptionsView: the AdChoices mark.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdOptionsView extends TextView {
    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout layout) {
        super(context);
        setText(ad.getAdChoicesText());
    }
}
