/*
 * Turns on log4j's reload-on-change when the system property log4j.configuration.watch is true.
 * watchLog4jConfiguration finds the config through getLog4jConfigUrl, checks that its path is a
 * file on disk, and passes it to the XML or properties configurator depending on the extension. A
 * static flag lets only the first call do any work.
 */
package com.huawei.hbase.dynalogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic log level configurator for log4j
 */
@InterfaceAudience.LimitedPrivate("Tools")
public final class DynaLog4jWatcher {

  public static final Logger LOG = LoggerFactory.getLogger(DynaLog4jWatcher.class);
  /**
   * Set on the first call even when watching is off or fails, so every later call returns at once.
   */
  private static boolean resetConfiguration = false;

  /**
   * Constructor
   */
  private DynaLog4jWatcher() {
  }

  /**
   * Watch the log4j configuration file and configure the log4j accordingly
   */
  public static void watchLog4jConfiguration() {
    // Watch logger configuration changes
    if (resetConfiguration) {
      return;
    }
    resetConfiguration = true;
    String value = System.getProperty("log4j.configuration.watch");
    // An unset property parses as false, so watching happens only on request.
    if (Boolean.parseBoolean(value)) {
      String log4jConfig = System.getProperty("log4j.configuration");
      URL log4jUrl = getLog4jConfigUrl(log4jConfig);
      if (log4jUrl == null) {
        LOG.warn("WARN: log4j configuration file not found to watch");
        return;
      }
      int watchInterval =
          Integer.parseInt(System.getProperty("log4j.configuration.watch.interval", "60000"));
      String log4jConfigPath = log4jUrl.getPath();
      // A config found inside a jar has a URL path that is not a file on disk, so it is not
      // watched.
      if (!new File(log4jConfigPath).exists()) {
        LOG.warn("WARN: Not watching for log4j config changes as " + log4jConfigPath
            + " does not exist as external file");
        return;
      }
      if (log4jConfigPath.endsWith(".xml")) {
        DOMConfigurator.configureAndWatch(log4jUrl.getPath(), watchInterval);
      } else {
        PropertyConfigurator.configureAndWatch(log4jUrl.getPath(), watchInterval);
      }
    }
  }

  /**
   * Lookup order: the property as a URL; if it is not a valid URL, as a classpath resource name;
   * if the property is unset or empty, log4j.xml and then log4j.properties on the classpath.
   * Returns null when nothing is found or there is no class loader.
   */
  private static URL getLog4jConfigUrl(String log4jConfiguration) {
    URL log4jUrl = null;
    ClassLoader classLoader =
        DynaLog4jWatcher.class.getClassLoader();
    if (classLoader == null) {
      return null;
    }
    if (null != log4jConfiguration && !log4jConfiguration.isEmpty()) {
      try {
        return new URL(log4jConfiguration);
      } catch (MalformedURLException e) {
        LOG.warn("Load value is not Configured", e);
        return classLoader.getResource(log4jConfiguration);
      }
    }

    String[] configs = {"log4j.xml", "log4j.properties"};
    for (String config : configs) {
      log4jUrl =
          classLoader.getResource(config);
      if (null != log4jUrl) {
        return log4jUrl;
      }
    }
    return log4jUrl;
  }
}
