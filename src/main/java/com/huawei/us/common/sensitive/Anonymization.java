package com.huawei.us.common.sensitive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Masks one kind of sensitive value; the constants name the supported kinds.
 */
public interface Anonymization {


    String PHONE = "phone";
    String NAME = "name";
    String ID_CARD = "idCard";
    String EMAIL = "email";

    String anonymizationExec(String value);

    /**
     * Shared registry of implementations, safe for concurrent registration and lookup.
     */
    Map<String, Anonymization> INSTANCES = new ConcurrentHashMap<>();
}
