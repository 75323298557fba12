/*
 * Parses a push JSON text into a Msg from its deviceId and officialId keys.
 */
package com.garrevan.base.util;

import com.garrevan.base.domain.Msg;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgUtil {
    /**
     * A device status push as a Msg, or null when the text is not such JSON.
     */
    public static Msg parseMsg(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // An absent key gives a null field instead of failing the parse.
            return new Msg(object.optString("deviceId", null), object.optString("officialId", null));
        } catch (JSONException e) {
            return null;
        }
    }
}
