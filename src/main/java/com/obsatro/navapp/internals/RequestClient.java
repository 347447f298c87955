package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

/**
 * Sends requests to the NavApp and hands its replies to one registered callback.
 */
public interface RequestClient {

    /**
     * Sends a request to the NavApp.
     *
     * @param request the request message
     */
    void serviceRequest(ApiMessage request);

    /**
     * Registers the one callback that receives the replies.
     *
     * @param clientRequestCallback the callback
     */
    void registerClientRequestCallback(ClientRequestCallback clientRequestCallback);

    /**
     * Receives the replies of a RequestClient, on the main thread.
     */
    interface ClientRequestCallback {
        /**
         * @param reply a reply from the NavApp
         */
        void onReply(ApiMessage reply);

        /**
         * The client has failed and closes: no more replies come.
         */
        void onError();
    }
}
