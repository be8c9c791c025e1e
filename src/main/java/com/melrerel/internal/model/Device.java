/*
 * Holds the SDK's in-memory picture of one device: platform-derived internal fields, app-set
 * custom attributes, tags, push settings and a few externally supplied collections. A Device
 * starts from createDevice, which reads the platform values once through InternalFields. Later,
 * getUpdatedFields reads them again and returns only what changed, and the two-argument
 * constructor applies such a change set to a copy. copy and that constructor give the new object
 * its own internal field map, custom attribute map and tag set, but share regionsData, deviceKeys
 * and dmcAttributes with the source. InternalFieldsType supplies the wire name used when the
 * internal fields become string maps.
 */
package com.melrerel.internal.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrerel.internal.commandstore.Model;
import com.melrerel.internal.device.DeviceIdProducer;
import com.melrerel.internal.geo.RegionsData;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class Device implements Model {

    /**
     * Platform values keyed by type; there is no setter, and they change only through the
     * constructors and InternalFields.update.
     */
    @NonNull
    private final InternalFields internalAttributes;
    /**
     * Keyed by attribute key; a ConcurrentHashMap, so neither keys nor values may be null.
     */
    @NonNull
    private final Map<String, Attribute> customAttributes;
    @NonNull
    private final Set<String> tags;

    public boolean pushEnabled;
    public String alias = null;
    @Nullable private Map<String, String> dmcAttributes = null;
    private RegionsData regionsData;
    @Nullable public Set<String> deviceKeys;
    private final long timestamp;

    /**
     * Stays null until setPushToken is first called; after that it is never null, because null and
     * empty input both become the empty string.
     */
    @Nullable private String pushToken = null;

    /**
     * Reads all platform fields once through InternalFields and stamps creation time in epoch
     * milliseconds; the collections start empty and pushEnabled false.
     */
    private Device(@NonNull final Context context) {
        internalAttributes = new InternalFields(context);
        customAttributes = new ConcurrentHashMap<>();
        tags = new HashSet<>();
        this.pushEnabled = false;
        this.regionsData = new RegionsData();
        deviceKeys = new HashSet<>();
        this.dmcAttributes = new HashMap<>();
        timestamp = System.currentTimeMillis();
    }

    /**
     * Copies the internal field map, the custom attribute map (the same Attribute objects) and the
     * tag set, while regionsData, deviceKeys and dmcAttributes stay shared, so mutating one of
     * those through either device affects both.
     */
    private Device(final Device other) {
        alias = other.alias;
        pushToken = other.pushToken;
        internalAttributes = new InternalFields(other.internalAttributes);
        customAttributes = new ConcurrentHashMap<>(other.customAttributes);
        tags = new HashSet<>(other.tags);
        pushEnabled = other.pushEnabled;
        regionsData = other.regionsData;
        deviceKeys = other.deviceKeys;
        this.dmcAttributes = other.dmcAttributes;
        timestamp = other.timestamp;
    }

    /**
     * Overlays changedFields on the copied internal map, for example the result of
     * getUpdatedFields: if only TIME_ZONE changed, the copy keeps every other value and takes the
     * new time zone.
     */
    public Device(@NonNull  final Device other, Map<InternalFieldsType, String> changedFields) {
        this(other);
        internalAttributes.update(changedFields);
    }

    public void setAlias(@Nullable String alias) {
        this.alias = alias;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setPushToken(@Nullable String pushToken) {
        this.pushToken = TextUtils.isEmpty(pushToken) ? "" : pushToken;
    }

    @Nullable
    public String getPushToken() {
        return pushToken;
    }

    @NonNull
    public Map<String, Object> getCustomAttributes() {
        // Flattens each Attribute into key to raw value in a fresh HashMap, so callers can change
        // the result without touching the device; a device with no attributes yields an empty map.
        final Map<String, Object> result = new HashMap<>();
        Collection<Attribute> collectionAttributes = customAttributes != null ? customAttributes.values() : Collections.<Attribute>emptyList();

        if (!collectionAttributes.isEmpty()) {
            for (Attribute attribute : collectionAttributes) {
                result.put(attribute.key, attribute.value);
            }
        }

        return result;
    }

    @Override
    public Device copy() {
        return new Device(this);
    }

    public static Device createDevice(Context context) {
        return new Device(context);
    }

    public static Map<String, String> collectDeviceInfo(Context context){
        // Reads the current platform values without a Device and returns them under their wire
        // names.
        return new InternalFields(context).getKeyValuePairs();
    }

    public Map<String, String> getInternalFields(){
        return internalAttributes.getKeyValuePairs();
    }

    public Map<InternalFieldsType, String> getUpdatedFields(Context context){
        // Re-reads every platform value and keeps only those that differ from the stored ones; an
        // unchanged device gives an empty map.
        final InternalFields newInternalFields = new InternalFields(context);
        return InternalFields.diff(this.internalAttributes.values, newInternalFields.values);
    }

    @NonNull
    public Set<String> getTags() {
        // Returns a copy, so tag changes must go through addTags and removeTags.
        return new HashSet<>(tags);
    }

    public void addTags(@NonNull List<String> tags) {
        // Duplicate tags collapse into one entry of the set.
        this.tags.addAll(tags);
    }

    public void removeTags(@NonNull List<String> tags) {
        this.tags.removeAll(tags);
    }

    public String getAttributeStringValue(final @NonNull String key) {

        final Attribute attribute = customAttributes.get(key);
        if (attribute == null || attribute.value == null) {
            return null;
        }

        // Works for any stored type by calling toString, e.g. an Integer 5 gives "5", unlike the
        // typed getters.
        return attribute.value.toString();
    }

    public String getStringAttribute(final @NonNull String key) {
        // A stored value that is not a String fails the erased cast in this method with
        // ClassCastException, which is not caught.
        return getAttribute(key);
    }

    public Date getDateAttribute(final @NonNull String key) {
        try {
            // The cast inside getAttribute is erased, so a stored value that is not a Date fails
            // the cast here, and this catch turns that ClassCastException into null.
            return getAttribute(key);
        } catch (Exception ignore) {
            return null;
        }
    }

    public Boolean getBooleanAttribute(final @NonNull String key) {
        return getAttribute(key);
    }

    public Number getNumericAttribute(final @NonNull String key) {
        return getAttribute(key);
    }

    /**
     * Returns the stored value unchecked as T, or null for an absent key; any type mismatch
     * surfaces in the caller, not here.
     */
    private <T> T getAttribute(final @NonNull String key) {
        try {
            final Attribute attribute = customAttributes.get(key);
            if (attribute != null) {
                return (T)attribute.value;
            }
        } catch (Exception ignore) {
            return null;
        }
        return null;
    }

    public <T> void setAttribute(@NonNull String key, @Nullable T value) {
        // Checked explicitly because the annotation is not enforced at run time and the map would
        // reject a null key.
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        // Null means delete rather than store, since the map cannot hold null values.
        if (value == null) {
            removeAttribute(key);
            return;
        }

        // Replaces any earlier attribute under the same key, whatever its type.
        final Attribute attribute = new Attribute<T>(key, value);
        customAttributes.put(key, attribute);
    }

    public void removeAttribute(final @NonNull String key) {
        Attribute attribute = customAttributes.get(key);
        if (attribute != null) {
            customAttributes.remove(key);
        }
    }

    public boolean containsAttribute(final @NonNull String key) {
        // True only for keys with a value, because nulls are never stored.
        return customAttributes.containsKey(key);
    }

    public RegionsData getRegionsData() {
        return this.regionsData;
    }

    public void setRegionsData(RegionsData regionsData) {
        this.regionsData = regionsData;
    }

    public Set<String> getDeviceKeys() {
        // Returns the live set, which copies of this device also share.
        return this.deviceKeys;
    }

    public void setDeviceKeys(Set<String> deviceKeys) {
        this.deviceKeys = deviceKeys;
    }

    public Map<String, String> getDmcAttributes() {
        // Returns the live map, shared with copies of this device.
        return this.dmcAttributes;
    }

    public void setDmcAttributes(Map<String, String> dmcAttributes) {
        this.dmcAttributes = dmcAttributes;
    }

    public static class InternalFields {
        /**
         * Width then height in pixels, e.g. 1080 and 2400 give "1080x2400".
         */
        private static final String RESOLUTION_FORMAT = "%dx%d";
        private static final String ANDROID = "Android";

        /**
         * A LinkedHashMap keeps the constructor's insertion order, which getKeyValuePairs and diff
         * carry into their output.
         */
        @NonNull
        private final Map<InternalFieldsType, String> values;

        private InternalFields(InternalFields other){
            values = new LinkedHashMap<>(other.values);
        }

        public InternalFields(@NonNull final Context context) {
            values = new LinkedHashMap<>();

            // Fills thirteen of the fourteen types in this fixed order; FCM_TOKEN is never set
            // here, and PUSH_TOKEN always starts as the empty string.
            this.add(InternalFieldsType.DEVICE_ID,     getDeviceId(context));
            // May store null when the package lookup fails.
            this.add(InternalFieldsType.APP_VERSION,   getAppVersion(context));
            this.add(InternalFieldsType.SDK_VERSION,   getSdkVersion(context));
            this.add(InternalFieldsType.LOCALE,        Locale.getDefault().toString());
            this.add(InternalFieldsType.TIME_ZONE,     TimeZone.getDefault().getID());
            this.add(InternalFieldsType.DEVICE_MODEL,  Build.MODEL);
            this.add(InternalFieldsType.MANUFACTURER,  Build.MANUFACTURER);
            this.add(InternalFieldsType.OS_NAME,       ANDROID);
            this.add(InternalFieldsType.RESOLUTION,    getResolution(context));
            this.add(InternalFieldsType.OS_VERSION,    Build.VERSION.RELEASE);
            this.add(InternalFieldsType.OS_VERSION_INT,String.valueOf(Build.VERSION.SDK_INT));
            this.add(InternalFieldsType.DENSITY,       String.valueOf(getDensity(context)));
            this.add(InternalFieldsType.PUSH_TOKEN,    "");

        }

        /**
         * Ignores its context and returns a fixed version string.
         */
        private String getSdkVersion(Context context) {
            return "6.1.0";
        }

        /**
         * Takes keys from newValues only and compares with the null-safe TextUtils.equals: old
         * LOCALE en_US and new de_DE yields {LOCALE=de_DE}, and a key present only in oldValues is
         * left out. A null oldValues returns a copy of every new value.
         */
        private static Map<InternalFieldsType, String> diff(@Nullable Map<InternalFieldsType, String> oldValues,
                                                            @NonNull Map<InternalFieldsType, String> newValues){
            if (oldValues == null)
                return new LinkedHashMap<>(newValues);

            final Map<InternalFieldsType, String> diff = new LinkedHashMap<>();
            for (final Map.Entry<InternalFieldsType, String> entry : newValues.entrySet()) {
                final InternalFieldsType newKey = entry.getKey();
                final String newValue = entry.getValue();
                final String oldValue = oldValues.get(newKey);

                if (!TextUtils.equals(newValue, oldValue)) {
                    diff.put(newKey, newValue);
                }
            }
            return diff;
        }

        private static int getDensity(@NonNull Context context) {
            final DisplayMetrics metrics = getDisplayMetrics(context);

            // A densityDpi of 420 is later stored as the string "420".
            return metrics.densityDpi;
        }

        private static String getDeviceId(@NonNull Context context) {
            return DeviceIdProducer.getId(context);
        }

        @NonNull
        private static String getResolution(@NonNull Context context) {
            final DisplayMetrics metrics = getDisplayMetrics(context);
            // Locale.US keeps the digits ASCII whatever the default locale is.
            return String.format(Locale.US, RESOLUTION_FORMAT, metrics.widthPixels, metrics.heightPixels);
        }

        @NonNull
        private static DisplayMetrics getDisplayMetrics(@NonNull Context context) {
            final DisplayMetrics metrics = new DisplayMetrics();
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics;
        }

        @Nullable
        private static String getAppVersion(@NonNull final Context context) {
            try {
                // Flag 0 asks for no extra package data; only versionName is read.
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignore) {
                return null;
            }
        }

        private void add(InternalFieldsType key, String value){
            this.values.put(key, value);
        }

        /**
         * Puts each entry over the existing map, adding or replacing but never removing keys.
         */
        private void update(Map<InternalFieldsType, String> newValues){
            for (Map.Entry<InternalFieldsType, String> entry : newValues.entrySet()){
                this.values.put(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Converts enum keys to wire names in order, e.g. DEVICE_MODEL becomes hardwareType; null
         * values such as a missing app version pass through unchanged.
         */
        private Map<String, String> getKeyValuePairs(){
            Map<String, String> stringMap = new LinkedHashMap<>();

            for(Map.Entry<InternalFieldsType, String> entry : this.values.entrySet()){
                stringMap.put(entry.getKey().getName(), entry.getValue());
            }

            return stringMap;
        }
    }

    /**
     * Wire names differ from the constant names, e.g. OS_NAME is sent as platform and OS_VERSION
     * as osName.
     */
    public enum InternalFieldsType{
        DEVICE_ID("uuid"),
        APP_VERSION("appVersion"),
        SDK_VERSION("clientVersion"),
        LOCALE("locale"),
        TIME_ZONE("timeZone"),
        DEVICE_MODEL("hardwareType"),
        MANUFACTURER("manufacturer"),
        OS_NAME("platform"),
        OS_VERSION("osName"),
        OS_VERSION_INT("osNumber"),
        RESOLUTION("resolution"),
        DENSITY("density"),
        PUSH_TOKEN("pushToken"),
        FCM_TOKEN("fcmToken");

        private final String name;

        InternalFieldsType(String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

}
