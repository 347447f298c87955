package com.obsatro.navui.api;

import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;

/**
 * How the NavApp answers a session: replies to listeners, and the errors that end the session.
 */
interface IApiServiceCallback {
    void reply(in ApiMessage reply);

    void onError(int requestId, int errorCode);

    void onException(int requestId, in ApiException e);
}
