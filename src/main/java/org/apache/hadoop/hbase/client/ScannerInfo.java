/*
 * Mutable holder pairing a scanner id with a flag saying whether a cold scan is required; both are
 * set at construction and can be replaced later through the setters.
 */
package org.apache.hadoop.hbase.client;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class ScannerInfo {
  public ScannerInfo(Long coldScannerId, boolean isColdScanRequired) {
    this.coldScannerId = coldScannerId;
    this.coldScanRequired = isColdScanRequired;
  }

  /**
   * Boxed Long, so it may be null; callers unboxing it to long must check for null first.
   */
  private Long coldScannerId;
  private boolean coldScanRequired;

  public Long getColdScannerId() {
    return coldScannerId;
  }

  public void setColdScannerId(Long coldScannerId) {
    this.coldScannerId = coldScannerId;
  }

  public boolean isColdScanRequired() {
    return coldScanRequired;
  }

  public void setColdScanRequired(boolean coldScanRequired) {
    this.coldScanRequired = coldScanRequired;
  }

}
