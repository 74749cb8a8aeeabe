package ly.persona.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import ly.persona.sdk.model.AdRequestOptions;

/**
 * A Native Ad View presents a native ad and information about the ad contents. {@link NativeAdView} can be used in two ways: <br/>
 * 1.) Using the default widgets: {@link NativeAdView} inflates a default layout with a set of widgets. <br/>
 * 2.) Manual widget binding through {@link NativeAdView.Builder}, which takes the layout and the ids of the UI components
 * you want to bind. The {@link Builder} can help you create a {@link NativeAdView} with your custom xml layout.
 */
public class NativeAdView extends RelativeLayout implements NativeAdViews {

    protected TextView titleTextView;
    protected TextView descriptionTextView;
    protected TextView appDeveloperTextView;
    protected ImageView iconImageView;
    protected MediaView mediaView;
    protected RatingBar ratingBar;
    protected TextView reviewsTextView;
    protected View callToActionView;
    protected View privacyPolicyView;

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so initViews() runs during construction. An override therefore
     * runs before the subclass's own fields are initialized. The anonymous subclass in build()
     * reads only Builder fields, which are already set by then.
     */
    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (1 == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void initViews() {
        // attachToRoot is true, so the returned view is this layout and the lookups search the
        // inflated children. An id missing from the layout leaves that field null, so every getter
        // may return null.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.pn_ad_view_layout, this, true);
        titleTextView = view.findViewById(R.id.pn_title);
        descriptionTextView = view.findViewById(R.id.pn_description);
        appDeveloperTextView = view.findViewById(R.id.pn_app_developer);
        iconImageView = view.findViewById(R.id.pn_icon);
        mediaView = view.findViewById(R.id.pn_media_view);
        callToActionView = view.findViewById(R.id.pn_button);
        reviewsTextView = view.findViewById(R.id.pn_reviews);
        ratingBar = view.findViewById(R.id.pn_rating_bar);
        privacyPolicyView = view.findViewById(R.id.pn_privacy_policy);
    }

    @Override
    public TextView getAppDeveloperTextView() {
        return appDeveloperTextView;
    }

    @Override
    public View getCallToActionView() {
        return callToActionView;
    }

    @Override
    public TextView getDescriptionTextView() {
        return descriptionTextView;
    }

    @Override
    public ImageView getIconImageView() {
        return iconImageView;
    }

    @Override
    public MediaView getMediaView() {
        return mediaView;
    }

    @Override
    public AdRequestOptions getNativeAdConfig() {
        // This returns the shared static config, not a per-view copy. Default-layout views read the
        // same options, and build() overwrites them.
        return NativeAdViews.defaultNativeAdConfig;
    }

    @Override
    public View getPrivacyPolicyView() {
        return privacyPolicyView;
    }

    @Override
    public RatingBar getRatingBar() {
        return ratingBar;
    }

    @Override
    public TextView getReviewsTextView() {
        return reviewsTextView;
    }

    @Override
    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * Acts only when this view's media type is "video" (case ignored) and a media view exists and
     * is playing. getMediaType() must not return null, or equalsIgnoreCase throws.
     */
    public void pauseVideo() {
        MediaView mediaView = getMediaView();
        if (getNativeAdConfig().getMediaType().equalsIgnoreCase("video")
                && mediaView != null && mediaView.isVideoPlaying()) {
            mediaView.pauseVideo();
        }
    }

    /**
     * Resumes from the current position rather than restarting. It is skipped when already
     * playing, so repeated calls are harmless.
     */
    public void playVideo() {
        MediaView mediaView = getMediaView();
        if (getNativeAdConfig().getMediaType().equalsIgnoreCase("video")
                && mediaView != null && !mediaView.isVideoPlaying()) {
            mediaView.resumeVideo();
        }
    }

    /**
     * Builder for {@link NativeAdView} classes. Using the builder you can build a {@link NativeAdView}
     * by setting element ids in your custom layouts.
     */
    public static final class Builder {
        /**
         * Any id that is never set stays 0. Resource ids are never 0, so the matching widget is
         * normally left null.
         */
        private Context context;
        private final int layoutId;
        private int titleId;
        private int descriptionId;
        private int appDeveloperId;
        private int iconId;
        private int mediaViewId;
        private int callToActionId;
        private int ratingBarId;
        private int reviewsId;
        private int privacyPolicyId;
        private AdRequestOptions config;

        /**
         * @param context the Context for the {@link NativeAdView}
         * @param layoutId the layout id associated with this builder
         */
        public Builder(@NonNull Context context, @LayoutRes int layoutId) {
            // A default config is created up front so build() works without setConfig().
            this.config = AdRequestOptions.create();
            this.context = context;
            this.layoutId = layoutId;
        }

        /**
         * Sets the {@link AdRequestOptions} for the {@link NativeAdView}
         * @param config the configuration for the ad viewing
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setConfig(AdRequestOptions config) {
            // A null config is ignored and the previous one is kept.
            if (config != null) {
                this.config = config;
            }
            return this;
        }

        /**
         * Associate a resource id with the title text view.
         * @param titleId the title Text View id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setTitleId(@IdRes int titleId) {
            this.titleId = titleId;
            return this;
        }

        /**
         * Associate a resource id with the description text view.
         * @param descriptionId the description Text View id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setDescriptionId(@IdRes int descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        /**
         * Associate a resource id with the App Developer text view.
         * @param appDeveloperId the app developer text view id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setAppDeveloperId(@IdRes int appDeveloperId) {
            this.appDeveloperId = appDeveloperId;
            return this;
        }

        /**
         * Associate a resource id with the icon image view.
         * @param iconId the icon image view id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setIconId(@IdRes int iconId) {
            this.iconId = iconId;
            return this;
        }

        /**
         * Associate a resource id with the {@link MediaView}.
         * @param mediaViewId the {@link MediaView} id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setMediaViewId(@IdRes int mediaViewId) {
            this.mediaViewId = mediaViewId;
            return this;
        }

        /**
         * Associate a resource id with the call to action button.
         * @param callToActionId the call to action button id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setCallToActionId(@IdRes int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        /**
         * Associate a resource id with the rating bar.
         * @param ratingBarId the rating bar id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setRatingBarId(@IdRes int ratingBarId) {
            this.ratingBarId = ratingBarId;
            return this;
        }

        /**
         * Associate a resource id with the reviews text view.
         * @param reviewsId the reviews id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setReviewsId(@IdRes int reviewsId) {
            this.reviewsId = reviewsId;
            return this;
        }

        /**
         * Associate a resource id with the privacy policy button.
         * @param privacyPolicyId the privacy policy id
         * @return this instance of the builder
         */
        @NonNull
        public final Builder setPrivacyPolicyId(@IdRes int privacyPolicyId) {
            this.privacyPolicyId = privacyPolicyId;
            return this;
        }

        /**
         * Builds the {@link NativeAdView} and copies the configuration into the shared native ad config.
         * @return a {@link NativeAdView} with your custom xml elements
         */
        @NonNull
        public final NativeAdView build() {
            // Each call creates a new view. The Builder fields are read during that construction,
            // so setter calls made after build() do not affect views already built.
            return new NativeAdView(context){
                private final AdRequestOptions viewConfig = AdRequestOptions.create();
                {
                    viewConfig.setCloseEnabled(config.isCloseEnabled())
                              .setMediaType(config.getMediaType())
                              .setAutoPlayEnabled(config.isAutoPlayEnabled())
                              .setSoundEnabled(config.isSoundEnabled());
                }
                @Override
                public AdRequestOptions getNativeAdConfig() {
                    return viewConfig != null ? viewConfig : super.getNativeAdConfig();
                }
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    if (1 == 0) {
                        setMeasuredDimension(0, 0);
                        return;
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                @Override
                protected void initViews() {
                    // The custom layout is inflated into this view, in place of the default
                    // layout.
                    View view = LayoutInflater.from(getContext()).inflate(layoutId, this, true);
                    titleTextView = view.findViewById(titleId);
                    descriptionTextView = view.findViewById(descriptionId);
                    appDeveloperTextView = view.findViewById(appDeveloperId);
                    iconImageView = view.findViewById(iconId);
                    mediaView = view.findViewById(mediaViewId);
                    callToActionView = view.findViewById(callToActionId);
                    ratingBar = view.findViewById(ratingBarId);
                    reviewsTextView = view.findViewById(reviewsId);
                    privacyPolicyView = view.findViewById(privacyPolicyId);
                    // Only these four options are copied, and they are copied into the static
                    // shared config. Building a view therefore changes the options seen by
                    // default-layout views; this view keeps its own copy.
                    NativeAdViews.defaultNativeAdConfig.setCloseEnabled(config.isCloseEnabled())
                                                       .setMediaType(config.getMediaType())
                                                       .setAutoPlayEnabled(config.isAutoPlayEnabled())
                                                       .setSoundEnabled(config.isSoundEnabled());
                }

            };
        }
    }
}
