/*
 * Unchecked exception, so it needs no throws clause. Each of the four constructors hands its
 * message and/or cause straight to RuntimeException.
 */
package com.huawei.us.common.exception;

public class NormalizeOutOfLimitException extends RuntimeException {
    private static final long serialVersionUID = 4785210478781224422L;

    public NormalizeOutOfLimitException() {
        super();
    }

    public NormalizeOutOfLimitException(String message) {
        super(message);
    }

    public NormalizeOutOfLimitException(String message, Throwable cause) {
        super(message, cause);
    }

    public NormalizeOutOfLimitException(Throwable cause) {
        super(cause);
    }
}
