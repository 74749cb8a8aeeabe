/*
 * The host implements this to supply the views a native ad is rendered into, plus its request
 * options. defaultNativeAdConfig is an interface field, so it is implicitly static and final, and
 * one instance is shared by all implementations.
 */
package ly.persona.sdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import ly.persona.sdk.model.AdRequestOptions;

/**
 * Provides the views used to render a native ad.
 */
public interface NativeAdViews {

    AdRequestOptions defaultNativeAdConfig = AdRequestOptions.create();

    ImageView getIconImageView();

    TextView getTitleTextView();

    TextView getDescriptionTextView();

    MediaView getMediaView();

    RatingBar getRatingBar();

    TextView getReviewsTextView();

    TextView getAppDeveloperTextView();

    View getCallToActionView();

    View getPrivacyPolicyView();

    AdRequestOptions getNativeAdConfig();
}
