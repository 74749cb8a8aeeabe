/*
 * Holds the campaigns loaded for one placement in a per-instance SparseArray keyed by each
 * campaign's id hash, along with a static map that every instance shares. The current campaign is
 * chosen lazily as the entry at index 0 of the local array. SparseArray keeps its entries sorted
 * by key, so that entry is the one with the smallest id hash, not the first one added.
 * removeCurrent drops the current campaign so that the next getCurrent picks another. The enabled
 * switch is volatile and the shared map is a ConcurrentHashMap, while the local array has no
 * synchronization.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

final class CampaignCache {

    private static final int MAX_CAMPAIGNS = 3;

    private static volatile boolean enabled = true;

    private static final ConcurrentHashMap<Integer, CampaignResponse.Campaign> globalCache = new ConcurrentHashMap<>();
    private final SparseArray<CampaignResponse.Campaign> localCache = new SparseArray<>();

    private CampaignResponse.Campaign currentCampaign = null;

    static void setEnabled(boolean enabled) {
        CampaignCache.enabled = enabled;
    }

    static boolean isEnabled() {
        return enabled;
    }

    /**
     * After a campaign is shown, the next one is loaded when caching is enabled.
     */
    static boolean isReloadNeeded() {
        return enabled;
    }

    /**
     * A placement loads at most MAX_CAMPAIGNS campaigns (CampaignAd.loadCampaigns) until one is shown.
     */
    final boolean canLoadMore() {
        // Example: with 3 local entries this is false, and it becomes true again only after
        // removeCurrent brings the count down to 2.
        return localCache.size() < MAX_CAMPAIGNS;
    }

    final boolean hasCampaign() {
        return getCurrent() != null;
    }

    final void cacheLocal(CampaignResponse.Campaign campaign) {
        // Campaigns are keyed by id hash, so a second campaign with the same hash is ignored and
        // the first one stays.
        if (!isCachedLocal(campaign)) {
            localCache.put(campaign.getIdHash(), campaign);
            SdkLogger.logDebugTagged("CAMPAIGNS", "added Entry to local cache: " + campaign.getIdHash());
        }
    }

    final boolean isCurrentAbsentOrReady() {
        CampaignResponse.Campaign checkedCampaign = getCurrent();
        // True when there is nothing to show or when the current campaign reports it is ready.
        return checkedCampaign == null || checkedCampaign.isReady();
    }

    boolean isCachedLocal(CampaignResponse.Campaign campaign) {
        CampaignResponse.Campaign cachedCampaign = campaign == null ? null :
                localCache.get(campaign.getIdHash());

        return cachedCampaign != null;
    }

    final CampaignResponse.Campaign getCurrent() {
        // Once chosen, the current campaign stays fixed until removeCurrent or clear runs, even if
        // entries with smaller keys are added later.
        if (currentCampaign == null && CollectionUtils.isNotEmpty(localCache)) {
            currentCampaign = localCache.valueAt(0);
        }
        return currentCampaign;
    }

    boolean isCachedGlobal(CampaignResponse.Campaign offer) {
        return offer != null && globalCache.containsKey(offer.getIdHash());
    }

    final void cacheGlobal(CampaignResponse.Campaign campaign) {
        if (!isCachedGlobal(campaign)) {
            globalCache.put(campaign.getIdHash(), campaign);
            SdkLogger.logDebugTagged("CAMPAIGNS", "added Entry to global cache: " + campaign.getIdHash());
        }
    }

    final void removeCurrent() {
        if (CollectionUtils.isNotEmpty(localCache)) {
            localCache.remove(currentCampaign.getIdHash());
            currentCampaign = null;
        }
    }

    public List<String> getCampaignIds() {
        List<String> ids = new ArrayList<>();

        for (int i = 0; i < localCache.size(); i++) {
            CampaignResponse.Campaign campaign = localCache.valueAt(i);
            // Null entries and entries with an empty campaignId are left out, so the list can be
            // shorter than the local cache.
            if (campaign != null && !TextUtils.isEmpty(campaign.campaignId)) {
                ids.add(campaign.campaignId);
            }
        }

        return ids;
    }

    final void clear() {
        // This also empties the static map, so the entries it shared with every other instance are
        // gone as well.
        globalCache.clear();
        localCache.clear();
        currentCampaign = null;
    }
}
