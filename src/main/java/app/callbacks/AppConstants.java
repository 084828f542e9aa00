package app.callbacks;

import collections.ArgUtils;

public abstract class AppConstants {

    /**
     * Always 0. It is set once in the static initializer.
     */
    public static final int defaultValue;
    
    static {
        defaultValue = 0;
        // Supported interface languages.
        ArgUtils.asList(new String[]{"fa", "en", "ar"});
    }
}
