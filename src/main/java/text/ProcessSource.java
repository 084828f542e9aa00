package text;

/** Maps one element of a sequence to the element that is handed on. */
public interface ProcessSource {

    Object transform(Object item);
}
