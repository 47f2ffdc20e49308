/*
 * Promo config that Gson fills by field name from the server JSON; version feeds the if-match
 * value and promoUnit feeds the placement queues.
 */
package com.beldavel.LLPromoFetchManager;

import java.util.List;

public class LLServerPromoConfig {

    String id;
    String applicationType;
    int version;
    List<LLServerPromoUnit> promoUnit;

    @Override
    public String toString() {
        return String.format("id: %s; applicationType: %s; version: %s; promoUnit:\n%s",
                id, applicationType, version, promoUnit);
    }
}
