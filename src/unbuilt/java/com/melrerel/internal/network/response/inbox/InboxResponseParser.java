/*
 * Lets generic network code turn a NetworkResponse into inbox response data through the
 * ResponseParser interface, with InboxPayload as the result type.
 */
package com.melrerel.internal.network.response.inbox;

import com.melrerel.internal.network.NetworkResponse;
import com.melrerel.internal.network.response.ResponseParser;
import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;

/**
 * Response parser for inbox endpoint
 */

public class InboxResponseParser implements ResponseParser<InboxPayload> {

    @Override
    public ResponseData<InboxPayload> createParser(NetworkResponse response) throws JSONException {
        // Only the body is read; a JSONException from parsing passes straight to the caller.
        return new InboxResponse(response.getBody());
    }
}
