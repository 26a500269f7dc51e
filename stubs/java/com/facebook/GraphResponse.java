/*
 * Stand-in for com.facebook.GraphResponse (the Facebook SDK): a small stand-in written for this
 * app, not the library. See StandInAccount for what the JSON holds.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The answer, or null (no token, unknown path). */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
