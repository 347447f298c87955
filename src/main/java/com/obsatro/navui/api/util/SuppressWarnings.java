package com.obsatro.navui.api.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tells static analysis which of its warnings to leave out for the annotated code.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressWarnings {
    /** The names of the warnings left out. */
    String[] value();
}
