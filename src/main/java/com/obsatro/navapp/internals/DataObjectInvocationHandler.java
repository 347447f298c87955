/*
 * Gives a Proxy of a Data interface its state: a map from getter name to stored value, filled
 * through setter. Every call other than equals, hashCode and toString is treated as a getter and
 * answered from the map. JSON numbers are narrowed or widened to the getter's return type, and
 * strings are turned into enums or chars. Two such proxies are equal only when they back the same
 * Data interface and hold equal maps.
 */
package com.obsatro.navapp.internals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Backs a Proxy of a Data interface: keeps the values that setter() stores and answers each getter with the value
 * stored under its name, as the getter's return type.
 */
public class DataObjectInvocationHandler implements InvocationHandler {

    private final Class<?> mDataClass;
    /**
     * Keyed by getter name. A name that was never set answers null, which a getter with a
     * primitive return type cannot take.
     */
    private final Map<String, Object> mValues = new HashMap<String, Object>();

    /**
     * @param dataClass the Data interface that the proxy implements
     */
    public DataObjectInvocationHandler(Class<?> dataClass) {
        mDataClass = dataClass;
    }

    /**
     * Stores the value that the getter of that name answers.
     *
     * @param name the getter's name
     * @param value a JSON value, or an object already made for the getter
     */
    public void setter(String name, Object value) {
        mValues.put(name, value);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // equals is matched by name and arity, so no getter is mistaken for it. The other object
        // must be a proxy backed by this handler class.
        if (args != null && args.length == 1 && "equals".equals(name)) {
            Object other = args[0];
            if (other == null || !Proxy.isProxyClass(other.getClass())
                    || !(Proxy.getInvocationHandler(other) instanceof DataObjectInvocationHandler)) {
                return false;
            }
            DataObjectInvocationHandler handler = (DataObjectInvocationHandler) Proxy.getInvocationHandler(other);
            // Compares raw stored values. A proxy holding getX as 7L is not equal to one holding
            // 7, even though getX answers 7 for both.
            return mDataClass == handler.mDataClass && mValues.equals(handler.mValues);
        } else if ("hashCode".equals(name)) {
            return mValues.hashCode();
        } else if ("toString".equals(name)) {
            // For example, a Point holding getX=7 prints as Point{getX=7}.
            return mDataClass.getSimpleName() + mValues;
        }
        // Arguments are ignored, and any other method, getter or not, is answered from the map by
        // its name.
        return convert(mValues.get(name), method.getReturnType());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class<?> type) {
        // JSONObject.NULL stands for a JSON null and answers null, just like a missing key.
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        } else if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            } else if (type == short.class || type == Short.class) {
                return number.shortValue();
            } else if (type == byte.class || type == Byte.class) {
                return number.byteValue();
            }
        } else if (type.isEnum()) {
            // Enum constants arrive as their names. An unknown name makes Enum.valueOf throw
            // IllegalArgumentException, and a non-string value throws ClassCastException.
            return Enum.valueOf((Class<Enum>) type, (String) value);
        } else if (type == char.class || type == Character.class) {
            // A char travels as a string, and only its first character is read.
            return ((String) value).charAt(0);
        }
        // Strings, booleans, nested Data proxies and collections are returned as stored, so the
        // stored object must already fit the getter's type.
        return value;
    }
}
