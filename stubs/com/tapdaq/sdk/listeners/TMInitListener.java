// Stand-in for Tapdaq's initialisation events, which do nothing by default.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

public class TMInitListener {
    public void didInitialise() { }
    public void didFailToInitialise(TMAdError error) { }
}
