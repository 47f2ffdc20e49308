/*
 * One promo entry that Gson fills from JSON: promoType is matched against the three constants,
 * placement picks its queue, and both URLs give the link and the visit key.
 */
package com.beldavel.LLPromoFetchManager;

public class LLServerPromoUnit {

    static final String PROMO_TYPE_LIKE = "like";
    static final String PROMO_TYPE_COMMENT = "comment";
    static final String PROMO_TYPE_SUBSCRIPTION = "subscription";

    String promoType;
    String placement;
    String urlApp;
    String urlBrowser;
    int priority;

    @Override
    public String toString() {
        return String.format("type: %s; placement: %s; urlBrowser: \"%s\"; urlApp: \"%s\"; priority: %s.",
                promoType, placement, urlBrowser, urlApp, priority);
    }
}
