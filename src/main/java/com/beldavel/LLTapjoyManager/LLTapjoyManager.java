/*
 * LLTapjoyInit stores the offerwall placement name, starts the Tapjoy connection, sends the
 * activity start on the UI thread and registers the earned-currency listener. A successful connect
 * reports true to the init callback and prepares the offerwall by fetching the placement and
 * requesting content. A show request displays loaded content at once, or marks the show as pending
 * and prepares again, so onContentReady shows it. On dismiss, the offerwall is re-prepared and the
 * balance is queried, and that balance answer goes to the dismiss callback once. Each spend queues
 * its amount first, so the answer can report how much was spent.
 */
package com.beldavel.LLTapjoyManager;

import android.app.Activity;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Static entry points wrap one offerwall placement, a cached currency balance and the amounts of
 * spend requests still waiting for their answer.
 */
public class LLTapjoyManager {
    private static final String TAG = LLTapjoyManager.class.getSimpleName();
    /**
     * Empty until initialize runs; prepareOfferwall builds the placement from it.
     */
    private String offerwallPlacementName = "";

    private TJPlacementListener offerwallListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            LLCustomDebug.logDebug(TAG, "Offerwall request successful : " + tjPlacement.getName());
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            LLCustomDebug.logDebug(TAG, "Offerwall request failed : " + tjPlacement.getName()
                    + " , error : " + tjError.message + " , code : " + tjError.code);
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            LLCustomDebug.logDebug(TAG, "Offerwall content is ready");
            // A pending show request is consumed here. isOfferWallLoaded stays false because the
            // content is shown straight away.
            if (isNeedShowOfferwallAfterLoad) {
                isNeedShowOfferwallAfterLoad = false;
                showOfferwall();
            } else {
                isOfferWallLoaded = true;
            }
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            LLCustomDebug.logDebug(TAG, "Offerwall show content");
            if (callbackContentForPlacementDidPresent != null) {
                // The present callback receives the placement name and true.
                callbackContentForPlacementDidPresent.OnCallback(tjPlacement.getName(), true);
            }
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            LLCustomDebug.logDebug(TAG, "Offerwall content dismiss");
            // The flag is set before getCurrencyBalance so that the balance answer, or its
            // failure, triggers the dismiss callback.
            isNeedSendDismissCallback = true;
            // Requests fresh content right after a dismiss so the next show can be immediate.
            prepareOfferwall();
            getCurrencyBalance();
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
            LLCustomDebug.logDebug(TAG, "Offerwall purchase requested : " + productId);
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String rewardId, int rewardQuantity) {
            LLCustomDebug.logDebug(TAG, "Offerwall reward requested : " + rewardId);
        }
    };
    private TJSpendCurrencyListener spendCurrencyListener = new TJSpendCurrencyListener() {
        @Override
        public void onSpendCurrencyResponse(String currencyName, int balance){
            // Tapjoy deducts the whole amount asked for or nothing, and answers spends in the
            // order they were asked, so the amount spent is that of the oldest waiting request,
            // whether or not a balance has been read before.
            int currencySpended = pendingSpendAmounts.poll();
            LLCustomDebug.logDebug(TAG, "Offerwall spend currency : " + currencySpended);

            if (callbackContentForPlacementSpendCurrency != null) {
                callbackContentForPlacementSpendCurrency.OnCallback(currencySpended);
            }

            // The balance from a spend answer refreshes the cache but, unlike a balance query,
            // never reaches the dismiss callback.
            lastCurrencyBalance = balance;
        }

        @Override
        public void onSpendCurrencyResponseFailure(String error){
            LLCustomDebug.logDebug(TAG, "Offerwall failed to spend currency : " + error);
            // A failed spend still removes the oldest queued amount, keeping later answers matched
            // to their requests; the caller is told 0 was spent.
            pendingSpendAmounts.poll();
            if (callbackContentForPlacementSpendCurrency != null) {
                callbackContentForPlacementSpendCurrency.OnCallback(0);
            }
        }
    };
    private TJEarnedCurrencyListener earnedCurrencyListener = new TJEarnedCurrencyListener() {
        @Override
        public void onEarnedCurrency(String currencyName, int currencyEarned){
            LLCustomDebug.logDebug(TAG, "Offerwall currency earned : " + currencyEarned);

            if (callbackContentForPlacementEarnCurrency != null) {
                // Earned amounts are only forwarded; the cached balance is left unchanged here.
                callbackContentForPlacementEarnCurrency.OnCallback(currencyEarned);
            }
        }
    };
    private TJGetCurrencyBalanceListener getCurrencyBalanceListener = new TJGetCurrencyBalanceListener() {
        @Override
        public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
            lastCurrencyBalance = balance;
            LLCustomDebug.logDebug(TAG, "Get balance: " + currencyName + " , " + balance);
            // Reaches the caller only while a dismiss is pending. Example: dismiss, then a balance
            // of 150 gives the dismiss callback 150; a later LLTapjoyGetCurrencyBalance returning
            // 150 only updates the cache.
            sendDismissCallback(balance);
        }

        @Override
        public void onGetCurrencyBalanceResponseFailure(String error) {
            LLCustomDebug.logDebug(TAG, "Failed to get balance: " + error);
            // On failure, a pending dismiss is reported with 0 and the cached balance keeps its
            // old value.
            sendDismissCallback(0);
        }
    };
    private BeldaVelCallbackProxy callbackTapjoyIsInitialized;
    private BeldaVelCallbackProxy callbackContentForPlacementDidPresent;
    private BeldaVelCallbackProxy callbackContentForPlacementDidDismiss;
    private BeldaVelCallbackProxy callbackContentForPlacementEarnCurrency;
    private BeldaVelCallbackProxy callbackContentForPlacementSpendCurrency;
    private boolean isOfferWallLoaded;
    private boolean isNeedShowOfferwallAfterLoad;
    private boolean isNeedSendDismissCallback;
    /**
     * Last balance reported by a balance query or a spend answer.
     */
    private int lastCurrencyBalance;
    /**
     * FIFO of requested amounts, one per spend request: added before the request and removed by
     * either of its answers.
     */
    private final Queue<Integer> pendingSpendAmounts = new ConcurrentLinkedQueue<>();
    private TJPlacement offerwallPlacement;

    private static class Singleton {
        private static final LLTapjoyManager instance = new LLTapjoyManager();

        private static LLTapjoyManager getInstance() {
            return instance;
        }
    }

    private static LLTapjoyManager getInstance() {
        return Singleton.getInstance();
    }

    private LLTapjoyManager() {
        LLCustomDebug.logDebug(TAG, "Create LLTapjoyManager");
        // Forwards the activity stop to Tapjoy, pairing with the onActivityStart call in
        // initialize. Because the constructor runs on the first static call, LLActivity's instance
        // must already exist by then.
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public void onStop() {
                Tapjoy.onActivityStop(getCurrentActivity());
            }
        });

        callbackTapjoyIsInitialized = new BeldaVelCallbackProxy();
        callbackContentForPlacementDidPresent = new BeldaVelCallbackProxy();
        callbackContentForPlacementDidDismiss = new BeldaVelCallbackProxy();
        callbackContentForPlacementEarnCurrency = new BeldaVelCallbackProxy();
        callbackContentForPlacementSpendCurrency = new BeldaVelCallbackProxy();
    }

    private void initialize(String key, Boolean debug, String placementName) {
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        // Logging is passed as the string "true" or "false". Via LLTapjoyInit the Boolean is boxed
        // from a primitive, so toString never sees null there.
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", debug.toString());

        LLCustomDebug.logDebug(TAG, "Initialize, debug: " + debug.toString() + ", offerwall placement id: " + placementName);
        // The name is stored before connect is started, as prepareOfferwall on connect success
        // reads it.
        offerwallPlacementName = placementName;
        Tapjoy.connect(getCurrentActivity().getApplicationContext(),
                key,
                connectFlags,
                new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        LLCustomDebug.logDebug(TAG, "Connection successful");
                        tapjoyWasInitialized(true);
                        prepareOfferwall();
                    }

                    @Override
                    public void onConnectFailure() {
                        LLCustomDebug.logDebug(TAG, "Connection failed");
                        tapjoyWasInitialized(false);
                    }
        });

        // onActivityStart is posted to the UI thread rather than called on the caller's thread.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            Tapjoy.onActivityStart(getCurrentActivity());
            }
        });

        Tapjoy.setEarnedCurrencyListener(earnedCurrencyListener);
    }

    private void setConsent(boolean isConsentAvailable) {
        LLCustomDebug.logDebug(TAG, "setConsent " + isConsentAvailable);
        // Consent is passed as the string "1" or "0".
        Tapjoy.setUserConsent(isConsentAvailable ? "1" : "0");
    }

    private void setOfferwallCallbacks(final ILLLibSetCallback callbackOnContentReady,
                                       final ILLLibSetCallback callbackOnContentShow,
                                       final ILLLibSetCallback callbackOnContentDismiss,
                                       final ILLLibSetCallback earnCurrencyCallback,
                                       final ILLLibSetCallback spendCurrencyCallBack) {
        // The first callback goes to the init proxy, so it receives the connect result (true or
        // false) rather than a content-ready event.
        callbackTapjoyIsInitialized.setCallback(callbackOnContentReady, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackContentForPlacementDidPresent.setCallback(callbackOnContentShow, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackContentForPlacementDidDismiss.setCallback(callbackOnContentDismiss, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackContentForPlacementEarnCurrency.setCallback(earnCurrencyCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackContentForPlacementSpendCurrency.setCallback(spendCurrencyCallBack, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void showOfferwall() {
        LLCustomDebug.logDebug(TAG, "show offerwall");

        // Cleared before showing, so the next show request prepares new content instead of reusing
        // what is being shown.
        isOfferWallLoaded = false;
        offerwallPlacement.showContent();
    }

    private void needShowOfferwall() {
        // Example: a first request before any content arrives sets the pending flag and prepares;
        // when onContentReady fires, the offerwall is shown without a second request.
        if(isOfferWallLoaded){
            showOfferwall();
        } else {
            LLCustomDebug.logDebug(TAG, "offerwall is not loaded");
            isNeedShowOfferwallAfterLoad = true;
            prepareOfferwall();
        }
    }

    private void prepareOfferwall() {
        LLCustomDebug.logDebug(TAG, "preparing offerwall...");

        // A new placement object replaces the previous one on every call. Before connect, no
        // request is sent, and onConnectSuccess calls this method again to send it.
        offerwallPlacement = Tapjoy.getPlacement(offerwallPlacementName, offerwallListener);
        if (Tapjoy.isConnected()) {
            offerwallPlacement.requestContent();
        }
    }

    private void spendCurrency(int amount){
        // The amount is queued before the SDK call so that whichever answer arrives finds it at
        // the head of the queue.
        pendingSpendAmounts.add(amount);
        Tapjoy.spendCurrency(amount, spendCurrencyListener);
    }

    private void getCurrencyBalance() {
        Tapjoy.getCurrencyBalance(getCurrencyBalanceListener);
    }

    private void tapjoyWasInitialized(boolean isSuccessfully) {
        if (callbackTapjoyIsInitialized != null) {
            // The proxy is assigned in the constructor and never cleared, so this check always
            // passes.
            callbackTapjoyIsInitialized.OnCallback(isSuccessfully);
        }
    }

    private void sendDismissCallback(int amount) {
        // The flag makes the dismiss callback one-shot: only the first balance answer after a
        // dismiss fires it.
        if(isNeedSendDismissCallback){
            isNeedSendDismissCallback = false;
            if (callbackContentForPlacementDidDismiss != null) {
                callbackContentForPlacementDidDismiss.OnCallback(amount);
            }
        }
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    public static void LLTapjoyInit(String key, boolean debug, String offerwallPlacementName) {
        LLTapjoyManager.getInstance().initialize(key, debug, offerwallPlacementName);
    }

    public static void LLTapjoySetUserConsent(boolean isConsentAvailable) {
        LLTapjoyManager.getInstance().setConsent(isConsentAvailable);
    }

    public static void LLTapjoyLogEvent(String eventName, String category, String param1, String param2) {
        LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", category " + category + ", param1 " + param1 + ", param2 " + param2);
        // The SDK takes the category first and the event name second, the reverse of this method's
        // parameter order.
        Tapjoy.trackEvent(category, eventName, param1, param2);
    }

    public static void LLTapjoyLogEvent(String eventName, String category, String param1, String param2, int value) {
        LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", category " + category + ", param1 " + param1 + ", param2 " + param2 + ", value " + value);
        // Same swap as the four-argument overload, with the integer value passed last.
        Tapjoy.trackEvent(category, eventName, param1, param2, value);
    }

    public static void LLTapjoyShowContentForPlacement() {
        LLTapjoyManager.getInstance().needShowOfferwall();
    }

    public static void LLTapjoySetContentForPlacementCallbacks(final ILLLibSetCallback callbackInitialise,
                                                               final ILLLibSetCallback callbackOnContentShow,
                                                               final ILLLibSetCallback callbackOnContentDismiss,
                                                               final ILLLibSetCallback earnedCurrencyCallback,
                                                               final ILLLibSetCallback spendCurrencyCallBack) {
        LLTapjoyManager.getInstance().setOfferwallCallbacks(callbackInitialise,
                callbackOnContentShow,
                callbackOnContentDismiss,
                earnedCurrencyCallback,
                spendCurrencyCallBack);
    }

    public static void LLTapjoySpendCurrency(int currency){
        LLTapjoyManager.getInstance().spendCurrency(currency);
    }

    public static void LLTapjoyGetCurrencyBalance() {
        LLTapjoyManager.getInstance().getCurrencyBalance();
    }
}
