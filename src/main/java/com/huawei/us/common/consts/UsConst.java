package com.huawei.us.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants shared by the security utilities.
 */
public final class UsConst {
    /**
     * Config keys whose comma lists are merged across several us.config files instead of the
     * first value winning.
     */
    public static final Set<String> ONE_PLUS_N_SET = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("us.cluster.ip.segment", "us.real.ip.header")));

    /**
     * Private constructor, so this holder of constants is never instantiated.
     */
    private UsConst() {
    }
}
