/*
 * Builds the list of TLS cipher suite names for HTTPS: a fixed built-in list, extended with
 * comma-separated names read from the configuration key hbase.http.include.ciphers.ext. Each call
 * to getMsMutableArray starts from a fresh copy of the built-in list, so extras added in one call
 * never carry into the next call or change the field.
 */
package com.huawei.hadoop.hbase.security;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * https的端口支持协议
 */
@InterfaceAudience.Private
public class HBaseCipherSuiteConstants {
  /**
   * The value is split on commas and each piece is appended as written, with no trimming and no
   * duplicate check, so "A, B" adds "A" and " B".
   */
  public static final String HBASE_HTTP_INCLUDE_CIPHERS_EXT = "hbase.http.include.ciphers.ext";
    /**
     * Built-in cipher suite names; each call copies them before adding the extra ones.
     */
    private final ArrayList<String> builtInCipherSuites = new ArrayList<>(Arrays.asList(
    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
    "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
    "TLS_PSK_WITH_AES_128_GCM_SHA256",
    "TLS_PSK_WITH_AES_256_GCM_SHA384",
    "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256",
    "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384",
    "TLS_PSK_WITH_AES_256_CCM_8",
    "TLS_DHE_PSK_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_PSK_WITH_AES_128_CCM_8",
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_DHE_PSK_WITH_AES_256_CCM",
    "TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_PSK_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_PSK_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_PSK_WITH_AES_128_CCM_SHA256",
    "TLS_DHE_RSA_WITH_AES_128_CCM",
    "TLS_DHE_RSA_WITH_AES_256_CCM",
    "TLS_DHE_RSA_WITH_AES_128_CCM_8",
    "TLS_DHE_RSA_WITH_AES_256_CCM_8",
    "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_PSK_WITH_AES_128_CCM",
    "TLS_PSK_WITH_AES_256_CCM",
    "TLS_DHE_PSK_WITH_AES_128_CCM",
    "TLS_PSK_DHE_WITH_AES_128_CCM_8",
    "TLS_PSK_DHE_WITH_AES_256_CCM_8",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CCM",
    "TLS_ECDHE_ECDSA_WITH_AES_256_CCM",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8",
    "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8",
    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256"
    ));

    public String[] getMsMutableArray(Configuration conf) {
        ArrayList<String> suites = new ArrayList<>(builtInCipherSuites);
        // A null conf or an unset key returns just the built-in suites; otherwise the extras
        // follow them in their configured order.
        if (null != conf) {
            String includeCiphers = conf.get(HBASE_HTTP_INCLUDE_CIPHERS_EXT);
            if (null != includeCiphers) {
                // An empty value still splits into one empty string, which gets appended like any
                // other name.
                String[] ciphers = includeCiphers.split(",");
                for (String cipher : ciphers) {
                    suites.add(cipher);
                }
            }
        }

        // toArray fills this array because it is already the right size, so the result length is
        // the built-in count plus the number of split pieces.
        String[] ciphersArray = new String[suites.size()];
        return suites.toArray(ciphersArray);
    }
}
