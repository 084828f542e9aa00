/*
 * Wraps a Kotlin Sequence so each element is mapped only when the returned iterator's next is
 * called; nothing is cached, and every iterator() call takes a fresh iterator from source.
 */
package text;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/** The elements of source, each passed through mapper, computed as they are read. */
public final class MappedSequence implements Sequence {
    public final Sequence source;
    public final Function1 mapper;

    public MappedSequence(Sequence source, Function1 mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public Iterator iterator() {
        final Iterator items = this.source.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public Object next() {
                // mapper runs once per next call, so two iterations over the same sequence map
                // each element twice.
                return mapper.invoke(items.next());
            }
        };
    }
}
