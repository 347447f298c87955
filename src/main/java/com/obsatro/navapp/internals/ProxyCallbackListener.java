package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

/**
 * Handed in by the NavApp with each request: it sends the replies of that request's listeners to the client.
 */
public interface ProxyCallbackListener {
    /**
     * @param reply a listener call, as a reply message
     */
    void reply(ApiMessage reply);
}
