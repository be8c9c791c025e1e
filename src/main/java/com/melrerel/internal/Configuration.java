/*
 * Builds the resolved SDK settings once from a MelrerelOptions object. Most values are copied
 * across, the plugin list is copied into a new list, and two addresses are derived. baseUrl comes
 * from the chosen server value, or from a fixed default when that value is missing. cepURL then
 * comes from the options or is derived from baseUrl.
 */
package com.melrerel.internal;

import android.text.TextUtils;

import com.melrerel.MelrerelOptions;
import com.melrerel.internal.service.MelrerelPlugin;
import com.melrerel.push.NotificationCreator;
import com.melrerel.push.NotificationMode;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    public static final String MELREREL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private MelrerelOptions options;
    public final String sdkKey;
    private MelrerelOptions.LogLevel userLogLevel;
    public final List<Class<? extends MelrerelPlugin>> plugins;
    public boolean onStartRemoveNotifications;
    public final NotificationCreator customNotificationCreator;
    public String appId;
    public String tenantId;
    public NotificationMode notificationMode;
    public boolean updateOnStart;
    public String defaultUrl = "https://api-test.sdk-service.example";
    public MelrerelOptions.Server serverUrl = MelrerelOptions.Server.TEST;
    public String baseUrl;
    public String cepURL;

    public Configuration(MelrerelOptions options) {
        this.options = options;
        this.sdkKey = options.sdkKey;
        this.userLogLevel = options.logLevel;
        // A fresh list is filled, so later changes to options.plugins do not alter this one; a
        // null plugin list leaves it empty.
        this.plugins = new ArrayList();
        if (options.plugins != null) {
            this.plugins.addAll(options.plugins);
        }

        this.onStartRemoveNotifications = options.onStartRemoveNotifications;
        this.customNotificationCreator = options.customNotificationCreator;
        this.appId = options.appID;
        this.tenantId = options.tenantID;
        this.notificationMode = options.notificationMode;
        this.updateOnStart = options.forceResend;
        // These three assignments must stay in this order, because each helper reads the field set
        // just before it. If they were swapped, getCepURL would call replace on a null baseUrl for
        // any non-test server.
        this.serverUrl = options.server;
        this.baseUrl = getServerUrl();
        this.cepURL = getCepURL(options);
    }

    public MelrerelOptions getOptions() {
        return options;
    }

    public MelrerelOptions.LogLevel getUserLogLevel() {
        return userLogLevel;
    }

    private String getCepURL(MelrerelOptions options) {

        if (options.cepURL != null && !options.cepURL.isEmpty()) {
            return options.cepURL;
        } else {
            if (MelrerelOptions.Server.TEST.equals(options.server) ||
                    MelrerelOptions.Server.TEST_55.equals(options.server) ||
                    MelrerelOptions.Server.TEST_61.equals(options.server)) {
                return "https://cep-test.sdk-service.example";
            } else {
                // For any other server, every "/charon" segment is removed from the base, so a
                // base ending in "/charon" loses that ending.
                return baseUrl.replace("/charon", "");
            }
        }
    }

    private String getServerUrl() {
        String url = serverUrl != null ? serverUrl.getValue() : null;

        // A null server and a server whose value is null or empty both fall back to defaultUrl.
        if (TextUtils.isEmpty(url)) {
            return defaultUrl;
        }
        return url;
    }
}
