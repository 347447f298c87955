/*
 * Turns each call on a client-side proxy into a JSON request for the NavApp, and routes the
 * NavApp's replies back to the listener passed in that call. invoke numbers the call, stores any
 * non-null listener argument under that number, encodes the call with ReflectionUtils.encodeCall
 * and sends it through the RequestClient. onReply reads the requestId from a reply and hands the
 * reply to the stored listener through ReflectionInvoker. The constructor registers this handler
 * as the client's one callback, and onError drops every stored listener.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The InvocationHandler of a client app's proxies of NavApp interfaces. Each call goes to the NavApp as a request
 * with a new requestId, and its listener argument is kept under that id until the replies come back.
 * <p>
 * It is the one ClientRequestCallback of its RequestClient.
 * </p>
 */
public class ClientInvocationHandler implements InvocationHandler, RequestClient.ClientRequestCallback {
    private static final String TAG = "ClientInvocationHandler";

    private final RequestClient mRequestClient;
    /**
     * Starts at 0, so the first request gets id 1; incrementAndGet keeps ids distinct when several
     * threads call proxies at once.
     */
    private final AtomicInteger mLastRequestId = new AtomicInteger();
    /**
     * A concurrent map, because invoke runs on the caller's thread while replies arrive on the
     * main thread. Only onError removes entries, so a listener receives every reply that carries
     * its id until then.
     */
    private final Map<Integer, Object> mListeners = new ConcurrentHashMap<Integer, Object>();

    /**
     * Registers the new handler as the client's ClientRequestCallback.
     *
     * @param requestClient the link to the NavApp
     */
    public ClientInvocationHandler(RequestClient requestClient) {
        mRequestClient = requestClient;
        requestClient.registerClientRequestCallback(this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        int requestId = mLastRequestId.incrementAndGet();
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // A parameter counts as a listener when its declared type name ends in "Listener".
            // With two listener arguments, the later one replaces the earlier under the same id.
            if (ReflectionUtils.isListener(types[i].getName()) && args[i] != null) {
                mListeners.put(requestId, args[i]);
            }
        }
        mRequestClient.serviceRequest(
                new ApiMessage(ReflectionUtils.encodeCall(requestId, method.getDeclaringClass(), method, args)));
        // Always returns null: results reach the client only through listener replies.
        return null;
    }

    /**
     * Calls the listener kept under the reply's requestId.
     */
    @Override
    public void onReply(ApiMessage reply) {
        JSONObject json = reply.getObject();
        int requestId = ReflectionUtils.getRequestId(json);
        Object listener = mListeners.get(requestId);
        // A reply whose id has no stored listener is logged and dropped. That happens when no
        // listener was passed or onError has cleared the map.
        if (listener == null) {
            if (Log.W) {
                Log.w(TAG, "onReply no listener for requestId[" + requestId + "]");
            }
            return;
        }
        try {
            ReflectionInvoker.invokeReply(json, listener);
        } catch (Throwable t) {
            throw new NavAppInternalException("Failed to deliver reply for requestId[" + requestId + "]", t);
        }
    }

    /**
     * The client has closed: no more replies come, so the listeners are dropped.
     */
    @Override
    public void onError() {
        mListeners.clear();
    }
}
