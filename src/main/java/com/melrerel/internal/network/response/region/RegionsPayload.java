/*
 * Reads the "get_regions" object of a response payload, keeping its integer version and the
 * regions built from its "regions" array. The constructor does all parsing once. parseRegions
 * turns each array element into a Region and drops any element that fails, so the stored list
 * holds only fully parsed entries.
 */
package com.melrerel.internal.network.response.region;

import com.melrerel.internal.geo.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payload for regions response
 */

public class RegionsPayload {

    private final List<Region> regions = new ArrayList<>();
    private int version;


    public RegionsPayload(final JSONObject payload) {
        // The opt lookups mean a missing "get_regions" object, or a missing "regions" array,
        // leaves version at 0 and the list empty instead of throwing.
        final JSONObject getRegionsResponse = payload.optJSONObject("get_regions");

        if (getRegionsResponse != null) {

                version = getRegionsResponse.optInt("version");

                final JSONArray regionsArray = getRegionsResponse.optJSONArray("regions");

                final List<Region> accumulator = regionsArray != null ? parseRegions(regionsArray) : Collections.emptyList();
                if (!accumulator.isEmpty()) {
                    regions.addAll(accumulator);
                }
        }
    }

    public List<Region> parseRegions(JSONArray regions) {
        List<Region> regionsList = new ArrayList<>();

        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = null;
            try {
                region = regions.getJSONObject(i);

                // A missing or non-numeric field makes a get call throw, and the whole element is
                // skipped: an array of three where the second lacks "name" yields two regions.
                long id = region.getLong("id");
                double lat = region.getDouble("lat");
                double lng = region.getDouble("lng");
                long radius = region.getLong("radius");
                String name = region.getString("name");
                long durationFrom = region.getLong("durationFrom");
                long durationTo = region.getLong("durationTo");

                regionsList.add(new Region(id, lat, lng, radius, name, durationFrom, durationTo));
            } catch (Exception e) {
                // malformed regions are skipped
            }
        }
        return regionsList;
    }

    public List<Region> getRegions() {
        return regions;
    }

    public int getVersion() {
        return version;
    }
}
