package com.melrerel.internal.geo;

/**
 * The regions a device watches; kept with the device state.
 */
public class RegionsData {
}
