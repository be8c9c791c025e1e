/*
 * IOException for a bad-gateway failure, carrying only a message text.
 */
package com.melrerel.internal.network.exception;

import java.io.IOException;

public class BadGatewayException extends IOException {
    public BadGatewayException(String message) {
        super(message);
    }
}
