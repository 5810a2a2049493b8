/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.misc;

import java.util.Map;

public final class ConfigUtils {
    private ConfigUtils() {
    }

    /** The key's value, a Boolean or its text, or the default when the key is absent. */
    public static boolean readBoolean(Map<String, Object> properties, String key, boolean defaultValue) {
        Object value = properties == null ? null : properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
    }
}
