/*
 * Read-only contract for a native ad's display content: title and body texts, image, icon and
 * video URLs, store listing details such as price, rating and download count, plus request,
 * tracking and landing data.
 */
package ly.persona.sdk.model;

public interface NativeAdData {

    String getAppId();

    String getPlacementId();

    String getTitle();

    String getSubtitle();

    String getBody();

    String getImageUrl();

    boolean isVideoAd();

    String getVideoUrl();

    String getCallToAction();

    String getIconUrl();

    String getCategory();

    String getPackageName();

    String getStoreName();

    String getPrice();

    float getRating();

    String getPublisher();

    String getDeveloper();

    long getDownloadCount();

    String getSize();

    String getRequestId();

    String getTrackingUrl();

    String getDescription();

    String getLandingUrl();

    boolean isClickable();

    boolean isFeatured();
}
