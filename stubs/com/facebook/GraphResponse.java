/* Stand-in for the Facebook SDK's GraphResponse: the body of the Graph service's answer. */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GraphResponse {
    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /** The body as a JSON object, or null when it is none. */
    public JSONObject getJSONObject() {
        if (rawResponse == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(rawResponse).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
