package com.obsatro.navui.sigapikit.impl;

import com.obsatro.navui.sigapikit.RepeatListener;
import com.obsatro.navui.sigapikit.TextRepeater;

/**
 * Stand-in for the NavApp's implementation of TextRepeater.
 */
public class TextRepeaterImpl implements TextRepeater {

    @Override
    public void repeat(String text, int times, RepeatListener listener) {
        if (times < 0) {
            throw new IllegalArgumentException("times[" + times + "] is negative");
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < times; i++) {
            result.append(text);
        }
        listener.onRepeated(result.toString());
    }
}
