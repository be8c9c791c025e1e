/*
 * Fetches inbox messages for an event and hands them to the globally registered inbox listener. A
 * request is built only once the options carry an app ID and a tenant ID. It runs on the executor
 * with the user id, hashed device id and alias taken from the cached device payload. The response
 * is then posted to mainHandler, where handleResponse selects either the whole list or the single
 * message that matches the requested template id.
 */
package com.melrerel.internal.inapp;

import android.os.Handler;
import android.text.TextUtils;

import com.melrerel.MelrerelOptions;
import com.melrerel.internal.device.DeviceManager;
import com.melrerel.internal.inapp.api.command.InAppCommand;
import com.melrerel.internal.inapp.model.APXInboxMessage;
import com.melrerel.internal.inapp.model.InAppInboxCallback;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.network.NetworkClient;
import com.melrerel.internal.network.NetworkRequest;
import com.melrerel.internal.network.request.NetworkRequestFactoryProducer;
import com.melrerel.internal.network.response.Response;
import com.melrerel.internal.network.response.device.DevicePayload;
import com.melrerel.internal.network.response.inbox.InboxPayload;
import com.melrerel.internal.network.response.inbox.InboxResponseParser;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class InAppInboxEventService {
  private final Logger                 devLog;
  private final NetworkRequestFactoryProducer networkRequestProducer;
  private final NetworkClient          networkClient;
  private final ScheduledExecutorService executorService;
  private final DeviceManager          deviceManager;
  private final Handler                mainHandler;

  public InAppInboxEventService(
    NetworkRequestFactoryProducer networkRequestFactoryProducer,
    NetworkClient networkClient,
    ScheduledExecutorService executorService,
    DeviceManager deviceManager,
    Handler mainHandler
  ) {
    this.devLog = LoggerFactory.getDevLogger();
    this.networkRequestProducer = networkRequestFactoryProducer;
    this.networkClient = networkClient;
    this.executorService = executorService;
    this.deviceManager = deviceManager;
    this.mainHandler = mainHandler;
  }

  /**
   * An empty app ID or tenant ID is logged and returns without any listener call. melrerelOptions
   * is dereferenced directly, so it must not be null.
   */
  public void triggerInAppInboxEvent(String eventName, int templateId, MelrerelOptions melrerelOptions) {
    if (TextUtils.isEmpty(melrerelOptions.appID)) {
      devLog.e("Null app id received. Please check config file");
      return;
    }
    if (TextUtils.isEmpty(melrerelOptions.tenantID)) {
      devLog.e("Null tenant id received. Please check config file");
      return;
    }
    executorService.submit(() -> {
      Response response = sendRequest(eventName);

      // Posting the result moves the listener calls off the executor onto mainHandler's thread.
      // The exception path inside sendRequest posts its null callbacks there too.
      mainHandler.post(() -> handleResponse(response, templateId));
    });
  }

  /**
   * Without a cached device payload this returns an error without any network call. On an
   * exception the listener gets null from both methods, posted to mainHandler's thread, and
   * handleResponse then adds nothing for the error.
   */
  private Response<InboxPayload> sendRequest(String eventName) {

    try {
      final InAppCommand                  appCommand          = new InAppCommand(eventName);
      // The attribute map is filled in with the device fields and then written back at
      // setDmcMapAttributes, so the request factory sees the added keys.
      final HashMap<String, String>       hashMap             = appCommand.getDmcMapAttributes();
      final DevicePayload devicePayload       = deviceManager.getDevicePayloadCached();
      if (devicePayload != null) {

        // Three keys come from the cached payload: user_id, device_id (the hashed UDID) and alias.
        hashMap.put("user_id", devicePayload.getDmcUserId());
        hashMap.put("device_id", devicePayload.getUdidHashed());
        hashMap.put("alias", devicePayload.getAlias());
      } else {
        return new Response.Error<>(new Exception("Invalid configuration for Inbox Messages"), 200);
      }
      appCommand.setDmcMapAttributes(hashMap);
      final NetworkRequest        networkRequest        = networkRequestProducer.getNetworkRequestFactory(appCommand)
        .createNetworkRequest(appCommand);
      // This is a blocking call, which is acceptable only because sendRequest runs inside the
      // executor task.
      return networkClient.sendRequest(networkRequest, new InboxResponseParser());
    } catch (Exception e) {
      devLog.e(e);
      mainHandler.post(() -> {
        if (InAppInboxCallback.getInAppInboxListener() != null) {
          InAppInboxCallback.getInAppInboxListener().onInAppInboxMessages(null);
          InAppInboxCallback.getInAppInboxListener().onInAppInboxMessage(null);
        }
      });
      return new Response.Error<>(e, 200);
    }
  }

  /**
   * Error responses produce no listener call here. templateId is the one the fetch was started
   * with. With templateId -1 the whole list is delivered, even when empty. Otherwise the first
   * message whose template id matches is delivered, or null when none matches.
   */
  private void handleResponse(Response<InboxPayload> response, int templateId) {
    if (response.isSuccess() && response.getData() != null) {
      InboxPayload inboxPayload = response.getData()
        .getPayload();
      // getMessages is used without a null check; only the listener's presence is checked before
      // delivery.
      List<APXInboxMessage> messages = inboxPayload.getMessages();
      if (InAppInboxCallback.getInAppInboxListener() != null) {
        if (!messages.isEmpty()) {
          if (templateId != -1) {
            boolean found = false;
            int foundPos = -1;
            // The scan stops at the first match. Example: templateId 7 over messages with template
            // ids [3, 7, 7] delivers the message at index 1.
            for (int i = 0; i < messages.size(); i++) {
              if (templateId == messages.get(i)
                .getTemplateId()) {
                found = true;
                foundPos = i;
                break;
              }
            }
            if (found) {
              if (InAppInboxCallback.getInAppInboxListener() != null) {
                InAppInboxCallback.getInAppInboxListener().onInAppInboxMessage(messages.get(foundPos));
              }
            } else {
              if (InAppInboxCallback.getInAppInboxListener() != null) {
                InAppInboxCallback.getInAppInboxListener().onInAppInboxMessage(null);
              }
            }
          } else {
            if (InAppInboxCallback.getInAppInboxListener() != null) {
              InAppInboxCallback.getInAppInboxListener().onInAppInboxMessages(messages);
            }
          }
        } else {
          // With templateId -1 an empty list is still passed to onInAppInboxMessages. Any other id
          // gets onInAppInboxMessage(null).
          if (InAppInboxCallback.getInAppInboxListener() != null) {
            if (templateId == -1) {
              InAppInboxCallback.getInAppInboxListener().onInAppInboxMessages(messages);
            } else {
              InAppInboxCallback.getInAppInboxListener().onInAppInboxMessage(null);
            }
          }
        }
      }
    }
  }
}
