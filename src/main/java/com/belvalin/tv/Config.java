/*
 * Reads and writes app settings in one private SharedPreferences file opened through the
 * application context, so every Context shares the same store. Getters normalize what they return.
 * Setters save with apply(), which updates memory at once and writes to disk in the background.
 */
package com.belvalin.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * 配置都存在一个 SharedPreferences 里。
 */
public final class Config {

    public static final String DEFAULT_SERVER = "http://203.0.113.7";
    private static final String PREFS = "belvalin";

    private final SharedPreferences sp;

    public Config(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String server() {
        String s = sp.getString("server", DEFAULT_SERVER);
        // A blank value falls back to the default. Trailing slashes are then stripped so paths can
        // be appended, e.g. S// becomes S.
        if (s == null || s.trim().isEmpty()) s = DEFAULT_SERVER;
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public void setServer(String server) {
        sp.edit().putString("server", server == null ? DEFAULT_SERVER : server.trim()).apply();
    }

    public String password() {
        String s = sp.getString("password", "");
        return s == null ? "" : s.trim();
    }

    public void setPassword(String p) {
        sp.edit().putString("password", p == null ? "" : p.trim()).apply();
    }

    public boolean autoResume() {
        return sp.getBoolean("auto_resume", true);
    }

    public void setAutoResume(boolean v) {
        sp.edit().putBoolean("auto_resume", v).apply();
    }

    /** 配对用的四位码：没有存过就随机生成一个并保存 */
    public String pairCode() {
        String s = sp.getString("pair_code", "");
        // Any stored value that is not exactly four characters is replaced; nextInt(9000) + 1000
        // gives 1000 to 9999, always four digits.
        if (s == null || s.length() != 4) {
            s = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
            sp.edit().putString("pair_code", s).apply();
        }
        return s;
    }

    public void setPairCode(String code) {
        sp.edit().putString("pair_code", code).apply();
    }

    /** 本机续看记录，存成一个 JSON 串 */
    public String progressJson() {
        return sp.getString("progress", "{}");
    }

    public void saveProgressJson(String json) {
        sp.edit().putString("progress", json).apply();
    }

    /** 独立的 AI 剧集口令，和 password() 是两套 */
    public String hgtvToken() {
        String s = sp.getString("hgtv_token", "");
        return s == null ? "" : s;
    }
    public void setHgtvToken(String t) {
        sp.edit().putString("hgtv_token", t == null ? "" : t).apply();
    }

    public boolean isConfigured() {
        // Only the main password counts; the separate catalog token is not checked here.
        return !password().isEmpty();
    }
}
