/*
 * Holds the SDK version string as a public compile-time constant.
 */
package com.obsatro.navapp.internals;

public class VersionConfig {

	public static final String SDK_VERSION = "0.15";

}
