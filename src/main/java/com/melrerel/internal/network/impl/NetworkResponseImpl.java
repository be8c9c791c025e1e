/*
 * Plain holder of a response body as text, which a ResponseParser turns into ResponseData.
 */
package com.melrerel.internal.network.impl;

import com.melrerel.internal.network.NetworkResponse;

public class NetworkResponseImpl implements NetworkResponse {

    private final String body;

    public NetworkResponseImpl(String body) {
        this.body = body;
    }

    @Override
    public String getBody() {
        return body;
    }
}
