/*
 * Holds one episode's id, index, name and token, built from JSON with defaults. A missing or empty
 * name becomes "第N集", so index 3 gives "第3集".
 */
package com.belvalin.tv;

import java.io.Serializable;

import org.json.JSONObject;

/** 剧集。 */
public class Episode implements Serializable {
    public int id = 0;
    public int index = 1;
    public String name = "";
    public String token = "";
    public static Episode from(JSONObject j) {
        Episode e = new Episode();
        e.id = j.optInt("id", 0);
        e.index = j.optInt("index", 1);
        e.name = j.optString("name", "");
        e.token = j.optString("token", "");
        if (e.name.isEmpty()) e.name = "第" + e.index + "集";
        return e;
    }
}
