// Stand-in for the Tapdaq SDK, an ad network with an interstitial always in stock: initialise
// needs an app id and a client key; an interstitial loads for a placement that the config
// enabled, and, with no user, a shown one displays and then closes. Events come later on the main
// looper; consent is logged under "Tapdaq".
package com.tapdaq.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.HashSet;
import java.util.Set;

public class Tapdaq {
    private static final Tapdaq instance = new Tapdaq();

    private TapdaqConfig config;
    private final Set<String> readyInterstitials = new HashSet<>();

    public static Tapdaq getInstance() {
        return instance;
    }

    private static void later(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    public void initialize(Activity activity, final String appId, final String clientKey, final TapdaqConfig config,
                           final TMInitListener listener) {
        Log.i("Tapdaq", "initialize " + appId);
        later(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty() || clientKey == null || clientKey.isEmpty()) {
                    listener.didFailToInitialise(new TMAdError(1, "Missing app id or client key"));
                    return;
                }
                Tapdaq.this.config = config;
                listener.didInitialise();
            }
        });
    }

    public void setContentGiven(Activity activity, boolean given) {
        // Only logged here, unlike Tapdaq, which passes the consent on.
        Log.i("Tapdaq", "setContentGiven " + given);
    }

    public void loadInterstitial(Activity activity, final String tag, final TMAdListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                if (config == null || !config.isEnabled(tag)) {
                    listener.didFailToLoad(new TMAdError(2, "Placement " + tag + " is not enabled"));
                    return;
                }
                readyInterstitials.add(tag);
                // Loads at once for any enabled tag here, unlike Tapdaq, which fetches an ad and
                // can fail.
                listener.didLoad();
            }
        });
    }

    public boolean isInterstitialReady(Activity activity, String tag) {
        return readyInterstitials.contains(tag);
    }

    public void showInterstitial(Activity activity, final String tag, final TMAdListener listener) {
        if (!readyInterstitials.remove(tag)) {
            return;
        }
        later(new Runnable() {
            @Override
            public void run() {
                listener.didDisplay();
                listener.didClose();
            }
        });
    }
}
