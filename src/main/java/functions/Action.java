package functions;

import kotlin.jvm.functions.Function0;

/**
 * A callback without arguments. It is a Kotlin {@code () -> R}, and Java callers may run it as
 * {@code call()} as well: an implementer overrides exactly one of the two methods.
 */
public interface Action<R> extends Function0<R> {

    default R call() {
        return invoke();
    }

    @Override
    default R invoke() {
        return call();
    }
}
