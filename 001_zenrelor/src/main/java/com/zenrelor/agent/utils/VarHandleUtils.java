/*
 * Builds a VarHandle onto a private field or a MethodHandle onto a private method of another
 * class, and loads classes by name. Each failure is rethrown as the unchecked ReflectionException,
 * whose message names the class, the member and the types. Field handles come from
 * privateLookupIn, which widens this class's lookup. Method handles instead rely on setAccessible
 * before unreflect.
 */
package com.zenrelor.agent.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class VarHandleUtils {

    /**
     * The lookup belongs to VarHandleUtils, and both handle factories start from its access
     * rights.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    private VarHandleUtils() {
    }

    public static VarHandle createPrivateVarHandler(Class<?> cls, String name, Class<?> retCls) {
        try {
            // privateLookupIn fails if the module of cls is not open to this module, and
            // findVarHandle fails unless name and retCls match a declared field exactly; both end
            // in ReflectionException.
            return MethodHandles
                .privateLookupIn(cls, LOOKUP)
                .findVarHandle(cls, name, retCls);
        } catch (Exception ex) {
            throw new ReflectionException("Can't create VarHandle"
                + " with clsName=" + cls.getName()
                + " name=" + name
                + " retCls=" + retCls.getName(), ex);
        }
    }

    public static MethodHandle createPrivateMethodHandler(Class<?> cls, String name, Class<?>... retCls) {
        try {
            // getDeclaredMethod searches only cls itself, not its superclasses, and matches the
            // varargs as the method's parameter types.
            Method method = cls.getDeclaredMethod(name, retCls);
            // Without setAccessible, unreflect would apply LOOKUP's own access checks and reject
            // another class's private method.
            method.setAccessible(true);
            return LOOKUP.unreflect(method);
        } catch (Exception ex) {
            throw new ReflectionException("Can't create MethodHandle"
                + " with clsName=" + cls.getName()
                + " name=" + name
                + " retCls=" + Arrays.toString(retCls), ex);
        }
    }

    public static Class<?> loadClass(String clsName) {
        try {
            // Class.forName uses this class's loader and runs the class's static initialization.
            return Class.forName(clsName);
        } catch (Exception ex) {
            throw new ReflectionException("Can't load class " + clsName, ex);
        }
    }

    public static class ReflectionException extends RuntimeException {
        public ReflectionException(String message, Throwable cause) {
            super(message, cause);
        }

        public ReflectionException(String s) {
            super(s);
        }
    }

}
