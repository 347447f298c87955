/*
 * Turns JSON-encoded calls into real Java method calls by reflection. A request names an
 * interface, a method and an "args" array. invokeRequest finds the implementing object and its
 * impl class, looks up the public method by name and parameter types, rebuilds each argument from
 * its single-key JSON object, and invokes it. invokeReply does the same against a listener
 * interface and a given callback, and quietly stops when that method does not exist. Arguments
 * become primitives, strings, enums, JSONObjects, collections, Data interface proxies backed by
 * DataObjectInvocationHandler, or listener proxies backed by ListenerInvocationHandler; all
 * members are static and no state is shared.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navapp.Build;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Invoker contains the internal implementation for creating pure java objects and invoking a method with the
 * newly created java objects.
 *
 */
public class ReflectionInvoker {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "ReflectionInvoker";

    /**
     * Invokes the implementation for the JSON request data.
     * <p>
     * All object creation and invoking is done using reflection.
     * </p>
     *
     * @param navAppClientImpl Implementation of NavAppClient.
     * @param data JSONObject containing the request data.
     * @param proxyCallbackListener The callback on which listeners will be invoked.
     * @throws Throwable Any exception thrown by the concrete invoked method.
     * @see #invokeRequest(Object, String, JSONObject, Object)
     */
    public static void invokeRequest(Object navAppClientImpl, JSONObject data, Object proxyCallbackListener)
            throws Throwable {

        // The interface name in the request selects both the object to call and the impl class
        // whose method signature is looked up.
        String iface = ReflectionUtils.getInterfaceName(data);
        // Without an interface name neither the impl object nor the impl class can be found, so
        // the request is rejected before any lookup.
        if (iface == null) {
            throw new NavAppInternalException("Interface name not defined in JSON data.");
        }

        if (Log.D) {
            Log.d(TAG, "invokeRequest interface[" + iface + "] method[" + ReflectionUtils.getMethodName(data) + "]");
        }
        // The client implementation must be able to hand out an object for this interface; a null
        // result means it has none, which is an error.
        Object implObj = ReflectionUtils.getInterfaceImplFromObject(navAppClientImpl, iface);
        if (implObj == null) {
            throw new NavAppInternalException("NavAppClientImpl doesn't have a method to return a [" + iface + "]");
        }

        // The impl class name is the simple class name taken from the interface name, placed in a
        // fixed impl package; the method is then looked up on that class, not on the interface.
        String interfaceImplName = ReflectionUtils.constructFullClassNameImpl(
                "com.obsatro.navui.sigapikit.impl", ReflectionUtils.extractClassName(iface));
        invokeRequest(implObj, interfaceImplName, data, proxyCallbackListener);
    }

    /**
     * Invokes the implementation for the JSON request data.
     * <p>
     * All object creation and invoking is done using reflection.
     * </p>
     *
     * @param implObj Implementation class.
     * @param iFaceImplName Interface class name. Must a fully qualified java class name, e.g
     *            "com.obsatro.navui.sigapikit.impl.TaskLauncherImpl".
     * @param data JSONObject containing the request data.
     * @param proxyCallbackListener The callback on which listeners will be invoked.
     * @throws Throwable Any exception thrown by the concrete invoked method.
     */
    public static void invokeRequest(Object implObj, String iFaceImplName, JSONObject data, //NOSONAR
            Object proxyCallbackListener) throws Throwable { // NOPMD

        if (Log.D) {
            Log.d(TAG, "invokeRequest interfaceImpl[" + iFaceImplName + "] method[" //$NON-NLS-1$ //$NON-NLS-2$
                    + ReflectionUtils.getMethodName(data) + "]"); //$NON-NLS-1$
        }

        // Resolves the impl class only to find the Method; the call itself goes to implObj, which
        // must be an instance of this class for the invoke to succeed.
        Class<?> interfaceImplClass = ReflectionUtils.getClassFromName(iFaceImplName);

        // getJSONArray throws JSONException if "args" is absent or is not an array, so every
        // request must carry an "args" array, even an empty one.
        JSONArray argArray = data.getJSONArray("args");
        // The request id goes into every listener proxy built for this call, so that later
        // callbacks can be matched to this request.
        int requestId = ReflectionUtils.getRequestId(data);
        // Looks up the method before building the arguments, so a bad method name or signature
        // fails before any argument objects or proxies are created.
        Method ifaceMethod = getInterfaceMethod(interfaceImplClass, data, argArray);
        // isReply is false here, so an unknown field in a Data argument is an error, and listener
        // arguments get proxyCallbackListener as their route back.
        Object[] args = createArgumentArray(argArray, requestId, proxyCallbackListener, false);

        ReflectionUtils.invokeMethod(ifaceMethod, implObj, args);
    }

    /**
     * Invokes the reply on the callback for the JSON request data.
     * <p>
     * All object creation and invoking is done using reflection.
     * </p>
     *
     * @param data JSONObject containing the reply data.
     * @param callback Callback on which the reply will be invoked.
     * @throws Throwable Any exception thrown by the concrete invoked method.
     */
    static void invokeReply(JSONObject data, Object callback) throws Throwable { // NOPMD
        // For a reply the interface name is the listener interface itself; the method is looked up
        // on it directly, with no impl class.
        String iface = ReflectionUtils.getInterfaceName(data);

        if (Log.D) {
            Log.d(TAG, "invokeReply interface[" + iface + "] method[" + ReflectionUtils.getMethodName(data) + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        Class<?> listenerClass = ReflectionUtils.getClassFromName(iface);
        JSONArray argArray = data.getJSONArray("args");
        int requestId = ReflectionUtils.getRequestId(data);

        Method ifaceMethod;
        try {
            // A lookup failure is caught here because a reply may name a listener method that this
            // side's interface does not declare.
            ifaceMethod = getInterfaceMethod(listenerClass, data, argArray);
        } catch (final NavAppInternalException nae) {
            // if version of client app is different than SDK version, the SignalAPIKit might be out of sync.
            // We want to be able to handle out of sync SignalAPI's so we will catch this problem and stop
            // processing the reply.
            final Throwable t = nae.getCause();
            // getMethod wraps a NoSuchMethodException as the cause, so this test tells a missing
            // or non-public method apart from other lookup failures.
            if (NoSuchMethodException.class.isAssignableFrom(t.getClass())) {
                // No Method found.
                if (Log.W) {
                    Log.w(TAG, "invokeReply method[" + ReflectionUtils.getMethodName(data) //$NON-NLS-1$
                            + "] on interface[" + iface + "] NOT found - client is compiled against a different SDK version [" //$NON-NLS-1$ //$NON-NLS-2$
                            + Build.Version.SDK_VERSION + "]"); //$NON-NLS-1$
                }
                // A missing reply method is logged and dropped, so the callback is never invoked
                // and no error reaches the caller.
                return;
            } else {
                // Any other lookup failure is not a version mismatch and is passed on unchanged.
                throw nae;
            }
        }

        // Replies build their arguments with no proxy callback listener and with isReply set, so
        // unknown Data fields are skipped rather than fatal.
        Object[] args = createArgumentArray(argArray, requestId, null, true);

        if (Log.REFLECTION_VERBOSE && Log.V) {
            Log.v(TAG, "casting mCallback [" + callback.getClass().getName() + "] to listenerClass [" + listenerClass.getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // cast throws ClassCastException when the callback does not implement the listener
        // interface named in the reply, so a mismatched callback fails here, before the invoke.
        Object theCallbackObject = listenerClass.cast(callback);
        ReflectionUtils.invokeMethod(ifaceMethod, theCallbackObject, args);
    }

    /**
     * Converts every JSON argument, in array order, into an Object[] that matches the parameter
     * types used in the method lookup, and turns any JSONException into a NavAppInternalException.
     */
    private static Object[] createArgumentArray(JSONArray argArray, int requestId, Object proxyCallbackListener, boolean isReply) { //NOSONAR

        if (Log.ENTRY) {
            Log.entry(TAG, "createArgumentArray");
        }

        // The list is filled in argument order; an argument whose JSON value is null still takes a
        // slot, so positions match the method's parameters.
        List<Object> objectArray = new ArrayList<Object>();

        try {
            if (Log.REFLECTION_VERBOSE && Log.V) {
                Log.v(TAG, "   creating arguments arrayLen[" + argArray.length() + "]");
            }
            parseJsonArgumentsIntoList(argArray, requestId, proxyCallbackListener, objectArray, isReply);
        } catch (JSONException e) {
            throw new NavAppInternalException("JSONException when creating argument array", e);
        }

        if (Log.EXIT) {
            Log.exit(TAG, "createArgumentArray");
        }
        // An empty args array gives an empty Object[], which fits a method that takes no
        // parameters.
        return objectArray.toArray();
    }

    /**
     * Each element of argArray must be a JSON object whose first key is a type name and whose
     * value is the serialized argument, e.g. {"int":"5"} gives Integer 5 and
     * {"java.lang.String":"abc"} gives "abc"; keys after the first are ignored.
     */
    private static void parseJsonArgumentsIntoList(JSONArray argArray, int requestId, Object proxyCallbackListener, List<Object> objectArray, boolean isReply) // NOPMD
            throws JSONException {
        int argArrayLen = argArray.length();
        for (int i = 0; i < argArrayLen; i++) {
            JSONObject jsonArg = argArray.getJSONObject(i);
            @SuppressWarnings("unchecked")
            Iterator<?> keys = jsonArg.keys();
            // An empty object has no type name, so the argument cannot be built.
            if (!keys.hasNext()) {
                throw new NavAppInternalException("Malformatted JSONObject");
            }
            String type = String.valueOf(keys.next());

            Object arg = null;

            // Listener arguments carry no value; the type name alone is enough to build a proxy
            // that forwards calls under this requestId.
            if (ReflectionUtils.isListener(type)) {
                arg = createListenerInvocationHandler(type, requestId, proxyCallbackListener);
            } else {
                // opt returns null for an absent key and JSONObject.NULL for a JSON null value.
                Object val = jsonArg.opt(type);
                // A missing key and a JSON null are told apart: missing is malformed input, while
                // JSONObject.NULL gives a real null argument.
                if (val == null) {
                    throw new NavAppInternalException("Malformatted JSONObject - NO value found for type["
                            + type + "]");
                } else if (JSONObject.NULL.equals(val)) {
                    if (Log.REFLECTION_VERBOSE && Log.V) {
                        Log.v(TAG, "setting arg to null");
                    }
                    arg = null;
                } else {
                    // optString turns a non-string JSON value into its text form, so numbers and
                    // booleans reach the parsers below as strings.
                    String value = jsonArg.optString(type, null);
                    if (value == null) {
                        throw new NavAppInternalException("No value for type[" + type + "] in JSON data.");
                    }
                    arg = createObjectFromJson(type, value, isReply);
                }
            }

            objectArray.add(arg);
        }
    }

    /**
     * Picks a builder from the class named by type and passes it the value string; any class
     * outside these five kinds is rejected.
     */
    private static Object createObjectFromJson(String type, String value, boolean isReply) throws JSONException { // NOPMD
        String logStr;
        Object arg;
        // The type name must resolve to a loadable class, primitives included, since every check
        // below works on the Class.
        Class<?> typeClass = ReflectionUtils.getClassFromName(type);
        // The order of these checks is important - e.g. is primitive for a String
        if (ReflectionUtils.isPrimitiveOrStringClass(typeClass)) {
            logStr = "    found Primitive type[" + type + "]";
            arg = createPrimitiveObjectFromName(type, value);
        } else if (ReflectionUtils.isDataClass(typeClass)) {
            logStr = "    found Data derived class type[" + type + "]";
            arg = createDataObject(typeClass, value, isReply);
        } else if (ReflectionUtils.isCollectionClass(typeClass)) {
            logStr = "    found Collection type[" + type + "]";
            arg = createCollectionObjectFromName(typeClass, value, isReply);
        } else if (ReflectionUtils.isEnumClass(typeClass)) {
            logStr = "    found enum of type[" + typeClass.getName() + "]";
            arg = createEnumObjectFromName(typeClass, value);
        } else if (ReflectionUtils.isJsonClass(typeClass)) {
            logStr = "    found JSON class type[" + type + "]";
            // Parses the value text again into a fresh JSONObject, so the argument is an object
            // rather than the string that carried it.
            arg = createJsonObjectFromName(type, value);
        } else {
            throw new NavAppInternalException("Not supported type[" + type + "]");
        }

        if (Log.REFLECTION_VERBOSE && Log.V) {
            Log.v(TAG, logStr);
        }

        return arg;
    }

    private static Object createJsonObjectFromName(String type, String value) // NOPMD
            throws JSONException {
        if (Log.D) {
            // The whole value is logged at debug level, so any content of JSON arguments appears
            // in the debug log.
            Log.d(TAG, "type[" + type + "] value[" + value + "]");
        }

        return new JSONObject(value);
    }

    /**
     * Maps the value text to the enum constant whose name matches exactly, e.g. "NORTH" gives that
     * constant of type.
     */
    private static Object createEnumObjectFromName(Class<?> type, String value) {
        // Remove the warning here, because we check this on runtime.
        @SuppressWarnings("unchecked")
        Class<Enum> cl = (Class<Enum>) type;
        // Enum.valueOf throws IllegalArgumentException when no constant has that exact,
        // case-sensitive name.
        return Enum.valueOf(cl, value);
    }

    /**
     * The value is a JSON array of single-key objects in the same type-to-value form as top-level
     * arguments, e.g. [{"int":"1"},{"int":"2"}] gives a collection of Integer 1 and 2.
     */
    private static Object createCollectionObjectFromName(Class<?> type, String value, boolean isReply) // NOPMD
            throws JSONException {
        // The concrete collection is chosen by ReflectionUtils from the declared collection type,
        // and elements are added in array order.
        Object collection = ReflectionUtils.createCollection(type);
        JSONArray collectionArray = new JSONArray(value);
        for (int j = 0, l = collectionArray.length(); j < l; j++) {
            JSONObject jsonColArg = collectionArray.getJSONObject(j);
            @SuppressWarnings("unchecked")
            Iterator<?> collectionKeys = jsonColArg.keys();
            String t;
            Object vObj;
            if (collectionKeys.hasNext()) {
                t = String.valueOf(collectionKeys.next());
            } else {
                throw new NavAppInternalException("Malformatted JSONObject");
            }

            Class<?> tClass = ReflectionUtils.getClassFromName(t);

            // As at the top level, a missing value is malformed while a JSON null adds a null
            // element.
            vObj = jsonColArg.opt(t);
            if (vObj == null) {
                throw new NavAppInternalException("Malformatted JSONObject - NO value found for type[" + t + "]");
            }

            Object obj = null;
            if (JSONObject.NULL.equals(vObj)) {
                if (Log.REFLECTION_VERBOSE && Log.V) {
                    Log.v(TAG, "setting obj to null");
                }
                obj = null;
            } else {
                String v = jsonColArg.optString(t, null);
                if (Log.REFLECTION_VERBOSE && Log.V) {
                    Log.v(TAG, "    getting paramType[" + t + "] val[" + v + "]");
                }

                // The order of these checks is important - e.g. is primitive for a String
                if (ReflectionUtils.isPrimitiveOrStringClass(tClass)) {
                    obj = createPrimitiveObjectFromName(t, v);
                } else if (ReflectionUtils.isDataClass(tClass)) {
                    obj = createDataObject(tClass, v, isReply);
                } else if (ReflectionUtils.isPrimitiveWrapper(tClass)) {
                    obj = createPrimitiveObjectFromWrapper(tClass, v);
                } else {
                    throw new NavAppInternalException("Not supported type[" + t + "] for Collection");
                }
            }
            ReflectionUtils.addObjectToCollection(collection, obj);
        }

        return collection;
    }

    /**
     * Builds a dynamic proxy that implements the listener interface named by implName; every call
     * on it goes to a ListenerInvocationHandler made with this requestId and
     * proxyCallbackListener.
     */
    static Object createListenerInvocationHandler(String implName, int requestId, Object proxyCallbackListener) {
        if (Log.ENTRY) {
            Log.entry(TAG, "createListenerInvokationHandler [" + implName + "]");
        }

        Object implObj = null;

        // Both classes are loaded by name, and the handler is built through its public constructor
        // taking an int, a ProxyCallbackListener and a Class.
        Class<?> invokationHandlerClass = ReflectionUtils.getClassFromName(
                "com.obsatro.navapp.internals.ListenerInvocationHandler"); //$NON-NLS-1$
        Class<?> callbackListenerClass = ReflectionUtils.getClassFromName(
                "com.obsatro.navapp.internals.ProxyCallbackListener"); //$NON-NLS-1$

        Constructor<?> invokationHandlerConstructor;
        try {
            // The signature must match that constructor exactly, or getConstructor throws
            // NoSuchMethodException, which is wrapped below.
            Class<?>[] CONSTRUCTOR_SIG = { int.class, callbackListenerClass, Class.class };
            invokationHandlerConstructor = invokationHandlerClass.getConstructor(CONSTRUCTOR_SIG);
            Class<?> listenerClass = ReflectionUtils.getClassFromName(implName);

            // The int argument is autoboxed for newInstance; in the reply path
            // proxyCallbackListener is null and is passed on as such.
            Object invokationHandlerObj = invokationHandlerConstructor.newInstance(requestId, proxyCallbackListener,
                    listenerClass);

            Class<?>[] interfacesArray = { listenerClass };
            // The proxy uses the listener interface's own class loader, so it is defined where
            // that interface is visible.
            ClassLoader listenerClassLoader = listenerClass.getClassLoader();
            implObj = Proxy.newProxyInstance(listenerClassLoader, interfacesArray,
                    (InvocationHandler) invokationHandlerObj);
        } catch (NoSuchMethodException e) {
            // All reflective failures are wrapped, so callers only see NavAppInternalException.
            throw new NavAppInternalException(e);
        } catch (IllegalArgumentException e) {
            throw new NavAppInternalException(e);
        } catch (InstantiationException e) {
            throw new NavAppInternalException(e);
        } catch (IllegalAccessException e) {
            throw new NavAppInternalException(e);
        } catch (InvocationTargetException e) {
            throw new NavAppInternalException(e);
        }

        return implObj;
    }

    /**
     * Builds a proxy for the Data interface typeClass and fills its DataObjectInvocationHandler
     * from the JSON text in value. Each key names a public getter of typeClass, e.g. {"name":"x"}
     * stores "x" for name(). A Data return type is built by recursion, a collection return type
     * becomes a list of Data objects, and anything else is stored as the raw JSON value.
     */
    private static Object createDataObject(Class<?> typeClass, String value, boolean isReply) {
        DataObjectInvocationHandler dataObjectInvocationHandlerObj = new DataObjectInvocationHandler(typeClass);
        Class<?>[] interfacesArray = { typeClass };
        ClassLoader classLoader = typeClass.getClassLoader();
        // The proxy is created before any values are set; the same handler is filled below, so the
        // returned proxy sees every stored value.
        Object implObj = Proxy.newProxyInstance(classLoader, interfacesArray,
                dataObjectInvocationHandlerObj);

        try {
            JSONObject json = new JSONObject(value); // NOPMD
            for (@SuppressWarnings("unchecked")
            Iterator<String> keys = json.keys(); keys.hasNext();) {
                String t = keys.next();
                try {
                    Object v = json.get(t);
                    // "uid" is stored without looking for a getter, so it is accepted even when
                    // typeClass declares no uid() method.
                    if ("uid".equals(t)) {
                        dataObjectInvocationHandlerObj.setter(t, v); // NOPMD
                    } else {
                        // getMethod finds only public methods with no parameters, inherited ones
                        // included, so each key must match such a getter.
                        Method m = typeClass.getMethod(t);
                        Class<?> returnType = m.getReturnType(); //NOPMD
                        if (ReflectionUtils.isDataClass(returnType)) {
                            // The value is a Data object itself
                            final Object dataObj = createDataObject(returnType, (String) v, isReply);
                            dataObjectInvocationHandlerObj.setter(t, dataObj); // NOPMD
                        } else if (ReflectionUtils.isCollectionClass(returnType)) {
                            Object list = createListOfDataObjects(m, (String) v, isReply);
                            dataObjectInvocationHandlerObj.setter(t, list); // NOPMD
                        } else {
                            // Other values are stored as org.json produced them (e.g. Integer,
                            // Boolean, String or JSONObject.NULL), with no conversion to the
                            // getter's return type.
                            dataObjectInvocationHandlerObj.setter(t, v); // NOPMD
                        }

                    }
                } catch (NoSuchMethodException e) {
                    // Only Data object implemented in a client app could be out of sync with the SDK, not the
                    // other way around.
                    if (isReply) {
                        // In a reply an unknown key is only logged and skipped, so the object is
                        // built from the fields both sides know.
                        if (Log.I) {
                            Log.i(TAG, "Can't find method[" + t + "] in class[" + typeClass.getName() //$NON-NLS-1$ //$NON-NLS-2$
                                    + "] in a reply"); //$NON-NLS-1$
                        }
                    } else {
                        // In a request an unknown key is an error, and the whole argument fails.
                        throw new NavAppInternalException("Can't find method[" + t + "] in class["
                                + typeClass.getName() + "]");
                    }
                } catch (JSONException e) {
                    throw new NavAppInternalException("Failed to get value for type[" + t + "]", e);
                }
            }
        } catch (JSONException e) {
            // Malformed value text fails the argument as a whole, and the text is included in the
            // message.
            throw new NavAppInternalException("Can't create JSONObject from value[" + value + "]", e);
        }

        return implObj;
    }

    /**
     * Builds the collection that getter m returns from the JSON array text in value, making one
     * Data object per entry in array order.
     */
    private static Object createListOfDataObjects(Method m, String value, boolean isReply) throws JSONException { //NOSONAR

        // Nested JSON string
        JSONArray jsonArray = new JSONArray(value);

        // Make sure its a Collection of Data objects
        Type type = m.getGenericReturnType();
        // The element type is read from the generic return type, so a raw collection return type
        // cannot be handled and is rejected.
        if (!(type instanceof ParameterizedType)) {
            throw new NavAppInternalException("Not supported collection [" + m.getName()
                    + "]. Only collections of Data objects are supported.");
        }

        ParameterizedType paramType = (ParameterizedType) type;
        @SuppressWarnings("unchecked")
        Class<Type> itemsClass = (Class<Type>) paramType.getActualTypeArguments()[0]; // NOPMD
        // Only the first type argument is checked, and it must be a Data class; collections of
        // anything else are rejected here.
        if (!ReflectionUtils.isDataClass(itemsClass)) {
            throw new NavAppInternalException("Not supported collection [" + itemsClass.getName()
                    + "]. Only collections of Data objects are supported.");
        }
        // The concrete collection comes from the getter's erased return type.
        Object list = ReflectionUtils.createCollection(m.getReturnType());

        // Create a Data object for every entry in the JSONArray
        for (int jsonIndex = 0; jsonIndex < jsonArray.length(); jsonIndex++) {
            // Each entry is turned back into text first, so an entry may be a JSON object or a
            // string holding one; both go through createDataObject.
            ReflectionUtils.addObjectToCollection(list,
                    createDataObject(itemsClass, jsonArray.get(jsonIndex).toString(), isReply));
        }

        return list;
    }

    /**
     * Parses value by the primitive or String type name, e.g. ("long","123") gives Long 123; parse
     * errors throw NumberFormatException, and any other type name gives null.
     */
    private static Object createPrimitiveObjectFromName(String type, String value) { // NOPMD
        Object implObj = null;

        if (type.equals("int")) { //$NON-NLS-1$
            implObj = Integer.parseInt(value);
        } else if (type.equals("double")) { //$NON-NLS-1$
            implObj = Double.parseDouble(value);
        } else if (type.equals("long")) { //$NON-NLS-1$
            implObj = Long.parseLong(value);
        } else if (type.equals("boolean")) { //$NON-NLS-1$
            // Boolean.parseBoolean gives true only for "true", ignoring case; any other text,
            // including malformed text, gives false rather than an error.
            implObj = Boolean.parseBoolean(value);
        } else if (type.equals("float")) { //$NON-NLS-1$
            implObj = Float.parseFloat(value);
        } else if (type.equals("byte")) { //$NON-NLS-1$
            implObj = Byte.parseByte(value);
        } else if (type.equals("short")) { //$NON-NLS-1$
            implObj = Short.parseShort(value);
        } else if (type.equals("char")) { //$NON-NLS-1$
            // Only the first character is kept, e.g. "ab" gives 'a'; an empty string throws
            // StringIndexOutOfBoundsException.
            implObj = value.charAt(0);
        } else if (type.equals("java.lang.String")) { //$NON-NLS-1$
            implObj = value;
        }

        return implObj;
    }

    /**
     * Does the same parsing as createPrimitiveObjectFromName but chooses by wrapper class; used
     * only for collection elements, with the same boolean and char rules, and null for any other
     * class.
     */
    private static Object createPrimitiveObjectFromWrapper(Class<?> wrapperClass, String value) { // NOPMD
        Object implObj = null;
        if (Integer.class.isAssignableFrom(wrapperClass)) {
            implObj = Integer.parseInt(value);
        } else if (Double.class.isAssignableFrom(wrapperClass)) {
            implObj = Double.parseDouble(value);
        } else if (Long.class.isAssignableFrom(wrapperClass)) {
            implObj = Long.parseLong(value);
        } else if (Boolean.class.isAssignableFrom(wrapperClass)) {
            implObj = Boolean.parseBoolean(value);
        } else if (Float.class.isAssignableFrom(wrapperClass)) {
            implObj = Float.parseFloat(value);
        } else if (Byte.class.isAssignableFrom(wrapperClass)) {
            implObj = Byte.parseByte(value);
        } else if (Short.class.isAssignableFrom(wrapperClass)) {
            implObj = Short.parseShort(value);
        } else if (Character.class.isAssignableFrom(wrapperClass)) { // NOPMD
            implObj = value.charAt(0);
        }
        return implObj;
    }

    /**
     * The method name comes from the JSON data, and the parameter types are derived from the args
     * array, so the lookup needs an exact match of both.
     */
    private static Method getInterfaceMethod(Class<?> clz, JSONObject json, JSONArray args) {
        String methodName = ReflectionUtils.getMethodName(json);
        Class<?>[] parameterTypes = ReflectionUtils.getMethodParamsTypes(args);
        return getMethod(clz, methodName, parameterTypes);
    }

    /**
     * Only a public method declared on clz itself is found; inherited methods are not searched.
     */
    private static Method getMethod(Class<?> clz, String methodName, Class<?>[] argTypes) {
        Method method = null;
        try {
            method = clz.getDeclaredMethod(methodName, argTypes);
            // A method that exists but is not public is treated as missing, so callers such as
            // invokeReply handle both cases the same way.
            if (!Modifier.isPublic(method.getModifiers())) {
                throw new NoSuchMethodException(methodName);
            }
        } catch (NoSuchMethodException e) {
            // The NoSuchMethodException is kept as the cause; invokeReply depends on that cause to
            // detect a missing method.
            throw new NavAppInternalException("Method[" + methodName + "] not found in class[" + clz.getName() + "]", e);
        }
        return method;
    }
}
