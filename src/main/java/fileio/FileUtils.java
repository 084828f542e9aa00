package fileio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;


/**
 * Whole-file text in UTF-8, and recursive delete. An IOException is passed on unchanged, though
 * the methods do not declare it.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static String readText(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw FileUtils.<RuntimeException>rethrow(e);
        }
    }

    /** Replaces the file's content with text. */
    public static void writeText(File file, String text) {
        write(file, text, false);
    }

    public static void appendText(File file, String text) {
        write(file, text, true);
    }

    /**
     * Deletes the file or the directory with all it holds, deepest first. Returns false if
     * anything could not be deleted; the rest is deleted anyway.
     */
    public static boolean deleteRecursively(File file) {
        boolean deleted = true;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleted = deleteRecursively(child) && deleted;
            }
        }
        return (file.delete() || !file.exists()) && deleted;
    }

    private static void write(File file, String text, boolean append) {
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw FileUtils.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
