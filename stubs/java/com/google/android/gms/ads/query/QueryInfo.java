// Stand-in for Google Mobile Ads' QueryInfo (the signals a bidding request carries): a fresh random query.
package com.google.android.gms.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

import java.util.UUID;

import standin.ads.AdStandIn;

public class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        AdStandIn.post(() -> callback.onSuccess(new QueryInfo(format.name().toLowerCase() + ":" + UUID.randomUUID())));
    }
}
