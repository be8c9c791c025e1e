/*
 * Sets push on or off in two places: apply changes the flag on the device it is given, and
 * getKeyValuePairs supplies the request payload. Example: true gives {"pushEnabled":true}.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns push on or off for the device.
 */
public class PushOptInOut extends SetAttributes {

    public static final String NAME = "PushOptInOut";
    private static final String PUSH_ENABLED_KEY = "pushEnabled";

    public final boolean pushEnabled;

    public PushOptInOut(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    @Override
    protected String getCommandType() {
        return NAME;
    }

    @Override
    public Device apply(Device device) {
        // Changes the device passed in; Melrerel passes a copy of its current device here.
        device.setPushEnabled(pushEnabled);
        return device;
    }

    @Override
    public Map<String, Object> getKeyValuePairs() {
        // A new map on each call, holding the single pushEnabled entry.
        Map<String, Object> map = new HashMap<>();
        map.put(PUSH_ENABLED_KEY, pushEnabled);
        return map;
    }
}
