/*
 * Splits the answer envelope: metadata becomes a ResponseMetadata, and payload is handed to the
 * subclass's parsePayload to build T.
 */
package com.melrerel.internal.network.response.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer in its envelope: {"metadata": {...}, "payload": {...}}.
 */
public abstract class ResponseData<T> {

    private static final String METADATA_KEY = "metadata";
    private static final String PAYLOAD_KEY = "payload";

    private final ResponseMetadata metadata;
    private final T payload;

    public ResponseData(JSONObject json) throws JSONException {
        // optJSONObject gives null for a missing or non-object value, so either part may be null
        // and parsePayload only ever sees a real object.
        JSONObject metadataJson = json.optJSONObject(METADATA_KEY);
        this.metadata = metadataJson != null ? new ResponseMetadata(metadataJson) : null;
        JSONObject payloadJson = json.optJSONObject(PAYLOAD_KEY);
        // parsePayload runs inside this constructor, before a subclass's own field initialisers
        // have run, so an override must not rely on its own fields.
        this.payload = payloadJson != null ? parsePayload(payloadJson) : null;
    }

    protected abstract T parsePayload(JSONObject payload);

    public T getPayload() {
        return payload;
    }

    public ResponseMetadata getMetadata() {
        return metadata;
    }
}
