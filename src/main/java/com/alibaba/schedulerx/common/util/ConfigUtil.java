package com.alibaba.schedulerx.common.util;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.SystemConfiguration;

/**
 * Holds the worker's one shared configuration, seeded from the JVM's system properties when this
 * class loads.
 */
public class ConfigUtil {
    private static final BaseConfiguration WORKER_CONFIG = new BaseConfiguration();

    static {
        // Must come before copy: with delimiter parsing on, a comma in a property value would
        // split it into a list.
        WORKER_CONFIG.setDelimiterParsingDisabled(true);
        // Copies the values, so properties set after this class loads are not seen.
        WORKER_CONFIG.copy(new SystemConfiguration());
    }

    public static Configuration getWorkerConfig() {
        return WORKER_CONFIG;
    }
}
