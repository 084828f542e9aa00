package functions;

import kotlin.jvm.functions.Function1;

/** A one-argument function, usable wherever a Kotlin {@code (P) -> R} is expected. */
public interface UnaryFunction<P, R> extends Function1<P, R> {
}
