/*
 * Raw response body text that a ResponseParser turns into data.
 */
package com.melrerel.internal.network;

public interface NetworkResponse {
    String getBody();
}
