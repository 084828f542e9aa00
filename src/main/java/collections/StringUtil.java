package collections;

public final class StringUtil {

    private StringUtil() {
    }

    /** The elements' texts separated by ", ". */
    public static String joinToString(Object[] elements) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(String.valueOf(elements[i]));
        }
        return sb.toString();
    }
}
