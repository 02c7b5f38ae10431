/*
 * Pairs a byte-array key with its ValueInfo; both fields are package-visible and mutable.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
class Item {
    byte[] key;
    ValueInfo info;

    Item(byte[] key, ValueInfo info) {
        this.key = key;
        this.info = info;
    }
}
