/*
 * Builds inbox response data from a body that has no envelope of its own. The body is nested under
 * "payload" beside made-up "metadata", so the base class sees the usual layout, and parsePayload
 * passes the JSON to InboxPayload.
 */
package com.melrerel.internal.network.response.inbox;

import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from inbox logic request
 */
public class InboxResponse extends ResponseData<InboxPayload> {
    public InboxResponse(final String responseBody) throws JSONException {
        super(getJson(responseBody));
    }

    @Override
    protected InboxPayload parsePayload(JSONObject payload) {
        return new InboxPayload(payload);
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
