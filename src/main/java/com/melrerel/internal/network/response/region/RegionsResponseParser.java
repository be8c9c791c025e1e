/*
 * Lets generic network code turn a NetworkResponse into geo polling response data through the
 * ResponseParser interface, with RegionsPayload as the result type.
 */
package com.melrerel.internal.network.response.region;

import com.melrerel.internal.network.NetworkResponse;
import com.melrerel.internal.network.response.ResponseParser;
import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;

/**
 * Response parser for geo polling
 */

public class RegionsResponseParser implements ResponseParser<RegionsPayload> {

    @Override
    public ResponseData<RegionsPayload> createParser(NetworkResponse response) throws JSONException {
        // Only the body is read; a JSONException from parsing passes straight to the caller.
        return new RegionsResponse(response.getBody());
    }
}
