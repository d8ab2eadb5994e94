/*
 * Reads the first type argument of a class's direct generic superclass.
 */
package com.melbelio.easylib.network;

import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ReflectUtil {
    public static <T> Class<T> resolveGenericClass(Class clazz) {
        Type type = clazz.getGenericSuperclass();
        // Only the direct superclass is read, so a subclass of a concrete subclass gets null.
        if (!(type instanceof ParameterizedType)) {
            Log.w("ReflectUtil", String.format("clazz '%s' is has no generic parameter", clazz));
            return null;
        }

        Type[] genericParams = ((ParameterizedType) type).getActualTypeArguments();
        if (genericParams.length == 0) return null;

        try {
            // Foo extends BaseFragment<MyVm> yields MyVm.class; a type variable argument fails the
            // Class cast and ends in null.
            return (Class<T>) genericParams[0];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
