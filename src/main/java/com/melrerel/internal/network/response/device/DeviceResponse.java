/*
 * Wraps a device endpoint response body as ResponseData whose payload is a DevicePayload built
 * from the parsed JSON.
 */
package com.melrerel.internal.network.response.device;

import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from device logic request
 */

public class DeviceResponse extends ResponseData<DevicePayload> {

    public DeviceResponse(final String responseBody) throws JSONException {
        // Body text that is not a JSON object makes this throw JSONException to the caller.
        super(new JSONObject(responseBody));
    }

    @Override
    protected DevicePayload parsePayload(JSONObject payload) {
        return new DevicePayload(payload);
    }
}
