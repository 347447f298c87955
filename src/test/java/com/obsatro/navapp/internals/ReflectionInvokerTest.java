/*
 * Robolectric tests of ReflectionInvoker, driven by ReflectionUtils.encodeCall. They encode calls
 * on small local interfaces, invoke them on KindsImpl or NavAppClientImpl, and check what arrives.
 * The data helper builds Point and Route as proxies backed by DataObjectInvocationHandler.
 * Together the tests pin down that each supported argument kind survives encoding and decoding,
 * that listener calls come back as replies carrying the request id, and that requests which can't
 * be invoked raise NavAppInternalException.
 */
package com.obsatro.navapp.internals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obsatro.navui.NavAppClientImpl;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.sigapikit.RepeatListener;
import com.obsatro.navui.sigapikit.TextRepeater;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionInvokerTest {

    public enum Unit { METRIC, IMPERIAL }

    public interface Point extends Data {
        int getX();

        double getWeight();

        Unit getUnit();

        String getName();
    }

    public interface Route extends Data {
        Point getStart();

        List<Point> getStops();

        long getLength();
    }

    /**
     * Each method covers one group of argument kinds; unsupported takes a plain Object, which the
     * encoding refuses.
     */
    public interface Kinds {
        void simple(int i, long l, double d, boolean b, char c, String text, Unit unit, JSONObject json, String none);

        void data(Route route, List<Object> mixed, Set<String> names);

        void unsupported(Object o);
    }

    public static class KindsImpl implements Kinds {
        /**
         * Holds the last call's arguments in declared order, so a test can compare them with what
         * was sent.
         */
        Object[] mArgs;

        public void simple(int i, long l, double d, boolean b, char c, String text, Unit unit, JSONObject json,
                String none) {
            mArgs = new Object[] { i, l, d, b, c, text, unit, json, none };
        }

        public void data(Route route, List<Object> mixed, Set<String> names) {
            mArgs = new Object[] { route, mixed, names };
        }

        public void unsupported(Object o) {
        }

        /**
         * Package-private, so getMethods doesn't list it, and a request naming it is expected to
         * be refused.
         */
        void hidden(int i) {
        }
    }

    /**
     * The implementation's class name, passed to the invokeRequest overload that takes it
     * explicitly.
     */
    private static final String KINDS_IMPL = KindsImpl.class.getName();

    @Test
    public void requestWithListenerRepliesThroughProxyCallbackListener() throws Throwable {
        final List<ApiMessage> replies = new ArrayList<ApiMessage>();
        // Encodes repeat("ab", 3, null). The listener slot is JSON null in any case, and the
        // expected reply is onRepeated("ababab").
        JSONObject request = ReflectionUtils.encodeCall(7, TextRepeater.class,
                method(TextRepeater.class, "repeat"), new Object[] { "ab", 3, null });

        ReflectionInvoker.invokeRequest(new NavAppClientImpl(), request, new ProxyCallbackListener() {
            @Override
            public void reply(ApiMessage reply) {
                replies.add(reply);
            }
        });

        // Exactly one listener call must come back, tagged with request id 7 and with the listener
        // interface rather than TextRepeater.
        assertEquals(1, replies.size());
        JSONObject reply = replies.get(0).getObject();
        assertEquals(7, ReflectionUtils.getRequestId(reply));
        assertEquals(RepeatListener.class.getName(), ReflectionUtils.getInterfaceName(reply));
        assertEquals("onRepeated", ReflectionUtils.getMethodName(reply));
        // The reply's argument is keyed by its declared type name, java.lang.String.
        assertEquals("ababab", reply.getJSONArray("args").getJSONObject(0).getString("java.lang.String"));
    }

    @Test
    public void primitivesStringsEnumsJsonAndNullArrive() throws Throwable {
        JSONObject json = new JSONObject().put("zoom", 3);
        // One value per parameter of simple, including 1L << 40, which is beyond int range, and a
        // null String.
        Object[] args = { -5, 1L << 40, 2.5, true, 'q', "text", Unit.IMPERIAL, json, null };

        Object[] received = invokeKinds("simple", args);

        // JSONObject has no value-based equals, so it is compared by text and then swapped back in
        // before the array comparison.
        assertEquals(json.toString(), received[7].toString());
        received[7] = json;
        // Passes only if each value comes back in its exact boxed type; for example, 'q' must
        // arrive as a Character, not a String.
        assertArrayEquals(args, received);
    }

    @Test
    public void dataNestedDataAndCollectionsArrive() throws Throwable {
        Point start = data(Point.class, "getX", 1, "getWeight", 0.5, "getUnit", "METRIC", "getName", "home");
        Point stop = data(Point.class, "getX", 2, "getWeight", 1.5, "getUnit", "IMPERIAL");
        // start appears twice, directly and inside the stops list, and getLength is stored as the
        // Integer 9.
        Route route = data(Route.class, "getStart", start, "getStops", Arrays.asList(start, stop), "getLength", 9);
        // Checks the per-element type tags: Integer, String, Double and a Data proxy.
        List<Object> mixed = Arrays.<Object>asList(4, "four", 4.5, stop);
        Set<String> names = new HashSet<String>(Arrays.asList("a", "b"));

        Object[] received = invokeKinds("data", new Object[] { route, mixed, names });

        Route routeReceived = (Route) received[0];
        // Relies on DataObjectInvocationHandler equality, which compares the interface and the
        // stored value maps.
        assertEquals(route, routeReceived);
        assertEquals("home", routeReceived.getStart().getName());
        assertEquals(Unit.IMPERIAL, routeReceived.getStops().get(1).getUnit());
        // Stored as the Integer 9, it must still answer as a long.
        assertEquals(9L, routeReceived.getLength());
        assertEquals(mixed, received[1]);
        // The Set parameter must arrive as a Set equal to the sent names.
        assertEquals(names, received[2]);
    }

    @Test
    public void dataObjectAnswersGettersAsTheirReturnTypes() {
        // Values are stored in types other than the getters': a Long for an int getter, an Integer
        // for a double getter, an enum name as text and JSONObject.NULL for null.
        Point point = data(Point.class, "getX", 7L, "getWeight", 2, "getUnit", "IMPERIAL", "getName", JSONObject.NULL);

        assertEquals(7, point.getX());
        assertEquals(2.0, point.getWeight(), 0);
        assertEquals(Unit.IMPERIAL, point.getUnit());
        assertNull(point.getName());
        assertTrue(point.toString().contains("IMPERIAL"));

        Point same = data(Point.class, "getX", 7L, "getWeight", 2, "getUnit", "IMPERIAL", "getName", JSONObject.NULL);
        // Holds only getX=8, so its map differs.
        Point other = data(Point.class, "getX", 8L);
        assertEquals(same, point);
        assertEquals(same.hashCode(), point.hashCode());
        assertFalse(point.equals(other));
        // The same values under a different Data interface must not be equal, because the
        // interface is compared too.
        assertFalse(point.equals(data(Route.class, "getX", 7L, "getWeight", 2, "getUnit", "IMPERIAL",
                "getName", JSONObject.NULL)));
    }

    @Test
    public void requestsThatCannotBeInvokedThrowNavAppInternalException() throws Throwable {
        NavAppClientImpl client = new NavAppClientImpl();
        // The org.json parser accepts single quotes. Each case prepends its own opening brace and
        // leading keys to this tail.
        String repeaterCall = "'method': 'repeat', 'args': [{'java.lang.String': 'a'}, {'int': '1'}, {'"
                + RepeatListener.class.getName() + "': null}]}";
        // A request without an interface name is expected to be refused.
        assertNotInvoked(client, null, "{'requestId': 1, " + repeaterCall);
        // Naming an interface the client object doesn't provide, here Runnable, is expected to be
        // refused.
        assertNotInvoked(client, null, "{'requestId': 1, 'interface': 'java.lang.Runnable', " + repeaterCall);
        assertNotInvoked(new KindsImpl(), KINDS_IMPL, "{'method': 'hidden', 'args': [{'int': '1'}]}");
        assertNotInvoked(new KindsImpl(), KINDS_IMPL, "{'method': 'unsupported', 'args': [{'java.lang.Object': 'x'}]}");
        // A type name that can't be loaded must also surface as NavAppInternalException.
        assertNotInvoked(new KindsImpl(), KINDS_IMPL, "{'method': 'simple', 'args': [{'no.such.Type': '1'}]}");
    }

    @Test
    public void replyForAMethodTheListenerLacksIsSkipped() throws Throwable {
        final List<String> results = new ArrayList<String>();
        RepeatListener listener = new RepeatListener() {
            @Override
            public void onRepeated(String result) {
                results.add(result);
            }
        };

        // onGone is not a RepeatListener method, so the reply must be skipped without throwing and
        // without calling onRepeated.
        ReflectionInvoker.invokeReply(new JSONObject("{'requestId': 1, 'interface': '" + RepeatListener.class.getName()
                + "', 'method': 'onGone', 'args': []}"), listener);

        assertTrue(results.isEmpty());
    }

    private static Object[] invokeKinds(String methodName, Object[] args) throws Throwable {
        KindsImpl impl = new KindsImpl();
        JSONObject request = ReflectionUtils.encodeCall(1, Kinds.class, method(Kinds.class, methodName), args);
        // The request is reparsed from its text, as it would be after crossing Binder in an
        // ApiMessage. No ProxyCallbackListener is given.
        ReflectionInvoker.invokeRequest(impl, KINDS_IMPL, new JSONObject(request.toString()), null);
        return impl.mArgs;
    }

    private static void assertNotInvoked(Object impl, String implName, String request) throws Throwable {
        try {
            if (implName == null) {
                ReflectionInvoker.invokeRequest(impl, new JSONObject(request), null);
            } else {
                ReflectionInvoker.invokeRequest(impl, implName, new JSONObject(request), null);
            }
            // Reached only when invokeRequest returns normally, which fails the test. Any
            // exception other than NavAppInternalException propagates and also fails it.
            fail("invoked " + request);
        } catch (NavAppInternalException expected) {
            // the request is refused
        }
    }

    private static Method method(Class<?> iface, String name) {
        // Picks the first public method with that name, so the methods these tests call must not
        // be overloaded.
        for (Method method : iface.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Builds a Data proxy from alternating getter names and values, stored as given with no
     * conversion; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static <T> T data(Class<T> type, Object... namesAndValues) {
        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(type);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            handler.setter((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }
}
