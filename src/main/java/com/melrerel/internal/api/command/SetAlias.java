/*
 * Alias change command: apply writes the device's alias field directly, while the request factory
 * reads oldAlias and pushToken to fill the request body.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.model.Device;

public class SetAlias extends SetCustom<String> {

    private static final String ALIAS_KEY = "alias";
    public static final String NAME = "SetAlias";

    public final String alias;
    public final String oldAlias;
    public final String pushToken;

    public SetAlias(String alias, String oldAlias, String pushToken) {
        // Passes the key "alias" so the inherited key-value output and already-applied check use
        // the new alias.
        super(ALIAS_KEY, alias);
        this.alias = alias;
        this.oldAlias = oldAlias;
        this.pushToken = pushToken;
    }

    @Override
    protected String getCommandType() {
        return NAME;
    }

    @Override
    public Device apply(Device device) {
        device.alias = this.alias;
        return device;
    }
}
