/*
 * Builds ResponseData from a raw response; JSON that cannot be parsed surfaces as JSONException.
 */
package com.melrerel.internal.network.response;

import com.melrerel.internal.network.NetworkResponse;
import com.melrerel.internal.network.response.common.ResponseData;

import org.json.JSONException;

public interface ResponseParser<T> {
    ResponseData<T> createParser(NetworkResponse response) throws JSONException;
}
