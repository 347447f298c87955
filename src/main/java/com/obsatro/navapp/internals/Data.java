package com.obsatro.navapp.internals;

/**
 * What the data interfaces of the NavApp's API extend. A data object crosses Binder as the values of its getters.
 */
public interface Data {
}
