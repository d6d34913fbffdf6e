/*
 * A serializable media entry handed between screens in intent extras. It is read from JSON with
 * empty or zero defaults, written back by toJson, and summarised by metaLine.
 */
package com.belvalin.tv;

import java.io.Serializable;

import org.json.JSONObject;

/** 电影 / 剧集条目。 */
public class MediaItem implements Serializable {
    public int id = 0;
    public String source = "";
    public String name = "";
    public String token = "";
    public String year = "";
    public String type = "";
    public String area = "";
    public String remarks = "";
    public String pic = "";
    public String bucket = "";
    public int episodeCount = 0;

    public static MediaItem from(JSONObject j) {
        MediaItem m = new MediaItem();
        m.id = j.optInt("id", 0);
        m.source = j.optString("source", "");
        m.name = j.optString("name", "");
        m.token = j.optString("token", "");
        m.year = j.optString("year", "");
        m.type = j.optString("type", "");
        m.area = j.optString("area", "");
        m.remarks = j.optString("remarks", "");
        m.pic = j.optString("pic", "");
        m.bucket = j.optString("bucket", "");
        m.episodeCount = j.optInt("episodeCount", 0);
        return m;
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        // A JSONException from any put is swallowed, and the object is returned with whatever keys
        // were set. bucket is never written, so from(toJson()) gives an empty bucket.
        try {
            j.put("id", id); j.put("source", source); j.put("name", name);
            j.put("token", token); j.put("year", year); j.put("type", type);
            j.put("area", area); j.put("remarks", remarks); j.put("pic", pic);
            j.put("episodeCount", episodeCount);
        } catch (Exception ignored) {}
        return j;
    }

    /** 列表用的元数据行：年份 · 类型 · N 集。 */
    public String metaLine() {
        StringBuilder s = new StringBuilder();
        if (!year.isEmpty()) s.append(year);
        if (!type.isEmpty()) { if (s.length() > 0) s.append(" · "); s.append(type); }
        // The episode count appears only when above 1. Year "2020", an empty type and 12 episodes
        // give "2020 · 12 集", while 1 episode gives just "2020".
        if (episodeCount > 1) { if (s.length() > 0) s.append(" · "); s.append(episodeCount).append(" 集"); }
        return s.toString();
    }
}
