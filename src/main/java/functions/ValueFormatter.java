package functions;

/** Turns a value into the text that is appended for it. */
public interface ValueFormatter {

    Object format(Object value);
}
