/*
 * A string-to-anonymized-string strategy with a registry of built-in implementations keyed by the
 * four name constants. Callers look up an implementation in INSTANCES by name and call
 * anonymizationExec on it.
 */
package com.huawei.us.common.sensitive;

import com.huawei.us.common.sensitive.impl.AnonymizationForEmail;
import com.huawei.us.common.sensitive.impl.AnonymizationForIdCard;
import com.huawei.us.common.sensitive.impl.AnonymizationForName;
import com.huawei.us.common.sensitive.impl.AnonymizationForPhone;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface Anonymization {


    String PHONE = "phone";
    String NAME = "name";
    String ID_CARD = "idCard";
    String EMAIL = "email";

    String anonymizationExec(String value);

    /**
     * Shared registry of implementations, safe for concurrent registration and lookup; holds the
     * four implementations under the names above.
     */
    Map<String, Anonymization> INSTANCES = new ConcurrentHashMap<String, Anonymization>() {
        {
            // Double-brace initialisation makes an anonymous ConcurrentHashMap subclass, filled
            // once when the interface is initialised.
            put(PHONE, new AnonymizationForPhone());
            put(NAME, new AnonymizationForName());
            put(ID_CARD, new AnonymizationForIdCard());
            put(EMAIL, new AnonymizationForEmail());
        }
    };
}
