package runtime;

/**
 * Null and equality checks. Each check throws what Kotlin's null-safety checks throw:
 * NullPointerException for values and parameters, UninitializedPropertyAccessException for
 * lateinit fields read before they are set.
 */
public final class Checks {

    private Checks() {
    }

    /** Equality that treats two nulls as equal. */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equal(Object first, Object second) {
        return areEqual(first, second);
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw sanitized(new NullPointerException());
        }
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw sanitized(new NullPointerException(message));
        }
    }

    /** A parameter declared non-null was passed null. */
    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throw sanitized(new NullPointerException("Parameter specified as non-null is null: method " + callerName() + ", parameter " + paramName));
        }
    }

    public static void checkParam(Object value, String paramName) {
        if (value == null) {
            throw sanitized(new NullPointerException("Parameter specified as non-null is null: method " + callerName() + ", parameter " + paramName));
        }
    }

    public static void checkParameter(Object value, String paramName) {
        if (value == null) {
            throw sanitized(new NullPointerException("Parameter specified as non-null is null: method " + callerName() + ", parameter " + paramName));
        }
    }

    /** A platform call declared to return non-null, named by expression, returned null. */
    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw sanitized(new NullPointerException(expression + " must not be null"));
        }
    }

    public static void checkNotNullValue(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpr(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpression(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkValue(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    /** A lateinit field was read before it was set. */
    public static void throwUninitialized(String propertyName) {
        throw sanitized(new kotlin.UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized"));
    }

    // The caller of the check method: frames are getStackTrace, callerName, the check method, the caller.
    private static String callerName() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        if (frames.length < 4) {
            return "<unknown>";
        }
        StackTraceElement caller = frames[3];
        return caller.getClassName() + "." + caller.getMethodName();
    }

    // Drops the frames of this class so the trace starts at the failing caller.
    private static <T extends Throwable> T sanitized(T throwable) {
        StackTraceElement[] trace = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < trace.length; i++) {
            if (Checks.class.getName().equals(trace[i].getClassName())) {
                last = i;
            }
        }
        StackTraceElement[] kept = new StackTraceElement[trace.length - last - 1];
        System.arraycopy(trace, last + 1, kept, 0, kept.length);
        throwable.setStackTrace(kept);
        return throwable;
    }
}
