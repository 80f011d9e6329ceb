// Stand-in for the platform's kd.bos.util.ConfigurationUtil: change listeners of settings, and the host's way to change one.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Settings live in the system properties. A change goes through {@link #setProperty}, which sets
 * the property and then calls the listeners of that key with the key and the new value.
 */
public class ConfigurationUtil {
    private static final Map<String, List<BiConsumer<String, String>>> LISTENERS = new ConcurrentHashMap<>();

    public static void observeChange(String key, BiConsumer<String, String> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Sets the setting (null clears it), then calls its listeners in registration order.
     */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        List<BiConsumer<String, String>> listeners = LISTENERS.get(key);
        if (listeners != null) {
            for (BiConsumer<String, String> listener : listeners) {
                listener.accept(key, value);
            }
        }
    }
}
