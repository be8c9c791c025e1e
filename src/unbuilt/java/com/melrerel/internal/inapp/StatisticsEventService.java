/*
 * Sends one in-app statistics event to the server from the executor. It adds a push_enabled flag
 * derived from the cached device payload, discards the response through EmptyResponseParser, and
 * logs any failure without telling the caller.
 */
package com.melrerel.internal.inapp;

import android.text.TextUtils;

import com.melrerel.internal.device.DeviceManager;
import com.melrerel.internal.eventbus.EventBus;
import com.melrerel.internal.inapp.api.command.Stats;
import com.melrerel.internal.inapp.model.InAppStatistics;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.network.NetworkClient;
import com.melrerel.internal.network.NetworkRequest;
import com.melrerel.internal.network.request.NetworkRequestFactoryProducer;
import com.melrerel.internal.network.response.common.EmptyResponseParser;
import com.melrerel.internal.network.response.device.DevicePayload;

import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

public class StatisticsEventService {

  private final NetworkRequestFactoryProducer networkRequestProducer;
  private final NetworkClient networkClient;
  private final EventBus eventBus;
  private final ScheduledExecutorService executorService;
  private final DeviceManager deviceManager;
  private final Logger devLog;

  public StatisticsEventService(
      NetworkRequestFactoryProducer networkRequestFactoryProducer,
      NetworkClient networkClient,
      EventBus eventBus,
      ScheduledExecutorService executorService,
      DeviceManager deviceManager
  ) {
    this.devLog = LoggerFactory.getDevLogger();
    this.networkRequestProducer = networkRequestFactoryProducer;
    this.networkClient = networkClient;
    this.eventBus = eventBus;
    this.executorService = executorService;
    this.deviceManager = deviceManager;
  }

  public void triggerStatisticsInApp(
      final InAppStatistics inAppPayload
  ) {
    // Fire-and-forget: the caller returns at once and gets no result or error.
    executorService.submit(() -> {
      try {
        final Stats stats = new Stats(inAppPayload);
        final HashMap<String, String> hashMap = stats.getDmcMapAttributes();

        // If no payload is cached, the next line throws a NullPointerException. The catch below
        // logs it and nothing is sent.
        final DevicePayload devicePayload = deviceManager.getDevicePayloadCached();

        // push_enabled is "true" only when push is enabled and a non-empty token exists. Push
        // enabled with an empty token sends "false".
        if (devicePayload.isPushEnabled() && !TextUtils.isEmpty(devicePayload.getPushToken())) {
          hashMap.put("push_enabled", String.valueOf(true));
        } else {
          hashMap.put("push_enabled", String.valueOf(false));
        }

        final NetworkRequest networkRequest = networkRequestProducer.getNetworkRequestFactory(stats)
            .createNetworkRequest(stats);
        // The response is parsed as empty and not inspected, so a server-side failure goes
        // unnoticed here.
        networkClient.sendRequest(networkRequest, new EmptyResponseParser());
      } catch (Exception e) {
        devLog.e(e);
      }
    });
  }
}
