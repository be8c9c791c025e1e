/*
 * Registration command that seeds the state like InitDevice, then copies alias, device keys, push
 * flag and push token from the registering Device onto the result.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.model.Device;

public class Register extends InitDevice {

    public static final String NAME = "Registration";

    Device device;

    public Register(Device device) {
        super(device);
        // Keeps the caller's object alongside the copy held by InitDevice; apply reads its fields
        // from this one.
        this.device = device;
    }

    @Override
    protected String getCommandType() {
        return NAME;
    }

    @Override
    public Device apply(Device device) {
        Device initializedDevice = super.apply(device);

        initializedDevice.alias = this.device.alias;
        initializedDevice.deviceKeys = this.device.deviceKeys;
        initializedDevice.pushEnabled = this.device.pushEnabled;
        initializedDevice.setPushToken(this.device.getPushToken());

        return initializedDevice;
    }
}
