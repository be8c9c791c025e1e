/*
 * Immutable holder for one region; every field is set once in the constructor and has no getter.
 */
package com.melrerel.internal.geo;

/**
 * A geofence region as the server sends it: centre, radius in metres, name and active period.
 */
public class Region {

    private final long id;
    private final double lat;
    private final double lng;
    private final long radius;
    private final String name;
    private final long durationFrom;
    private final long durationTo;

    public Region(long id, double lat, double lng, long radius, String name, long durationFrom, long durationTo) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.name = name;
        this.durationFrom = durationFrom;
        this.durationTo = durationTo;
    }
}
