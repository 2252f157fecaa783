/*
 * Stand-in for the maker's logging library, which can't be had: the registry of message
 * bundles that LogSupport.log(key, args) formats its messages from.
 */
package com.siemens.dirxcommon.logging;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceManager {
    private static final ResourceManager DEFAULT = new ResourceManager();

    private final List<ResourceBundle> bundles = new CopyOnWriteArrayList<ResourceBundle>();

    public static ResourceManager getDefault() {
        return DEFAULT;
    }

    /**
     * Loads the bundle of that base name through the caller's class loader.
     */
    public void addResource(String name) {
        addResource(name, ResourceManager.class.getClassLoader());
    }

    public void addResource(String name, ClassLoader loader) {
        ResourceBundle bundle = ResourceBundle.getBundle(name, java.util.Locale.ROOT, loader);
        if (!bundles.contains(bundle)) {
            bundles.add(bundle);
        }
    }

    /**
     * @return the message of that key in the first registered bundle holding it, or null
     */
    String getMessage(String key) {
        for (ResourceBundle bundle : bundles) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // not in this bundle
            }
        }
        return null;
    }
}
