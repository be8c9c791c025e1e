/*
 * Builds in-app response data from a body that has no envelope of its own. The body is nested
 * under "payload" beside made-up "metadata", so the base class sees the same layout as for other
 * responses, and parsePayload passes the JSON to InappPayload.
 */
package com.melrerel.internal.network.response.inapp;

import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from inApp logic request
 */

public class InappResponse extends ResponseData<InappPayload> {

    public InappResponse(String body) throws JSONException {
        super(getJson(body));
    }

    @Override
    protected InappPayload parsePayload(JSONObject json) {
        return new InappPayload(json);
    }

    // wrap with extra json to keep provided payload with metadata handled by base class
    private static JSONObject getJson(String payload) throws JSONException {
        final JSONObject metadata = new JSONObject();
        // Metadata is always error false and statusCode 200, whatever the body contains.
        metadata.put("error", false);
        metadata.put("statusCode", 200);

        // A body that is not a JSON object throws JSONException here, out of the constructor.
        final JSONObject payloadJson = new JSONObject(payload);
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("payload", payloadJson);
        jsonObject.put("metadata", metadata);

        return jsonObject;
    }
}
