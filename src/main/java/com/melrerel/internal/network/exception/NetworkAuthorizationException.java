/*
 * IOException for an authorization failure, carrying only a message text.
 */
package com.melrerel.internal.network.exception;

import java.io.IOException;

public class NetworkAuthorizationException extends IOException {
    public NetworkAuthorizationException(String message) {
        super(message);
    }
}
