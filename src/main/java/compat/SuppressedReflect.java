/*
 * Finds Throwable.addSuppressed(Throwable) once, when the class is loaded, by scanning Throwable's
 * public methods. The result is kept in addSuppressedMethod and is null when no such method is
 * found.
 */
package compat;

import java.lang.reflect.Method;

/** Throwable.addSuppressed looked up by reflection; null where the platform lacks it. */
public final class SuppressedReflect {
    public static final Method addSuppressedMethod = findAddSuppressed();

    private SuppressedReflect() {
    }

    private static Method findAddSuppressed() {
        for (Method method : Throwable.class.getMethods()) {
            Class[] parameterTypes = method.getParameterTypes();
            // Both the name and the single Throwable parameter must match, so no other overload is
            // taken.
            if (method.getName().equals("addSuppressed") && parameterTypes.length == 1 && parameterTypes[0] == Throwable.class) {
                return method;
            }
        }
        return null;
    }
}
