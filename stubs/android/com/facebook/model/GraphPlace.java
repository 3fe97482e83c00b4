// Stand-in for Facebook SDK 3: a place (the user's location) read from its JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * Name is null when absent.
 */
public class GraphPlace {
    private final JSONObject json;

    public GraphPlace(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name", null);
    }
}
