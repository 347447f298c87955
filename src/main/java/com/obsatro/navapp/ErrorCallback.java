package com.obsatro.navapp;

import com.obsatro.navapp.internals.NavAppErrorImpl;

/**
 * The client app's callback for errors that end its link to the NavApp. Called on the main thread.
 */
public interface ErrorCallback {
    /**
     * @param error what went wrong; its cause, where there is one, is what the NavApp or the system reported
     */
    void onError(NavAppErrorImpl error);
}
