/*
 * Parses a geo polling response body into JSON for the base ResponseData and supplies
 * RegionsPayload as the payload builder.
 */
package com.melrerel.internal.network.response.region;

import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response for geo polling
 */

public class RegionsResponse extends ResponseData<RegionsPayload> {

    public RegionsResponse(String body) throws JSONException {
        // Invalid JSON fails here with JSONException, before any region parsing.
        super(new JSONObject(body));
    }

    @Override
    protected RegionsPayload parsePayload(JSONObject payload) {
        return new RegionsPayload(payload);
    }
}
