package com.huawei.hadoop.hbase.crypto;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Crypt iface
 */
@InterfaceAudience.Private
public interface Crypt {

  /**
   * Method to decrypt expression
   * @param expressionToDecrypt
   * @return plain text after decryption
   * @throws Exception
   */
  String decrypt(String expressionToDecrypt) throws Exception;
}
