// Stand-in for Facebook SDK 3: a user profile read from its JSON.
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads fields from the profile JSON, null when absent; asMap copies its top-level keys.
 */
public class GraphUser {
    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getFirstName() {
        return json.optString("first_name", null);
    }

    public String getLastName() {
        return json.optString("last_name", null);
    }

    public GraphPlace getLocation() {
        JSONObject location = json.optJSONObject("location");
        return location == null ? null : new GraphPlace(location);
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            String key = it.next();
            map.put(key, json.opt(key));
        }
        return map;
    }
}
