package net.evledex.ultinavi.classes;

import java.util.HashMap;

/** Hands objects from one activity to the next; an entry stays until it is removed. */
public class ParametersPasser {
    private static final ParametersPasser instance = new ParametersPasser();

    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public static ParametersPasser globalInstance() {
        return instance;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
