/*
 * IOException for a timed-out request, carrying only a message text.
 */
package com.melrerel.internal.network.exception;

import java.io.IOException;

public class NetworkTimeoutException extends IOException {
    public NetworkTimeoutException(String message) {
        super(message);
    }
}
