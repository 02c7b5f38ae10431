/*
 * Immutable outcome of one fuzzing run: the verdict State, the payload that exposed a slow match,
 * and a size figure that toString reports for the probably-safe verdict.
 */
package com.huawei.us.common.regexfuzzer.core;

/**
 * 探测结果
 **/
public class Result {
    private final State state;
    private final String payload;
    //已测试的负载的最大长度
    private final int maxPayloadSize;

    public Result(State state, int maxPayloadSize, String payload) {
        this.state = state;
        this.maxPayloadSize = maxPayloadSize;
        this.payload = payload;
    }

    public State state() {
        return state;
    }

    public String payload() {
        return payload;
    }

    public int maxPayloadSize() {
        return maxPayloadSize;
    }

    @Override
    public String toString() {
        // Each State gets its own message; only VULNERABLE shows the payload, only
        // PROBABLY_NOT_VULNERABLE shows maxPayloadSize, and DONT_KNOW falls through to the final
        // branch.
        if (state.equals(State.VULNERABLE)) {
            return "This regex is vulnerable." + System.lineSeparator() + "Poc is: " + payload;
        }
        if (state.equals(State.NOT_VULNERABLE)) {
            return "This regex is not vulnerable.";
        }
        if (state.equals(State.TIME_OUT)) {
            return "This regex is probably not vulnerable, when tested time < 1 minute.";
        }
        if (state.equals(State.PROBABLY_NOT_VULNERABLE)) {
            return "This regex is probably not vulnerable, when tested payload sizes < "
                    + maxPayloadSize;
        } else {
            return "Cannot tell wether this regex is vulnerable or not.";
        }
    }

}
