package ranges;

/** A stepped range of indices; EMPTY holds none. */
public final class IndexRange extends SteppedRange {
    public static final IndexRange EMPTY = new IndexRange(1, 0, 1);

    public IndexRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
