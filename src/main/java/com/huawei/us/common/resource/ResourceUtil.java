/*
 * Builds one flat key/value map of configuration and returns it; failures are logged, never
 * thrown, so callers may get an empty or partial map. If Spring is on the classpath, its scan over
 * all classpath roots fills the map first. Otherwise the first of two bundled properties files
 * that yields entries is used. Any external file named by the key "us.external.config.path" is
 * then laid over the result.
 */
package com.huawei.us.common.resource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;

/**
 *  get us config
 *  1.read from /us.config.properties or /conf/us.config.properties
 *  2.override by external config : if the value of  "us.external.config.path" is no empty
 */
public abstract class ResourceUtil {
    private static final Logger logger = Logger.getLogger(ResourceUtil.class.getName());

    static Map<String, String> getPropertiesAsMap() {
        Map<String, String> map = new HashMap<>();
        try{
            //try resolve 1+N by spring
            if(null != Class.forName("org.springframework.core.io.support.PathMatchingResourcePatternResolver")){
                map = SpringResourceUtil.getPropertiesAsMap();
            }
        }catch (Throwable e){
            // A missing Spring is expected, so it is logged only at CONFIG level and the bundled
            // files are tried instead.
            logger.log(Level.CONFIG,"if you want to use 1+n ability, please import spring-core",e);
        }
        // The root file is tried before the conf one; because readResources skips when the map
        // already has entries, the conf file is read only if Spring and the root file gave
        // nothing.
        readResources(map,"/us.config.properties");
        readResources(map,"/conf/us.config.properties");

        //according to the value of 'us.external.config.path', reload config from outer
        String extConfigPath = map.get("us.external.config.path");
        // With a single argument this is true only for a non-null, non-empty path.
        if(StringUtils.isNoneEmpty(extConfigPath)){
            reloadFromExternalConfig(extConfigPath,map);
        }

        return map;
    }

    private static void readResources(Map<String, String> map, String propertiesName) {
        if (map.size() == 0) {
            try (InputStream inStream = ResourceUtil.class.getResourceAsStream(propertiesName)) {
                if (inStream != null) {
                    Properties props = new Properties();
                    props.load(inStream);
                    //convert
                    loadToMap(props,map);
                    props.clear();
                }
            } catch (Throwable e) {
                logger.log(Level.WARNING,"load file us.config.properties occurred an error!",e);
            }
        }
    }

    private static void loadToMap(Properties properties,Map<String, String> result){
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String name = String.valueOf(propertyNames.nextElement());
            String value = properties.getProperty(name);
            result.put(name, value);
        }
    }

    /**
     * Values from the external file replace same-named keys already in the map. If the file is
     * missing or unreadable, a warning is logged and the map is left as it was.
     */
    private static void reloadFromExternalConfig(String extConfigPath, Map<String, String> result) {
        try (InputStream inStream = new FileInputStream(extConfigPath)) {
            Properties props = new Properties();
            props.load(inStream);
            //convert
            loadToMap(props,result);
            props.clear();
        } catch (IOException e) {
            logger.log(Level.WARNING,"load config file " + extConfigPath + " occurred an error!",e);
        }
    }
}
