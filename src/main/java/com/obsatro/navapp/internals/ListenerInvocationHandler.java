/*
 * Implements a client's listener inside the NavApp. Every method call on the proxy, whatever the
 * method, is encoded with ReflectionUtils.encodeCall under the id of the request that brought the
 * listener and under the listener interface's name, then passed to the ProxyCallbackListener. On
 * the client, ClientInvocationHandler uses that id to find the real listener.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Stands in for a client's listener on the NavApp's side: each call becomes a reply for the request that carried the
 * listener.
 */
public class ListenerInvocationHandler implements InvocationHandler {

    private final int mRequestId;
    private final ProxyCallbackListener mProxyCallbackListener;
    private final Class<?> mListenerClass;

    /**
     * @param requestId the request that carried the listener
     * @param proxyCallbackListener where the replies go
     * @param listenerClass the listener interface
     */
    public ListenerInvocationHandler(int requestId, ProxyCallbackListener proxyCallbackListener,
            Class<?> listenerClass) {
        mRequestId = requestId;
        mProxyCallbackListener = proxyCallbackListener;
        mListenerClass = listenerClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        mProxyCallbackListener.reply(new ApiMessage(ReflectionUtils.encodeCall(mRequestId, mListenerClass, method, args)));
        // Always null: a listener call can't return a value to the NavApp.
        return null;
    }
}
