/*
 * Lets generic network code turn a NetworkResponse into in-app response data through the
 * ResponseParser interface, with InappPayload as the result type.
 */
package com.melrerel.internal.network.response.inapp;

import com.melrerel.internal.network.NetworkResponse;
import com.melrerel.internal.network.response.ResponseParser;
import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;

/**
 * Response parser for inApp logic endpoint
 */

public class InappResponseParser implements ResponseParser<InappPayload> {

    @Override
    public ResponseData<InappPayload> createParser(NetworkResponse response) throws JSONException {
        // Only the body is read; a JSONException from parsing passes straight to the caller.
        return new InappResponse(response.getBody());
    }
}
