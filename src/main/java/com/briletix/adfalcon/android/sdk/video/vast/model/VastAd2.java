/*
 * Turns a parsed VAST document tree into a queue of playable ad objects, then sends their
 * tracking, impression and companion calls and loads their resources. parseAds follows the first
 * ad of each document through wrappers down to the inline root. It walks the root's ads and each
 * inline's creatives by sequence number, builds one object per chosen creative group, and then
 * lets mergeWrapperData fold every wrapper's data into each object before a duration cap trims the
 * queue. After parsing, the instance methods share one lazily created VastManager per object to
 * resolve URLs and macros before handing them to TrackerHelper. Each of those methods catches and
 * logs exceptions instead of throwing them.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import android.content.Context;

import com.briletix.adfalcon.android.sdk.AdLogger;
import com.briletix.adfalcon.android.sdk.helper.TrackerHelper;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.manager.VastManager;
import com.briletix.adfalcon.android.sdk.video.vast.manager.VastTimeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

public class VastAd2 {
    
    /**
     * getTimeout raises any nonzero timeout below this floor to it, so 3000 becomes 5000, while 0
     * stays 0 to mean that no end-card duration was found.
     */
    private static final int MIN_TIMEOUT = 5000;
    public static final int DEFAULT_TIMEOUT = 30000;
    
    /**
     * Viewable-impression entries gathered from the inline ad, its verification extensions and
     * every wrapper. The list stays null until the first addTrackingEvents call, and
     * sendTrackingEvents returns early while it is null or empty.
     */
    private ArrayList<ViewableImpression> trackingEvents;
    private Companion companionAd;
    private Linear adInfo;
    /**
     * Set from the inline ad's extensions whenever they carry one; a wrapper's value is used only
     * while this is still null.
     */
    private MoatParams mediaFile;
    private RewardItem nonLinearAd;
    /**
     * Impression URLs: the inline ad's list copied in parseAds, with each wrapper's impressions
     * appended by mergeWrapperData. sendTrackingUrls fires them.
     */
    private ArrayList<String> trackingUrls;
    private String adSystem;
    /**
     * Holds the "75%" offset of the linear's duration as resolved by
     * VastTimeUtils.parseOffsetSeconds.
     */
    private int duration;
    private UniversalAdId adTracking;
    private String clickThrough;
    private Companion fallbackCompanionAd;
    /**
     * parseAds sets this to the chosen linear's duration in seconds. The 120 cap in parseAds sums
     * it, and it is passed to fireTrackingEvents.
     */
    private int adNumber;
    private int position;
    /**
     * Wrappers applied to this ad, innermost first, in the order mergeWrapperData appended them.
     * The companion, tracking and resource methods walk this list after acting on the inline data.
     */
    private ArrayList<VastWrapper> adGroups;
    private String adTitle;
    private List<Verification> extensions;
    private VastIcon adChoices;
    /**
     * Filled from the inline ad's getErrors list and each wrapper's getErrors list, not from
     * impressions. sendImpressionUrls fires these after macro resolution.
     */
    private ArrayList<String> impressionUrls;
    private boolean skippable;
    private int sequence;
    /**
     * Created on the first getVastManager call and reused by every later tracking or loading call
     * on this object.
     */
    private VastManager vastManager;
    /**
     * Assigned only through setAdDuration. getVastManager pushes it into the manager on every
     * call, and the companion and linear tracking calls receive it.
     */
    private int adDuration;
    private int timeout;

    /**
     * Applies every wrapper above the inline root to each ad in rv. doc must be the outermost
     * document passed to parseAds. Wrappers are visited innermost first, and fields filled only
     * when still null keep the inline value, or else the innermost wrapper's value. Lists such as
     * impressions, errors, verifications and adGroups accumulate across all wrappers. Any
     * exception from the model getters propagates to parseAds.
     */
    private static void mergeWrapperData(Context context, Queue<VastAd2> rv,
            VastDocument doc, boolean forTablet) throws Exception {

        VastDocument origDoc = doc;
        // Find the last wrapper found and store all of them in chronologically
        // reversed order...
        ArrayList<VastWrapper> wrappers = new ArrayList<VastWrapper>();
        VastAd lastAd = null;
        // Follows the first ad of each document down the chain, the same path findRootDocument
        // takes. Each wrapper is inserted at index 0, so an outer→middle→inline chain yields
        // [middle, outer]. The loop stops at the first ad without a wrapper.
        do {
            lastAd = origDoc.getAds().get(0);
            if (lastAd.getWrapper() != null) {
                origDoc = lastAd.getWrapper().getVastDocument();
                wrappers.add(0, lastAd.getWrapper());
            }
        } while (lastAd.getWrapper() != null);

        // Set wrapper data to all VAST ads found...
        for (VastAd2 v : rv) {
            for (VastWrapper w : wrappers) {
                List<Verification> verifications = null;
                MoatParams media = null;
                RewardItem nonLinear = null;
                VastIcon adChoices = null;
                ExtensionData tracking = null;
                VideoClicks customVideoClicks = null;
                int duration = 0;

                // When several extensions carry the same kind of data, the last non-null one wins.
                // For the end-card duration, the last nonzero value wins.
                if (w.getExtensions() != null) {
                    for (VastExtension e : w.getExtensions()) {
                        if (e.getVerifications() != null) {
                            verifications = e.getVerifications();
                        }
                        if (e.getMoatParams() != null) {
                            media = e.getMoatParams();
                        }
                        if (e.getRewardItem() != null) {
                            nonLinear = e.getRewardItem();
                        }
                        if (e.getCustomAdChoicesIcon() != null) {
                            adChoices = e.getCustomAdChoicesIcon();
                        }
                        if (e.getTracking() != null) {
                            tracking = e.getTracking();
                        }
                        if (e.getCustomVideoClicks() != null) {
                            customVideoClicks = e.getCustomVideoClicks();
                        }
                        if (e.getEndCardDuration() != 0) {
                            duration = e.getEndCardDuration();
                        }
                    }
                }

                // Save extension data...
                if (verifications != null) {
                    for (Verification ev : verifications) {
                        if (ev.getViewableImpressions() != null) {
                            v.addTrackingEvents(ev.getViewableImpressions());
                        } else {
                            v.getExtensions().add(ev);
                        }
                    }
                }

                // Save all ads data...
                if (v.getMediaFile() == null && media != null) {
                    v.setMediaFile(media);
                }
                if (v.getNonLinearAd() == null && nonLinear != null) {
                    v.setNonLinearAd(nonLinear);
                }
                if (v.getAdChoices() == null && adChoices != null) {
                    v.setAdChoices(adChoices);
                }
                if (tracking != null) {
                    if (v.getAdInfo().getTrackingEvents() == null) {
                        v.getAdInfo().setTrackingEvents(new ArrayList<ExtensionData>());
                    }
                    // contains relies on ExtensionData equality, so the same tracking entry from
                    // the inline ad and from a wrapper is stored once.
                    if (!v.getAdInfo().getTrackingEvents().contains(tracking)) {
                        v.getAdInfo().getTrackingEvents().add(tracking);
                    }
                }
                if (customVideoClicks != null) {
                    if (v.getAdInfo().getVideoClicks() != null) {
                        // A wrapper's custom clicks are copied only into a linear whose click data
                        // is entirely empty: no click-through, no click trackings and no custom
                        // clicks.
                        if (v.getAdInfo().getVideoClicks().getClickThrough() == null
                                && v.getAdInfo().getVideoClicks()
                                        .getClickTrackings() == null
                                && v.getAdInfo().getVideoClicks()
                                        .getCustomClicks() == null) {
                            v.getAdInfo().getVideoClicks()
                                    .copyFrom(customVideoClicks);
                        }
                    }
                }
                // The wrapper's end-card duration becomes the timeout only when neither the inline
                // ad nor an inner wrapper supplied one.
                if (v.getTimeout() == 0 && duration != 0) {
                    v.setTimeout(duration);
                }

                // Save companion ads...
                if (v.getCompanionAd() == null) {
                    // The wrapper's companion and fallback companion are picked with the same
                    // forTablet flag that was derived from the first selected media file in
                    // parseAds.
                    v.setCompanionAd(w.findPlayableAd(context, forTablet));
                }
                if (v.getFallbackCompanionAd() == null) {
                    v.setFallbackCompanionAd(w.findFallbackAd(context,
                            forTablet));
                }

                // parseAds already sets an empty list, so this guard only matters for objects
                // built elsewhere.
                if (v.getAdGroups() == null) {
                    v.setAdGroups(new ArrayList<VastWrapper>());
                }

                // trackingUrls is non-null here because parseAds always assigns a copied list
                // before this merge runs.
                v.getTrackingUrls().addAll(w.getImpressions());

                if (w.getViewableImpressions() != null) {
                    v.addTrackingEvents(w.getViewableImpressions());
                }

                if (w.getVerifications() != null) {
                    v.getExtensions().addAll(w.getVerifications());
                }

                v.getImpressionUrls().addAll(w.getErrors());
                // Every wrapper is recorded here, even one that contributed nothing else. The
                // companion tracking, macro and resource methods later iterate these wrappers.
                v.getAdGroups().add(w);
            }
            // This runs once per ad, after all wrappers have had a chance to supply click data. If
            // the linear's clicks are still entirely empty, a default 120x30 PNG call-to-action
            // button with fixed text and image is filled in.
            if (v.getAdInfo().getVideoClicks() != null) {
                if (v.getAdInfo().getVideoClicks().getClickThrough() == null
                        && v.getAdInfo().getVideoClicks().getClickTrackings() == null
                        && v.getAdInfo().getVideoClicks().getCustomClicks() == null) {
                    v.getAdInfo().getVideoClicks()
                            .setCta("Visit Advertiser's Site");
                    v.getAdInfo()
                            .getVideoClicks()
                            .setStaticResourceUrl(
                                    "http://cdn.example/static/iv2/img/moreInfoBtn.png");
                    v.getAdInfo().getVideoClicks().setCreativeType("image/png");
                    v.getAdInfo().getVideoClicks().setWidth(120);
                    v.getAdInfo().getVideoClicks().setHeight(30);
                }
            }
        }
    }

    /**
     * Recursively follows the first ad's wrapper document until it reaches a document whose first
     * ad is inline. The inline check comes first, so a first ad with both parts counts as the
     * root. The method returns null for a null document, a null or empty ad list, or a first ad
     * with neither part.
     */
    private static VastDocument findRootDocument(VastDocument doc)
            throws Exception {
        if (doc == null || doc.getAds() == null || doc.getAds().size() == 0) {
            // Empty document
            return null;
        }
        VastAd firstAd = doc.getAds().get(0);
        if (firstAd.getInline() != null) {
            // We have arrived to the root document
            return doc;
        } else if (firstAd.getWrapper() != null) {
            // Continue on the tree until we find an inline element
            return findRootDocument(firstAd.getWrapper().getVastDocument());
        } else {
            return null;
        }
    }

    /**
     * Collects the inline's creatives whose sequence equals levelIndex, with every linear creative
     * inserted at the front. For example, creatives [companion A, linear B, linear C] at one level
     * give [C, B, A]. This puts linears ahead of companions, so forTablet is known before
     * companions are chosen.
     */
    private static ArrayList<VastCreative> getAdsForLevel(InlineAd inline,
            int levelIndex) throws Exception {
        ArrayList<VastCreative> rv = new ArrayList<VastCreative>();

        for (VastCreative c : inline.getCreatives().getCreativeList()) {
            if (c.getSequence() == levelIndex) {
                if (c.getLinear() != null) {
                    rv.add(0, c);
                } else {
                    rv.add(c);
                }
            }
        }
        return rv;
    }

    /**
     * Returns the document's ads whose sequence equals levelIndex, in document order, or an empty
     * list if there are none.
     */
    private static ArrayList<VastAd> getEntriesForLevel(VastDocument doc,
            int levelIndex) throws Exception {
        ArrayList<VastAd> rv = new ArrayList<VastAd>();

        // Get the level
        for (VastAd vastAd : doc.getAds()) {
            if (vastAd.getSequence() == levelIndex) {
                rv.add(vastAd);
            }
        }

        return rv;
    }

    /**
     * Builds the playable ad queue and returns it empty when no inline root exists. Root ads are
     * scanned level by level from sequence 0 to the root's max sequence. Within each inline,
     * creative groups are scanned from sub-level 0 up, and each group with a playable linear
     * becomes one object. Wrapper data is merged afterwards, then the cap drops ads once the
     * summed durations pass 120.
     */
    public static Queue<VastAd2> parseAds(Context context, VastDocument doc)
            throws Exception {
        Queue<VastAd2> rv = new LinkedList<VastAd2>();
        // Decided once, from the media file selected for the first playable linear found: true
        // when that file is not landscape. It is then used for every companion choice here and in
        // mergeWrapperData.
        boolean forTablet = false;

        VastDocument rootDoc = findRootDocument(doc);
        if (rootDoc == null) {
            return rv;
        }

        int i = 0;
        int levels = rootDoc.getMaxSequence();
        int lastSequence = -1;
        Linear aInfo = null;
        // If level 0 produces an ad, the scan stops at level 0. Otherwise every level from 1
        // through the max sequence is scanned, and ads from all of them are collected.
        while (i <= levels) {
            for (VastAd vastAd : getEntriesForLevel(rootDoc, i)) {
                if (vastAd.getWrapper() != null) {
                    // Skip wrapper entries
                    AdLogger.warn("There is a wrapper in VAST ad!");
                    continue;
                } else if (vastAd.getInline() == null) {
                    // Skip empty entries
                    AdLogger.warn("No wrapper or inline in VAST ad!");
                    continue;
                }

                List<Verification> verifications = null;
                MoatParams media = null;
                RewardItem nonLinear = null;
                VastIcon adChoices = null;
                VideoClicks customVideoClicks = null;
                ExtensionData tracking = null;
                int duration = 0;

                // Inline-level extensions are read before the creatives check, but their values
                // are applied only to objects built for this inline ad.
                if (vastAd.getInline().getExtensions() != null) {
                    for (VastExtension e : vastAd.getInline().getExtensions()) {
                        if (e.getVerifications() != null
                                && e.getVerifications().size() > 0) {
                            verifications = e.getVerifications();
                        }
                        if (e.getMoatParams() != null) {
                            media = e.getMoatParams();
                        }
                        if (e.getRewardItem() != null) {
                            nonLinear = e.getRewardItem();
                        }
                        if (e.getCustomAdChoicesIcon() != null) {
                            adChoices = e.getCustomAdChoicesIcon();
                        }
                        if (e.getCustomVideoClicks() != null) {
                            customVideoClicks = e.getCustomVideoClicks();
                        }
                        if (e.getTracking() != null) {
                            tracking = e.getTracking();
                        }
                        if (e.getEndCardDuration() != 0) {
                            duration = e.getEndCardDuration();
                        }
                    }
                }

                // An inline ad without creatives produces no object.
                if (vastAd.getInline().getCreatives() == null) {
                    continue;
                }
                // Find all ads for the current sub level
                int levels2 = vastAd.getInline().getCreatives().getMaxSequence();
                for (int j = 0; j <= levels2; j++) {
                    // An empty sub-level is skipped. A missing sequence number therefore does not
                    // end the search.
                    ArrayList<VastCreative> ads = getAdsForLevel(vastAd.getInline(), j);
                    if (ads.size() == 0) {
                        continue;
                    }

                    // Create the ad set object
                    VastAd2 v = new VastAd2();

                    // Find and save the media files
                    for (VastCreative c : ads) {
                        // Only linears with a playable media file count. Because getAdsForLevel
                        // reversed the linears, the last playable linear visited is the earliest
                        // one in document order, and its data is what the object keeps.
                        if (c.getLinear() != null
                                && c.getLinear().hasPlayableMediaFile(context)) {
                            v.setAdInfo(c.getLinear());
                            v.setAdTracking(c.getUniversalAdId());
                            // aInfo is set only once per parse, so forTablet reflects the first
                            // playable linear of the whole document.
                            if (aInfo == null) {
                                aInfo = v.getAdInfo();
                                MediaFile rMedia = aInfo
                                        .selectMediaFile(context);
                                if (rMedia != null) {
                                    forTablet = !rMedia.isLandscape();
                                }
                            }

                            // Skip offset in seconds
                            int seconds = VastTimeUtils.parseOffsetSeconds(v
                                    .getAdInfo().getSkipOffset(), v.getAdInfo()
                                    .getDurationSeconds());
                            v.setDuration(VastTimeUtils.parseOffsetSeconds(
                                    "75%", v.getAdInfo().getDurationSeconds()));

                            // The ad is skippable only when the skip offset resolves to a positive
                            // number of seconds. A missing offset or a zero offset leaves it not
                            // skippable.
                            if (seconds > 0) {
                                v.setSkippable(true);
                            } else {
                                v.setSkippable(false);
                            }
                            // Uses the linear's icon whose program is "AdChoices" when no earlier
                            // linear in this group has set one. Inline-extension and wrapper icons
                            // fill in only if this stays null.
                            if (v.getAdChoices() == null) {
                                v.setAdChoices(v.getAdInfo()
                                        .getIconByProgram("AdChoices"));
                            }
                            if (c.getExtensions() != null) {
                                for (VastExtension e : c.getExtensions()) {
                                    // Custom clicks from a creative extension are copied without
                                    // the emptiness check that inline-level and wrapper-level
                                    // clicks must pass.
                                    if (e.getCustomVideoClicks() != null) {
                                        if (v.getAdInfo().getVideoClicks() != null) {
                                            v.getAdInfo().getVideoClicks()
                                                    .copyFrom(e.getCustomVideoClicks());
                                        }
                                    }
                                    if (e.getTracking() != null) {
                                        // The list is created here when a creative extension
                                        // brings tracking, and otherwise on the first later add.
                                        if (v.getAdInfo().getTrackingEvents() == null) {
                                            v.getAdInfo().setTrackingEvents(
                                                    new ArrayList<ExtensionData>());
                                        }
                                        v.getAdInfo().getTrackingEvents()
                                                .add(e.getTracking());
                                    }
                                }
                            }
                        } else if (c.getCompanionAds() != null) {
                            // Within a group, the first companion creative to yield a companion
                            // keeps it, and later companion creatives are ignored.
                            if (v.getCompanionAd() == null) {
                                v.setCompanionAd(c.getCompanionAds()
                                        .findCompanion(context, forTablet));
                            }
                            if (v.getFallbackCompanionAd() == null) {
                                v.setFallbackCompanionAd(c.getCompanionAds()
                                        .findFallbackCompanion(context,
                                                forTablet));
                            }
                        }
                    }

                    // A group without a playable linear produces no object, and the loop moves on
                    // to the next sub-level.
                    if (v.getAdInfo() == null) {
                        continue;
                    }

                    // The title comes from the inline ad title, adSystem from the advertiser and
                    // clickThrough from the description.
                    v.setAdTitle(vastAd.getInline().getAdTitle());
                    v.setAdSystem(vastAd.getInline().getAdvertiser());
                    v.setClickThrough(vastAd.getInline().getDescription());
                    // Both URL lists are copied, so the later appends in mergeWrapperData leave
                    // the parsed inline lists unchanged.
                    v.setTrackingUrls(new ArrayList<String>(vastAd.getInline().getImpressions()));
                    if (vastAd.getInline().getViewableImpressions() != null) {
                        v.addTrackingEvents(vastAd.getInline().getViewableImpressions());
                    }
                    if (vastAd.getInline().getVerifications() != null) {
                        v.getExtensions().addAll(vastAd.getInline().getVerifications());
                    }
                    v.setImpressionUrls(new ArrayList<String>(vastAd.getInline().getErrors()));
                    // Records the root level i and the creative sub-level j that produced this
                    // object.
                    v.setSequence(i);
                    v.setPosition(j);
                    v.setAdGroups(new ArrayList<VastWrapper>());
                    // adNumber is set to the linear's duration in seconds, which the 120 cap below
                    // sums.
                    v.setAdNumber(v.getAdInfo().getDurationSeconds());
                    
                    // Save extension data...
                    if (verifications != null) {
                        for (Verification ev : verifications) {
                            if (ev.getViewableImpressions() != null) {
                                v.addTrackingEvents(ev.getViewableImpressions());
                            } else {
                                v.getExtensions().add(ev);
                            }
                        }
                    }

                    // Save all ads data...
                    if (media != null) {
                        v.setMediaFile(media);
                    }
                    if (nonLinear != null) {
                        v.setNonLinearAd(nonLinear);
                    }
                    if (v.getAdChoices() == null && adChoices != null) {
                        v.setAdChoices(adChoices);
                    }
                    if (v.getAdInfo().getVideoClicks() != null) {
                        // Custom clicks from an inline extension are applied only when the
                        // linear's clicks have no click-through, no click trackings and no custom
                        // clicks. Clicks already copied from a creative extension therefore block
                        // them.
                        if (customVideoClicks != null) {
                            if (v.getAdInfo().getVideoClicks().getClickThrough() == null
                                    && v.getAdInfo().getVideoClicks()
                                            .getClickTrackings() == null
                                    && v.getAdInfo().getVideoClicks()
                                            .getCustomClicks() == null) {
                                v.getAdInfo().getVideoClicks()
                                        .copyFrom(customVideoClicks);
                            }
                        }
                    }
                    if (tracking != null) {
                        if (v.getAdInfo().getTrackingEvents() == null) {
                            v.getAdInfo().setTrackingEvents(new ArrayList<ExtensionData>());
                        }
                        if (!v.getAdInfo().getTrackingEvents().contains(tracking)) {
                            v.getAdInfo().getTrackingEvents().add(tracking);
                        }
                    }
                    // A nonzero inline end-card duration becomes the timeout, and getTimeout later
                    // applies the MIN_TIMEOUT floor to it.
                    if (duration != 0) {
                        v.setTimeout(duration);
                    }

                    // Store this ad...
                    rv.add(v);

                    // An ad on the first sub level ends the search in this entry
                    if (j == 0) {
                        break;
                    }
                }

                // Inside this loop lastSequence is always one less than i, so the ad scan stops
                // here only at level 0, once an ad has been stored.
                if (rv.size() >= 1 && (i == 0 || lastSequence == i)) {
                    break;
                }
            }

            // The loop advances while nothing has been collected, or while past level 0. It stops
            // only when level 0 produced an ad, or when i passes the max sequence.
            if (rv.size() < 1 || (i != 0 && lastSequence != i)) {
                lastSequence = i;
                i++;
            } else {
                break;
            }
        }

        // Apply the data of the wrappers to the collected ads
        mergeWrapperData(context, rv, doc, forTablet);
        // Drop the ads that follow once the summed durations exceed 120
        ArrayList<VastAd2> tForRemoval = new ArrayList<VastAd2>();
        // The check happens before the sum is updated, so the ad that pushes the total past 120 is
        // kept. For durations 60, 50, 30, 40 the totals run 60, 110, 140, and only the fourth ad
        // is dropped.
        int l = 0;
        for (VastAd2 v : rv) {
            if (l > 120) {
                tForRemoval.add(v);
                continue;
            }
            l += v.getAdNumber();
        }
        // Removal happens after the loop because removing from the LinkedList while iterating it
        // would throw ConcurrentModificationException.
        for (VastAd2 v : tForRemoval) {
            rv.remove(v);
        }
        return rv;
    }

    /**
     * Creates the list on first use and appends every entry of el. Each caller in this class
     * checks that el is non-null before calling.
     */
    private void addTrackingEvents(ArrayList<ViewableImpression> el) {
        if (trackingEvents == null) {
            trackingEvents = new ArrayList<ViewableImpression>();
        }
        trackingEvents.addAll(el);
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Resolves each impression URL through the shared manager and sends all of them in one
     * TrackerHelper batch. A null URL list throws inside the try and is only logged.
     */
    public void sendTrackingUrls(Context context) {
        try {
            VastManager vastManager = this.getVastManager(context, null);
            Vector<String> trackingUrls = new Vector<String>();
            for (String url : this.getTrackingUrls()) {
                trackingUrls.add(vastManager.resolveUrl(url));
            }
            new TrackerHelper(context, trackingUrls).sendTrackers(null, null);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Passes accurateTime both to the manager and as the macro time for each URL, with an empty
     * string as the third macro argument.
     */
    public void sendImpressionUrls(Context context, String accurateTime) {
        try {
            VastManager vastManager = this.getVastManager(context, accurateTime);
            Vector<String> trackingUrls = new Vector<String>();
            for (String url : this.getImpressionUrls()) {
                trackingUrls.add(vastManager.resolveMacros(url, accurateTime, ""));
            }
            new TrackerHelper(context, trackingUrls).sendTrackers(null, null);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Each viewable-impression entry contributes at most one URL. visible selects its viewable
     * URL. Otherwise viewUndetermined=false selects the not-viewable URL and true selects the
     * undetermined URL. Entries that lack the selected URL are skipped.
     */
    public void sendTrackingEvents(Context context, boolean visible,
            boolean viewUndetermined) {
        try {
            if ((this.getTrackingEvents() == null)
                    || (this.getTrackingEvents().size() == 0)) {
                return;
            }

            VastManager vastManager = this.getVastManager(context, null);
            Vector<String> trackingUrls = new Vector<String>();
            for (ViewableImpression vi : this.getTrackingEvents()) {
                String url = null;
                if (visible) {
                    url = vi.getViewable();
                } else if (!viewUndetermined) {
                    url = vi.getNotViewable();
                } else {
                    url = vi.getViewUndetermined();
                }
                if (url != null) {
                    trackingUrls.add(vastManager.resolveUrl(url));
                }
            }
            new TrackerHelper(context, trackingUrls).sendTrackers(null, null);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setCompanionAd(Companion companionAd) {
        this.companionAd = companionAd;
    }

    /**
     * Loads c's resources, then those of matching wrapper companions that have none yet. A
     * companion matches when its width and height both equal c's, or when c's id equals its id
     * ignoring case.
     */
    public void loadCompanion(Companion c, Context context) {
        try {
            VastManager vastManager = this.getVastManager(context, null);
            c.loadResources(context, vastManager);
            if (this.getAdGroups() != null) {
                // found is shared across all wrappers, so it stays true once set. After a wrapper
                // with a match, later wrappers no longer load their generic companions, meaning
                // those with no id and a 0x0 size.
                boolean found = false;
                for (VastWrapper vw : this.getAdGroups()) {
                    ArrayList<Companion> companions = vw.getAds();
                    for (Companion cv : companions) {
                        if (((c.getHeight() == cv.getHeight()) && (c.getWidth() == cv
                                .getWidth()))
                                || ((c.getId() != null) && c.getId()
                                        .equalsIgnoreCase(cv.getId()))) {
                            found = true;
                            break;
                        }
                    }
                    // Generic companions are loaded only while no match has been seen in this
                    // wrapper or in any earlier one. Companions that already have resources are
                    // skipped.
                    for (Companion cv : companions) {
                        if (!cv.hasResources()) {
                            if (((c.getHeight() == cv.getHeight()) && (c
                                    .getWidth() == cv.getWidth()))
                                    || ((c.getId() != null) && c.getId()
                                            .equalsIgnoreCase(cv.getId()))) {
                                cv.loadResources(context, vastManager);
                            } else {
                                if (!found) {
                                    if ((cv.getId() == null)
                                            && (cv.getHeight() == 0)
                                            && (cv.getWidth() == 0)) {
                                        cv.loadResources(context, vastManager);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setAdChoices(VastIcon adChoices) {
        this.adChoices = adChoices;
    }

    /**
     * Same matching rules as loadCompanion, applied to tracking an event on c and its loaded
     * wrapper counterparts.
     */
    public void trackCompanionEvent(Companion c, Context context, String event) {
        try {
            VastManager vastManager = this.getVastManager(context, null);
            c.trackEvent(context, event, this.getAdDuration(), vastManager);
            if (this.getAdGroups() != null) {
                // As in loadCompanion, this flag carries over to later wrappers once any wrapper
                // has a match.
                boolean found = false;
                for (VastWrapper vw : this.getAdGroups()) {
                    ArrayList<Companion> companions = vw.getAds();
                    for (Companion cv : companions) {
                        if (((c.getHeight() == cv.getHeight()) && (c.getWidth() == cv
                                .getWidth()))
                                || ((c.getId() != null) && c.getId()
                                        .equalsIgnoreCase(cv.getId()))) {
                            found = true;
                            break;
                        }
                    }
                    for (Companion cv : companions) {
                        // Only wrapper companions that already hold resources are tracked, the
                        // reverse of the resource check in loadCompanion.
                        if (cv.hasResources()) {
                            if (((c.getHeight() == cv.getHeight()) && (c
                                    .getWidth() == cv.getWidth()))
                                    || ((c.getId() != null) && c.getId()
                                            .equalsIgnoreCase(cv.getId()))) {
                                cv.trackEvent(context, event, this.getAdDuration(),
                                        vastManager);
                            } else {
                                if (!found) {
                                    if ((cv.getId() == null)
                                            && (cv.getHeight() == 0)
                                            && (cv.getWidth() == 0)) {
                                        cv.trackEvent(context, event,
                                                this.getAdDuration(),
                                                vastManager);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setAdInfo(Linear adInfo) {
        this.adInfo = adInfo;
    }

    public void setMediaFile(MoatParams mediaFile) {
        this.mediaFile = mediaFile;
    }

    public void setAdTracking(UniversalAdId adTracking) {
        this.adTracking = adTracking;
    }

    public void setNonLinearAd(RewardItem nonLinearAd) {
        this.nonLinearAd = nonLinearAd;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setExtensions(List<Verification> extensions) {
        this.extensions = extensions;
    }

    public void setImpressionUrls(ArrayList<String> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    /**
     * Fires the tracking events for position on the inline linear and on every tracker linear of
     * each wrapper, passing both adDuration and adNumber. A null adInfo throws inside the try and
     * is only logged.
     */
    public void resolveMacros(Context context, String position) {
        try {
            VastManager vastManager = this.getVastManager(context, null);
            this.getAdInfo().fireTrackingEvents(context, position,
                    this.getAdDuration(), vastManager, getAdNumber());
            if (this.getAdGroups() != null) {
                for (VastWrapper vw : this.getAdGroups()) {
                    for (Linear l : vw.getTrackers()) {
                        l.fireTrackingEvents(context, position, this.getAdDuration(),
                                vastManager, getAdNumber());
                    }
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Loads the click resources of the inline linear first, then those of every wrapper tracker
     * linear that has clicks.
     */
    public void loadAdResources(Context context) {
        try {
            VastManager vastManager = this.getVastManager(context, null);
            if (this.getAdInfo().getVideoClicks() != null) {
                this.getAdInfo().getVideoClicks()
                        .loadResources(context, vastManager);
            }
            if (this.getAdGroups() != null) {
                for (VastWrapper vw : this.getAdGroups()) {
                    for (Linear l : vw.getTrackers()) {
                        if (l.getVideoClicks() != null) {
                            l.getVideoClicks().loadResources(context, vastManager);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setFallbackCompanionAd(Companion fallbackCompanionAd) {
        this.fallbackCompanionAd = fallbackCompanionAd;
    }

    public void setTrackingUrls(ArrayList<String> trackingUrls) {
        this.trackingUrls = trackingUrls;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    /**
     * The manager is created once per object. adDuration is pushed into it on every call, so a
     * later setAdDuration reaches the next tracking call.
     */
    public VastManager getVastManager(Context context, String macrosClickTime) {
        if (vastManager == null) {
            vastManager = new VastManager(context, this);
        }
        vastManager.setAdDuration(this.getAdDuration());
        return vastManager;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Creates the list on first access, so parseAds and mergeWrapperData can always append to the
     * result.
     */
    public List<Verification> getExtensions() {
        if (extensions == null) {
            extensions = new ArrayList<Verification>();
        }
        return extensions;
    }

    public void setAdNumber(int adNumber) {
        this.adNumber = adNumber;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public void setAdGroups(ArrayList<VastWrapper> adGroups) {
        this.adGroups = adGroups;
    }

    public void setAdDuration(int adDuration) {
        this.adDuration = adDuration;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public Companion getCompanionAd() {
        return companionAd;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Companion getFallbackCompanionAd() {
        return fallbackCompanionAd;
    }

    public int getAdNumber() {
        return adNumber;
    }

    public VastIcon getAdChoices() {
        return adChoices;
    }

    public int getAdDuration() {
        return adDuration;
    }

    /**
     * Writes the raised value back into the field. For example, a stored 2000 is returned as 5000
     * and stays 5000, while 0 is returned unchanged.
     */
    public int getTimeout() {
        if ((timeout < MIN_TIMEOUT) && (timeout != 0)) {
            timeout = MIN_TIMEOUT;
        }
        return timeout;
    }

    public ArrayList<String> getTrackingUrls() {
        return trackingUrls;
    }

    public Linear getAdInfo() {
        return adInfo;
    }

    public MoatParams getMediaFile() {
        return mediaFile;
    }

    public RewardItem getNonLinearAd() {
        return nonLinearAd;
    }

    public int getDuration() {
        return duration;
    }

    public UniversalAdId getAdTracking() {
        return adTracking;
    }

    /**
     * May return null until the first addTrackingEvents call, which sendTrackingEvents checks for.
     */
    public ArrayList<ViewableImpression> getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * Objects built by parseAds always have a non-null list, but the instance methods still check
     * for null.
     */
    public ArrayList<VastWrapper> getAdGroups() {
        return adGroups;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public ArrayList<String> getImpressionUrls() {
        return impressionUrls;
    }
    
}
