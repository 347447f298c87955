package com.obsatro.navui.sigapikit;

/**
 * Stand-in for a NavApp listener: TextRepeater's result.
 */
public interface RepeatListener {
    /**
     * @param result the repeated text
     */
    void onRepeated(String result);
}
