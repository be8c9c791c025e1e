/*
 * Question command for named custom attributes: apply leaves the state unchanged, and the keys
 * list becomes the request's keys array.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.command.Command;
import com.melrerel.internal.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for the named custom attributes; the state stays unchanged.
 */
public class GetCustomAttributes extends Command<Device> {

    public static final String NAME = "GetCustomAttributes";

    public final List<String> keys;

    public GetCustomAttributes(List<String> keys) {
        // Copied, so later changes to the caller's list do not alter the keys that are sent.
        this.keys = new ArrayList<>(keys);
    }

    @Override
    protected String getCommandType() {
        return NAME;
    }

    @Override
    public Device apply(Device device) {
        return device;
    }
}
