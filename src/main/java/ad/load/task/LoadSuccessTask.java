/*
 * Handles a successful ad response for one load request. It removes the scheduled cancel task and
 * the pending entry, reports the ad count to the callback, and works out from the loader's limit
 * how many items to keep. It then filters the items into a kept list, places that list in a cache
 * chosen by ad type, and notifies the request listener. It writes loadCount into the shared loader
 * and changes static RequestManager maps, so the loader's key and limit must be set before it
 * runs.
 */
package ad.load.task;

import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ad.sdk.core.SdkConfig;
import ad.sdk.core.base.entity.AdItem;
import ad.sdk.core.base.entity.AdResponse;
import ad.sdk.core.base.entity.MatchRecord;
import ad.sdk.core.base.store.RecordStore;
import ad.sdk.core.load.cache.AdCache;
import ad.sdk.core.load.cache.AdCacheFactory;
import com.mintegral.msdk.base.utils.O0000o0o;
import com.mintegral.msdk.base.utils.O0000oo;
import com.mintegral.msdk.out.O00000oO_2;

final class LoadSuccessTask implements Runnable {
    /**
     * Load state shared with RequestManager; run() overwrites its loadCount.
     */
    final RequestManager.LoadConfig loader;
    final AdResponse response;

    LoadSuccessTask(RequestManager.LoadConfig loadConfig, AdResponse sdkConfig) {
        this.loader = loadConfig;
        this.response = sdkConfig;
    }

    public final void run() {
        // Set to 1 only when this run prepared the looper itself, so Looper.loop() at the end is
        // entered only then; a thread that already had a looper is left alone.
        int i = 0;
        // In debug mode a looper is prepared for this thread and run at the end
        if (SdkConfig.debug) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
                i = 1;
            }
        }
        // Removing the cancel task from the manager's handler stops it firing after this success
        // has already been handled.
        if (this.loader.cancelTask != null) {
            O0000o0o.O00000Oo(RequestManager.TAG, "REMOVE CANCEL TASK ON SUCCESS");
            this.loader.manager.handler.removeCallbacks(this.loader.cancelTask);
        }
        O0000o0o.O00000o(RequestManager.TAG, "onSuccess");
        O0000oo.O000000o(this.response.getAdList());
        // The pending entry is stored under "0_" plus the loader key, e.g. key "k" is stored as
        // "0_k".
        if (RequestManager.pending.containsKey("0_" + this.loader.key)) {
            RequestManager.pending.remove("0_" + this.loader.key);
        }
        // The callback hears nothing when there is no callback or the ad list is empty.
        if (!(this.loader.callback == null || this.response.getAdList().size() <= 0)) {
            this.loader.callback.a(this.response.getAdList().size());
            this.loader.callback.a();
        }
        // A positive limit is capped at the item count, e.g. limit 5 with 3 items gives 3. A limit
        // of -1 keeps none and -3 keeps all. A limit of -2 uses countForType3 for type-3 responses
        // or defaultCount otherwise. Any other limit leaves loadCount unchanged.
        if (this.loader.limit > 0) {
            if (this.response.items.size() > this.loader.limit) {
                this.loader.loadCount = this.loader.limit;
            } else {
                this.loader.loadCount = this.response.items.size();
            }
        } else if (this.loader.limit == -1) {
            this.loader.loadCount = 0;
        } else if (this.loader.limit == -3) {
            this.loader.loadCount = this.response.items.size();
        } else if (this.loader.limit == -2) {
            if (this.response.getType() == 3) {
                if (this.loader.countForType3 != 0) {
                    this.loader.loadCount = this.loader.countForType3;
                }
            } else if (this.loader.defaultCount != 0) {
                this.loader.loadCount = this.loader.defaultCount;
            }
            if (this.loader.loadCount <= 0) {
                // Unboxing throws NullPointerException when counts has no entry for this key.
                this.loader.loadCount = ((Integer) RequestManager.counts.get(this.loader.key)).intValue();
            }
        }
        // Clamps loadCount to the items returned, e.g. a stored count of 10 with 4 items becomes
        // 4.
        if (this.response.items.size() < this.loader.loadCount) {
            this.loader.loadCount = this.response.items.size();
        }
        List arrayList = new ArrayList();
        List<AdItem> arrayList2 = new ArrayList();
        // Becomes true once any item has been recorded, so the record store is saved once after
        // the loop rather than once per item.
        boolean z = false;
        for (int i2 = 0; i2 < this.response.items.size(); i2++) {
            AdItem item = this.response.items.get(i2);
            item.setKey(this.loader.key);
            // z2 is the result of O0000oo.O000000o over the stored match keys and this item's
            // match key.
            boolean z2 = O0000oo.O000000o(RecordStore.getInstance().getMatchKeys(), item.getMatchKey());
            boolean z3;
            if (z2 && RecordStore.getRecords() != null) {
                MatchRecord matchRecord = new MatchRecord(item.getId(), item.getMatchKey());
                RecordStore.getRecords().add(matchRecord);
                if (z) {
                    z3 = z;
                } else {
                    z3 = true;
                }
            } else {
                z3 = z;
            }
            // An item is kept only while fewer than loadCount are kept and its state is not 99.
            // When z2 is false it is kept directly; when true it also needs O0000oo.O00000Oo or
            // O0000oo.O000000o to accept it. Kept items with non-empty extra data also go to
            // arrayList2.
            if (arrayList.size() < this.loader.loadCount && item.getState() != 99) {
                if (!z2) {
                    arrayList.add(item);
                    if (!TextUtils.isEmpty(item.getExtraData())) {
                        arrayList2.add(item);
                    }
                } else if (O0000oo.O00000Oo(item) || O0000oo.O000000o(item)) {
                    arrayList.add(item);
                    if (!TextUtils.isEmpty(item.getExtraData())) {
                        arrayList2.add(item);
                    }
                }
            }
            // Every item goes to the manager's ad cache, whether it was kept or not.
            RequestManager.addAd(this.loader.manager.adCache, item);
            z = z3;
        }
        RequestManager.processExtraData(arrayList2, this.loader.key);
        if (z) {
            RecordStore.getInstance().save();
        }
        // The cache type comes from the first ad, or 1 when there is no ad or it is null.
        AdCache<String, List<O00000oO_2>> cache = AdCacheFactory.forType(!this.response.getAdList().isEmpty() && this.response.getAdList().get(0) != null ? ((AdItem) this.response.getAdList().get(0)).getAdType() : 1);
        if (cache != null) {
            // The kept list is stored under the loader key even when it is empty.
            cache.put(this.loader.key, arrayList);
        }
        // The listener is called only after the cache holds the kept list.
        RequestManager.notifyListener(this.loader.requestListener, this.loader.key);
        // Looper.loop() blocks this thread until the looper quits.
        if (Looper.myLooper() != null && i != 0) {
            Looper.loop();
        }
    }
}
