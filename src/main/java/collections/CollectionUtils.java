package collections;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** The size of a collection, or 10 as a capacity guess for any other iterable. */
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
