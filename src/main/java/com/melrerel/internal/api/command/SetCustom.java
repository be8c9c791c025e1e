/*
 * Commands that set custom device attributes. Each subclass fixes a value type and a command name.
 * The base class stores one key-value pair, applies it through device.setAttribute and exposes it
 * as a one-entry map. alreadyAppliedToState compares the value's string form with the device's
 * current string value for that key. SetAttributesCollection does the same for a whole map of
 * pairs.
 */
package com.melrerel.internal.api.command;

import android.text.TextUtils;

import com.melrerel.internal.model.Device;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class SetCustom<T> extends SetAttributes {

    private final String key;

    private final T value;

    public SetCustom(String key, T value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Device apply(Device device) {
        device.setAttribute(key, value);
        return device;
    }

    @Override
    public Map getKeyValuePairs() {
        HashMap<String, T> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Override
    public boolean alreadyAppliedToState(Device device) {
        String valueInADS = device.getAttributeStringValue(key);

        // A null value always counts as already applied; otherwise strings are compared, e.g.
        // NumericAttribute("age", 30) matches a stored "30" but not "30.0".
        return (value != null ? TextUtils.equals(valueInADS, value.toString()) : true);
    }

    public static class StringAttribute extends SetCustom<String> {

        public static final String NAME = "SetCustomStringAttribute";

        public StringAttribute(String key, String value) {
            super(key, value);
        }

        @Override
        protected String getCommandType() {
            return NAME;
        }
    }

    public static class BooleanAttribute extends SetCustom<Boolean> {

        public static final String NAME = "SetCustomBooleanAttribute";

        public BooleanAttribute(String key, Boolean value) {
            super(key, value);
        }

        @Override
        protected String getCommandType() {
            return NAME;
        }
    }

    public static class DateAttribute extends SetCustom<Date> {

        public static final String NAME = "SetCustomDateAttribute";

        public DateAttribute(String key, Date value) {
            super(key, value);
        }

        @Override
        protected String getCommandType() {
            return NAME;
        }
    }

    public static class NumericAttribute extends SetCustom<Number> {

        public static final String NAME = "SetCustomNumericAttribute";

        public NumericAttribute(String key, Number value) {
            super(key, value);
        }

        @Override
        protected String getCommandType() {
            return NAME;
        }
    }

    public static class SetAttributesCollection extends SetAttributes {

        private static final String NAME = "SetCustomMapAttributes";

        /**
         * Entries are copied into this map at construction, so later changes to the caller's map
         * do not affect this command; a null map throws.
         */
        private final Map<String, Object> internalMap = new HashMap<>();

        public SetAttributesCollection(Map<String, Object> map) {
            internalMap.clear();
            if (!map.isEmpty()) {
                internalMap.putAll(map);
            }
        }

        @Override
        protected String getCommandType() {
            return NAME;
        }

        @Override
        public Device apply(Device device) {
            // Entries are applied one at a time, in HashMap iteration order.
            for (Map.Entry<String, Object> entry : internalMap.entrySet()) {
                device.setAttribute(entry.getKey(), entry.getValue());
            }
            return device;
        }

        @Override
        public Map<String, Object> getKeyValuePairs() {
            // Returns the internal map itself, so a caller that modifies it changes what apply
            // will write.
            return internalMap;
        }
    }
}
