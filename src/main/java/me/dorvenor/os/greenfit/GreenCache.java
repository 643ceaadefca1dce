package me.dorvenor.os.greenfit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the GreenMethod of each generated method when the processor runs with
 * -AgreenMethodCache=true, keyed by the key that GfMethod writes.
 */
public final class GreenCache {

    public static final GreenCache I = new GreenCache();

    private final Map<String, GreenMethod> methods = new ConcurrentHashMap<>();

    private GreenCache() {
    }

    public boolean has(String key) {
        return methods.containsKey(key);
    }

    public GreenMethod get(String key) {
        return methods.get(key);
    }

    public GreenMethod put(String key, GreenMethod method) {
        methods.put(key, method);
        return method;
    }
}
