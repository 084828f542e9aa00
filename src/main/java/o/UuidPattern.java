package o;

import java.util.regex.Pattern;

/** Matches a UUID in its canonical text form, hex digits in either case. */
public final class UuidPattern {
    public final Pattern pattern = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
}
