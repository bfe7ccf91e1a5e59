/*
 * Reaches fields and static methods that normal access rules would hide: each lookup uses a
 * getDeclared* call, forces setAccessible(true), then reads or invokes. Lookups see only members
 * declared directly on the given class, never inherited ones.
 */
package com.briteria.common.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads fields and calls methods through java.lang.reflect, private ones included.
 */
public class ReflectUtils {

    /**
     * The value of the field declared in declaringClass on target.
     */
    public static Object getFieldValue(Object target, Class<?> declaringClass, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = declaringClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    public static Object getStaticField(Class<?> cls, String name) throws NoSuchFieldException, IllegalAccessException {
        // A null target works only for a static field; for an instance field, Field.get throws
        // NullPointerException.
        return getFieldValue(null, cls, name);
    }

    public static Object getField(Object target, String name) throws NoSuchFieldException, IllegalAccessException {
        // Uses the runtime class, so a field declared in a superclass of target throws
        // NoSuchFieldException.
        return getFieldValue(target, target.getClass(), name);
    }

    /**
     * Calls the static method whose parameters take args; wrapper arguments match primitive
     * parameters.
     */
    public static Object invokeStaticMethod(Class<?> cls, String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Parameter types come from the arguments' runtime classes, so every argument must be
        // non-null and types must match exactly: an Integer argument looks for an int parameter,
        // and an ArrayList argument does not match a List parameter.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = unbox(args[i].getClass());
        Method method = cls.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // A null receiver makes the call static; an exception the method throws arrives wrapped in
        // InvocationTargetException.
        return method.invoke(null, args);
    }

    /**
     * Maps each wrapper class to its primitive so that boxed varargs find primitive parameters;
     * any other class comes back unchanged.
     */
    private static Class<?> unbox(Class<?> c) {
        if (c == Integer.class) return int.class;
        if (c == Boolean.class) return boolean.class;
        if (c == Long.class) return long.class;
        if (c == Float.class) return float.class;
        if (c == Double.class) return double.class;
        if (c == Short.class) return short.class;
        if (c == Byte.class) return byte.class;
        if (c == Character.class) return char.class;
        return c;
    }
}
