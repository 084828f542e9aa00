/*
 * Failure categories that server output can be sorted into; UNKNOWN is the fallback when nothing
 * matches.
 */
package app.postgres;

public enum DiagnosisKind {
    NONE,
    SOCKET_DENIED,
    PORT_IN_USE,
    SHMEM_FAILED,
    PERMISSION_DENIED,
    ALREADY_RUNNING,
    NOT_INITIALIZED,
    AUTH_FAILED,
    EXEC_NOT_ALLOWED,
    DISK_FULL,
    UNKNOWN
}
