/*
 * Mutable battery snapshot whose numeric readings start at -1 and flags at false, so an unread
 * value stays distinguishable from a real one. toJson emits the five numeric readings, and
 * toJsonWithPlugged builds on that same object by adding the plug type and both flags.
 */
package cn.jiguang.commons.dispatch;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryInfo {

    public int level = -1;
    public int scale = -1;
    public int status = -1;
    public int temperature = -1;
    public int voltage = -1;

    public boolean charging = false;
    public boolean isPlugged = false;
    public int pluggedType = -1;

    @Override
    public String toString() {
        return "JBatteryInfo{" +
                "level=" + level +
                ", scale=" + scale +
                ", status=" + status +
                ", temperature=" + temperature +
                ", voltage=" + voltage +
                ", isCharging=" + charging +
                ", isPlugged=" + isPlugged +
                ", plugged=" + pluggedType +
                '}';
    }

    /**
     * A JSONException from put is swallowed, so the object is returned with whatever keys were
     * already added instead of the call failing.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("level", level);
            json.put("scale", scale);
            json.put("status", status);
            json.put("voltage", voltage);
            json.put("temperature", temperature);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Starts from toJson, so the result holds the five base keys plus these three; pluggedType is
     * written under "plugged" and charging under "isCharging".
     */
    public final JSONObject toJsonWithPlugged() {
        JSONObject json = toJson();
        try {
            json.put("plugged", pluggedType);
            json.put("isPlugged", isPlugged);
            json.put("isCharging", charging);
        } catch (JSONException ignored) {
        }
        return json;
    }

}
