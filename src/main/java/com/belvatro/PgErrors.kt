package com.belvatro

import app.postgres.ExecResult

/**
 * Turns raw server output into a [Kind] the UI can act on. Each failure mode
 * needs a different fix, and a generic "failed" tells the user nothing.
 * Patterns are matched against postgres's own phrasing.
 */
object PgErrors {

    /**
     * diagnose never returns NONE; text that matches nothing gives UNKNOWN.
     */
    enum class Kind {
        NONE,
        SOCKET_DENIED,      // couldn't create unix-domain sockets
        PORT_IN_USE,
        SHMEM_FAILED,       // shared memory unavailable
        PERMISSION_DENIED,
        ALREADY_RUNNING,    // another server or a stale lock file
        NOT_INITIALIZED,
        AUTH_FAILED,
        EXEC_NOT_ALLOWED,   // couldn't run a binary at all
        DISK_FULL,
        UNKNOWN,
    }

    /**
     * raw holds the command's combined output in its original case, never the log text.
     */
    data class Diagnosis(val kind: Kind, val raw: String)

    fun diagnose(result: ExecResult, log: String = ""): Diagnosis {
        /**
         * Matching is case-insensitive and covers both the command output and the server log.
         */
        val text = (result.combinedOutput() + "\n" + log).lowercase()
        /**
         * The first match wins, so order sets priority. A socket failure whose text also contains
         * "permission denied" is reported as SOCKET_DENIED.
         */
        return when {
            "could not create any unix-domain sockets" in text ||
            "could not bind unix address" in text ->
                Diagnosis(Kind.SOCKET_DENIED, result.combinedOutput())

            "address already in use" in text ->
                Diagnosis(Kind.PORT_IN_USE, result.combinedOutput())

            // With the mmap backend this should not appear, but keep the
            // signature so a regression is recognised rather than reported as
            // an unknown failure.
            "could not create shared memory" in text ||
            "could not map anonymous shared memory" in text ->
                Diagnosis(Kind.SHMEM_FAILED, result.combinedOutput())

            "permission denied" in text || "eacces" in text ->
                Diagnosis(Kind.PERMISSION_DENIED, result.combinedOutput())

            "another server might be running" in text ||
            "is still in use" in text ->
                Diagnosis(Kind.ALREADY_RUNNING, result.combinedOutput())

            "not initialized" in text ||
            ("directory" in text && "does not exist" in text) ->
                Diagnosis(Kind.NOT_INITIALIZED, result.combinedOutput())

            "password authentication failed" in text ||
            "no pg_hba.conf entry" in text ->
                Diagnosis(Kind.AUTH_FAILED, result.combinedOutput())

            // A missing file under a bin directory: the binary could not be run.
            "no such file or directory" in text && "/bin/" in text ->
                Diagnosis(Kind.EXEC_NOT_ALLOWED, result.combinedOutput())

            "no space left on device" in text || "enospc" in text ->
                Diagnosis(Kind.DISK_FULL, result.combinedOutput())

            else -> Diagnosis(Kind.UNKNOWN, result.combinedOutput())
        }
    }
}
