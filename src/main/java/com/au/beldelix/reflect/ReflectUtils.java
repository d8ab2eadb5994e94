/*
 * Wraps Java reflection so that lookups and calls return null or false instead of throwing, and
 * hands errors to Asserts. Fields and methods are searched up the superclass chain, stopping
 * before Object, and each member found is made accessible before use. Method calls derive a
 * signature from the boxed arguments, with wrapper classes mapped to primitives. findMethod tries
 * an exact signature first, then a looser match by name and TypeUtils. Constructors are chosen
 * with the same matchParamTypes rule.
 */
package com.au.beldelix.reflect;

import com.au.beldelix.types.TypeUtils;
import com.au.beldelix.scheduling.Asserts;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReflectUtils {

    /**
     * Shared by the no-argument newInstance: a non-null, zero-length type array matches only a
     * constructor with no parameters under matchParamTypes.
     */
    public static Class<?>[] EMPTY_CLASSES = new Class[0];
    public static Object[] EMPTY_ARGS = new Object[0];

    /**
     * Locate the specific field which matches the given name.
     */
    public static Field findField(final Class<?> clazz,
                                  final String name) {

        // Each recursive call moves up one class when the name is not declared in the current one.
        // A miss on the last class below Object is reported and yields null, and each outer call
        // returns that null without reporting again. A null clazz makes getDeclaredField throw,
        // which lands in the same catch and returns null.
        try {
            final Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (final Throwable error) {

            if (clazz != null) {
                //Keep going!!!
                final Class<?> superClass = clazz.getSuperclass();
                if (superClass != null && superClass != Object.class) {
                    return findField(superClass, name);
                }
            }
            Asserts.report(error);
            return null;
        }
    }

    /**
     * Tries the names in order and returns the value of the first one that resolves anywhere in
     * target's class chain. For example, names ("mName", "name") read name only when mName is
     * absent. findField reports each name it cannot resolve, and a failed read or an unmatched
     * list gives null. The unchecked cast means a wrong T surfaces at the caller's assignment.
     */
    public static <T> T getFieldValue(final Object target,
                                      final String... fieldNames) {

        T ret = null;
        try {
            Class<?> clazz = target.getClass();
            Field field;
            for (final String fieldName : fieldNames) {
                field = findField(clazz, fieldName);
                if (field != null) {
                    ret = (T) field.get(target);
                    break;
                }
            }
        } catch (final Throwable error) {
            Asserts.report(error);
        }
        return ret;
    }

    /**
     * Reads a field that is already resolved; a null field returns null without a report. target
     * may be null only for static fields, otherwise the read fails and is reported.
     */
    public static <T> T getFieldValue(final Object target,
                                      final Field field) {

        T ret = null;

        if (field != null) {
            try {
                field.setAccessible(true);
                ret = (T) field.get(target);
            } catch (final Throwable error) {
                Asserts.report(error);
            }
        }
        return ret;
    }

    /**
     * Returns false, after reporting, when the write is rejected, for example a value of the wrong
     * type.
     */
    public static boolean setFieldValue(final Object target,
                                        final Field field,
                                        final Object value) {

        boolean result = true;
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (final Throwable error) {
            Asserts.report(error);
            result = false;
        }
        return result;
    }

    /**
     * Builds the signature from the runtime classes of params, unboxed by toPrimitive, so
     * invokeMethod(obj, "resize", 3, 4) looks for resize(int, int) first. Every param must be
     * non-null because its class is read. With no params the type array is null, which
     * getDeclaredMethod treats as no parameters.
     */
    public static Object invokeMethod(final Object target,
                                      final String methodName,
                                      final Object... params) {

        return invokeMethod(target, target.getClass(), methodName, paramTypesOf(params), params);
    }

    public static Object invokeMethod(final Object target,
                                      final Class<?> objectClass,
                                      final String methodName,
                                      final Class<?>[] paramTypes,
                                      final Object... params) {
        // Any failure, including a method not found or the invoked method throwing, is reported
        // and gives null. A null result therefore does not tell a void method apart from a failed
        // call.
        Object ret = null;
        try {
            final Method method = findMethod(objectClass,
                    methodName,
                    paramTypes);
            ret = method.invoke(target, params);
        } catch (final Throwable error) {

            Asserts.report(error);
        }
        return ret;
    }

    /**
     * Makes two passes over the chain from objectClass up to, but not including, Object. The first
     * pass asks each class for an exact declared signature. Only if that finds nothing does the
     * second pass scan every declared method, matching the name ignoring case and each parameter
     * through TypeUtils.matches; the first hit in array order wins. The result is made accessible
     * so private methods can be invoked.
     */
    public static Method findMethod(Class<?> objectClass,
                                    final String methodName,
                                    final Class<?>[] paramTypes) {

        Method targetMethod = null;
        // A separate cursor is used so the second pass can restart from objectClass.
        Class<?> tmpClass = objectClass;
        do {
            // A NoSuchMethodException here only means the search moves on to the superclass.
            try {
                targetMethod = tmpClass.getDeclaredMethod(methodName, paramTypes);
            } catch (final Exception error) {
            }
            tmpClass = tmpClass.getSuperclass();
        }
        while (targetMethod == null && tmpClass != Object.class);

        if (targetMethod == null) {
            do {
                try {
                    final Method[] methods = objectClass.getDeclaredMethods();
                    for (final Method method : methods) {
                        if (matchesMethod(method, methodName, paramTypes)) {
                            targetMethod = method;
                            break;
                        }
                    }
                } catch (final Exception error) {
                }
                objectClass = objectClass.getSuperclass();
            }
            while (targetMethod == null && objectClass != Object.class);
        }
        if (targetMethod != null) {
            targetMethod.setAccessible(true);
        }

        return targetMethod;
    }

    private static boolean matchesMethod(final Method method, final String candidateName,
                                         final Class<?>[] paramTypes) {
        // A null paramTypes never matches here, because getParameterTypes returns a non-null
        // array; such calls rely on the first pass.
        return method.getName().equalsIgnoreCase(candidateName) &&
                matchParamTypes(method.getParameterTypes(), paramTypes);
    }

    /**
     * Returns the first declared constructor, public or not, whose parameter list passes
     * matchParamTypes. The order of getDeclaredConstructors is unspecified, so if loose matches
     * overlap, either constructor may be picked. A null clazz fails Asserts.check and returns
     * null.
     */
    public static <T> Constructor<T> findConstructor(final Class<T> clazz, final Class<?>[] paramTypes) {
        if (clazz == null) {
            Asserts.check(false, "Invalid parameter of clazz.");
            return null;
        }

        final Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        for (final Constructor<?> constructor : constructors) {
            if (matchParamTypes(constructor.getParameterTypes(), paramTypes)) {
                return (Constructor<T>) constructor;
            }
        }
        return null;
    }

    /**
     * Returns null when no constructor matches or when construction throws; the error is reported,
     * including one thrown inside the constructor.
     */
    public static <T> T newInstance(final Class<T> clazz,
                                    final Class<?>[] paramTypes,
                                    final Object[] params) {

        final Constructor<T> constructor = findConstructor(clazz, paramTypes);
        if (constructor == null) {
            Asserts.check(false, "Cannot find the constructor with params type:" + Arrays.toString(paramTypes));
            return null;
        }

        //In case of the constructor does NOT start with "public", we have to set the accessible flag.
        constructor.setAccessible(true);

        T ret = null;
        try {
            ret = constructor.newInstance(params);
        } catch (final Throwable error) {
            Asserts.report(error);
        }
        return ret;
    }

    public static <T> T newInstance(final Class<T> clazz) {
        return newInstance(clazz, EMPTY_CLASSES, EMPTY_ARGS);
    }

    /**
     * Two nulls match, and a null never matches a non-null array. Otherwise the lengths must be
     * equal and each pair at the same position must pass TypeUtils.matches, so (int, String)
     * against (int, String) needs both pairs accepted.
     */
    private static boolean matchParamTypes(final Class<?>[] claszzes, final Class<?>[] actualClazzes) {
        if (claszzes == null && actualClazzes == null) {
            return true;
        }

        if (claszzes != null && actualClazzes != null) {
            if (claszzes.length != actualClazzes.length) {
                return false;
            }

            for (int i = 0; i < claszzes.length; i++) {
                if (!TypeUtils.matches(claszzes[i], actualClazzes[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Maps each of the eight wrapper classes to its primitive, for example Integer.class to
     * int.class. Any other class, including Void and String, comes back unchanged.
     */
    public static Class<?> toPrimitive(final Class<?> clazz) {

        if (clazz.equals(Boolean.class)) {
            return Boolean.TYPE;
        }

        if (clazz.equals(Integer.class)) {
            return Integer.TYPE;
        }

        if (clazz.equals(Float.class)) {
            return Float.TYPE;
        }

        if (clazz.equals(Double.class)) {
            return Double.TYPE;
        }

        if (clazz.equals(Short.class)) {
            return Short.TYPE;
        }

        if (clazz.equals(Long.class)) {
            return Long.TYPE;
        }

        if (clazz.equals(Byte.class)) {
            return Byte.TYPE;
        }

        if (clazz.equals(Character.class)) {
            return Character.TYPE;
        }
        return clazz;
    }

    private static Class<?>[] paramTypesOf(final Object[] params) {

        // Stays null for a null or empty params array rather than becoming an empty array, and
        // matchParamTypes treats the two cases differently.
        Class<?>[] ret = null;
        if (params != null && params.length > 0) {
            ret = new Class<?>[params.length];

            for (int i = 0; i < params.length; i++) {
                ret[i] = ReflectUtils.toPrimitive(params[i].getClass());
            }
        }
        return ret;
    }

    public static boolean isStatic(final int modifiers) {
        return Modifier.isStatic(modifiers);
    }

    /**
     * Collects the declared fields, static ones included, of clazz and of each superclass,
     * stopping before superType, so superType's own fields are left out. Subclass fields come
     * first. The loop ends only on reaching superType through getSuperclass. When clazz equals
     * superType the result is an immutable empty list.
     */
    public static List<Field> getFieldsBetween(Class<?> clazz, final Class<?> superType) {
        Asserts.check(superType.isAssignableFrom(clazz), superType + " is not assignable from " + clazz);
        List<Field> ret = null;

        while(clazz != superType) {
            Field[] fields = clazz.getDeclaredFields();
            if(fields != null && fields.length > 0) {
                if(ret == null) {
                    ret = new ArrayList<>(fields.length);
                }
                ret.addAll(Arrays.asList(fields));
            }
            clazz = clazz.getSuperclass();
        }
        return ret == null ? Collections.<Field>emptyList() : ret;
    }
}
