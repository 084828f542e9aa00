package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * The elements of source for which predicate gives sendWhen (true keeps the matches, false drops
 * them), computed as they are read.
 */
public final class FilteredLines implements Sequence {
    public final Sequence source;
    public final boolean sendWhen;
    public final Function1 predicate;

    public FilteredLines(Sequence source, boolean sendWhen, Function1 predicate) {
        this.source = source;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        final Iterator items = this.source.iterator();
        return new Iterator() {
            // -1 not looked yet, 0 no more elements, 1 nextItem is ready
            private int state = -1;
            private Object nextItem;

            private void advance() {
                while (items.hasNext()) {
                    Object item = items.next();
                    if (((Boolean) predicate.invoke(item)) == sendWhen) {
                        nextItem = item;
                        state = 1;
                        return;
                    }
                }
                state = 0;
            }

            @Override
            public boolean hasNext() {
                if (state == -1) {
                    advance();
                }
                return state == 1;
            }

            @Override
            public Object next() {
                if (state == -1) {
                    advance();
                }
                if (state == 0) {
                    throw new NoSuchElementException();
                }
                Object item = nextItem;
                nextItem = null;
                state = -1;
                return item;
            }
        };
    }
}
