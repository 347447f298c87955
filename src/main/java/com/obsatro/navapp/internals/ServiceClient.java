/*
 * Binds to a remote NavApp service through an Intent supplied by a subclass, opens an API session
 * once connected, and relays JSON request messages to it while passing replies back. Requests are
 * queued on one background thread, where each waits up to ten seconds for the connection before
 * calling the session; replies and errors are posted to the main looper. A bound flag guarded by a
 * lock and condition links the binder connection callback to the waiting dispatcher. init() must
 * be called to bind, and once any close path runs mClosed is never reset, so later requests are
 * only logged.
 */
package com.obsatro.navapp.internals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiServiceCallback;
import com.obsatro.navui.api.IApiSession;
import com.obsatro.navui.api.NavAppErrorCode;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceClient implements RequestClient {

    /**
     * Upper bound, in milliseconds, that each Dispatcher waits for onServiceConnected before
     * reporting a timeout and closing the client.
     */
    private final static int MAX_WAIT_FOR_BIND_MSECS = 10000;

    protected final Context mContext;
    protected final String  TAG;

    /**
     * A single thread means requests reach the session in the order serviceRequest submitted them,
     * and a request blocked waiting for the bind holds up every later one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // guards mIsBound; the condition is signalled once the service is connected
    private final ReentrantLock mIsBoundLock = new ReentrantLock();
    private final Condition mIsBoundCondition = mIsBoundLock.newCondition();
    private boolean mIsBound = false;

    /**
     * Flipped once by close() or closeWithoutClosingSession(); getAndSet there makes teardown run
     * once, and reply delivery and Dispatcher read it to drop work after teardown.
     */
    protected final AtomicBoolean mClosed = new AtomicBoolean(false);

    private final ErrorCallback mErrorCallback;

    /**
     * Assigned on the binder callback in onServiceConnected and cleared in onServiceDisconnected;
     * Dispatcher uses it only after the bound wait succeeds.
     */
    private IApiSession                       mApiSession            = null;
    /**
     * Holds at most one callback, since registerClientRequestCallback rejects a second; teardown
     * sets it back to null.
     */
    private RequestClient.ClientRequestCallback mClientRequestCallback = null;

    /**
     * Posting through the main looper delivers replies and error notifications on the UI thread,
     * whichever binder or executor thread produced them.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());


    public ServiceClient(Context context, ErrorCallback errorCallback, String logTag) {
        this.mContext = context;
        this.mErrorCallback = errorCallback;
        this.TAG = logTag;
    }

    /**
     * Binding is asynchronous, so requests submitted before the connection arrives wait inside
     * Dispatcher rather than failing.
     */
    public void init() {
        Intent intent = getServiceIntent();
        bindService(intent);
    }

    abstract protected Intent getServiceIntent();

    public void close() {
        if (Log.ENTRY) {
            Log.entry(TAG, "close()");
        }

        // getAndSet returns the previous value, so a repeated call sees true and skips teardown;
        // shutdownNow interrupts a Dispatcher still waiting for the bind, whose interrupt branch
        // then calls close() again and lands in the already-closed branch.
        if (!mClosed.getAndSet(true)) {
            mExecutor.shutdownNow();

            mClientRequestCallback = null;

            try {
                if (mApiSession != null) {
                    // A failure closing the session is only logged; unbinding still proceeds.
                    mApiSession.close();
                }
            } catch (RemoteException re) {
                if (Log.W) {
                    Log.w(TAG, "Failed to remove callback on session with Service", re);
                }
            }

            unbindService();
        } else {
            if (Log.D) {
                Log.d(TAG, "close() - already closed");
            }
        }
        if (Log.EXIT) {
            Log.exit(TAG, "close()");
        }
    }

    /**
     * Same teardown as close() except mApiSession.close() is skipped, used when the service has
     * disconnected or reported an error.
     */
    private void closeWithoutClosingSession() {
        if (Log.ENTRY) {
            Log.entry(TAG, "closeWithoutClosingSession()");
        }

        if (!mClosed.getAndSet(true)) {
            mExecutor.shutdownNow();

            mClientRequestCallback = null;

            unbindService();
        } else {
            if (Log.D) {
                Log.d(TAG, "closeWithoutClosingSession() - already closed");
            }
        }

        if (Log.EXIT) {
            Log.exit(TAG, "closeWithoutClosingSession()");
        }
    }

    /**
     * Swallowing the exception lets teardown finish even when the connection is not registered
     * with the context.
     */
    private void unbindService() {
        try {
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            // the service connection is not registered
        }

    }

    private void bindService(Intent intent) {
        if (Log.ENTRY) {
            Log.entry(TAG, "bindService() [" + intent.toString() + "]");
        }

        // BIND_AUTO_CREATE starts the service if needed; a false result means no connection will
        // ever arrive, so init() throws instead of letting requests wait out the timeout.
        boolean bound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        if (!bound) {
            throw new NavAppErrorImpl("ServiceClient cannot bind to remote NavApp Service");
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @com.obsatro.navui.api.util.SuppressWarnings("NO_NOTIFY_NOT_NOTIFYALL")
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Log.D) {
                Log.d(TAG, "onServiceConnected()");
            }

            // Session creation and callback registration must both succeed before mIsBound is set;
            // on failure the client closes, which interrupts any Dispatcher still waiting.
            IApiService apiService = IApiService.Stub.asInterface(service);

            try {
                // create session with the service
                mApiSession = apiService.getSession();

                mApiSession.addCallback(mIApiServiceCallback);
            } catch (RemoteException re) {
                if (Log.E) {
                    Log.e(TAG, "Failed to create session with Service", re);
                }
                notifyErrorCallbackListeners(new NavAppErrorImpl("Failed to create session with NavApp", re));
                close();
                return;
            }

            // signalAll wakes the Dispatcher blocked in await so it can go on to
            // mApiSession.request.
            mIsBoundLock.lock();
            try {
                mIsBound = true;
                mIsBoundCondition.signalAll();
            } finally {
                mIsBoundLock.unlock();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // the service process has gone away
            if (Log.W) {
                Log.w(TAG, "onServiceDisconnected()");
            }

            mApiSession = null;

            mIsBoundLock.lock();
            try {
                mIsBound = false;
            } finally {
                mIsBoundLock.unlock();
            }

            // make noise
            notifyErrorCallbackListeners(new NavAppErrorImpl("Disconnected from NavApp"));

            // we don't close() since that would try to close the mApiSession
            closeWithoutClosingSession();
        }
    };

    private IApiServiceCallback mIApiServiceCallback = new IApiServiceCallback.Stub() {
        /**
         * Called when the service has a reply.
         * The reply is forwarded to the registered ClientRequestCallback on the main thread.
         *
         * @param reply the reply message
         * @throws RemoteException
         */
        public void reply(final ApiMessage reply) throws RemoteException {
            if (Log.ENTRY) {
                JSONObject obj = reply.getObject();
                Log.entry(TAG, "reply   << [" + ReflectionUtils.getRequestId(obj) + "][" + ReflectionUtils.getInterfaceName(obj) + "#" + ReflectionUtils.getMethodName(obj) + "]");
            }

            if (Log.JSON && Log.V) {
                Log.v(TAG, "reply << dumping JSON reply object");
                try {
                    Log.v(TAG, reply.getObject().toString(2));
                } catch (JSONException je) {
                    Log.v(TAG, "Failed formatting JSON reply object");
                    je.printStackTrace();
                }
            }

            // dispatch reply onto the main thread
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread at delivery time, so a reply already queued when
                    // the client closes is dropped instead of reaching a cleared callback.
                    if (!mClosed.get()) {
                        if (mClientRequestCallback != null)
                            mClientRequestCallback.onReply(reply);
                        else
                            if (Log.E) {
                                Log.e(TAG, "received reply without a ClientRequestCallback registered");
                            }
                    } else {
                        if (Log.D) {
                            Log.d(TAG, "received reply after being closed");
                        }
                    }
                }
            }
            );


        }

        // Any service-reported error ends the client: the error is posted to both callbacks and
        // teardown skips closing the session.
        public void onError(int requestId, int errorCode) throws RemoteException {
            if (Log.E) {
                Log.e(TAG, "Error detected Service side requestId[" + requestId + "] errorCode[" + NavAppErrorCode.getErrorCode(errorCode) + "]");
            }
            notifyErrorCallbackListeners(new NavAppErrorImpl("Service side error[" + NavAppErrorCode.getErrorCode(errorCode) + "]"));
            closeWithoutClosingSession();
        }


        // The exception wrapped in ApiException is unwrapped and passed on, then the client closes
        // the same way as onError.
        public void onException(final int requestId, final ApiException e) throws RemoteException {
            final Exception internalException = e.getException();
            if (Log.E) {
                Log.e(TAG, "Exception detected Service side requestId[" + requestId + "] [" + internalException.getMessage() + "]");
            }
            notifyErrorCallbackListeners(internalException);
            closeWithoutClosingSession();
        }
    };

    /**
     * The callback is copied before posting because the teardown that normally follows clears
     * mClientRequestCallback; the copy still receives onError on the main thread, and the
     * exception is wrapped again for mErrorCallback.
     */
    private void notifyErrorCallbackListeners(final Exception e) {
        final ClientRequestCallback clientRequestCallbackCopy = mClientRequestCallback;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (clientRequestCallbackCopy != null) {
                    clientRequestCallbackCopy.onError();
                }
                mErrorCallback.onError(new NavAppErrorImpl(e));
            }
        }
        );
    }

    /**
     * Throws if a callback is already set, so replies have exactly one destination.
     */
    public void registerClientRequestCallback(RequestClient.ClientRequestCallback clientRequestCallback) {
        if (mClientRequestCallback != null) {
            throw new NavAppInternalException("Only one callback allowed - check that there's only one ClientInvocationHandler.");
        }
        if (Log.V) {
            Log.v(TAG, "registerClientRequestCallback");
        }
        this.mClientRequestCallback = clientRequestCallback;
    }

    /**
     * Called when the local process has a request to send to the service.
     * The request is dispatched on the executor thread once the service is bound.
     *
     * @param request the request message
     */
    @com.obsatro.navui.api.util.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    public void serviceRequest(final ApiMessage request) {
        // A closed client only logs the request; nothing is queued and no callback hears about it.
        if (!mClosed.get()) {
            if (Log.ENTRY) {
                JSONObject obj = request.getObject();
                Log.entry(TAG, "request >> [" + ReflectionUtils.getRequestId(obj) + "][" + ReflectionUtils.getInterfaceName(obj) + "#" + ReflectionUtils.getMethodName(obj) + "]");
            }

            if (Log.JSON && Log.V) {
                Log.v(TAG, "request >> dumping JSON request object");
                try {
                    Log.v(TAG, request.getObject().toString(2));
                } catch (JSONException je) {
                    Log.v(TAG, "Failed formatting JSON request object");
                    je.printStackTrace();
                }
            }
            // Returns at once; the returned Future is not kept, so an exception thrown inside
            // Dispatcher.call stays in it and reaches no callback.
            mExecutor.submit(new Dispatcher(request));
        } else {
            if (Log.E) {
                JSONObject obj = request.getObject();
                Log.e(TAG, "Attempted request on dead ServiceClient >> [" + ReflectionUtils.getRequestId(obj) + "][" + ReflectionUtils.getInterfaceName(obj) + "#" + ReflectionUtils.getMethodName(obj) + "]");
            }
        }
    }

    /**
     * Runs on the executor thread: waits for the bind, then sends one request through the session.
     */
    private class Dispatcher implements Callable<Integer> {

        private final int        mReqId;
        private final ApiMessage mRequest;

        Dispatcher(ApiMessage request) {
            mRequest = request;
            // The request id is read once here and used only in log messages.
            mReqId = ReflectionUtils.getRequestId(mRequest.getObject());

        }

        public Integer call() throws Exception {
            // Wait until service is bound...
            mIsBoundLock.lock();
            try {
                // Looping re-checks the flag after each wakeup; if already bound, no wait happens.
                while (!mIsBound) {
                    boolean signalled = false;
                    try {
                        if (Log.D) {
                            Log.d(TAG, "Dispatcher: not bound yet, waiting...");
                        }
                        // await returns false when the full 10000 ms pass without signalAll.
                        signalled = mIsBoundCondition.await(MAX_WAIT_FOR_BIND_MSECS, TimeUnit.MILLISECONDS);
                        if (!signalled) {
                            if (Log.E) {
                                Log.e(TAG, "Dispatcher: Timed out when binding to NavApp requestId[" + mReqId + "]");
                            }
                            // Released by hand before close() so teardown runs without holding the
                            // bind lock; the finally block then sees it is not held and skips
                            // unlocking.
                            mIsBoundLock.unlock();
                            notifyErrorCallbackListeners(new NavAppErrorImpl("Timed out when connecting to NavApp"));
                            close();
                            return null;
                        }
                    } catch (InterruptedException ie) {
                        if (Log.E) {
                            Log.e(TAG, "Dispatcher: Interrupted when binding to NavApp requestId[" + mReqId + "]", ie);
                        }
                        mIsBoundLock.unlock();
                        notifyErrorCallbackListeners(new NavAppErrorImpl("Interrupted when connecting to NavApp", ie));
                        close();
                        // Catching InterruptedException cleared the thread's interrupt status, so
                        // it is set again for the executor thread.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            } finally {
                // the timeout and interrupt branches have already released the lock
                if (mIsBoundLock.isHeldByCurrentThread()) {
                    mIsBoundLock.unlock();
                }
            }

            if (Log.V) {
                Log.v(TAG, "Dispatcher: making call for requestId[" + mReqId + "]");
            }
            // Checked again after the wait because the client may have closed meanwhile, for
            // example through a disconnect or another request's timeout.
            if (!mClosed.get()) {
                mApiSession.request(mRequest);
            } else {
                if (Log.E) {
                    Log.e(TAG, "Dispatcher: client dead...");
                }
            }
            return null;
        }
    }
}
