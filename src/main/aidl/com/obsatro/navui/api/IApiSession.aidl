package com.obsatro.navui.api;

import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiServiceCallback;

/**
 * One client's session with the NavApp: requests go in, replies and errors come back through the callback.
 */
interface IApiSession {
    void request(in ApiMessage request);

    void addCallback(IApiServiceCallback callback);

    void close();
}
