/*
 * Question command for the alias: apply returns the state unchanged, so only the server's answer,
 * merged in by Melrerel.send, can update it. NAME becomes the action name.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.command.Command;
import com.melrerel.internal.model.Device;

/**
 * Asks the server for the device's alias; the state stays unchanged.
 */
public class GetAlias extends Command<Device> {

    public static final String NAME = "GetAlias";

    @Override
    protected String getCommandType() {
        return NAME;
    }

    @Override
    public Device apply(Device device) {
        return device;
    }
}
