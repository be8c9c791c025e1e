/*
 * IOException for a redirect answer, carrying only a message text.
 */
package com.melrerel.internal.network.exception;

import java.io.IOException;

public class RedirectException extends IOException {
    public RedirectException(String message) {
        super(message);
    }
}
