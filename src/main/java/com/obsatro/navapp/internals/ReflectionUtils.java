/*
 * Shared by both sides of the link. encodeCall turns a Method and its arguments into the JSON call
 * format, and the package-private readers and type tests give ReflectionInvoker what it needs to
 * rebuild and invoke such a call. Types are resolved by name, with primitive names looked up in a
 * fixed table. Argument values are written as strings or JSON text, so the reading side converts
 * them by the declared type named in each argument. Failures surface as NavAppInternalException.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the JSON form of a call, and the reflection that ReflectionInvoker rests on.
 * <p>
 * A call is {"requestId": 7, "interface": "a.b.Kit", "method": "doIt", "args": [{"int": "5"}, ...]}: each argument
 * is a one-key object, its declared type's name to its value.
 * </p>
 */
public class ReflectionUtils {

    /**
     * Maps "int", "long" and the other primitive names to their Class objects. It is filled once,
     * when the class loads.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
    static {
        for (Class<?> c : new Class<?>[] { int.class, long.class, double.class, float.class, boolean.class,
                byte.class, short.class, char.class }) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    private static final Class<?>[] PRIMITIVE_WRAPPERS = { Integer.class, Long.class, Double.class, Float.class,
            Boolean.class, Byte.class, Short.class, Character.class };

    private ReflectionUtils() {
    }

    /**
     * @param json a request or a reply
     * @return its requestId
     */
    public static int getRequestId(JSONObject json) {
        // optInt answers 0 when the key is missing or not a number. ClientInvocationHandler
        // numbers its requests from 1.
        return json.optInt("requestId");
    }

    static String getInterfaceName(JSONObject json) {
        // Answers null, not an empty string, when the key is missing, so callers can test for
        // null.
        return json.optString("interface", null);
    }

    static String getMethodName(JSONObject json) {
        return json.optString("method", null);
    }

    static Class<?> getClassFromName(String name) {
        // Checked first, because Class.forName cannot load a primitive name such as "int".
        Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null) {
            return primitive;
        }
        try {
            // An unknown name becomes NavAppInternalException, so callers see a single failure
            // type.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NavAppInternalException("Class[" + name + "] not found", e);
        }
    }

    static Class<?>[] getMethodParamsTypes(JSONArray args) {
        Class<?>[] types = new Class<?>[args.length()];
        try {
            for (int i = 0; i < types.length; i++) {
                // Each argument is a one-key object whose key is the declared type name; for
                // example, {"int": "5"} gives int.class.
                types[i] = getClassFromName(String.valueOf(args.getJSONObject(i).keys().next()));
            }
        } catch (JSONException e) {
            throw new NavAppInternalException("Malformatted JSONObject", e);
        }
        return types;
    }

    static boolean isListener(String type) {
        // Decided by name alone: any type whose name ends in "Listener" counts, so listener
        // interfaces must be named that way.
        return type.endsWith("Listener");
    }

    static boolean isPrimitiveOrStringClass(Class<?> clz) {
        return clz.isPrimitive() || clz == String.class;
    }

    static boolean isPrimitiveWrapper(Class<?> clz) {
        for (Class<?> wrapper : PRIMITIVE_WRAPPERS) {
            if (wrapper == clz) {
                return true;
            }
        }
        return false;
    }

    static boolean isDataClass(Class<?> clz) {
        return Data.class.isAssignableFrom(clz);
    }

    static boolean isCollectionClass(Class<?> clz) {
        return Collection.class.isAssignableFrom(clz);
    }

    static boolean isEnumClass(Class<?> clz) {
        return clz.isEnum();
    }

    static boolean isJsonClass(Class<?> clz) {
        return JSONObject.class.isAssignableFrom(clz);
    }

    static Object createCollection(Class<?> clz) {
        // Interfaces can't be instantiated, so List, Collection and Set get ArrayList or HashSet.
        // Any other type needs an accessible no-argument constructor.
        if (clz == List.class || clz == Collection.class) {
            return new ArrayList<Object>();
        } else if (clz == Set.class) {
            return new HashSet<Object>();
        }
        try {
            return clz.newInstance();
        } catch (InstantiationException e) {
            throw new NavAppInternalException("Can't create collection[" + clz.getName() + "]", e);
        } catch (IllegalAccessException e) {
            throw new NavAppInternalException("Can't create collection[" + clz.getName() + "]", e);
        }
    }

    @SuppressWarnings("unchecked")
    static void addObjectToCollection(Object collection, Object obj) {
        ((Collection<Object>) collection).add(obj);
    }

    static String extractClassName(String fullClassName) {
        // Takes the text after the last dot, so "a.b.Kit" gives "Kit". A name without a dot comes
        // back whole, because lastIndexOf gives -1.
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }

    static String constructFullClassNameImpl(String packageName, String className) {
        // For example, ("a.b", "Kit") gives "a.b.KitImpl".
        return packageName + "." + className + "Impl";
    }

    /**
     * Calls the object's public no-argument method that returns the named interface.
     *
     * @return what it returns, or null where the object has no such method
     */
    static Object getInterfaceImplFromObject(Object obj, String interfaceName) throws Throwable {
        // getMethods lists only public methods, inherited ones included. The first match is used,
        // and their order is not defined.
        for (Method method : obj.getClass().getMethods()) {
            if (method.getParameterTypes().length == 0 && method.getReturnType().getName().equals(interfaceName)) {
                return invokeMethod(method, obj, null);
            }
        }
        return null;
    }

    /**
     * Invokes the method, and throws what it threw.
     */
    static Object invokeMethod(Method method, Object obj, Object[] args) throws Throwable {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // Unwraps the target's own exception, so callers never see InvocationTargetException.
            throw e.getCause();
        }
    }

    /**
     * Writes a call in the form that ReflectionInvoker reads.
     *
     * @param requestId the request that the call belongs to
     * @param iface the interface that is named: a NavApp interface in a request, a listener interface in a reply
     * @param method the method called
     * @param args its arguments; null for none
     */
    static JSONObject encodeCall(int requestId, Class<?> iface, Method method, Object[] args) {
        try {
            JSONArray argArray = new JSONArray();
            Class<?>[] types = method.getParameterTypes();
            // args is only read when there are parameters, so null suits a method that has none.
            for (int i = 0; i < types.length; i++) {
                // The key is the declared type, not the runtime one; for example, an int parameter
                // holding 5 gives {"int": "5"}.
                argArray.put(new JSONObject().put(types[i].getName(), encodeValue(types[i], args[i])));
            }
            return new JSONObject().put("requestId", requestId).put("interface", iface.getName())
                    .put("method", method.getName()).put("args", argArray);
        } catch (NavAppInternalException e) {
            throw e;
        } catch (Exception e) {
            throw new NavAppInternalException("Can't encode method[" + method.getName() + "]", e);
        }
    }

    private static Object encodeValue(Class<?> type, Object value) throws Exception {
        // A listener is written as JSON null because it stays on the client, where
        // ClientInvocationHandler matches replies to it by requestId.
        if (value == null || isListener(type.getName())) {
            return JSONObject.NULL;
        } else if (isPrimitiveOrStringClass(type) || isPrimitiveWrapper(type)) {
            // Primitives, wrappers and strings become their String.valueOf text; for example, 'q'
            // gives "q" and 1L << 40 gives "1099511627776".
            return String.valueOf(value);
        } else if (isEnumClass(type)) {
            return ((Enum<?>) value).name();
        } else if (isJsonClass(type)) {
            // A JSONObject travels as its text, not as a nested object.
            return value.toString();
        } else if (isDataClass(type)) {
            // Data travels as the JSON text of its getter values.
            return encodeData(type, value).toString();
        } else if (isCollectionClass(type)) {
            // Each element is tagged with its own type. A List holding 4 and "four" becomes the
            // text [{"java.lang.Integer":"4"},{"java.lang.String":"four"}], and Data elements are
            // tagged with their Data interface through typeOf.
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value) {
                Class<?> elementType = typeOf(element);
                array.put(new JSONObject().put(elementType.getName(), encodeValue(elementType, element)));
            }
            return array.toString();
        }
        // Anything else, such as a plain Object parameter or a Map, is refused.
        throw new NavAppInternalException("Not supported type[" + type.getName() + "]");
    }

    /**
     * One key per getter: numbers, booleans and strings as they are, an enum as its name, and a Data value or a
     * collection of Data as JSON text. A null value is left out.
     */
    private static JSONObject encodeData(Class<?> type, Object data) throws Exception {
        JSONObject json = new JSONObject();
        // Every public method is treated as a getter and invoked with no arguments, so a Data
        // interface may declare only no-argument getters.
        for (Method getter : type.getMethods()) {
            Object value = getter.invoke(data);
            Class<?> returnType = getter.getReturnType();
            // A getter that returns null is left out of the JSON.
            if (value == null) {
                continue;
            } else if (isDataClass(returnType)) {
                value = encodeData(returnType, value).toString();
            } else if (isCollectionClass(returnType)) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    // Each item is encoded as Data, so this collection must hold only Data
                    // objects. The items become nested objects, and the array is then stored as
                    // text.
                    array.put(encodeData(typeOf(item), item));
                }
                value = array.toString();
            } else if (isEnumClass(returnType)) {
                value = ((Enum<?>) value).name();
            }
            // Numbers, booleans and strings stay raw JSON values here, unlike in encodeValue.
            // DataObjectInvocationHandler narrows such numbers to each getter's type.
            json.put(getter.getName(), value);
        }
        return json;
    }

    /**
     * @return the Data interface that the object implements, else its class
     */
    private static Class<?> typeOf(Object obj) {
        // Only interfaces the class declares directly are checked, so a Point proxy gives Point,
        // while a Data interface inherited through a superclass is missed and the concrete class
        // is used.
        for (Class<?> iface : obj.getClass().getInterfaces()) {
            if (isDataClass(iface)) {
                return iface;
            }
        }
        return obj.getClass();
    }
}
