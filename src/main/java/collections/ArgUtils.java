package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;

/** Lists made from argument arrays. */
public final class ArgUtils {

    private ArgUtils() {
    }

    /** A fixed-size list view of the array. */
    public static List asList(Object[] elements) {
        return Arrays.asList(elements);
    }

    /** A read-only list of the elements: the empty list for none. */
    public static List listOf(Object[] elements) {
        return elements.length > 0 ? Arrays.asList(elements) : CollectionsKt.emptyList();
    }

    /** A new mutable list holding the elements. */
    public static ArrayList arrayListOf(Object[] elements) {
        return elements.length == 0 ? new ArrayList() : new ArrayList(Arrays.asList(elements));
    }
}
