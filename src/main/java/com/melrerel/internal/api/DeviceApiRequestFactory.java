/*
 * Turns each device command into a device API request. The inherited create() receives the command
 * type as the action name, a JSON payload built here, and the command itself. The payload depends
 * on the command's class: SetAttributes subclasses send their key-value map, InitDevice sends its
 * fields, SetDeviceRegistrationState sends an isRegistered flag, GetCustomAttributes sends a keys
 * array, and any other command, GetAlias for one, sends an empty object.
 */
package com.melrerel.internal.api;

import com.melrerel.internal.api.command.GetCustomAttributes;
import com.melrerel.internal.api.command.InitDevice;
import com.melrerel.internal.api.command.SetAttributes;
import com.melrerel.internal.api.command.SetDeviceRegistrationState;
import com.melrerel.internal.command.Command;
import com.melrerel.internal.model.Device;
import com.melrerel.internal.network.NetworkRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device API requests for device commands: the command type names the action and its data is the
 * action's payload.
 */
public class DeviceApiRequestFactory extends MelrerelApiNetworkBaseRequestFactory<Command<Device>> {

    public DeviceApiRequestFactory(String baseUrl, String sdkKey, String deviceId) {
        super(baseUrl, sdkKey, deviceId);
    }

    @Override
    public NetworkRequest createNetworkRequest(Command<Device> command) {
        return create(command.getType(), getPayload(command), command);
    }

    private Object getPayload(Command<Device> command) {
        // Checked first, so a subclass such as PushOptInOut sends its map, e.g.
        // {"pushEnabled":true}.
        if (command instanceof SetAttributes) {
            return new JSONObject(((SetAttributes) command).getKeyValuePairs());
        }
        if (command instanceof InitDevice) {
            return new JSONObject(((InitDevice) command).getFields());
        }
        JSONObject payload = new JSONObject();
        // JSONObject.put declares JSONException; it is caught here, and the payload is then
        // returned without that field.
        try {
            if (command instanceof SetDeviceRegistrationState) {
                payload.put("isRegistered", ((SetDeviceRegistrationState) command).isRegistered);
            } else if (command instanceof GetCustomAttributes) {
                // Example: keys [a, b] give {"keys":["a","b"]}.
                payload.put("keys", new JSONArray(((GetCustomAttributes) command).keys));
            }
        } catch (Exception ignore) {
        }
        return payload;
    }
}
