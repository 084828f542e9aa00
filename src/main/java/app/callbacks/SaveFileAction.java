/*
 * Writes the editor field's text to the given file, creating its parent directories first, and
 * reports the outcome with a short success toast or a long failure toast. Any Throwable from the
 * write is caught, so a failed save never propagates to the caller.
 */
package app.callbacks;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.SettingsActivity;

import java.io.File;

import kotlin.Unit;
import functions.Action;

import fileio.FileUtils;

/**
 * Save the contents of {@code contentField} to {@code file}, showing a success or error toast.
 */
public final class SaveFileAction implements Action {

    public final File file;
    public final EditText contentField;
    public final SettingsActivity activity;

    public SaveFileAction(File file, EditText contentField, SettingsActivity activity) {
        this.file = file;
        this.contentField = contentField;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {

        File file = this.file;
        EditText editText = this.contentField;
        Context context = this.activity;
        try {
            // A file with no parent path skips directory creation; the result of mkdirs is ignored
            // and a missing directory surfaces as a write failure.
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            FileUtils.writeText(file, editText.getText().toString());
            Toast.makeText(context, context.getString(R.string.msg_saved), Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            // The exception message is appended as-is, so a message-less failure shows "null"
            // after the colon.
            Toast.makeText(context, context.getString(R.string.msg_save_failed) + ": " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
        return Unit.INSTANCE;
    }
}
