package com.huawei.us.common.regexfuzzer.core;

/**
 * Verdicts that Result reports; only VULNERABLE makes isVulnerable return true.
 */
public enum State {
    //有风险
    VULNERABLE,
    //可能没风险
    PROBABLY_NOT_VULNERABLE,
    //无风险
    NOT_VULNERABLE,
    //检测超时
    TIME_OUT,
    //无法确定
    DONT_KNOW
}
