package com.belvatro

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlin.text.Charsets

/**
 * Logical backup with pg_dump and restore with pg_restore/psql.
 *
 * Each entry point takes the `user` to run pg_dump/psql as and an optional
 * `password` for it. The password is passed via the PGPASSWORD env var; if
 * `password` is null or empty it falls back to the saved ConnectionStore profile's
 * password when `user` matches the saved profile (and is absent otherwise).
 */
class BackupRestore(private val context: Context) {
    private val runtime = PgRuntime(context)
    private val prefs = Prefs(context)

    /**
     * uri is set only for a successful backup.
     */
    data class Result(val ok: Boolean, val message: String, val uri: Uri? = null)

    /**
     * --no-password makes the tools fail instead of prompting, so PGPASSWORD is the only way a
     * password reaches them.
     */
    private fun baseArgs(user: String) = mutableListOf("-h", "127.0.0.1", "-p", prefs.port.toString(), "-U", user, "--no-password")

    /**
     * Resolves the password to pass to pg_dump/psql: an explicit [password] if
     * non-empty, otherwise the saved ConnectionStore profile's password when its
     * user matches [user] (null otherwise).
     */
    private fun resolvePassword(user: String, password: String?): String? {
        if (!password.isNullOrEmpty()) return password
        val saved = ConnectionStore(context).localProfile()
        // Saved credentials are reused only for the same role, so that password is never sent for
        // a different user.
        return if (saved.user == user) saved.password else null
    }

    /** The runtime's base env, with PGPASSWORD added when a password resolves. */
    private fun envWithPassword(user: String, password: String?): Map<String, String> {
        // This works on a copy, so adding PGPASSWORD does not change the map the runtime returned.
        val env = HashMap(runtime.env())
        val pw = resolvePassword(user, password)
        if (!pw.isNullOrEmpty()) env["PGPASSWORD"] = pw
        return env
    }

    /** format: d/directory, p/plain SQL, t/tar; anything else is custom. The dump is written to [output]. */
    fun backup(database: String, user: String, format: String, output: Uri, options: List<String>, password: String? = null): Result {
        val tmp = File(context.cacheDir, "backup.tmp")
        tmp.delete()
        val args = baseArgs(user)
        args.addAll(listOf("-d", database, "-f", tmp.absolutePath))
        when (format) {
            "d", "directory" -> {
                args.add("-Fd")
                // -Fd writes a directory of per-table files rather than one file, so
                // -f names an output directory; create it empty, then tar it below.
                tmp.delete()
                tmp.mkdirs()
            }
            "p", "plain" -> args.add("-Fp")
            "t", "tar" -> args.add("-Ft")
            else -> args.add("-Fc")
        }
        args.addAll(options)
        val r = runtime.execWithEnv("pg_dump", args, envWithPassword(user, password), timeoutSec = 3600)
        if (!r.ok) {
            Log.e(TAG, "pg_dump failed: ${r.combined()}")
            // deleteRecursively also covers the directory that a -Fd dump leaves behind.
            tmp.deleteRecursively()
            return Result(false, r.combined())
        }
        return try {
            if (tmp.isDirectory) {
                // A directory-format dump is a tree, not a single file — tar it up so
                // it can be copied out as a single stream.
                val tarFile = File(context.cacheDir, "backup.tar")
                tarFile.delete()
                val tar = runtime.execWithEnv(
                    "/system/bin/tar",
                    listOf("-C", tmp.parentFile!!.absolutePath, "-cf", tarFile.absolutePath, tmp.name),
                    emptyMap(),
                    timeoutSec = 1800,
                )
                if (!tar.ok) {
                    tarFile.delete()
                    tmp.deleteRecursively()
                    return Result(false, tar.combined())
                }
                // Mode "wt" truncates the target, so a shorter dump cannot leave stale bytes from
                // earlier content.
                context.contentResolver.openOutputStream(output, "wt")!!.use { out ->
                    FileInputStream(tarFile).use { it.copyTo(out) }
                }
                tarFile.delete()
                tmp.deleteRecursively()
            } else {
                context.contentResolver.openOutputStream(output, "wt")!!.use { out ->
                    FileInputStream(tmp).use { it.copyTo(out, 128 * 1024) }
                }
                tmp.delete()
            }
            Result(true, "backup written", output)
        } catch (t: Throwable) {
            Log.e(TAG, "writing backup failed", t)
            Result(false, t.message ?: t.toString())
        }
    }

    /**
     * Lists non-template databases on the loopback server as `user`. Returns an
     * empty list if the query fails (e.g. the wrong user/password).
     */
    fun listDatabases(user: String, password: String? = null): List<String> {
        val args = baseArgs(user)
        args.addAll(listOf("-d", "postgres", "-A", "-t", "-c",
            "SELECT datname FROM pg_database WHERE datistemplate = false ORDER BY 1"))
        val r = runtime.execWithEnv("psql", args, envWithPassword(user, password), timeoutSec = 60)
        if (!r.ok) {
            Log.e(TAG, "listing databases failed: ${r.combined()}")
            return emptyList()
        }
        // With -A and -t, psql prints one bare name per line, with no header or footer.
        return r.stdout.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Ensures [database] exists on the loopback server, creating it with
     * CREATE DATABASE via psql if a pre-check doesn't find it.
     */
    fun ensureDatabase(database: String, user: String, password: String? = null): Result {
        // Pre-check whether the DB already exists.
        val check = baseArgs(user)
        check.addAll(listOf("-d", "postgres", "-A", "-t", "-c",
            "SELECT 1 FROM pg_database WHERE datname = '${database.replace("'", "''")}'"))
        val checkResult = runtime.execWithEnv("psql", check, envWithPassword(user, password), timeoutSec = 60)
        // Creation is skipped only when the check succeeds and prints exactly "1"; if the check
        // itself fails, CREATE still runs and its error is what gets reported.
        if (checkResult.ok && checkResult.stdout.trim() == "1") {
            return Result(true, "database already exists")
        }

        // Connect to the postgres database to run CREATE DATABASE.
        val createArgs = baseArgs(user)
        createArgs.addAll(listOf("-d", "postgres", "-c",
            "CREATE DATABASE \"${database.replace("\"", "\"\"")}\""))
        val r = runtime.execWithEnv("psql", createArgs, envWithPassword(user, password), timeoutSec = 300)
        if (r.ok) return Result(true, "database created")
        return Result(false, r.combined())
    }

    /** Restores into an existing database — a custom-format dump via pg_restore, or plain SQL via psql. */
    fun restore(database: String, user: String, input: Uri, options: List<String>, password: String? = null): Result {
        val tmp = File(context.cacheDir, "restore.tmp")
        tmp.delete()
        return try {
            context.contentResolver.openInputStream(input)!!.use { inp ->
                FileOutputStream(tmp).use { out -> inp.copyTo(out, 128 * 1024) }
            }
            if (!tmp.isFile) return Result(false, "could not read the selected file")
            // Sniff: pg_restore-custom starts with magic "PGDMP", otherwise treat as plain SQL.
            val head = ByteArray(5)
            // A file shorter than five bytes, including an empty one, fails the length check and
            // is handled as plain SQL.
            val isCustom = tmp.inputStream().use { it.read(head) } == 5 && String(head, Charsets.US_ASCII) == "PGDMP"
            val r = if (isCustom) {
                val a = baseArgs(user)
                a.addAll(listOf("-d", database))
                // Caller options replace these defaults entirely rather than adding to them, so an
                // options list without --clean will not drop existing objects first.
                a.addAll(if (options.isEmpty()) listOf("--no-owner", "--if-exists", "--clean") else options)
                a.add(tmp.absolutePath)
                runtime.execWithEnv("pg_restore", a, envWithPassword(user, password), timeoutSec = 3600)
            } else {
                val a = baseArgs(user)
                // psql runs the file as a script against the target database; ON_ERROR_STOP=1
                // stops it at the first failing statement with a nonzero exit.
                a.addAll(listOf("-d", database, "-v", "ON_ERROR_STOP=1", "-f"))
                a.add(tmp.absolutePath)
                runtime.execWithEnv("psql", a, envWithPassword(user, password), timeoutSec = 3600)
            }
            if (r.ok) Result(true, "restore completed") else Result(false, r.combined())
        } catch (t: Throwable) {
            Log.e(TAG, "restore failed", t)
            Result(false, t.message ?: t.toString())
        } finally {
            // This runs on every path, including the early return for an unreadable file, so
            // restore.tmp never outlives the call.
            tmp.delete()
        }
    }

    companion object { private const val TAG = "BackupRestore" }
}
