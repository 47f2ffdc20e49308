// Stand-in for the Tapjoy SDK: connect succeeds for a non-empty SDK key; the user's currency
// balance starts at 0 and only a test's own awardCurrency call adds to it; events, consent and the
// activity's start and stop are logged under "Tapjoy". Answers come later on the main looper.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

/**
 * Holds the SDK's state in static fields, changes the balance and unreported earnings under the
 * class lock, and posts each connect, balance and spend answer to the main looper instead of
 * asking Tapjoy's servers as the real SDK does.
 */
public class Tapjoy {
    private static final String TAG = "Tapjoy";
    private static final String CURRENCY = "Coins";

    private static boolean connected;
    private static int balance;
    private static int unreportedEarnings;
    private static TJEarnedCurrencyListener earnedCurrencyListener;

    private static void later(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    public static void connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
        Log.i(TAG, "connect " + flags);
        later(new Runnable() {
            @Override
            public void run() {
                // Any non-empty key connects here, while the real SDK checks the key with its
                // servers.
                connected = sdkKey != null && !sdkKey.isEmpty();
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "onActivityStart");
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "onActivityStop");
    }

    public static void setUserConsent(String consent) {
        Log.i(TAG, "setUserConsent " + consent);
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2) {
        Log.i(TAG, "trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2, long value) {
        Log.i(TAG, "trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2 + " " + value);
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    /**
     * The user's earnings from offers: only a test's own call adds currency.
     */
    public static synchronized void awardCurrency(int amount) {
        // The real awardCurrency also takes a listener and updates the balance on Tapjoy's
        // servers, but this one only adds to the local counts.
        balance += amount;
        unreportedEarnings += amount;
    }

    /**
     * Reports the balance, and earnings not yet reported to the earned currency listener.
     */
    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onGetCurrencyBalanceResponseFailure("Not connected");
                    return;
                }
                int current;
                int earned;
                synchronized (Tapjoy.class) {
                    current = balance;
                    earned = unreportedEarnings;
                    unreportedEarnings = 0;
                }
                listener.onGetCurrencyBalanceResponse(CURRENCY, current);
                if (earned > 0 && earnedCurrencyListener != null) {
                    earnedCurrencyListener.onEarnedCurrency(CURRENCY, earned);
                }
            }
        });
    }

    public static void spendCurrency(final int amount, final TJSpendCurrencyListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                int left;
                synchronized (Tapjoy.class) {
                    if (!connected || amount > balance) {
                        left = -1;
                    } else {
                        balance -= amount;
                        left = balance;
                    }
                }
                if (left < 0) {
                    listener.onSpendCurrencyResponseFailure("Balance too low or not connected");
                } else {
                    listener.onSpendCurrencyResponse(CURRENCY, left);
                }
            }
        });
    }
}
