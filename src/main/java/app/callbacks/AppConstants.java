/*
 * Holds a static int constant, set to zero when the class is initialized.
 */
package app.callbacks;

import kotlin.collections.ArraysKt;

public abstract class AppConstants {

    public static final int defaultValue;
    
    static {
        defaultValue = 0;
        // Supported interface languages.
        ArraysKt.asList(new String[]{"fa", "en", "ar"});
    }
}
