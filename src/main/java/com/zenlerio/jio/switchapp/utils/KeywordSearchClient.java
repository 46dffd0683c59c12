/*
 * Keeps the local keyword store in step with the server. fetchKeywords stamps lastRequestTime and
 * POSTs a JSON body with the ad id, the device info vId, the first IMEI and the keywords now
 * stored. It hands the reply to a KeywordResponseHandler, which calls back into parseKeywords to
 * insert or delete keywords. That handler also reads lastRequestTime when the request fails.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.Context;

import com.zenlerio.jio.jiocore.utils.network.NetworkManager;
import com.zenlerio.jio.jiocore.utils.network.NetworkRequest;
import com.zenlerio.jio.jiocore.utils.network.ResponseCallback;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.model.TransferLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeywordSearchClient {

    KeywordDatabase keywordStore;
    /**
     * Zero until the first fetchKeywords call; KeywordResponseHandler.onFailure reads it.
     */
    long lastRequestTime = 0;
    private ResponseCallback responseHandler;

    static final com.zenlerio.jio.jiocore.utils.Logger LOG = com.zenlerio.jio.jiocore.utils.Logger.getInstance();

    public KeywordSearchClient(Context context) {
        keywordStore = KeywordDatabase.getInstance(context);
    }

    /**
     * Protected factory, so subclasses can supply the device info whose vId goes into the request.
     */
    protected TransferLog createDeviceInfo() {
        return new TransferLog();
    }

    public void fetchKeywords(KeywordCallback mCallback, boolean force) {
        HashMap<String, String> params = new HashMap<String, String>();
        lastRequestTime = System.currentTimeMillis();

        String urlPost = String.format("%s/snw/mob/keywords", JioSwitchApplication.getServerUrl());
        String requestBody = buildRequestBody();
        params.put("Content-Type", "application/json");
        // Each call makes a new handler bound to this request's callback and force flag; the field
        // keeps only the latest one.
        responseHandler = new KeywordResponseHandler(this, mCallback, force);
        NetworkRequest request = new NetworkRequest(urlPost, null, params, requestBody, responseHandler);
        request.setNetworkType(1);
        request.setBody(requestBody);
        request.setMethod("POST");
        NetworkManager.getInstance().doPost(request);
    }

    /**
     * If a put throws, the exception is printed and the body holds only the keys added before it.
     */
    private String buildRequestBody() {
        JSONObject jsonReq = new JSONObject();

        // Expects getDeviceImeis() to return at least one entry, since only the first is sent.
        String[] imei = JioSwitchApplication.getDeviceImeis();
        try {
            TransferLog devInfo = createDeviceInfo();
            jsonReq.put("googleAdId", JioSwitchApplication.getGoogleAdId());
            jsonReq.put("vId", devInfo.getVId());
            jsonReq.put("imei", imei[0]);

            // add keywords
            jsonReq.put("keywords", keywordStore.getKeywords());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReq.toString();
    }

    /**
     * Each entry needs keyword and deleted. Deleted N (any case) inserts the keyword with its
     * keywordId and 0, Y deletes it by its text, and any other value is skipped. A JSON error
     * stops the loop and returns false, and entries already applied stay in the store. E.g.
     * [{keyword:a,deleted:N,keywordId:1},{keyword:b}] inserts a, then fails because b has no
     * deleted.
     */
    final boolean parseKeywords(String data) {
        boolean handled = true;
        try {
            JSONObject obj = new JSONObject(data);
            JSONArray keywords = obj.getJSONArray("keywords");
            final int keywordLen = keywords.length();
            for (int i = 0; i < keywordLen; i++) {
                JSONObject keywordObj = keywords.getJSONObject(i);
                String keyword = keywordObj.getString("keyword");
                //add if keyword is available otherwise remove
                if (keywordObj.getString("deleted").equalsIgnoreCase("N")) {
                    String keywordId = keywordObj.getString("keywordId");
                    // add keyword response to db
                    keywordStore.insertKeyword(keyword, keywordId, 0);
                } else if (keywordObj.getString("deleted").equalsIgnoreCase("Y")) {
                    keywordStore.deleteKeyword(keyword);
                }
            }
        } catch (JSONException e) {
            handled = false;
            e.printStackTrace();
        }

        return handled;
    }
}
