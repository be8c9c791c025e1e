/*
 * Mutable holder that the app fills in before init. Melrerel.start builds a Configuration from it,
 * and that Configuration supplies the base URL and SDK key used for every device API request.
 */
package com.melrerel;

import com.melrerel.internal.service.MelrerelPlugin;
import com.melrerel.push.NotificationCreator;
import com.melrerel.push.NotificationMode;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app hands to {@link Melrerel#init}: its SDK key, ids and the server to talk to.
 */
public class MelrerelOptions {

    public String sdkKey;
    public String appID;
    public String tenantID;
    public String cepURL;
    public LogLevel logLevel;
    /**
     * Starts as an empty list rather than null, so callers can add to it directly.
     */
    public List<Class<? extends MelrerelPlugin>> plugins = new ArrayList<>();
    public boolean onStartRemoveNotifications;
    public boolean forceResend;
    public NotificationCreator customNotificationCreator;
    public NotificationMode notificationMode;
    public Server server;

    public enum LogLevel {
    }

    /**
     * The engagement server; getValue() is its base URL. The test servers are given, any other
     * server is made from its URL.
     */
    public static final class Server {

        public static final Server TEST = new Server("https://api-test.sdk-service.example");
        public static final Server TEST_55 = new Server("https://api-test-55.sdk-service.example");
        public static final Server TEST_61 = new Server("https://api-test-61.sdk-service.example");

        /**
         * Kept exactly as given; getValue returns it unchanged.
         */
        private final String value;

        public Server(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
