/*
 * Sends one request and returns a Response whose data the given parser builds.
 */
package com.melrerel.internal.network;

import com.melrerel.internal.network.response.Response;
import com.melrerel.internal.network.response.ResponseParser;

public interface NetworkClient {
    <T> Response<T> sendRequest(NetworkRequest request, ResponseParser<T> responseParser);
}
