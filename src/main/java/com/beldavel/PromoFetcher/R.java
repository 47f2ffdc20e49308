package com.beldavel.PromoFetcher;

/**
 * Helper class for referencing resources and resource values in code.
 */
public final class R
{
    public final static class string
    {
        public static final int app_name = 0x7F0B001F;
    }
}
