/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.util;

import java.util.ResourceBundle;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** Loads the resource bundle of that name from the package of the given class. */
    public static ResourceBundle getBundledResource(Class<?> cls, String name) {
        return ResourceBundle.getBundle(cls.getPackage().getName() + "." + name, java.util.Locale.ROOT,
            cls.getClassLoader());
    }
}
