package me.dorvenor.os.greenfit.processer.core.rf;

import java.util.Map;

import me.dorvenor.os.greenfit.processer.util.Utils;

public class RfAnnValue {

    public static final String VALUE = "value";

    public static Object v(Map<String, Object> params) {
        return get(params, VALUE);
    }

    public static boolean encoded(Map<String, Object> params) {
        return Utils.toBool(params.get("encoded"));
    }

    public static Object get(Map<String, Object> params, String key) {
        return get(params, key, null);
    }

    /**
     * The default is returned only when the key is absent; a key mapped to null gives null, not
     * defaultValue.
     */
    public static Object get(Map<String, Object> params, String key, Object defaultValue) {
        return params != null && key != null && params.containsKey(key) ? params.get(key) : defaultValue;
    }
}
