/*
 * Scans every classpath root for us.config*.properties at the root and under conf/ using Spring's
 * pattern resolver, and merges them into one map. The resolver and both resource arrays are cached
 * in static fields on first use, so later calls re-read the same files' content but never find new
 * ones. Keys listed in UsConst.ONE_PLUS_N_SET collect a comma-joined set of values across files.
 * Other keys keep the first value seen, unless a later file's path matches the override rule in
 * loadToMap.
 */
package com.huawei.us.common.resource;

import com.huawei.us.common.consts.UsConst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

abstract class SpringResourceUtil {

    private final static Logger logger = Logger.getLogger(SpringResourceUtil.class.getName());

    private static PathMatchingResourcePatternResolver pmr;
    private static Resource[] resourcesRoot;
    private static Resource[] resourcesSub;

    static Map<String, String> getPropertiesAsMap() throws IOException {
        Map<String, String> map = new HashMap<>();
        if (pmr == null){
            //get us.config.properties from resource directory
            pmr = new PathMatchingResourcePatternResolver();
        }
        if (resourcesRoot == null) {
            // The wildcard also matches suffixed names such as us.config-x.properties, and
            // classpath*: returns matches from every jar and directory.
            resourcesRoot = pmr.getResources("classpath*:us.config*.properties");
        }
        if (resourcesSub == null) {
            resourcesSub = pmr.getResources("classpath*:conf/us.config*.properties");
        }

        // Root files are read before conf files, so for ordinary keys a root value wins.
        readResources(map, resourcesRoot);
        readResources(map, resourcesSub);

        return map;
    }

    private static void readResources(Map<String, String> map, Resource[] resources) {
        for (Resource resource : resources) {
            logger.log(Level.CONFIG,"load us config: " + resource.getFilename());
            try (InputStream inStream = resource.getInputStream()) {
                Properties props = new Properties();
                props.load(inStream);
                // If loadToMap throws, the catch below skips the rest of this file, but keys
                // already put stay in the map.
                loadToMap(props, map, resource);
                props.clear();
            } catch (Exception e) {
                logger.log(Level.WARNING,"load resource " + resource.getFilename() + " occurred an error!",e);
            }
        }
    }

    private static void loadToMap(Properties properties, Map<String, String> result, Resource resource) throws IOException {
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String name = String.valueOf(propertyNames.nextElement());
            String value = properties.getProperty(name);

            // Merge example: existing "a,b" plus new "b,,c" gives "a,b,b,,c", which becomes the
            // set {a,b,c} once the blank is dropped. The set is joined in HashSet order, not file
            // order.
            if (result.containsKey(name) && UsConst.ONE_PLUS_N_SET.contains(name)) {
                value = result.get(name) + "," + value;
                String[] val = value.split(",");
                // If both sides are empty, the value is ",", which splits to zero elements; the
                // map then keeps its earlier value.
                if (val.length > 0) {
                    List<String> list = Arrays.asList(val);
                    Set<String> set = new HashSet<>(list);
                    set.remove("");
                    value = StringUtils.join(set, ",");
                    result.put(name, value);
                }
                // getURL can throw IOException here, which leaves loadToMap and ends this file's
                // loading in readResources.
                logger.log(Level.CONFIG,name + " is merged by " + resource.getURL().getPath());
            } else if (result.containsKey(name) && !UsConst.ONE_PLUS_N_SET.contains(name)) {
                logger.log(Level.CONFIG,"Multiple configuration items were found, but this item do not support 1+n and only take the first value.Name is "+name);
                try {
                    // A later plain key replaces the earlier one only when this resource's path
                    // contains ".cars" followed by the platform separator and does not contain
                    // "us-common".
                    if (resource.getURL().getPath().contains(".cars"+File.separator) && !resource.getURL().getPath().contains("us-common")) {
                        result.put(name, value);
                        logger.log(Level.CONFIG,name + " is override by " + resource.getURL().getPath());
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING,"getURL error!",e);
                }
            } else {
                result.put(name, value);
            }
        }
    }
}
