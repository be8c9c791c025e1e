/*
 * Parses the device payload leniently into read-only fields. Text fields come out null when the
 * key is absent or JSON null, pushEnabled comes out false when it is absent, and attributes are
 * collected as text. Melrerel keeps the last instance, merges alias, push state and token into its
 * local device, and reads attributes for getCustomAttributes.
 */
package com.melrerel.internal.network.response.device;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The device as the server knows it: ids, alias, push state and custom attributes (values as
 * strings).
 */
public class DevicePayload {

    private final String udidHashed;
    private final String dmcUserId;
    private final String alias;
    private final boolean pushEnabled;
    private final String pushToken;
    private final Map<String, String> attributes = new HashMap<>();

    public DevicePayload(JSONObject payload) {
        udidHashed = string(payload, "udidHashed");
        dmcUserId = string(payload, "dmcUserId");
        alias = string(payload, "alias");
        // An absent or non-boolean value reads as false.
        pushEnabled = payload.optBoolean("pushEnabled");
        pushToken = string(payload, "pushToken");
        JSONObject attributesJson = payload.optJSONObject("attributes");
        if (attributesJson != null) {
            for (Iterator<String> keys = attributesJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON null values are skipped, so such attributes are absent from the map and
                // from getCustomAttributes results.
                if (!attributesJson.isNull(key)) {
                    // Non-string values are turned into text, e.g. 5 becomes "5" and true becomes
                    // "true".
                    attributes.put(key, attributesJson.optString(key));
                }
            }
        }
    }

    private static String string(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, and both give null; any other
        // value is returned as text.
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getUdidHashed() {
        return udidHashed;
    }

    public String getDmcUserId() {
        return dmcUserId;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public String getPushToken() {
        return pushToken;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
