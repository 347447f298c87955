/*
 * An unchecked exception for encoding and decoding failures. ReflectionUtils, ApiMessage and
 * ClientInvocationHandler wrap JSON, reflection and delivery errors in it, so callers catch one
 * type.
 */
package com.obsatro.navui.api;

/**
 * Thrown when a message can't be made into a call, or a call into a message.
 */
public class NavAppInternalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public NavAppInternalException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause why
     */
    public NavAppInternalException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause why
     */
    public NavAppInternalException(Throwable cause) {
        super(cause);
    }
}
