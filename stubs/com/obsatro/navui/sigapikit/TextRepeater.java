package com.obsatro.navui.sigapikit;

/**
 * Stand-in for a NavApp interface: a small one that the client calls with a listener.
 */
public interface TextRepeater {
    /**
     * Calls the listener back with the text repeated the given number of times.
     */
    void repeat(String text, int times, RepeatListener listener);
}
