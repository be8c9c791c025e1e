/*
 * Uses two-space indentation. A null body makes the JSONObject constructor throw a
 * NullPointerException, which is caught as well, so null comes back as null.
 */
package com.melrerel.internal.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Indented JSON for the log; a body that is no JSON object is returned as it is.
     */
    public static String jsonToString(String json) {
        try {
            return new JSONObject(json).toString(2);
        } catch (JSONException | NullPointerException e) {
            return json;
        }
    }
}
