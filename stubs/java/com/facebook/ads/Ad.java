// Stand-in for Meta Audience Network's Ad (com.facebook.ads, 6.x).
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();

    boolean isAdInvalidated();
}
