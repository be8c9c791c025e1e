/*
 * Turns an inbox payload into a list of APXInboxMessage objects. Gson first deserializes the
 * payload into InAppInboxResponse. Each message is then copied field by field: timestamps become
 * Date values, extras are rebuilt as ApxInAppExtras, and the response event id is stamped on the
 * source message and on the copy. All work happens in the constructor. getMessages returns the
 * internal list itself, so a caller's changes show up in this payload.
 */
package com.melrerel.internal.network.response.inbox;

import com.melrerel.internal.inapp.model.APXInboxMessage;
import com.melrerel.internal.inapp.model.ApxInAppExtras;
import com.melrerel.internal.inapp.model.InAppInboxResponse;
import com.melrerel.internal.inapp.model.InAppMessage;
import com.melrerel.internal.inapp.model.InAppMessageExtras;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Payload of the inbox response
 */
public class InboxPayload {

    private final String eventId;
    private final List<APXInboxMessage> messages;

    public InboxPayload(JSONObject payload) {
        final Gson gson = new Gson();

        // A null payload gives a null event id and an empty message list.
        final InAppInboxResponse inAppInboxResponse = payload != null ? gson.fromJson(payload.toString(), InAppInboxResponse.class) : null;

        eventId = inAppInboxResponse != null ? inAppInboxResponse.getEvent_id() : null;

        messages = new ArrayList<>();
        final List<InAppMessage> accumulator = inAppInboxResponse != null ? inAppInboxResponse.getMessages() : Collections.emptyList();
        for (InAppMessage inAppMessage : accumulator) {
            APXInboxMessage apxInboxMessage = new APXInboxMessage();
            Date sentDate = null;
            Date expDate = null;

            // Timestamps go straight to Date(long), which reads them as milliseconds since the
            // epoch, so 1000 becomes one second past the epoch. A null timestamp leaves its date
            // null.
            if (inAppMessage.getSent_ts() != null) {
                sentDate = new Date(inAppMessage.getSent_ts());
            }
            if (inAppMessage.getExpire_ts() != null) {
                expDate = new Date(inAppMessage.getExpire_ts());
            }
            // The event id is set on the source message first, so the later getEvent_id call
            // copies the response-level value and not the message's own.
            inAppMessage.setEvent_id(eventId);

            apxInboxMessage.setSentDate(sentDate);
            apxInboxMessage.setExpirationDate(expDate);
            apxInboxMessage.setContent(inAppMessage.getContent());
            apxInboxMessage.setStatus(inAppMessage.getStatus());
            apxInboxMessage.setIconUrl(inAppMessage.getIcon_url());
            apxInboxMessage.setNativeInApp(inAppMessage.isNative());
            apxInboxMessage.setTemplateId(inAppMessage.getTemplate_id());
            apxInboxMessage.setSubject(inAppMessage.getSubject());
            apxInboxMessage.setSummary(inAppMessage.getSummary());
            apxInboxMessage.setEventId(inAppMessage.getEvent_id());

            final List<InAppMessageExtras> extras = inAppMessage.getExtras();
            List<ApxInAppExtras> apxInAppExtras = new ArrayList<>();
            // Each extra becomes a new ApxInAppExtras with the same name and value, in the
            // original order.
            for (InAppMessageExtras inAppMessageExtras : extras) {
                ApxInAppExtras apxExtras = new ApxInAppExtras();
                apxExtras.setName(inAppMessageExtras.getName());
                apxExtras.setValue(inAppMessageExtras.getValue());
                apxInAppExtras.add(apxExtras);
            }
            apxInboxMessage.setExtras(apxInAppExtras);
            messages.add(apxInboxMessage);
        }
    }

    public List<APXInboxMessage> getMessages() {
        return messages;
    }

    public String getEventId() {
        return eventId;
    }
}
