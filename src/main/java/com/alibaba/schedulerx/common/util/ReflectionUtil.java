/*
 * Creates objects of a named class through its no-argument constructor, either fresh each time or
 * cached once per class name and class loader.
 */
package com.alibaba.schedulerx.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionUtil {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();

    /**
     * One instance per class name and class loader, created on first use and kept.
     */
    public static Object getInstanceByClassName(String className, ClassLoader classLoader) throws Exception {
        // The loader's identity hash keys the cache, so the same class name loaded through two
        // different loaders gets two separate instances.
        String key = className + "@" + System.identityHashCode(classLoader);
        Object instance = INSTANCES.get(key);
        if (instance == null) {
            instance = newInstanceWithoutCache(Class.forName(className, true, classLoader));
            INSTANCES.put(key, instance);
        }
        return instance;
    }

    public static Object newInstanceWithoutCache(Class<?> clazz) throws Exception {
        // The class needs a no-argument constructor the caller can reach; otherwise reflection
        // throws.
        return clazz.getDeclaredConstructor().newInstance();
    }
}
