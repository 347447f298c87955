/*
 * Maps the integer codes that cross Binder to constants. getErrorCode scans values() and falls
 * back to UNKNOWN, so a code the SDK doesn't know, such as 5, never throws.
 */
package com.obsatro.navui.api;

/**
 * The codes that IApiServiceCallback.onError carries.
 */
public enum NavAppErrorCode {
    /** A code that this SDK doesn't know. */
    UNKNOWN(0),
    /** The NavApp could not invoke the request. */
    INTERNAL_ERROR(1);

    private final int mCode;

    NavAppErrorCode(int code) {
        mCode = code;
    }

    /**
     * @return the code that crosses Binder
     */
    public int getCode() {
        return mCode;
    }

    /**
     * @param code a code that crossed Binder
     * @return its constant, or UNKNOWN
     */
    public static NavAppErrorCode getErrorCode(int code) {
        for (NavAppErrorCode errorCode : values()) {
            if (errorCode.mCode == code) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }
}
