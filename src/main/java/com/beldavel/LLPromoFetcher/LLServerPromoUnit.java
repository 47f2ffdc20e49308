/*
 * Describes one promo entry: its type, a browser URL, an app URL and an integer priority. Two
 * constants hold the type strings "like" and "comment", and toString wraps both URLs in quotes.
 */
package com.beldavel.LLPromoFetcher;

public class LLServerPromoUnit {
    static final String PROMO_TYPE_LIKE = "like";
    static final String PROMO_TYPE_COMMENT = "comment";
    String promoType;
    String urlBrowser;
    String urlApp;
    int priority;

    @Override
    public String toString() {
        return String.format(
            "type: %s; urlBrowser: \"%s\"; urlApp: \"%s\"; priority: %s.",
            promoType, urlBrowser, urlApp, priority
        );
    }
}
