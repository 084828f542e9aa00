/*
 * Immutable progress record for one download: its id, kind, database, phase, byte counts, message,
 * uri and running/done/success flags. A snapshot starts from the short constructor in the queued
 * phase, and each progress update builds a new one through copy, which chooses per field between
 * the old value and a new one. percent turns the byte counts into a display figure, and equals and
 * hashCode cover every field.
 */
package app.postgres;

import runtime.Checks;

public final class DownloadSnapshot {
    public final String id;
    public final String kind;
    public final String database;
    public final String phase;
    public final long bytes;
    public final long totalBytes;
    public final String message;
    public final String uri;
    public final boolean running;
    public final boolean done;
    public final boolean success;

    /**
     * Each set bit in defaults blanks one field: 1 id, 2 kind, 4 database, 8 phase, 128 uri. Bit
     * 256 clears running. A new snapshot has 0 bytes, total -1 (unknown) and is not done.
     */
    public DownloadSnapshot (String id, String kind, String database, String uri, int defaults) {
        // Blanked fields become empty strings, not null, so they pass the full constructor's null
        // checks. For example, defaults 129 gives an empty id and uri, phase "queued" and running
        // true.
        this ((defaults & 1) != 0 ? "" : id, (defaults & 2) != 0 ? "" : kind, (defaults & 4) != 0 ? "" : database, (defaults & 8) != 0 ? "" : "queued", 0L, -1L, "", (defaults & 128) != 0 ? "" : uri, (defaults & 256) == 0, false, false);
    }

    /**
     * Phase and message always come from the arguments. Each mask bit keeps the old value instead:
     * 16 bytes, 32 total, 128 uri, 256 running, 512 done, 1024 success. With a bit clear, running
     * becomes false and done becomes true. So mask 16|32 keeps the counts and marks the snapshot
     * finished.
     */
    public static DownloadSnapshot copy (DownloadSnapshot snapshot, String phase, long bytes, long total, String message, String uri, boolean success, int mask) {
        long pBytes = (mask & 16) != 0 ? snapshot.bytes : bytes;
        long pTotal = (mask & 32) != 0 ? snapshot.totalBytes : total;
        String pUri = (mask & 128) != 0 ? snapshot.uri : uri;
        boolean pRun = (mask & 256) != 0 ? snapshot.running : false;
        boolean pDone = (mask & 512) != 0 ? snapshot.done : true;
        boolean pSucc = (mask & 1024) != 0 ? snapshot.success : success;
        // Identity fields are always carried over from the old snapshot and rechecked before the
        // new one is built.
        String id = snapshot.id;
        Checks.checkNotNull(id, "id");
        String kind = snapshot.kind;
        Checks.checkNotNull(kind, "kind");
        String database = snapshot.database;
        Checks.checkNotNull(database, "database");
        Checks.checkNotNull(message, "message");
        Checks.checkNotNull(pUri, "uri");
        return new DownloadSnapshot(id, kind, database, phase, pBytes, pTotal, message, pUri, pRun, pDone, pSucc);
    }

    /**
     * Returns 100 only for a successful finish. Otherwise it is capped at 99: 50 of 200 bytes
     * gives 25, and 300 of 200 gives 99. It returns -1 when the total is unknown or not positive.
     */
    public final int percent () {
        if (this.done && this.success) return 100;
        if (this.totalBytes > 0) return ServerUtil.clampInt((int) ((this.bytes * 100) / this.totalBytes), 0, 99);
        return -1;
    }

    @Override
    public final boolean equals (Object other) {
        if (this == other) return true;
        if (!(other instanceof DownloadSnapshot)) return false;
        String id = ((DownloadSnapshot) other).id;
        if (!Checks.areEqual(this.id, id)) return false;
        if (!Checks.areEqual(this.kind, ((DownloadSnapshot) other).kind)) return false;
        if (!Checks.areEqual(this.database, ((DownloadSnapshot) other).database)) return false;
        if (!Checks.areEqual(this.phase, ((DownloadSnapshot) other).phase)) return false;
        if (this.bytes != ((DownloadSnapshot) other).bytes) return false;
        if (this.totalBytes != ((DownloadSnapshot) other).totalBytes) return false;
        if (!Checks.areEqual(this.message, ((DownloadSnapshot) other).message)) return false;
        if (!Checks.areEqual(this.uri, ((DownloadSnapshot) other).uri)) return false;
        if (this.running != ((DownloadSnapshot) other).running) return false;
        if (this.done != ((DownloadSnapshot) other).done) return false;
        return this.success == ((DownloadSnapshot) other).success;
    }

    @Override
    public final int hashCode () {
        // Fields are folded in the same order equals compares them, so equal snapshots hash alike.
        // Longs are folded high word into low word.
        int hash = ((((((this.id.hashCode() * 31 + this.kind.hashCode()) * 31 + this.database.hashCode()) * 31 + this.phase.hashCode()) * 31 + ((int) (this.bytes ^ (this.bytes >>> 32)))) * 31 + ((int) (this.totalBytes ^ (this.totalBytes >>> 32)))) * 31 + this.message.hashCode()) * 31 + this.uri.hashCode();
        // The values 1231 and 1237 match Boolean.hashCode for true and false.
        return (((hash * 31 + (this.running ? 1231 : 1237)) * 31 + (this.done ? 1231 : 1237)) * 31 + (this.success ? 1231 : 1237));
    }

    @Override
    public final String toString () {
        String id = this.id;
        String kind = this.kind;
        String db = this.database;
        String phase = this.phase;
        long bytes = this.bytes;
        long total = this.totalBytes;
        String msg = this.message;
        String uri = this.uri;
        boolean run = this.running;
        boolean done = this.done;
        return "Snapshot(id=" + id + ", kind=" + kind + ", database=" + db + ", phase=" + phase + ", bytes=" + bytes + ", totalBytes=" + total + ", message=" + msg + ", uri=" + uri + ", running=" + run + ", done=" + done + ", success=" + this.success + ")";
    }

    /**
     * Rejects a null id, kind, database, phase or uri. The message is not checked here, but copy
     * checks it before calling.
     */
    public DownloadSnapshot (String id, String kind, String database, String phase, long bytes, long totalBytes, String message, String uri, boolean running, boolean done, boolean success) {
        Checks.checkNotNull(id, "id");
        Checks.checkNotNull(kind, "kind");
        Checks.checkNotNull(database, "database");
        Checks.checkNotNull(phase, "phase");
        Checks.checkNotNull(uri, "uri");
        this.id = id;
        this.kind = kind;
        this.database = database;
        this.phase = phase;
        this.bytes = bytes;
        this.totalBytes = totalBytes;
        this.message = message;
        this.uri = uri;
        this.running = running;
        this.done = done;
        this.success = success;
    }
}
