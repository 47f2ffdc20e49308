/*
 * Fetches the promo config over HTTPS on a background thread and hands the parsed result to a
 * listener on the main thread. The caller sets the listener, then executes the task with the URL,
 * auth token and if-match value. A 200 body is cached in preferences and a 304 reuses that cached
 * body, so both are parsed the same way with Gson. Any failure gives the listener null.
 */
package com.beldavel.LLPromoFetchManager;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LLPromoConfigRequestTask extends AsyncTask<String, Void, LLServerPromoConfig> {

    /**
     * Must be set before execute, since onPostExecute calls it without a null check.
     */
    private ICompleteListener completeListener;

    @Override
    protected LLServerPromoConfig doInBackground(String... strings) {

        LLServerPromoConfig config = null;

        // Expects at least three arguments in this order: URL, auth token, if-match value; fewer
        // throw here, outside the try.
        String url = strings[0];
        String authToken = strings[1];
        String ifMatchValue = strings[2];

        try {
            config = getPromoConfigFromServer(url, authToken, ifMatchValue);
        } catch (Exception ex) {
            LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Error getting data from server: " + ex);
        }

        return config;
    }

    @Override
    protected void onPostExecute(LLServerPromoConfig result) {
        // Runs on the main thread; result is null when the request or parse threw, or when the
        // status was neither 200 nor 304.
        completeListener.onComplete(result);
    }

    public interface ICompleteListener {
        void onComplete(LLServerPromoConfig result);
    }

    private static final String CACHED_SERVER_RESPONSE_KEY = "CACHED_SERVER_RESPONSE";

    public LLPromoConfigRequestTask setCompleteListener(ICompleteListener listener){
        completeListener = listener;
        return this;
    }

    private LLServerPromoConfig getPromoConfigFromServer(String url, String authToken, String ifMatchValue) throws Exception {

        LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Start request with ifMatchValue: " + ifMatchValue
                + ", url: " + url);

        BufferedReader reader = null;
        LLServerPromoConfig config = null;

        try {
            URL serverUrl = new URL(url);

            // The cast requires an https URL; a plain http URL gives another connection class and
            // a ClassCastException, which doInBackground catches.
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) serverUrl.openConnection();
            httpsUrlConnection.setRequestMethod("GET");
            httpsUrlConnection.setConnectTimeout(5000);
            httpsUrlConnection.setReadTimeout(10000);
            httpsUrlConnection.setRequestProperty("authorization", authToken);
            // Sends the stored config version; a 304 answer to it takes the cached-body branch
            // below.
            httpsUrlConnection.setRequestProperty("if-match", ifMatchValue);
            httpsUrlConnection.setRequestProperty("cache-control", "no-cache");
            httpsUrlConnection.setRequestProperty("platform", "android");
            httpsUrlConnection.connect();

            // Stays empty for any status other than 200 or 304, so nothing is parsed and null is
            // returned.
            String line = "";

            if (httpsUrlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Server response received");

                reader = new BufferedReader(new InputStreamReader(
                        httpsUrlConnection.getInputStream()));
                StringBuilder buf = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    // Each line gets a trailing newline, so a two-line body "{" and "}" becomes
                    // "{\n}\n".
                    buf.append(line + "\n");
                }
                line = buf.toString();

                // Caches the raw body under "LLPromoFetchManager.CACHED_SERVER_RESPONSE" for reuse
                // when a later request returns 304.
                LLCustomPreferences.putString(
                        LLPromoFetchManager.getInstance().getCurrentActivity(),
                        LLPromoFetchManager.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY),
                        line
                );

            } else if (httpsUrlConnection.getResponseCode() == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Data not modified, cached server response use.");
                // Falls back to an empty string when nothing was cached, which leads to a null
                // config.
                line = LLCustomPreferences.getString(
                        LLPromoFetchManager.getInstance().getCurrentActivity(),
                        LLPromoFetchManager.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY),
                        ""
                );
            }

            if(!line.isEmpty()) {
                Gson gson = new Gson();
                config = gson.fromJson(line, LLServerPromoConfig.class);
            }
        } finally {

            if (reader != null) {
                reader.close();
            }
        }

        return config;
    }
}
