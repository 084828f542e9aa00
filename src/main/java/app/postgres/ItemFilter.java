/*
 * Predicate for Kotlin sequence filters whose test depends on mode. Mode 0 keeps regular files,
 * which directorySize relies on. Any other mode keeps strings that start with the marker prefix. A
 * null item fails the parameter check.
 */
package app.postgres;

import java.io.File;

import kotlin.jvm.functions.Function1;
import runtime.Checks;

public final class ItemFilter implements Function1 {
    public final int mode;

    public ItemFilter(final int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(final Object item) {

        switch (this.mode) {
            case 0:
                // Keeps regular files only.
                final File file = (File) item;
                Checks.checkParameter(file, "it");
                return file.isFile();
            default:
                // Keeps the app's marker header lines.
                final String line = (String) item;
                Checks.checkParameter(line, "it");
                return line.startsWith("# BelvaTro:");
        }
    }
}
