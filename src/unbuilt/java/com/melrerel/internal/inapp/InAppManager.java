/*
 * Forwards in-app triggering, inbox fetching and statistics sending to their services, unwrapping
 * the options from a Configuration where a service needs them. It also reports whether the cached
 * device payload carries the identifiers that requests require.
 */
package com.melrerel.internal.inapp;

import android.content.Context;

import com.melrerel.internal.Configuration;
import com.melrerel.internal.device.DeviceManager;
import com.melrerel.internal.inapp.model.InAppStatistics;
import com.melrerel.internal.network.response.device.DevicePayload;

import org.json.JSONException;

/**
 * Entry point for In App. Delegates to the in-app event services.
 */
public class InAppManager {
  private final DeviceManager  deviceManager;
  private final InAppInboxEventService inAppInboxEventService;
  private final StatisticsEventService statisticsEventService;
  private final NativeInAppEventService nativeInAppEventService;

  public InAppManager(DeviceManager deviceManager,
                      InAppInboxEventService inAppInboxEventService,
                      StatisticsEventService statisticsEventService,
                      NativeInAppEventService nativeInAppEventService) {
    this.deviceManager = deviceManager;
    this.inAppInboxEventService = inAppInboxEventService;
    this.statisticsEventService = statisticsEventService;
    this.nativeInAppEventService = nativeInAppEventService;
  }

  /**
   * configuration is dereferenced without a check, so it must not be null here or in
   * fetchInboxMessages.
   */
  public void triggerInApp(Context context, String eventName, Configuration configuration) {
    nativeInAppEventService.triggerInAppEvent(context, eventName, configuration.getOptions());
  }

  public void fetchInboxMessages(String eventName, int templateId, Configuration configuration) {
    inAppInboxEventService.triggerInAppInboxEvent(eventName, templateId, configuration.getOptions());
  }

  public void sendInAppStatistics(InAppStatistics inAppStatistics) {
    statisticsEventService.triggerStatisticsInApp(inAppStatistics);
  }

  /**
   * Returns true only when the cached payload exists and has both a hashed UDID and a user id; the
   * alias is not checked. A null deviceManager, a missing payload or a JSONException from reading
   * the cache all give false.
   */
  public boolean isDeviceInfoDmcInitialised() {
    try {
      DevicePayload devicePayload = deviceManager != null ? deviceManager.getDevicePayloadCached() : null;
      if (devicePayload!= null && devicePayload.getUdidHashed() != null && devicePayload.getDmcUserId() != null) {
        return true;
      }
    } catch (JSONException ignored) {
    }
    return false;
  }
}
