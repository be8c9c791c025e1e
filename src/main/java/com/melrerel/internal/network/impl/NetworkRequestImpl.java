/*
 * Immutable request assembled through Builder: the builder collects URI, headers, method and body,
 * and build() takes a snapshot of them. The headers are copied into an unmodifiable map in
 * insertion order, so a builder that is changed or reused after build() does not affect a request
 * it already made.
 */
package com.melrerel.internal.network.impl;

import com.melrerel.internal.network.NetworkRequest;
import com.melrerel.internal.network.RequestMethod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkRequestImpl implements NetworkRequest {

    private final String uri;
    private final Map<String, String> headers;
    private final RequestMethod method;
    private final String body;

    private NetworkRequestImpl(Builder builder) {
        this.uri = builder.uri;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.method = builder.method;
        this.body = builder.body;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public RequestMethod getMethod() {
        return method;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return method + " " + uri + " " + body;
    }

    public static class Builder {
        /**
         * Fixed when the builder is created; no setter can change it.
         */
        private final String uri;
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * GET unless setMethod is called, even when a body is set.
         */
        private RequestMethod method = RequestMethod.GET;
        /**
         * Stays null unless setBody is called.
         */
        private String body;

        public Builder(String uri) {
            this.uri = uri;
        }

        public Builder addHeader(String name, String value) {
            // A name that is added twice keeps its first position with the later value, e.g.
            // adding A=1, B=2 and then A=3 gives A=3, B=2.
            headers.put(name, value);
            return this;
        }

        public Builder setMethod(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public NetworkRequest build() {
            return new NetworkRequestImpl(this);
        }
    }
}
