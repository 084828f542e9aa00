package collections;

import java.util.Collections;
import java.util.Map;

/** Shared read-only empty collections. */
public final class Empties {
    public static final Map MAP = Collections.emptyMap();

    private Empties() {
    }
}
