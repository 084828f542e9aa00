package app.postgres;

import runtime.Checks;

/**
 * Snapshot of the cluster state, shown by the UI.
 *
 * Bits in {@code defaults} select default values: 2 clears the pid, 4 uses
 * port 5432 and 0x10 clears the message. The database count is always 0.
 */
public final class PgStatus {
    public final ServerState state;
    public final Integer pid;
    public final int port;
    public final String message;

    /**
     * Bits other than 2, 4 and 0x10 are ignored, and state is stored without a null check. For
     * example, defaults 0x14 keeps the given pid but forces port 5432 and clears the message.
     */
    public PgStatus(ServerState state, Integer pid, int port, String message, int defaults) {
        Integer pidValue = (defaults & 2) != 0 ? null : pid;
        int portValue = (defaults & 4) != 0 ? PostgresController.DEFAULT_PORT : port;
        String messageValue = (defaults & 0x10) != 0 ? null : message;
        this.state = state;
        this.pid = pidValue;
        this.port = portValue;
        this.message = messageValue;
    }

    /** No pid, port 5432 and no message. */
    public PgStatus(ServerState state) {
        this(state, null, 0, null, 0x16);
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PgStatus) {
                PgStatus status = (PgStatus) other;
                ServerState otherState = status.state;
                // ServerState has ordinal(), so it is an enum and the identity check is enough.
                // The pid and message comparisons accept null on both sides.
                if (state == otherState && Checks.areEqual(pid, status.pid) && port == status.port
                        && Checks.areEqual(message, status.message)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null state throws here, because the constructor does not reject one.
        int hash = state.hashCode() * 31;
        Integer pid = this.pid;
        // 961 = 31 * 31, folding in the constant database count of 0
        int hash2 = ((hash + (pid == null ? 0 : pid.hashCode())) * 31 + port) * 961;
        String message = this.message;
        return hash2 + (message != null ? message.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The database count is printed as the same constant 0 that hashCode folds in.
        return "PgStatus(state=" + state + ", pid=" + pid + ", port=" + port + ", databaseCount=0, message=" + message + ")";
    }
}
