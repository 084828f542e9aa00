package text;

import java.nio.charset.Charset;

/** The charset for reading process output. */
public final class TextCharsets {
    public static final Charset DEFAULT = Encodings.UTF_8;

    private TextCharsets() {
    }
}
