package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a stepped range. Its state is open so callers may advance it by hand: nextValue is the
 * value next() returns, hasMore whether there is one; the value equal to last ends the walk.
 */
public final class SteppedRangeIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasMore;
    public int nextValue;

    public SteppedRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.nextValue = this.hasMore ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public Integer next() {
        int value = this.nextValue;
        if (value == this.last) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.nextValue += this.step;
        }
        return value;
    }
}
