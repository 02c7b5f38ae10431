package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.Quotas;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.cli.AclParser;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.data.ACL;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.data.Id;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server.auth.AuthenticationProvider;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server.auth.ProviderRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemReservedPathHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemReservedPathHelper.class);

    /**
     * A client that is not the super user changes a system reserved path; clients see NOAUTH.
     */
    public static class SystemReservedPathException extends KeeperException.NoAuthException {
        public SystemReservedPathException(String path) {
            // The path is logged where the check fails.
        }
    }
    
    /**
     * Checks whether the node is a reserved system node
     * @param path node path
     * @param sessionId sessionId
     * @throws SystemReservedPathException if the path is system reserved
     */
    public static void checkSystemReservedPath(String path, long sessionId) 
       throws SystemReservedPathException {
        // The trailing slash keeps "/zookeeperx" from matching while "/zookeeper/..." and
        // "/zookeeper" itself do.
        if (path.equals(Quotas.procZookeeper) || path.startsWith(Quotas.procZookeeper + "/")) {
            LOGGER.debug("Invalid path {} with connectionid 0x{}, reason: {}", 
            		path, Long.toHexString(sessionId), "path is system reserved path");
            throw new SystemReservedPathException(path);
        }
    }
    
    /**
     * Whether the client identify is super user
     * @param ids client identity
     * @throws KeeperException.NoAuthException if no id is a super user
     */
    public static void checkSuperuser(List<Id> ids) throws KeeperException.NoAuthException {
        // With ACL checking skipped, every caller passes.
        if (PrepRequestProcessor.skipACL) {
            return;
        }
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Client credentials: {}", ids);
        }
        
        String superUser = System.getProperty("zookeeper.superUser");
        for (Id authId : ids) {
            // Any id of the "super" scheme passes, whatever its id value.
            if (authId.getScheme().equals("super")) {
                return;
            }
            
            // zookeeper.superUser names a SASL login; an id of another scheme with the same value
            // does not pass. If the property is unset, superUser is null and equals never matches,
            // so only the "super" scheme passes.
            if (authId.getScheme().equals("sasl") && authId.getId().equals(superUser)) {
                return;
            }
        }
        throw new KeeperException.NoAuthException();
    }
    
    public static void checkSystemReservedPaths(List<String> paths, Request request) throws SystemReservedPathException {
    	for (String path : paths) {
    		SystemReservedPathHelper.checkSystemReservedPath(path, 
                        request.sessionId);
    	}
    }
    
    static final String ROOT_NODE_PERMISSION = "zookeeper.root.node.permission";

    /**
     * Converts the configured root node permission into an ACL id of the cache.
     * @param aclCache the cache to register the ACL in
     * @return the ACL id
     */
    public static Long getRootNodeACL(ReferenceCountedACLCache aclCache) {
        // The exact default string returns -1 with no parsing. An equivalent ACL written in
        // another form, or with spaces, is parsed and cached instead.
        String aclString = System.getProperty(ROOT_NODE_PERMISSION, "world:anyone:cdrwa");
        List<ACL> acl;
        if (aclString.equals("world:anyone:cdrwa")) {
            return -1L;
        } else {
            aclString = aclString.trim();

            acl = new ArrayList<>();
            String[] acls = aclString.split("\\s*,\\s*");

            for (String a : acls) {
                // For an entry like "digest:u:p:rw" the id is everything between the first and
                // last colon, here "u:p", so ids may contain colons.
                int firstColon = a.indexOf(':');
                int lastColon = a.lastIndexOf(':');
                if (firstColon == -1 || lastColon == -1 || firstColon == lastColon) {
                    LOGGER.warn(a + " does not have the form scheme:id:perm");
                    continue;
                }

                String scheme = a.substring(0, firstColon);
                if ("".equals(scheme)) {
                    LOGGER.warn(a + " does not have valid scheme");
                    continue;
                }

                String id = a.substring(firstColon + 1, lastColon);
                if ("".equals(id)) {
                    LOGGER.warn(a + " does not have valid id");
                    continue;
                }

                int perms = AclParser.parse(a).get(0).getPerms();
                // An invalid entry is logged and skipped; only an empty final list fails startup.
                if (perms == 0) {
                    LOGGER.warn(a + " does not have valid permissions");
                    continue;
                }

                ACL newAcl = new ACL();
                newAcl.setId(new Id(scheme, id));
                newAcl.setPerms(perms);

                acl.add(newAcl);
            }

            List<ACL> rootAcl = validateRootNodeACL("/", acl);
            if (rootAcl.size() == 0) {
                LOGGER.error("Invalid configuration of root node ACL");
                // Failing here means an unusable root ACL stops the server from starting instead
                // of leaving the root without access.
                throw new IllegalArgumentException("Invalid configuration of root node ACL");
            }
            return aclCache.convertAcls(rootAcl);
        }
    }

    private static List<ACL> validateRootNodeACL(String path, List<ACL> acls) {
        List<ACL> uniqueAcls = new ArrayList<>(new LinkedHashSet<>(acls));
        LinkedList<ACL> rv = new LinkedList<ACL>();
        if (uniqueAcls.size() == 0) {
            return rv;
        }
        for (ACL a : uniqueAcls) {
            LOGGER.debug("Processing ACL of root node: " + a);
            Id id = a.getId();
            if (id.getScheme().equals("world") && id.getId().equals("anyone")) {
                // wide open
            } else {
                // not a user name, check to see if it is a valid scheme
                AuthenticationProvider ap = ProviderRegistry.getProvider(id.getScheme());
                // Entries with an unknown scheme or an id their provider rejects are dropped, not
                // reported as errors.
                if (ap == null || !ap.isValid(id.getId())) {
                    LOGGER.warn("Missing AuthenticationProvider for " + id.getScheme());
                    continue;
                }
            }
            rv.add(a);
        }
        return rv;
    }
}
