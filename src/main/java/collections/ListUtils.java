package collections;

import app.postgres.ServerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

public final class ListUtils {

    private ListUtils() {
    }

    public static Object first(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    public static Object firstOrNull(List list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static Object lastOrNull(List list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static Object getOrNull(List list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** A read-only copy: the empty list, a one-element list or a new list. */
    public static List toList(Iterable iterable) {
        if (iterable instanceof Collection) {
            Collection collection = (Collection) iterable;
            switch (collection.size()) {
                case 0:
                    return EmptyList.INSTANCE;
                case 1:
                    return Collections.singletonList(collection.iterator().next());
                default:
                    return new ArrayList(collection);
            }
        }
        ArrayList list = new ArrayList();
        for (Object element : iterable) {
            list.add(element);
        }
        return list.isEmpty() ? EmptyList.INSTANCE : list.size() == 1 ? Collections.singletonList(list.get(0)) : list;
    }

    /**
     * Joins the elements, each turned to text by transform when given. A bit set in mask drops the
     * argument in that place for its default: 1 separator (", "), 2 prefix, 4 postfix (both ""),
     * 32 transform (none). Bits 8 and 16 (limit and truncation mark) are always defaults: no limit.
     */
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        int count = 0;
        for (Object element : iterable) {
            if (++count > 1) {
                sb.append(separator);
            }
            try {
                ServerUtil.appendFormatted(sb, element, transform == null ? null : transform::invoke);
            } catch (IOException e) {
                // A StringBuilder does not throw on append.
                throw new IllegalStateException(e);
            }
        }
        sb.append(postfix);
        return sb.toString();
    }
}
