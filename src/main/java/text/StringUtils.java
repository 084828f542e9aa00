package text;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Text helpers. Whitespace means Character.isWhitespace or Character.isSpaceChar. */
public final class StringUtils {

    private StringUtils() {
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return text.toString().indexOf(other.toString()) >= 0;
    }

    /** True for the empty text and for text of whitespace only. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int lastIndexOf(CharSequence text, char c) {
        return text.toString().lastIndexOf(c);
    }

    /** Every occurrence of oldValue replaced, case-sensitive. */
    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length() - 1;
        boolean startFound = false;
        while (start <= end) {
            int index = !startFound ? start : end;
            boolean match = isWhitespace(text.charAt(index));
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!match) {
                    break;
                }
                end--;
            }
        }
        return text.subSequence(start, end + 1);
    }

    /**
     * The decimal integer in text, with an optional leading sign, or null when text is not one or
     * does not fit an int.
     */
    public static Integer toIntOrNull(String text) {
        int length = text.length();
        if (length == 0) {
            return null;
        }
        int start;
        boolean negative;
        int limit;
        char first = text.charAt(0);
        if (first < '0') {
            if (length == 1) {
                return null;
            }
            start = 1;
            if (first == '-') {
                negative = true;
                limit = Integer.MIN_VALUE;
            } else if (first == '+') {
                negative = false;
                limit = -Integer.MAX_VALUE;
            } else {
                return null;
            }
        } else {
            start = 0;
            negative = false;
            limit = -Integer.MAX_VALUE;
        }
        int limitForMaxRadix = -59652323;
        int limitBeforeMul = limitForMaxRadix;
        int result = 0;
        for (int i = start; i < length; i++) {
            int digit = Character.digit((int) text.charAt(i), 10);
            if (digit < 0) {
                return null;
            }
            if (result < limitBeforeMul) {
                if (limitBeforeMul == limitForMaxRadix) {
                    limitBeforeMul = limit / 10;
                    if (result < limitBeforeMul) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            result *= 10;
            if (result < limit + digit) {
                return null;
            }
            result -= digit;
        }
        return negative ? result : -result;
    }

    /**
     * The pieces of text between the delimiters, empty pieces included. Where several delimiters
     * match at one place, the first of them in the array is taken.
     */
    public static List split(CharSequence text, String... delimiters) {
        ArrayList pieces = new ArrayList();
        for (int[] range : delimitedRanges(text, delimiters)) {
            pieces.add(text.subSequence(range[0], range[1]).toString());
        }
        return pieces;
    }

    /**
     * The lines of text, split at "\r\n", "\n" and "\r", read lazily. The source sequence holds
     * the lines' [start, end) ranges, computed from their start offsets; the mapper cuts a range
     * out of text.
     */
    public static MappedSequence splitLines(final CharSequence text) {
        final String[] breaks = {"\r\n", "\n", "\r"};
        ArrayList starts = new ArrayList();
        for (int[] range : delimitedRanges(text, breaks)) {
            starts.add(range[0]);
        }
        MappedSequence ranges = new MappedSequence(CollectionsKt.asSequence(starts), new Function1() {
            @Override
            public Object invoke(Object item) {
                int start = (Integer) item;
                int end = start;
                while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                    end++;
                }
                return new int[]{start, end};
            }
        });
        return new MappedSequence(ranges, new Function1() {
            @Override
            public Object invoke(Object item) {
                int[] range = (int[]) item;
                return text.subSequence(range[0], range[1]).toString();
            }
        });
    }

    // The [start, end) ranges between matches of the delimiters. An empty delimiter matches
    // between every two characters.
    private static List<int[]> delimitedRanges(CharSequence text, String[] delimiters) {
        String input = text.toString();
        ArrayList<int[]> ranges = new ArrayList<>();
        int currentStart = 0;
        int searchFrom = 0;
        while (searchFrom <= input.length()) {
            int matchIndex = -1;
            int matchLength = 0;
            for (int i = searchFrom; i <= input.length() && matchIndex < 0; i++) {
                for (String delimiter : delimiters) {
                    if (input.startsWith(delimiter, i)) {
                        matchIndex = i;
                        matchLength = delimiter.length();
                        break;
                    }
                }
            }
            if (matchIndex < 0) {
                break;
            }
            ranges.add(new int[]{currentStart, matchIndex});
            currentStart = matchIndex + matchLength;
            searchFrom = currentStart + (matchLength == 0 ? 1 : 0);
        }
        ranges.add(new int[]{currentStart, input.length()});
        return ranges;
    }
}
