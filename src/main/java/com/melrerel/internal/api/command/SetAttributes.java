/*
 * Base for device commands whose request payload is a key-value map; DeviceApiRequestFactory turns
 * getKeyValuePairs into a JSON object.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.command.Command;
import com.melrerel.internal.model.Device;

import java.util.Map;

/**
 * A device command whose action payload is a map of keys to values.
 */
public abstract class SetAttributes extends Command<Device> {

    public abstract Map<String, ?> getKeyValuePairs();
}
