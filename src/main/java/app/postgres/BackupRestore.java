package app.postgres;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import functions.Action;
import fileio.FileUtils;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import runtime.Checks;
import kotlin.collections.MapsKt;
import kotlin.sequences.SequencesKt;
import text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class BackupRestore
{
    public final Context context;
    /**
     * Supplies the server port used by connectionArgs.
     */
    public final ServerSettings prefs;
    /**
     * Runs the external tools and provides the base environment that buildEnv copies and extends.
     */
    public final PostgresController runner;

    public BackupRestore(final Context context) {

        Checks.checkParameter(context, "context");
        this.context = context;
        this.runner = new PostgresController(context);
        this.prefs = new ServerSettings(context);
    }

    /**
     * Copies in 128 KiB chunks until read returns 0 or less. cancelled is checked before every
     * read. When it answers true, the copy stops with IOException("cancelled"), and the output may
     * already hold part of the data. total is only passed to progress reports, and -1 means
     * unknown.
     */
    public static void copyStream(final InputStream inputStream, final OutputStream output, final long total, final ProgressReporter progressReporter, final Action cancelled) throws IOException {

        // One 128 KiB buffer is reused for every read.
        final byte[] buf = new byte[131072];
        // lastReport starts at the current time, so the first throttled report comes only after
        // 500 ms of copying.
        long now, lastReport = now = SystemClock.elapsedRealtime();
        long totalRead;
        if (progressReporter != null) {
            totalRead = 0L;
            // An initial report of 0 bytes lets the UI show the phase before any data arrives.
            progressReporter.report("copying", 0L, total);
        } else {
            totalRead = 0L;
        }
        while (cancelled == null || !(boolean)cancelled.invoke()) {
            final int read = inputStream.read(buf);
            // A read of 0 or less ends the copy. A final report with the exact count is sent so
            // the last bytes are not lost to the 500 ms throttle.
            if (read <= 0) {
                if (progressReporter != null) {
                    progressReporter.report("copying", totalRead, total);
                }
                return;
            }
            output.write(buf, 0, read);
            totalRead += read;
            now = SystemClock.elapsedRealtime();
            // Progress is reported at most every 500 ms.
            if (now - lastReport < 500L) {
                continue;
            }
            if (progressReporter != null) {
                progressReporter.report("copying", totalRead, total);
            }
            lastReport = now;
        }
        // Reached only when cancelled answered true, after the output may already hold some of the
        // data.
        throw new IOException("cancelled");
    }

    /**
     * Sums the lengths of the regular files found by a top-down walk. ItemFilter mode 0 drops
     * directories, so only file contents count. A plain file gives its own length.
     */
    public static long directorySize(final File file) {

        long total = 0L;
        final Iterator iterator = SequencesKt.filter(FilesKt.walk(file, FileWalkDirection.TOP_DOWN), new ItemFilter(0)).iterator();
        while (iterator.hasNext()) {
            total += ((File) iterator.next()).length();
        }
        return total;
    }

    /**
     * Dumps database to a cache file, then copies it to uri. format accepts plain/p, tar/t and
     * directory/d, and any other value uses -Fc. extraArgs are appended after the format flag.
     * supplier is polled for cancellation. On cancel the partial dump is deleted and "cancelled"
     * is returned. On success the result carries uri.
     */
    public final BackupResult backup(final String database, final String user, final String format, final Uri uri, final List extraArgs, final String password, final ProgressReporter progressReporter, final AtomicBooleanSupplier supplier) {
        Checks.checkParameter(database, "database");
        Checks.checkParameter(format, "format");
        final Context context = this.context;
        if (!RuntimeManager.INSTANCE.isLicensed(context)) {
            return new BackupResult(false, RuntimeManager.getLicenseRequiredMessage(context), null);
        }
        final File file = new File(context.getCacheDir(), "backup.tmp");
        // Removes a leftover plain file from an earlier run before pg_dump writes to the same
        // path.
        file.delete();
        final ArrayList connectionArgs = this.connectionArgs(user);
        // -f points pg_dump at the cache path, and the Uri is written only after the dump
        // succeeds.
        connectionArgs.addAll(CollectionsKt.listOf(new String[] { "-d", database, "-f", file.getAbsolutePath() }));
        switch (format) {
            default:
                connectionArgs.add("-Fc");
                break;
            case "plain":
            case "p":
                connectionArgs.add("-Fp");
                break;
            case "tar":
            case "t":
                connectionArgs.add("-Ft");
                break;
            case "directory":
            case "d":
                connectionArgs.add("-Fd");
                // For -Fd the path is recreated as an empty directory, which pg_dump then fills
                // with its files.
                file.delete();
                file.mkdirs();
                break;
        }
        connectionArgs.addAll(extraArgs);

        Thread thread;
        if (progressReporter != null) {
            // The monitor, BackgroundTask kind 0, reports the growing dump size. It is a daemon
            // thread, so it cannot keep the process alive.
            thread = new Thread(new BackgroundTask(progressReporter, file, this, 0));
            thread.setDaemon(true);
            thread.start();
        } else {
            thread = null;
        }
        final HashMap env = this.buildEnv(user, password);
        // pg_dump gets a timeout argument of 3600 and the same cancellation supplier.
        final ExecResult dump = this.runner.runCommand("pg_dump", connectionArgs, env, 3600L, supplier);
        if (thread != null) {
            // The monitor is stopped before any of the early returns below, whatever the outcome.
            thread.interrupt();
        }
        // Cancellation is checked before the exit status, so a dump stopped by cancelling reports
        // "cancelled" instead of the tool's output.
        if (supplier != null && (Boolean) supplier.invoke()) {
            FileUtils.deleteRecursively(file);
            return new BackupResult(false, "cancelled", null);
        }
        if (!dump.isSuccess()) {
            Log.e("BackupRestore", "pg_dump failed: ".concat(dump.combinedOutput()));
            FileUtils.deleteRecursively(file);
            return new BackupResult(false, dump.combinedOutput(), null);
        }
        try {
            if (file.isDirectory()) {
                // A directory dump is packed into one tar file before it is written out.
                final File tarFile = new File(context.getCacheDir(), "backup.tar");
                tarFile.delete();
                if (progressReporter != null) {
                    progressReporter.report("dumping", directorySize(file), -1L);
                }
                // tar uses -C on the cache directory and archives only the dump's name, so entries
                // are stored under backup.tmp/ and not under an absolute path.
                final File parentFile = file.getParentFile();
                Checks.checkNotNull(parentFile);
                final ExecResult tar = this.runner.runCommand("/system/bin/tar", CollectionsKt.listOf(new String[] { "-C", parentFile.getAbsolutePath(), "-cf", tarFile.getAbsolutePath(), file.getName() }), MapsKt.emptyMap(), 1800L, supplier);
                if (!tar.isSuccess()) {
                    tarFile.delete();
                    FileUtils.deleteRecursively(file);
                    return new BackupResult(false, tar.combinedOutput(), null);
                }
                // The tar file's length is passed as the progress total.
                this.writeToUri(tarFile, uri, tarFile.length(), progressReporter, supplier);
                tarFile.delete();
                FileUtils.deleteRecursively(file);
            } else {
                this.writeToUri(file, uri, file.length(), progressReporter, supplier);
                file.delete();
            }
            return new BackupResult(true, "backup written", uri);
        } catch (final Throwable t) {
            // A failure during tar or the copy becomes a failed result, whose message falls back
            // to toString when the throwable has none.
            Log.e("BackupRestore", "writing backup failed", t);
            final String message = t.getMessage();
            return new BackupResult(false, message == null ? t.toString() : message, null);
        } finally {
            // Runs on every path, including the early returns above, so neither temp file stays in
            // the cache.
            FileUtils.deleteRecursively(file);
            new File(context.getCacheDir(), "backup.tar").delete();
        }
    }

    public final ArrayList connectionArgs(final String user) {
        return CollectionsKt.arrayListOf(new String[] { "-h", "127.0.0.1", "-p", String.valueOf(this.prefs.getPort()), "-U", user, "--no-password" });
    }

    public final void writeToUri(final File file, final Uri uri, final long n, final ProgressReporter progressReporter, final AtomicBooleanSupplier atomicBooleanSupplier) throws IOException, IllegalAccessException, InvocationTargetException {
        // Mode "wt" truncates an existing document before writing. n is only the total passed to
        // progress reports.
        final OutputStream output = this.context.getContentResolver().openOutputStream(uri, "wt");
        Checks.checkNotNull(output);
        try {
            final FileInputStream input = new FileInputStream(file);
            try {
                copyStream(input, output, n, progressReporter, atomicBooleanSupplier);
            } catch (final Throwable t) {
                // Each stream is closed through closeWithSuppressed before the original throwable
                // is rethrown. On success both are closed normally, input first.
                ServerUtil.closeWithSuppressed(input, t);
                throw t;
            }
            input.close();
        } catch (final Throwable t) {
            ServerUtil.closeWithSuppressed(output, t);
            throw t;
        }
        output.close();
    }

    /**
     * Looks the name up in pg_database first and reports success without creating anything when it
     * exists. If that query fails, the create is still tried and its own output decides the
     * result.
     */
    public final BackupResult createDatabase(String name, final String user, final String password) {
        Checks.checkParameter(name, "database");
        RuntimeManager instance = RuntimeManager.INSTANCE;
        Context ctx = this.context;
        if (instance.isLicensed(ctx)) {
            ArrayList<String> connectionArgs = connectionArgs(user);
            // -A and -t make psql print only the bare value, so an existing database yields
            // exactly "1" after trimming. Single quotes in the name are doubled for the literal,
            // so o'neil becomes 'o''neil'.
            connectionArgs.addAll(CollectionsKt.listOf(new String[]{
                    "-d",
                    "postgres",
                    "-A",
                    "-t",
                    "-c",
                    "SELECT 1 FROM pg_database WHERE datname = '" + StringUtils.replace(name, "'", "''") + '\''
            }));
            HashMap<String, String> buildEnv = buildEnv(user, password);
            // The lookup gets a timeout argument of 60 and the create gets 300. Both connect to
            // the postgres database.
            ExecResult runPsql = PostgresController.runPsql(runner, connectionArgs, buildEnv, 60L);
            if (runPsql.isSuccess()) {
                String found = StringUtils.trim(runPsql.stdout).toString();
                if (Checks.areEqual(found, "1")) {
                    return new BackupResult(true, "database already exists", null);
                }
            }
            ArrayList<String> connectionArgs2 = connectionArgs(user);
            // The name is quoted as an identifier with any double quotes doubled, so its case and
            // spaces are kept. For example, My"Db becomes "My""Db".
            connectionArgs2.addAll(CollectionsKt.listOf(new String[]{
                    "-d",
                    "postgres",
                    "-c",
                    "CREATE DATABASE \"" + StringUtils.replace(name, "\"", "\"\"") + '\"'
            }));
            HashMap<String, String> buildEnvironment = buildEnv(user, password);
            ExecResult runPsql2 = PostgresController.runPsql(runner, connectionArgs2, buildEnvironment, 300L);
            if (runPsql2.isSuccess()) {
                return new BackupResult(true, "database created", null);
            }
            return new BackupResult(false, runPsql2.combinedOutput(), null);
        }
        return new BackupResult(false, RuntimeManager.getLicenseRequiredMessage(ctx), null);
    }

    /**
     * Copies the controller's environment into a new map and adds PGPASSWORD only when the chosen
     * password is non-empty.
     */
    public final HashMap buildEnv(final String user, final String password) {
        final HashMap env = new HashMap(this.runner.buildEnvironment());
        String s = password;
        if (password == null || password.length() == 0) {
            // Without an explicit password, the stored local connection's one is used for the same user.
            final ConnectionConfig localConnection = new ConnectionStore(this.context, 0).localConnection();
            String localPassword;
            // With no password given, the stored local connection's password is used only when its
            // user matches. For example, user postgres with a stored postgres entry takes that
            // password, while any other user gets none.
            if (localConnection.user.equals(user)) {
                localPassword = localConnection.password;
            } else {
                localPassword = null;
            }
            if (localPassword == null) {
                localPassword = "";
            }
            s = localPassword;
        }
        if (s.length() > 0) {
            env.put("PGPASSWORD", s);
        }
        return env;
    }

    /**
     * Copies uri into restore.tmp, then uses pg_restore when the file starts with the
     * custom-format signature and psql otherwise. The temp file is deleted on every path. The
     * pg_restore path defaults to --no-owner --if-exists --clean, but any non-empty extraArgs
     * replace those defaults entirely. extraArgs are not passed to psql.
     */
    public final BackupResult restore(final String database, final String user, final Uri uri, final List extraArgs, final String password, final ProgressReporter progressReporter, final AtomicBooleanSupplier supplier) {
        Checks.checkParameter(database, "database");
        final Context context = this.context;
        if (!RuntimeManager.INSTANCE.isLicensed(context)) {
            return new BackupResult(false, RuntimeManager.getLicenseRequiredMessage(context), null);
        }
        final File file = new File(context.getCacheDir(), "restore.tmp");
        file.delete();
        // The source size is only used for progress; -1 when it cannot be determined.
        long size = -1L;
        // Any failure while reading the length is ignored, and only the progress total is lost,
        // staying at -1.
        try {
            final AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor != null) {
                long length;
                try {
                    length = descriptor.getLength();
                } catch (final Throwable t) {
                    ServerUtil.closeWithSuppressed(descriptor, t);
                    throw t;
                }
                descriptor.close();
                size = length;
            }
        } catch (final Throwable ignored) {
        }

        BackupResult result;
        try {
            final InputStream input = context.getContentResolver().openInputStream(uri);
            Checks.checkNotNull(input);
            try {
                final FileOutputStream output = new FileOutputStream(file);
                try {
                    copyStream(input, output, size, progressReporter, supplier);
                } catch (final Throwable t) {
                    ServerUtil.closeWithSuppressed(output, t);
                    throw t;
                }
                output.close();
            } catch (final Throwable t) {
                ServerUtil.closeWithSuppressed(input, t);
                throw t;
            }
            input.close();
            // A cancel during the copy throws from copyStream and lands in the catch below with
            // message "cancelled". This check covers a cancel that arrives right after the copy
            // ends.
            if (supplier != null && (Boolean) supplier.invoke()) {
                return new BackupResult(false, "cancelled", null);
            }
            if (!file.isFile()) {
                return new BackupResult(false, "could not read the selected file", null);
            }
            // Archives made by pg_dump in custom format start with "PGDMP".
            final byte[] header = new byte[5];
            final FileInputStream headerInput = new FileInputStream(file);
            int read;
            try {
                read = headerInput.read(header);
            } catch (final Throwable t) {
                ServerUtil.closeWithSuppressed(headerInput, t);
                throw t;
            }
            headerInput.close();
            // Exactly five bytes must match, so a file shorter than five bytes goes to psql.
            final boolean archive = read == 5 && new String(header, StandardCharsets.UTF_8).equals("PGDMP");
            if (progressReporter != null) {
                // Bytes equal total here, because the copy is complete and neither tool reports
                // finer progress.
                progressReporter.report("restoring", file.length(), file.length());
            }
            ExecResult exec;
            if (archive) {
                final ArrayList args = this.connectionArgs(user);
                args.addAll(CollectionsKt.listOf(new String[] { "-d", database }));
                args.addAll(extraArgs.isEmpty()
                        ? CollectionsKt.listOf(new String[] { "--no-owner", "--if-exists", "--clean" }) : extraArgs);
                final String absolutePath = file.getAbsolutePath();
                Checks.checkValue(absolutePath, "getAbsolutePath(...)");
                args.add(absolutePath);
                exec = this.runner.runCommand("pg_restore", args, this.buildEnv(user, password), 3600L, supplier);
            } else {
                final ArrayList args = this.connectionArgs(user);
                // ON_ERROR_STOP=1 makes psql stop at the first failing statement and exit nonzero.
                args.addAll(CollectionsKt.listOf(new String[] { "-d", database, "-v", "ON_ERROR_STOP=1", "-f" }));
                final String absolutePath = file.getAbsolutePath();
                Checks.checkValue(absolutePath, "getAbsolutePath(...)");
                args.add(absolutePath);
                exec = this.runner.runCommand("psql", args, this.buildEnv(user, password), 3600L, supplier);
            }
            // Checked before the exit status, as in backup, so a killed tool reports "cancelled".
            if (supplier != null && (Boolean) supplier.invoke()) {
                result = new BackupResult(false, "cancelled", null);
            } else if (exec.isSuccess()) {
                result = new BackupResult(true, "restore completed", null);
            } else {
                result = new BackupResult(false, exec.combinedOutput(), null);
            }
        } catch (final Throwable t) {
            Log.e("BackupRestore", "restore failed", t);
            final String message = t.getMessage();
            result = new BackupResult(false, message == null ? t.toString() : message, null);
        } finally {
            // Runs even after the early returns inside the try.
            file.delete();
        }
        return result;
    }
}
