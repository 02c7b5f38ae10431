package com.huawei.us.common.sqlinjection.check;

/**
 * {@code CheckState} responsible for check result status.
 */
public enum CheckState {
    /**
     * injected state.
     */
    INJECTED,

    /**
     * not injected state.
     */
    NOT_INJECTED,
    /**
     * timeout state
     */
    TIME_OUT,

    /**
     * sql too long state.
     */
    TOO_LONG_SQL,

    /**
     * error state
     */
    NOT_KNOW;
}
