/*
 * IOException for a registration failure, carrying only a message text.
 */
package com.melrerel.internal.network.exception;

import java.io.IOException;

public class BadRegistrationException extends IOException {
    public BadRegistrationException(String message) {
        super(message);
    }
}
