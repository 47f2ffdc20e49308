// Stand-in for Google's consent SDK: the user's consent status; no user answers here.
package com.google.ads.consent;

public enum ConsentStatus {
    /**
     * Only UNKNOWN here; Google's enum also has PERSONALIZED and NON_PERSONALIZED.
     */
    UNKNOWN
}
