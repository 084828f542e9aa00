package text;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/** Reads a sequence element by element. */
public final class LineIterator implements Iterator {
    private final Iterator items;

    public LineIterator(Sequence sequence) {
        this.items = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return this.items.hasNext();
    }

    @Override
    public Object next() {
        return this.items.next();
    }
}
