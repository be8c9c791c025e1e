/*
 * Lets generic network code turn a NetworkResponse into device response data through the
 * ResponseParser interface, with DevicePayload as the result type.
 */
package com.melrerel.internal.network.response.device;

import com.melrerel.internal.network.NetworkResponse;
import com.melrerel.internal.network.response.ResponseParser;
import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;

/**
 * Response parser for device logic endpoint
 */

public class DeviceResponseParser implements ResponseParser<DevicePayload> {

    @Override
    public ResponseData<DevicePayload> createParser(NetworkResponse response) throws JSONException {
        // Only the body is read; a JSONException from parsing passes straight to the caller.
        return new DeviceResponse(response.getBody());
    }
}
