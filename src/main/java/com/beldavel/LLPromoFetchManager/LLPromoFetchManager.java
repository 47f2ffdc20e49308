/*
 * Keeps a queue of promo units for each placement, built from the server config, and answers which
 * unit to show next. A static request call runs LLPromoConfigRequestTask with the stored config
 * version, and its listener rebuilds the queues, leaving out units already marked visited in
 * preferences. A static query peeks at the head of a placement's queue and returns its link and
 * type as JSON. A static visit call with the Opened type removes that head and marks it visited.
 * All calls go through one singleton, and preferences are reached through the activity from
 * getCurrentActivity.
 */
package com.beldavel.LLPromoFetchManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

public class LLPromoFetchManager {

    public static final String TAG = LLPromoFetchManager.class.getSimpleName();

    /**
     * Prefixes keys with the class name, so "CURRENT_VERSION" becomes
     * "LLPromoFetchManager.CURRENT_VERSION".
     */
    public String getBundlePreferencesKey(String key){
        return TAG + "." + key;
    }

    public LLPromoFetchManager(Activity activity) {
        this();
    }

    private static class LLPromoFetcherUnit{
        static final String FIELD_PROMO_TYPE = "promoType";
        static final String FIELD_PROMO_URL = "promoURL";
    }

    /**
     * Le promo Type
     */
    private enum LLPromoType {
        Like,
        Comment,
        Subscription
    }
    /**
     * Callers pass the ordinal: 0 for Opened, 1 for Skipped.
     */
    private enum LLPromoVisitType {
        Opened,
        Skipped
    }

    private static final String PART_URL_INSTAGRAM = "instagram";

    private static final boolean TEST = false;
    private static LLPromoFetchManager testInstance = null;

    /**
     * Maps a placement name to a FIFO queue of unvisited units in config order; the head is the
     * unit offered.
     */
    private Map<String, Queue<LLServerPromoUnit>> activePromoUnits;
    private Object testActivity;

    private static final String CURRENT_VERSION_PROMO_KEY = "CURRENT_VERSION";

    /**
     * Defaults to 0 before any config has raised it; sent as the if-match value.
     */
    private int getCurrentVersionPromo() {
        return LLCustomPreferences.getInt(
                getCurrentActivity(),
                getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY),
                0
        );
    }

    private void setCurrentVersionPromo(int value) {
        LLCustomPreferences.putInt(
                getCurrentActivity(),
                getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY),
                value
        );
    }

    /**
     * Holder class: the instance is created when getInstance first touches it, and class
     * initialization makes that happen once.
     */
    private static class Singleton {
        private static final LLPromoFetchManager instance =
                new LLPromoFetchManager();

        private static LLPromoFetchManager getInstance() {
            return Singleton.instance;
        }
    }

    public static LLPromoFetchManager getInstance() {
        return Singleton.getInstance();
    }

    public LLPromoFetchManager(){

        LLCustomDebug.logDebug(TAG, "Create LLPromoFetchManager");
        activePromoUnits = new HashMap<>();
    }

    private void fetcherLinksRequest(String url, String authToken) {

        LLPromoConfigRequestTask task =
                new LLPromoConfigRequestTask().setCompleteListener(new LLPromoConfigRequestTask.ICompleteListener() {
            @Override
            public void onComplete(LLServerPromoConfig result) {
                LLCustomDebug.logDebug(TAG, "ServerPromoConfig received: " + result);
                // A null result leaves the current queues untouched.
                if(result != null){
                    handleServerPromoConfig(result);
                }
            }
        });

        // Arguments follow the order doInBackground reads: URL, token, then the version as text,
        // e.g. "0" on the first run.
        task.execute(url, authToken, String.valueOf(getCurrentVersionPromo()));
    }

    private String activeUnit(String placement) {

        String result = "";

        // Returns an empty string when the placement is unknown, its queue is empty, or choosing a
        // URL or type throws.
        if(activePromoUnits.containsKey(placement)){

            // Peek leaves the unit in place; only visitActiveUnit removes it.
            LLServerPromoUnit unit = activePromoUnits.get(placement).peek();

            if (unit != null) {

                JSONObject object = new JSONObject();

                try{
                    String urlPromo = choosePromoURL(unit);
                    object.put(LLPromoFetcherUnit.FIELD_PROMO_URL, urlPromo);

                    int typePromo = choosePromoType(unit);
                    // The type goes out as an ordinal, e.g. a "comment" unit gives promoType 1.
                    object.put(LLPromoFetcherUnit.FIELD_PROMO_TYPE, typePromo);
                } catch (Exception ex) {
                    LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Error: " + ex);
                    // A unit without its URL or type is no promo to offer.
                    return result;
                }

                String json = object.toString();
                if(json != null && !json.isEmpty()){
                    result = json;
                }
            }
        }

        return result;
    }

    private void visitActiveUnit(int typeVisit, String placement){

        if(activePromoUnits.containsKey(placement)){

            if (!activePromoUnits.get(placement).isEmpty()){
                // Only Opened removes the head and marks it visited; Skipped or any other value
                // leaves the queue as it was, so the same unit is offered again.
                if(typeVisit == LLPromoVisitType.Opened.ordinal()){
                    LLServerPromoUnit unit = activePromoUnits.get(placement).poll();
                    if(unit != null){
                        // The stored flag keeps this unit out of the queues when a later config is
                        // handled.
                        LLCustomPreferences.putBoolean(
                                getCurrentActivity(),
                                collectPreferencesKeyForPromoUnit(unit),
                                true
                        );
                        LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Visit PromoUnit - " + unit);
                    }
                }
            }
        }
    }

    private void handleServerPromoConfig(LLServerPromoConfig config) {

        // The stored version only moves up, so an older config still rebuilds the queues but does
        // not lower the if-match value.
        if (getCurrentVersionPromo() < config.version) {
            setCurrentVersionPromo(config.version);
        }

        // Cleared even when the config has no unit list, so such a config empties every placement.
        activePromoUnits.clear();

        if(config.promoUnit != null){

            for (LLServerPromoUnit unit : config.promoUnit){

                // Units without a placement are dropped, since they have no queue to join.
                if(unit != null && unit.placement != null ){

                    boolean visitUnit = LLCustomPreferences.getBoolean(
                            getCurrentActivity(),
                            collectPreferencesKeyForPromoUnit(unit),
                            false
                    );

                    // Units marked by visitActiveUnit are left out, so an opened unit is not
                    // offered again by later configs.
                    if(!visitUnit) {

                        if(!activePromoUnits.containsKey(unit.placement)){
                            activePromoUnits.put(unit.placement, new LinkedList<LLServerPromoUnit>());
                        }

                        activePromoUnits.get(unit.placement).add(unit);

                        LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Add PromoUnit for "
                                + unit.placement
                                + " to active - " + unit);
                    }
                }
            }

            if(activePromoUnits.isEmpty()){

                LLCustomDebug.logDebug(TAG, "No active PromoUnits.");
            }
        }
    }

    private String choosePromoURL(LLServerPromoUnit unit) {

        String result = "";

        // The app URL is used only if some activity can handle it as a VIEW intent and it does not
        // start with PART_URL_INSTAGRAM. Otherwise the browser URL is used, and with neither the
        // result stays empty.
        if(unit.urlApp != null && !unit.urlApp.isEmpty() ) {

            Uri uri = Uri.parse(unit.urlApp);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager packageManager = getCurrentActivity().getPackageManager();
            
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            boolean isIntentSafe = activities.size() > 0;

            if (isIntentSafe && !unit.urlApp.startsWith(PART_URL_INSTAGRAM)){
                result = unit.urlApp;
            }
        }

        if(result.isEmpty() && unit.urlBrowser != null){

            result = unit.urlBrowser;
        }

        return result;
    }

    private int choosePromoType(LLServerPromoUnit unit){

        int result = 0;

        // A null promoType throws here, and activeUnit offers no unit; an unknown value maps to
        // 0, the same as Like.
        switch (unit.promoType){

            case LLServerPromoUnit.PROMO_TYPE_LIKE:
                result = LLPromoType.Like.ordinal();
                break;
            case LLServerPromoUnit.PROMO_TYPE_COMMENT:
                result = LLPromoType.Comment.ordinal();
                break;
            case LLServerPromoUnit.PROMO_TYPE_SUBSCRIPTION:
                result = LLPromoType.Subscription.ordinal();
                break;

        }

        return result;
    }

    private String collectPreferencesKeyForPromoUnit(LLServerPromoUnit unit) {
        // Concatenates both URLs, with null written as "null"; urlApp "a" and urlBrowser "b" give
        // "LLPromoFetchManager.ab", and units with the same pair share one visit flag.
        return getBundlePreferencesKey(unit.urlApp + unit.urlBrowser);
    }

    /**
     * Preferences and the package manager are reached through this activity.
     */
    public Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    public static void LLPromoFetcherLinksRequest(String url, String authToken) {

        LLPromoFetchManager.getInstance().fetcherLinksRequest(url, authToken);

    }

    public static String LLPromoFetcherActiveUnit(String placement) {

        return LLPromoFetchManager.getInstance().activeUnit(placement);

    }

    public static void LLPromoFetcherVisitActiveUnit(int typeVisit, String placement) {

        LLPromoFetchManager.getInstance().visitActiveUnit(typeVisit, placement);

    }
}
