/*
 * Holds a fixed snapshot of device and app attributes. An instance is either read from a string
 * map keyed by the internal device field names, or is the shared NA instance filled with
 * placeholder values. Every field is final and set once in a constructor. equals and hashCode both
 * use all ten fields, so two instances built from maps with the same entries are equal and hash
 * alike.
 */
package com.melrerel;

import com.melrerel.internal.model.Device;

import java.util.Map;

/**
 * Model class representing device information.
 */
public class DeviceInfo {

    /**
     * Default instance of {@link DeviceInfo} with all values set to "N/A".
     */
    public static final DeviceInfo NA = new DeviceInfo();

    /**
     * Each string field holds the map value for its key, or null when the map had no such entry.
     */
    public final String id;
    public final String appVersion;
    public final String sdkVersion;
    public final String locale;
    public final String timezone;
    public final String deviceModel;
    public final String manufacturer;
    public final String osVersion;
    public final String resolution;
    /**
     * Display density as a whole number; because the field is an int, NA stores 0 here rather than
     * the placeholder text.
     */
    public final int density;

    /**
     * Constructs a DeviceInfo object from a map of device attributes.
     *
     * @param map The map containing device information.
     */
    public DeviceInfo(Map<String, String> map) {
        // Each lookup uses the name of the matching internal field type as its key, so the map
        // must use those names; an absent key leaves the field null.
        this.id = map.get(Device.InternalFieldsType.DEVICE_ID.getName());
        this.appVersion = map.get(Device.InternalFieldsType.APP_VERSION.getName());
        this.sdkVersion = map.get(Device.InternalFieldsType.SDK_VERSION.getName());
        this.locale = map.get(Device.InternalFieldsType.LOCALE.getName());
        this.timezone = map.get(Device.InternalFieldsType.TIME_ZONE.getName());
        this.deviceModel = map.get(Device.InternalFieldsType.DEVICE_MODEL.getName());
        this.manufacturer = map.get(Device.InternalFieldsType.MANUFACTURER.getName());
        this.osVersion = map.get(Device.InternalFieldsType.OS_VERSION.getName());
        this.resolution = map.get(Device.InternalFieldsType.RESOLUTION.getName());
        // The density entry is parsed from text: a map value of "480" gives 480, while a missing
        // or non-numeric entry makes Integer.valueOf throw NumberFormatException, and no object is
        // built.
        this.density = Integer.valueOf(map.get(Device.InternalFieldsType.DENSITY.getName()));
    }

    /**
     * Private constructor for initializing the default "N/A" device info.
     */
    private DeviceInfo() {
        this.id = "N/A";
        this.appVersion = "N/A";
        this.sdkVersion = "N/A";
        this.locale = "N/A";
        this.timezone = "N/A";
        this.deviceModel = "N/A";
        this.manufacturer = "N/A";
        this.osVersion = "N/A";
        this.resolution = "N/A";
        this.density = 0;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "id='" + id + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", locale='" + locale + '\'' +
                ", timezone='" + timezone + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", resolution='" + resolution + '\'' +
                ", density=" + density +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // First an identity shortcut, then an exact class check, so an instance of a subclass
        // never equals a plain DeviceInfo.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo that = (DeviceInfo) o;
        // The int density is compared first with ==, then each string field with equals, stopping
        // at the first difference.
        return density == that.density &&
                id.equals(that.id) &&
                appVersion.equals(that.appVersion) &&
                sdkVersion.equals(that.sdkVersion) &&
                locale.equals(that.locale) &&
                timezone.equals(that.timezone) &&
                deviceModel.equals(that.deviceModel) &&
                manufacturer.equals(that.manufacturer) &&
                osVersion.equals(that.osVersion) &&
                resolution.equals(that.resolution);
    }

    @Override
    public int hashCode() {
        // Combines the same ten fields that equals compares, each step multiplying by 31, so equal
        // objects give equal hashes; int overflow simply wraps around.
        int result = id.hashCode();
        result = 31 * result + appVersion.hashCode();
        result = 31 * result + sdkVersion.hashCode();
        result = 31 * result + locale.hashCode();
        result = 31 * result + timezone.hashCode();
        result = 31 * result + deviceModel.hashCode();
        result = 31 * result + manufacturer.hashCode();
        result = 31 * result + osVersion.hashCode();
        result = 31 * result + resolution.hashCode();
        result = 31 * result + density;
        return result;
    }
}
