/*
 * Builds the PUT request that sends one action to the device endpoint. create sets the URL and the
 * key and JSON content-type headers, then asks createBody for the body; createBody wraps
 * getRequestJson and turns a JSON failure into a null body. getRequestJson nests the action under
 * "actions" with a timestamp and the networkable's id, and adds the device key. Once the shared
 * Melrerel instance reports ready, it also adds alias fields taken from that instance or from a
 * SetAlias command.
 */
package com.melrerel.internal.api;

import com.melrerel.Melrerel;
import com.melrerel.internal.api.command.PushOptInOut;
import com.melrerel.internal.api.command.SetAlias;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.network.NetworkRequest;
import com.melrerel.internal.network.Networkable;
import com.melrerel.internal.network.RequestMethod;
import com.melrerel.internal.network.impl.NetworkRequestImpl;
import com.melrerel.internal.network.request.NetworkRequestFactory;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MelrerelApiNetworkBaseRequestFactory<T extends Networkable> implements NetworkRequestFactory<T> {

    /**
     * JSON and header names shared with subclasses; DEVICE_UUID_KEY carries deviceId, while
     * UUID_KEY carries the per-request id.
     */
    protected static final String SDK_KEY_HEADER = "X_KEY";
    protected static final String URI_SUFFIX = "/api/v3/device";
    protected static final String ACTIONS_KEY = "actions";
    protected static final String DEVICE_UUID_KEY = "key";
    protected static final String UUID_KEY = "requestId";
    protected static final String TIME_KEY = "time";
    protected static final String ALIAS = "alias";
    protected static final String OLD_ALIAS = "oldAlias";
    protected static final String PUSH_TOKEN = "pushToken";

    private static final String CONTENT_TYPE = "Content-Type";
    protected final String baseUrl;
    protected final String sdkKey;
    protected final String deviceId;
    private final Logger devLog = LoggerFactory.getDevLogger();

    public MelrerelApiNetworkBaseRequestFactory(String baseUrl, String sdkKey, String deviceId) {

        this.baseUrl = baseUrl;
        this.sdkKey = sdkKey;
        this.deviceId = deviceId;
    }

    public NetworkRequest create(String endpoint, Object payload, T networkable) {
        // Every request goes to the same path, e.g. baseUrl "B" gives "B/api/v3/device"; endpoint
        // only names the action key inside the body.
        final NetworkRequestImpl.Builder builder = new NetworkRequestImpl.Builder(getMelrerelUri(baseUrl));
        builder.addHeader(SDK_KEY_HEADER, sdkKey);
        builder.addHeader(CONTENT_TYPE, "application/json");
        builder.setMethod(RequestMethod.PUT);

        String body = createBody(endpoint, payload, networkable.getId(), networkable);
        builder.setBody(body);

        return builder.build();
    }

    private String getMelrerelUri(String baseUrl) {
        return baseUrl + URI_SUFFIX;
    }

    public String createBody(String type, Object requestBody, String requestId, T networkable) {
        String body = null;

        try {
            // On JSONException the error goes to the dev logger and null is returned, so create
            // can pass a null body to the builder.
            body = getRequestJson(type, requestBody, requestId, networkable);
        } catch (JSONException e) {
            devLog.e(e);
        }

        return body;
    }

    protected String getRequestJson(String type, Object payload, String requestId, T networkable) throws JSONException {
        JSONObject melrerelRequestJson = new JSONObject();

        JSONObject actionJson = new JSONObject();

        actionJson.put(TIME_KEY, getCurrentTime());
        actionJson.put(UUID_KEY, requestId);
        // The payload sits under the key named by type, e.g. type "x" gives actions {"time": ...,
        // "requestId": ..., "x": payload}.
        actionJson.put(type, payload); //data


        // Alias fields are added only when the SDK instance is ready; before that the body holds
        // just actions and key.
        boolean isReady = Melrerel.instance().isReady();
        if (isReady) {
            // Any exception in this block, such as a SetAlias payload that is not a JSONObject, is
            // swallowed, leaving whatever alias fields were already put.
            try {
                // Push opt-in/out requests carry no alias; any other request gets the current
                // alias, which a SetAlias command then replaces with the alias in its payload.
                boolean isPushOptInOut = networkable instanceof PushOptInOut;
                if (!isPushOptInOut) {
                    melrerelRequestJson.put(ALIAS, Melrerel.instance().getAlias());

                    boolean isSetAlias = networkable instanceof SetAlias;
                    if (isSetAlias) {
                        // pushToken is added to the payload after that payload was put into
                        // actionJson, yet it still appears in the serialized actions because both
                        // refer to the same JSONObject.
                        melrerelRequestJson.put(ALIAS, ((JSONObject) payload).get("alias"));
                        melrerelRequestJson.put(OLD_ALIAS, ((SetAlias) networkable).oldAlias);
                        ((JSONObject) payload).put(PUSH_TOKEN, ((SetAlias) networkable).pushToken);
                    }
                }
            } catch (Exception e) {
            }
        }


        melrerelRequestJson.put(ACTIONS_KEY, actionJson); //data
        melrerelRequestJson.put(DEVICE_UUID_KEY, deviceId);

        return melrerelRequestJson.toString();
    }

    /**
     * Wall-clock time in epoch milliseconds, as a decimal string.
     */
    private String getCurrentTime() {
        return String.valueOf(Calendar.getInstance().getTimeInMillis());
    }
}
