/*
 * Holds the process-wide configuration in a concurrent map, filled from ResourceUtil when the
 * class loads. Overrides added through overrideUsConfig live in a second map that is laid over the
 * first after every reload, so they win over file values. A daemon thread repeats the reload every
 * ten minutes until closeMonitor is called. Reloads use putAll, so a key removed from the files
 * keeps its last value, and override-only keys stay even after the overrides are cleared.
 */
package com.huawei.us.common.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get us config
 */
public class SystemConfigUtil {
    private static final Logger logger = LoggerFactory.getLogger(SystemConfigUtil.class);

    private static Map<String, String> usConfigMap = new ConcurrentHashMap<>(); //<propertiesName, propertiesValue>
    private static Map<String, String> usConfigMapExt = new ConcurrentHashMap<>();

    /**
     * Volatile so the monitor thread sees the write made by closeMonitor.
     */
    private static volatile boolean MONITOR_SWITCH = true;

    static {
        usConfigMap.putAll(ResourceUtil.getPropertiesAsMap());
        loadUsConfigMapExt();
        monitor();
    }

    public static String getStringValueByName(String key, String defaultValue) {
        // Reloads lazily when nothing was found at class load, for example if no config file was
        // present then.
        if (usConfigMap.size() == 0) {
            usConfigMap.putAll(ResourceUtil.getPropertiesAsMap());
            loadUsConfigMapExt();
        }
        String value = usConfigMap.get(key);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    private static void monitor() {
        Thread thread = new Thread(() -> {
            while (MONITOR_SWITCH) {
                try {
                    // The loop sleeps first, so the first refresh happens ten minutes after
                    // startup.
                    Thread.sleep(10 * 60 * 1000);
                    logger.debug("refresh us config start...");
                    usConfigMap.putAll(ResourceUtil.getPropertiesAsMap());
                    loadUsConfigMapExt();
                    logger.debug("refresh us config success...");
                    logger.debug(getStringValueByName("us.aop.log.kind", "default"));
                    logger.debug("refresh us config end...");
                } catch (Throwable t) {
                    logger.debug("refresh us config cache failed", t);
                }
            }
        }, "properties-monitor-thread");
        thread.setDaemon(true);
        // Only reached if something escapes the loop's own catch.
        thread.setUncaughtExceptionHandler((t, e) -> logger.error(t.getName() + " : " + e.getMessage()));
        thread.start();
    }

    public static void reloadAllConfig() {
        logger.debug("reloadAllConfig us config start...");
        usConfigMap.putAll(ResourceUtil.getPropertiesAsMap());
        loadUsConfigMapExt();
        logger.debug("reloadAllConfig us config end...");
    }

    public static void closeMonitor() {
        // The thread may be asleep for up to ten minutes before it sees the change.
        MONITOR_SWITCH = false;
    }

    public static void overrideUsConfig(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String mapKey = entry.getKey();
            String mapValue = entry.getValue();
            if (usConfigMap.containsKey(mapKey)) {
                logger.debug("overwrite us config: {}", mapKey);
            } else {
                logger.debug("add new us config: {}", mapKey);
            }
            // Overrides go to the side map first so they survive later file reloads, then
            // loadUsConfigMapExt copies them into the live map.
            usConfigMapExt.put(mapKey, mapValue);
        }
        loadUsConfigMapExt();
    }

    public static void clearUsConfigMapExt() {
        usConfigMapExt.clear();
        reloadAllConfig();
    }

    private static void loadUsConfigMapExt() {
        if (usConfigMapExt.size() > 0) {
            usConfigMap.putAll(usConfigMapExt);
        }
    }
}
