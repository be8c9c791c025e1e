/*
 * Carries one region-crossing event (region id, event type, time, alias, coordinates and related
 * ids) as an attribute command that leaves device state untouched. It has two string forms.
 * getKeyValuePairs uses snake_case keys for the command's key-value output. toJson and fromJson
 * use camelCase keys for a JSON round trip, and only latitude and longitude are spelled the same
 * in both forms. fromJson tolerates missing fields by giving them defaults.
 */
package com.melrerel.internal.api.command;

import com.melrerel.internal.model.Device;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionStatus extends SetAttributes implements Serializable {

    /**
     * Keys used by getKeyValuePairs; of these, only LATITUDE and LONGITUDE are also used by toJson
     * and fromJson, which spell the other fields in camelCase.
     */
    protected static final String APPLICATION_ID = "application_id";
    protected static final String VERSION = "version";
    protected static final String REGION_ID = "region_id";
    protected static final String ALIAS = "alias";
    protected static final String EVENT_TYPE = "event_type";
    protected static final String TIME_STAMP = "timeStamp";
    protected static final String TIME_ZONE = "time_zone";
    protected static final String DMC_USER_ID = "dmc_user_id";
    protected static final String EVENT_KEY = "event_key";
    protected static final String LATITUDE = "latitude";
    protected static final String LONGITUDE = "longitude";

    public static final String NAME = "RegionCrossing";
    protected String applicationId;
    protected int version;
    protected long regionId;
    protected String alias;
    protected int eventType;
    protected long timeStamp;
    protected String timeZone;
    protected String dmcUserId;
    protected String eventKey;
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public int getVersion() {
        return version;
    }

    public String getAlias() {
        return alias;
    }

    public int getEventType() {
        return eventType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getDmcUserId() {
        return dmcUserId;
    }

    public String getEventKey() {
        return eventKey;
    }

    /**
     * Leaves every field at its Java default: null strings and zero numbers.
     */
    public RegionStatus() {
    }

    /**
     * timeOfEvent fills timeStamp and mRegionId fills regionId; the other arguments keep their
     * field names.
     */
    public RegionStatus(String appId, int version, long mRegionId, String alias, int eventType, long timeOfEvent, String timeZone, String dmcUserId, double lat, double lng) {
        this.applicationId = appId;
        this.version = version;
        this.regionId = mRegionId;
        this.alias = alias;
        this.eventType = eventType;
        this.timeStamp = timeOfEvent;
        this.timeZone = timeZone;
        this.dmcUserId = dmcUserId;
        this.latitude = lat;
        this.longitude = lng;
    }

    public long getRegionId() {
        return regionId;
    }

    @Override
    public Map<String, String> getKeyValuePairs() {
        // Numbers become decimal strings, e.g. version 2 and latitude 51.5 give "2" and "51.5";
        // null string fields stay null in the map.
        Map<String, String> params = new HashMap<>();
        params.put(VERSION, String.valueOf(this.version));
        params.put(APPLICATION_ID, this.applicationId);
        params.put(REGION_ID, String.valueOf(this.regionId));
        params.put(ALIAS, this.alias);
        params.put(EVENT_TYPE, String.valueOf(this.eventType));
        params.put(TIME_STAMP, String.valueOf(this.timeStamp));
        params.put(TIME_ZONE, this.timeZone);
        params.put(DMC_USER_ID, this.dmcUserId);
        params.put(LATITUDE, String.valueOf(this.latitude));
        params.put(LONGITUDE, String.valueOf(this.longitude));

        return params;
    }

    @Override
    protected String getCommandType() {
        return NAME;
    }

    public static RegionStatus fromJson(String jsonString) {

        // Null or empty input returns null without parsing.
        if (jsonString != null && !jsonString.isEmpty()) {

            try {
                JSONObject json = new JSONObject(jsonString);

                // Each missing key falls back to 0, 0.0 or an empty string, e.g. {"regionId":7}
                // yields regionId 7, version 0 and alias "". A key whose value cannot be converted
                // throws JSONException, and the method then returns null.
                double latitude = (json.has(LATITUDE) ? json.getDouble(LATITUDE) : 0.0);
                double longitude = (json.has(LONGITUDE) ? json.getDouble(LONGITUDE) : 0.0);
                String applicationId = (json.has("applicationId") ? json.getString("applicationId") : "");
                int version = (json.has("version") ? json.getInt("version") : 0);
                long regionId = (json.has("regionId") ? json.getLong("regionId") : 0);
                String alias = (json.has("alias") ? json.getString("alias") : "");
                int eventType = (json.has("eventType") ? json.getInt("eventType") : 0);
                long timeStamp = (json.has("timeStamp") ? json.getLong("timeStamp") : 0);
                String timeZone = (json.has("timeZone") ? json.getString("timeZone") : "");
                String dmcUserId = (json.has("dmcUserId") ? json.getString("dmcUserId") : "");

                return new RegionStatus(applicationId, version, regionId, alias, eventType, timeStamp,
                        timeZone, dmcUserId, latitude, longitude);

            } catch (JSONException e) {
                // Parse failures are printed and fall through to the final return null.
                e.printStackTrace();
            }
        }

        return null;
    }

    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            // org.json drops a key whose value is null, so a null string field is left out here
            // and comes back from fromJson as an empty string.
            json.put(LATITUDE, this.latitude);
            json.put(LONGITUDE, this.longitude);
            json.put("applicationId", this.applicationId);
            json.put("version", this.version);
            json.put("regionId", this.regionId);
            json.put("alias", this.alias);
            json.put("eventType", this.eventType);
            json.put("timeStamp", this.timeStamp);
            json.put("timeZone", this.timeZone);
            json.put("dmcUserId", this.dmcUserId);

            return json.toString();
        } catch (JSONException e) {
            // Returns null only if a put throws, e.g. for a NaN or infinite coordinate.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Device apply(Device device) {
        return device;
    }
}
