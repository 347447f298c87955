/*
 * Exposes the SDK version string, taken from VersionConfig, as a public constant; both classes
 * have private constructors, so neither is ever instantiated.
 */
package com.obsatro.navapp;

import com.obsatro.navapp.internals.VersionConfig;

/**
 * Information about this SDK build.
 */
public final class Build {

    private Build() {
    }

    /**
     * Version information.
     */
    public static final class Version {
        /** The SDK version that the client is compiled against. */
        public static final String SDK_VERSION = VersionConfig.SDK_VERSION;

        private Version() {
        }
    }
}
