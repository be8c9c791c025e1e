/*
 * IOException for a server error, carrying only a message text.
 */
package com.melrerel.internal.network.exception;

import java.io.IOException;

public class ServerErrorException extends IOException {
    public ServerErrorException(String message) {
        super(message);
    }
}
