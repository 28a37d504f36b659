package com.syrovia.common;

import java.lang.reflect.Method;

/**
 * Reflection calls that give null instead of throwing.
 */
public final class ReflectionUtils {

    /**
     * The public method of cls (declared or inherited) with these parameter types, or null.
     */
    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, so a non-public one gives null.
            return cls.getMethod(name, parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls method on target (null for a static method); null when the call fails.
     */
    public static Object invoke(Method method, Object target, Object... args) {
        try {
            // A method that throws also gives null. So does one that returns void or null. Callers
            // cannot tell these cases apart.
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
