/*
 * IOException for a rejected request, carrying only a message text.
 */
package com.melrerel.internal.network.exception;

import java.io.IOException;

public class BadRequestException extends IOException {
    public BadRequestException(String message) {
        super(message);
    }
}
