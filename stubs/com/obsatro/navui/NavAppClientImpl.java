package com.obsatro.navui;

import com.obsatro.navui.sigapikit.TextRepeater;
import com.obsatro.navui.sigapikit.impl.TextRepeaterImpl;

/**
 * Stand-in for the NavApp's NavAppClientImpl: one getter for each NavApp interface that it serves.
 */
public class NavAppClientImpl {

    private final TextRepeater mTextRepeater = new TextRepeaterImpl();

    /**
     * @return the NavApp's TextRepeater
     */
    public TextRepeater getTextRepeater() {
        return mTextRepeater;
    }
}
