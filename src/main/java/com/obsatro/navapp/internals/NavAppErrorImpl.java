/*
 * An unchecked exception that ErrorCallback.onError receives when the link to the NavApp ends. Its
 * constructors only pass the message and cause to RuntimeException.
 */
package com.obsatro.navapp.internals;

/**
 * An error that ends a client's link to the NavApp.
 */
public class NavAppErrorImpl extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public NavAppErrorImpl(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause why
     */
    public NavAppErrorImpl(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause what went wrong
     */
    public NavAppErrorImpl(Throwable cause) {
        super(cause);
    }
}
