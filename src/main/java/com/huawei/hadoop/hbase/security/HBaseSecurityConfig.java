/*
 * Holds configuration key names and defaults for the HTTP server's request thread pool, form
 * content size, enabled SSL protocols and servlet directory-listing and cookie options; the
 * private constructor keeps the class from being instantiated.
 */
package com.huawei.hadoop.hbase.security;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Constants related to Security Configurations
 **/
@InterfaceAudience.Private
public final class HBaseSecurityConfig {

  public static final String HADOOP_HTTP_REQUEST_MAX_THREADPOOL_SIZE_KEY =
      "hadoop.http.request.max.threadpool.size";
  public static final int HADOOP_HTTP_REQUEST_MAX_THREADPOOL_SIZE_DEFAULT = 100;

  public static final String HADOOP_HTTP_MAX_FORMCONTENT_SIZE_KEY =
      "hadoop.http.max.formcontent.size";
  public static final int HADOOP_HTTP_MAX_FORMCONTENT_SIZE_DEFAULT = 200000;


  public static final String SSL_ENABLED_PROTOCOLS = "hadoop.ssl.enabled.protocols";
  /**
   * Default for SSL_ENABLED_PROTOCOLS, in the same comma-separated form.
   */
  public static final String DEFAULT_SSL_ENABLED_PROTOCOLS = "SSLv2Hello,TLSv1.2";
  public static final String HBASE_HTTP_SERVLET_DEFAULT_DIRALLOWED =
      "hbase.http.servlet.default.dirAllowed";
  public static final String HBASE_HTTP_SERVLET_COOKIE_SAMESITE =
      "hbase.http.servlet.cookie.samesite";

  public static final String DEFAULT_HBASE_HTTP_SERVLET_DEFAULT_DIRALLOWED = "false";

  private HBaseSecurityConfig() {
  }
}
