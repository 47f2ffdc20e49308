// Stand-in for Tapdaq's configuration: the placements that the app enables.
package com.tapdaq.sdk;

import android.content.Context;

import com.tapdaq.sdk.ads.TapdaqPlacement;

import java.util.HashSet;
import java.util.Set;

public class TapdaqConfig {
    private final Set<String> placementTags = new HashSet<>();

    public TapdaqConfig(Context context) {
    }

    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... placements) {
        for (TapdaqPlacement placement : placements) {
            placementTags.add(placement.getTag());
        }
        return this;
    }

    boolean isEnabled(String tag) {
        return placementTags.contains(tag);
    }
}
