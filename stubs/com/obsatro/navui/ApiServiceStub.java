package com.obsatro.navui;

import com.obsatro.navapp.internals.ProxyCallbackListener;
import com.obsatro.navapp.internals.ReflectionInvoker;
import com.obsatro.navapp.internals.ReflectionUtils;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiServiceCallback;
import com.obsatro.navui.api.IApiSession;
import com.obsatro.navui.api.NavAppErrorCode;
import com.obsatro.navui.api.NavAppInternalException;

import android.os.RemoteException;

/**
 * Stand-in for the NavApp's IApiService binder (the NavApp itself is not part of this SDK). Each session passes its
 * requests to ReflectionInvoker.invokeRequest with a NavAppClientImpl, and sends the listener replies and the errors
 * to the callback added to it.
 */
public class ApiServiceStub extends IApiService.Stub {

    private volatile Session mLastSession;

    @Override
    public IApiSession getSession() {
        mLastSession = new Session();
        return mLastSession;
    }

    /**
     * @return the session that getSession() gave last
     */
    public Session getLastSession() {
        return mLastSession;
    }

    /**
     * One client's session.
     */
    public static class Session extends IApiSession.Stub {

        private final NavAppClientImpl mNavAppClientImpl = new NavAppClientImpl();
        private volatile IApiServiceCallback mCallback;

        private final ProxyCallbackListener mProxyCallbackListener = new ProxyCallbackListener() {
            @Override
            public void reply(ApiMessage reply) {
                IApiServiceCallback callback = mCallback;
                if (callback != null) {
                    try {
                        callback.reply(reply);
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };

        @Override
        public void request(ApiMessage request) throws RemoteException {
            int requestId = ReflectionUtils.getRequestId(request.getObject());
            IApiServiceCallback callback = mCallback;
            if (callback == null) {
                return;
            }
            try {
                ReflectionInvoker.invokeRequest(mNavAppClientImpl, request.getObject(), mProxyCallbackListener);
            } catch (NavAppInternalException e) {
                callback.onError(requestId, NavAppErrorCode.INTERNAL_ERROR.getCode());
            } catch (Exception e) {
                callback.onException(requestId, new ApiException(e));
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }

        @Override
        public void addCallback(IApiServiceCallback callback) {
            mCallback = callback;
        }

        @Override
        public void close() {
            mCallback = null;
        }

        /**
         * @return the callback added, or null once closed
         */
        public IApiServiceCallback getCallback() {
            return mCallback;
        }
    }
}
