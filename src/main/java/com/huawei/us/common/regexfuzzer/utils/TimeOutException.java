package com.huawei.us.common.regexfuzzer.utils;

/**
 * exception occurred when matching with regex
 *
 */
public class TimeOutException extends RuntimeException {
  // 用于序列化存储
  private static final long serialVersionUID = 1023009828667029212L;

  public TimeOutException() {
    super();
  }

  /**
   * Unchecked, so it passes out of Matcher calls without being declared.
   */
  public TimeOutException(String msg) {
    super(msg);
  }
}
