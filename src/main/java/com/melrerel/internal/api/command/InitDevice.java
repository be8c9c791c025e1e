/*
 * Command that seeds the device state with a stored initial Device when no state exists yet, with
 * no network operation.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.command.Command;
import com.melrerel.internal.command.InitCommand;
import com.melrerel.internal.command.NoNetworkOpCommand;
import com.melrerel.internal.model.Device;

import java.util.Map;

public class InitDevice extends Command<Device> implements NoNetworkOpCommand, InitCommand {

    public static final String NAME = "InitDevice";

    private final Device deviceInitialState;

    public InitDevice(Device deviceInitialState) {
        // Keeps the result of copy(), so the command holds its own Device object rather than the
        // caller's; a null argument throws here.
        this.deviceInitialState = deviceInitialState.copy();
    }

    @Override
    protected String getCommandType() {
        return NAME;
    }

    @Override
    public Device apply(Device device) {
        // When device is null the stored initial state is returned; otherwise the incoming state
        // passes through unchanged.
        if (initializationNeeded(device)) {
            device = deviceInitialState;
        }
        return device;
    }

    private boolean initializationNeeded(Device device) {
        return device == null // either device state is not yet initialized
                || deviceInitialState == null; // or there is no initial state
    }

    public Map<String, String> getFields() {
        return deviceInitialState.getInternalFields();
    }
}
