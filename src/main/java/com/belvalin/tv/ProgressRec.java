/*
 * Holds one resume record for one episode of a title and converts it to and from JSON under fixed
 * field names. Fields missing from the JSON fall back to the same defaults the fields start with.
 */
package com.belvalin.tv;

import java.io.Serializable;

import org.json.JSONObject;

// 一条续播记录（按剧集区分的 key）
public class ProgressRec implements Serializable {
    public String key = "";
    public int position = 0, duration = 0;
    public String title = "", poster = "", year = "", type = "";
    /**
     * -1 means no episode index; it is also the default when the JSON lacks the field.
     */
    public int episodeIndex = -1;
    public String episodeName = "";
    public int episodeCount = 0;
    public String itemToken = "";
    public long updatedAt = 0;
    public boolean finished = false;

    public static ProgressRec from(JSONObject j) {
        ProgressRec r = new ProgressRec();
        r.key = j.optString("key", "");
        r.position = j.optInt("position", 0);
        r.duration = j.optInt("duration", 0);
        r.title = j.optString("title", "");
        r.poster = j.optString("poster", "");
        r.year = j.optString("year", "");
        r.type = j.optString("type", "");
        r.episodeIndex = j.optInt("episodeIndex", -1);
        r.episodeName = j.optString("episodeName", "");
        r.episodeCount = j.optInt("episodeCount", 0);
        r.itemToken = j.optString("itemToken", "");
        r.updatedAt = j.optLong("updatedAt", 0);
        r.finished = j.optBoolean("finished", false);
        return r;
    }
    /**
     * updatedAt is stamped with the current time when serialized, and finished is not written. Any
     * put error is swallowed, and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("key", key); j.put("position", position); j.put("duration", duration);
            j.put("title", title); j.put("poster", poster); j.put("year", year); j.put("type", type);
            j.put("episodeIndex", episodeIndex); j.put("episodeName", episodeName);
            j.put("episodeCount", episodeCount); j.put("itemToken", itemToken);
            j.put("updatedAt", System.currentTimeMillis());
        } catch (Exception ignored) { }
        return j;
    }
    /**
     * Whole percent clamped to 0..100, and 0 when the duration is unknown; position 45 with
     * duration 60 gives 75.
     */
    public int percent() {
        if (duration <= 0) return 0;
        return Math.max(0, Math.min(100, position * 100 / duration));
    }
    // 续播 key：vod:片名:年份:集序号
    public static String keyOf(MediaItem m, int episodeIndex) {
        return "vod:" + m.name + ":" + m.year + ":" + episodeIndex;
    }
}
