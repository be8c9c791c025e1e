/*
 * Receives, on the main thread, either the found attributes or an error text; both methods must be
 * implemented.
 */
package com.melrerel;

import java.util.Map;

/**
 * Answer of {@link Melrerel#getCustomAttributes}: attribute name to value as text.
 */
public interface GetCustomAttributesCallback {

    void onSuccess(Map<String, String> customAttributes);

    void onError(String errorMessage);
}
