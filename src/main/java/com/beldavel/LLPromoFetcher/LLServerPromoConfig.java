/*
 * Holds one promo configuration: its id, bundle id, version and list of promo units. toString
 * prints the unit list after a line break.
 */
package com.beldavel.LLPromoFetcher;

import java.util.List;

public class LLServerPromoConfig {
    String id;
    String bundleId;
    int version;
    List<LLServerPromoUnit> promoUnit;

    @Override
    public String toString() {
        return String.format(
                "id: %s; bundleId: %s; version: %s; promoUnit:\n%s",
                id, bundleId, version, promoUnit
        );
    }
}
