package platform;

/** The Android API level of the running platform, or null off Android. */
public final class SdkLevel {
    public static final Integer sdkInt = readSdkInt();

    private SdkLevel() {
    }

    private static Integer readSdkInt() {
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            return value instanceof Integer ? (Integer) value : null;
        } catch (Throwable unavailable) {
            return null;
        }
    }
}
