/*
 * Hands out one shared Logger with the SDK's tag.
 */
package com.melrerel.internal.logger;

public class LoggerFactory {

    private static final Logger DEV_LOGGER = new Logger("Melrerel");

    public static Logger getDevLogger() {
        return DEV_LOGGER;
    }
}
