package com.melrerel;

import com.melrerel.internal.model.Device;

import java.util.Map;
import java.util.Objects;

/**
 * Model class representing device information.
 */
public class DeviceInfo {

    /**
     * Default instance of {@link DeviceInfo} with all values set to "N/A".
     */
    public static final DeviceInfo NA = new DeviceInfo();

    public final String id;
    public final String appVersion;
    public final String sdkVersion;
    public final String locale;
    public final String timezone;
    public final String deviceModel;
    public final String manufacturer;
    public final String osVersion;
    public final String resolution;
    public final int density;

    /**
     * Constructs a DeviceInfo object from a map of device attributes.
     *
     * @param map The map containing device information.
     */
    public DeviceInfo(Map<String, String> map) {
        // Each string field takes whatever the map holds, including null for an absent key.
        this.id = map.get(Device.InternalFieldsType.DEVICE_ID.getName());
        this.appVersion = map.get(Device.InternalFieldsType.APP_VERSION.getName());
        this.sdkVersion = map.get(Device.InternalFieldsType.SDK_VERSION.getName());
        this.locale = map.get(Device.InternalFieldsType.LOCALE.getName());
        this.timezone = map.get(Device.InternalFieldsType.TIME_ZONE.getName());
        this.deviceModel = map.get(Device.InternalFieldsType.DEVICE_MODEL.getName());
        this.manufacturer = map.get(Device.InternalFieldsType.MANUFACTURER.getName());
        this.osVersion = map.get(Device.InternalFieldsType.OS_VERSION.getName());
        this.resolution = map.get(Device.InternalFieldsType.RESOLUTION.getName());
        // Integer.valueOf throws NumberFormatException when the density entry is absent or not a
        // decimal integer, so the map must carry a numeric density.
        this.density = Integer.valueOf(map.get(Device.InternalFieldsType.DENSITY.getName()));
    }

    /**
     * Private constructor for initializing the default "N/A" device info.
     */
    private DeviceInfo() {
        // Sentinel values for the NA instance; density is an int, so 0 stands in for "N/A".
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
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a DeviceInfo.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo that = (DeviceInfo) o;
        // Objects.equals and Objects.hashCode take null fields, as a map without a key gives.
        return density == that.density &&
                Objects.equals(id, that.id) &&
                Objects.equals(appVersion, that.appVersion) &&
                Objects.equals(sdkVersion, that.sdkVersion) &&
                Objects.equals(locale, that.locale) &&
                Objects.equals(timezone, that.timezone) &&
                Objects.equals(deviceModel, that.deviceModel) &&
                Objects.equals(manufacturer, that.manufacturer) &&
                Objects.equals(osVersion, that.osVersion) &&
                Objects.equals(resolution, that.resolution);
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, combined with the usual multiplier of 31; keep both
        // methods in step when a field is added.
        int result = Objects.hashCode(id);
        result = 31 * result + Objects.hashCode(appVersion);
        result = 31 * result + Objects.hashCode(sdkVersion);
        result = 31 * result + Objects.hashCode(locale);
        result = 31 * result + Objects.hashCode(timezone);
        result = 31 * result + Objects.hashCode(deviceModel);
        result = 31 * result + Objects.hashCode(manufacturer);
        result = 31 * result + Objects.hashCode(osVersion);
        result = 31 * result + Objects.hashCode(resolution);
        result = 31 * result + density;
        return result;
    }
}
