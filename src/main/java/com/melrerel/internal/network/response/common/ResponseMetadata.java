/*
 * Reads the metadata block leniently: missing or mistyped fields fall back to false, 0 or null
 * instead of failing.
 */
package com.melrerel.internal.network.response.common;

import org.json.JSONObject;

public class ResponseMetadata {

    private final boolean error;
    private final boolean shouldRetry;
    private final int statusCode;
    private final String errorMessage;

    public ResponseMetadata(JSONObject metadata) {
        this.error = metadata.optBoolean("error");
        this.shouldRetry = metadata.optBoolean("shouldRetry");
        this.statusCode = metadata.optInt("statusCode");
        // The explicit null fallback keeps a missing message apart from an empty one.
        this.errorMessage = metadata.optString("errorMessage", null);
    }

    public boolean isError() {
        return error;
    }

    public boolean isShouldRetry() {
        return shouldRetry;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
