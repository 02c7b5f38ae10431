/*
 * Declares how a key store and a trust store are each loaded, either call failing with an I/O or
 * security exception.
 */
package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

interface KeyStoreLoader {
    KeyStore loadKeyStore() throws IOException, GeneralSecurityException;

    KeyStore loadTrustStore() throws IOException, GeneralSecurityException;
}
