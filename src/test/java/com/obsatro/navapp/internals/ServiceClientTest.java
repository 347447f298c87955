/*
 * Tests NavAppServiceClient and ClientInvocationHandler under Robolectric against an
 * ApiServiceStub binder. setUp makes the shadow application hand mService to any bind of the
 * client's service intent, and builds one handler on the client. Interface proxies send every call
 * through that handler. Listener results and reported errors are collected on the main looper into
 * mResults and mErrors. awaitEvents pumps that looper until enough of them arrive, and the tests
 * then assert on the lists and on how often the client unbound.
 */
package com.obsatro.navapp.internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navui.ApiServiceStub;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiServiceCallback;
import com.obsatro.navui.api.IApiSession;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.sigapikit.RepeatListener;
import com.obsatro.navui.sigapikit.TextRepeater;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {

    /**
     * A proxy of this sends a request that the stub's NavAppClientImpl, which only has
     * getTextRepeater, cannot serve; the test expects an INTERNAL_ERROR report for it.
     */
    public interface Unserved {
        void ping(int n);
    }

    private final ApiServiceStub mService = new ApiServiceStub();
    /**
     * Results and errors are appended only on the main looper, as the listener and error callback
     * assert, and awaitEvents counts both lists together.
     */
    private final List<String> mResults = new ArrayList<String>();
    private final List<NavAppErrorImpl> mErrors = new ArrayList<NavAppErrorImpl>();
    private final RepeatListener mListener = new RepeatListener() {
        @Override
        public void onRepeated(String result) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            mResults.add(result);
        }
    };

    private ShadowApplication mApplication;
    private NavAppServiceClient mClient;
    /**
     * One handler for the client, shared by every proxy the tests make.
     */
    private ClientInvocationHandler mHandler;
    private TextRepeater mRepeater;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        mClient = new NavAppServiceClient(application, new ErrorCallback() {
            @Override
            public void onError(NavAppErrorImpl error) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                mErrors.add(error);
            }
        });
        mApplication = shadowOf(application);
        // as on a device, unbinding doesn't call onServiceDisconnected
        mApplication.setUnbindServiceCallsOnServiceDisconnected(false);
        // Any bind of the client's own service intent yields mService; the session test rebinds
        // the same intent to another binder before calling init.
        mApplication.setComponentNameAndServiceForBindServiceForIntent(mClient.getServiceIntent(),
                new ComponentName("com.obsatro.navui", "ApiService"), mService);
        // Made once here, so creating any further handler on mClient throws
        // NavAppInternalException, as secondClientRequestCallbackIsRefused checks.
        mHandler = new ClientInvocationHandler(mClient);
        mRepeater = proxy(TextRepeater.class);
    }

    @After
    public void tearDown() {
        // Also runs after tests that already closed the client; the close test calls close twice
        // to show that a repeat unbinds nothing more.
        mClient.close();
    }

    @Test
    public void proxyCallsMadeBeforeTheConnectionReachTheListenerInOrder() {
        mClient.init();
        // Both calls are made before the main looper has run after init, so they are queued; the
        // expected order shows they are sent in call order.
        mRepeater.repeat("ab", 1, mListener);
        mRepeater.repeat("ab", 2, mListener);

        awaitEvents(2);

        // "ab" repeated once and twice gives "ab" then "abab".
        assertEquals(Arrays.asList("ab", "abab"), mResults);
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void closeClosesTheSessionAndUnbindsOnceThenDropsRequestsAndReplies() throws Exception {
        mClient.init();
        mRepeater.repeat("ab", 1, mListener);
        awaitEvents(1);
        // Kept so a reply can be pushed into the client after it has closed.
        IApiServiceCallback callback = mService.getLastSession().getCallback();

        mClient.close();
        mClient.close();
        mRepeater.repeat("ab", 2, mListener);
        // A hand-made message shaped like a RepeatListener.onRepeated reply carrying "x"; since
        // the client is closed, it must not reach mListener, so mResults stays ["ab"].
        callback.reply(new ApiMessage(new JSONObject("{'requestId': 1, 'interface': '"
                + RepeatListener.class.getName() + "', 'method': 'onRepeated', 'args': [{'java.lang.String': 'x'}]}")));
        // A single idle flushes whatever was posted; awaitEvents is not used because no new event
        // is expected.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(mService.getLastSession().getCallback());
        assertEquals(1, mApplication.getUnboundServiceConnections().size());
        assertEquals(Arrays.asList("ab"), mResults);
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void refusedBindThrows() {
        // The client's bind is refused here, so init itself throws NavAppErrorImpl, before any
        // request is made.
        mApplication.declareActionUnbindable(IApiService.class.getName());
        try {
            mClient.init();
            fail("bound");
        } catch (NavAppErrorImpl expected) {
            // the system refused
        }
    }

    @Test
    public void noConnectionWithinTenSecondsIsReported() {
        // init is never called, so nothing binds; awaitEvents allows 20 seconds, more than the ten
        // the test name gives for the timeout.
        mRepeater.repeat("ab", 1, mListener);

        awaitEvents(1);

        assertTrue(mErrors.get(0).getMessage(), mErrors.get(0).getMessage().contains("Timed out"));
    }

    @Test
    public void navAppGoingAwayIsReportedAndClosesTheClient() {
        mClient.init();
        mRepeater.repeat("ab", 1, mListener);
        awaitEvents(1);

        // Calling the bound connection's onServiceDisconnected by hand imitates the NavApp going
        // away, since unbinding here never calls it.
        mApplication.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        awaitEvents(2);
        // Made after the disconnect, this request must yield no result, so mResults stays ["ab"].
        mRepeater.repeat("ab", 2, mListener);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mErrors.get(0).getMessage().contains("Disconnected"));
        assertEquals(Arrays.asList("ab"), mResults);
        // The disconnect closed the client, which unbound exactly once.
        assertEquals(1, mApplication.getUnboundServiceConnections().size());
    }

    @Test
    public void sessionTheNavAppCannotCreateIsReportedAndClosesTheClient() {
        // The replacement binder's getSession throws RemoteException, so the client never gets a
        // session.
        mApplication.setComponentNameAndServiceForBindServiceForIntent(mClient.getServiceIntent(),
                new ComponentName("com.obsatro.navui", "ApiService"), new IApiService.Stub() {
                    @Override
                    public IApiSession getSession() throws RemoteException {
                        throw new RemoteException("no session");
                    }
                });
        mClient.init();
        mRepeater.repeat("ab", 1, mListener);

        awaitEvents(1);

        assertTrue(mErrors.get(0).getMessage(), mErrors.get(0).getMessage().contains("session"));
        assertEquals(1, mApplication.getUnboundServiceConnections().size());
    }

    @Test
    public void requestTheNavAppCannotInvokeIsReportedWithItsCode() {
        mClient.init();
        // No NavAppClientImpl getter matches Unserved, and the stub answers a
        // NavAppInternalException with the INTERNAL_ERROR code, whose name the message must
        // contain.
        proxy(Unserved.class).ping(1);

        awaitEvents(1);

        assertTrue(mErrors.get(0).getMessage(), mErrors.get(0).getMessage().contains("INTERNAL_ERROR"));
        assertEquals(1, mApplication.getUnboundServiceConnections().size());
    }

    @Test
    public void exceptionThrownInTheNavAppIsReported() {
        mClient.init();
        // A negative count makes TextRepeaterImpl throw IllegalArgumentException; the stub wraps
        // it in an ApiException, and the test expects it back as the error's cause.
        mRepeater.repeat("ab", -1, mListener);

        awaitEvents(1);

        assertTrue(mErrors.get(0).getCause() instanceof IllegalArgumentException);
        assertEquals(1, mApplication.getUnboundServiceConnections().size());
    }

    @Test(expected = NavAppInternalException.class)
    public void secondClientRequestCallbackIsRefused() {
        new ClientInvocationHandler(mClient);
    }

    @Test
    public void messagesComeWholeThroughAParcel() throws Exception {
        // The message and the exception are written one after the other into a single parcel,
        // which is rewound and read back in the same order. The second read only succeeds if the
        // first consumed exactly its own data.
        Parcel parcel = Parcel.obtain();
        JSONObject json = new JSONObject("{'requestId': 3, 'args': [{'int': '4'}]}");
        new ApiMessage(json).writeToParcel(parcel, 0);
        new ApiException(new IllegalStateException("lost")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        ApiMessage message = ApiMessage.CREATOR.createFromParcel(parcel);
        Exception exception = ApiException.CREATOR.createFromParcel(parcel).getException();
        parcel.recycle();

        // Compared as strings because JSONObject does not override equals.
        assertEquals(json.toString(), message.getObject().toString());
        assertTrue(exception instanceof IllegalStateException);
        assertEquals("lost", exception.getMessage());
    }

    private <T> T proxy(Class<T> iface) {
        // The cast gives the caller a typed proxy whose every method call goes to mHandler.
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, mHandler));
    }

    /**
     * Runs the main looper until results and errors together number at least count.
     */
    private void awaitEvents(int count) {
        // The 20-second cap is in real time. Each pass runs what is posted to the main looper,
        // then sleeps 10 ms rather than spinning.
        long deadline = System.currentTimeMillis() + 20000;
        while (mResults.size() + mErrors.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The message lists both collections, so a failure shows what did arrive.
        assertTrue("events: " + mResults + mErrors, mResults.size() + mErrors.size() >= count);
    }
}
