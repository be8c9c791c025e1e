/*
 * Command that records a registered or unregistered flag in isRegistered; apply returns the device
 * state unchanged, so the flag travels only with the command.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.command.Command;
import com.melrerel.internal.model.Device;

public class SetDeviceRegistrationState extends Command<Device> {

    public static final String NAME = "ChangeDeviceRegistrationState";

    public boolean isRegistered;

    public SetDeviceRegistrationState(boolean isRegistered) {
        this.isRegistered = isRegistered;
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
