package core;

/** Two values kept together. Kotlin code can destructure it: {@code val (a, b) = entry}. */
public final class EnvEntry<A, B> {
    public final A first;
    public final B second;

    public EnvEntry(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A component1() {
        return this.first;
    }

    public final B component2() {
        return this.second;
    }
}
