/*
 * Uses Gson to map an in-app payload onto web and native message lists through the
 * NativeInAppResponse model. It then stamps the response-level event identifiers onto every
 * message, so each message keeps them once handed elsewhere. The list getters return empty lists
 * when an array is absent, so callers can iterate without null checks.
 */
package com.melrerel.internal.network.response.inapp;

import com.melrerel.internal.inapp.model.InAppMessage;
import com.melrerel.internal.inapp.nativemodel.Message;
import com.melrerel.internal.inapp.nativemodel.NativeInAppResponse;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Payload for response from inApp logic endpoint
 */

public class InappPayload {

    private String eventId;
    private String eventKey;
    private List<InAppMessage> webMessages;
    private List<Message> nativeMessages;

    public InappPayload(JSONObject payload) {

        // A null payload leaves every field null, so both event getters return null and both list
        // getters return empty lists.
        if (payload != null) {
            final Gson gson = new Gson();
            final NativeInAppResponse response = gson.fromJson(payload.toString(), NativeInAppResponse.class);

            eventId = response.getEventId();
            eventKey = response.getEventKey();
            webMessages = response.getWebMessages();
            nativeMessages = response.getNativeMessages();

            // Web messages receive both event id and key; native messages receive only the id.
            if (webMessages != null) {
                for (InAppMessage m : webMessages) {
                    m.setEvent_id(eventId);
                    m.setEvent_key(eventKey);
                }
            }
            if (nativeMessages != null) {
                for (Message m : nativeMessages) {
                    m.setEventId(eventId);
                }
            }
        }

    }

    public String getEventId() {
        return eventId;
    }

    public String getEventKey() {
        return eventKey;
    }

    public List<InAppMessage> getWebMessages() {
        if (webMessages != null) {
            return webMessages;
        } else {
            return Collections.emptyList();
        }
    }

    public List<Message> getNativeMessages() {
        if (nativeMessages != null) {
            return nativeMessages;
        } else {
            return Collections.emptyList();
        }
    }
}
