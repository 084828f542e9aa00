package app.postgres;

import com.belvatro.BackupRestoreService;

/**
 * Forwards copy, dump and restore progress to the service. Every kind makes the same
 * updateProgress call. A total of -1 means unknown.
 */
public final class ProgressReporter {
    public final int kind;
    public final BackupRestoreService service;
    public final PostgresController runner;

    public ProgressReporter(final BackupRestoreService service, final PostgresController runner, final int i) {

        this.kind = i;
        this.service = service;
        this.runner = runner;
    }

    public final void report(final String s, final Long n, final Long n2) {
        switch (this.kind) {
            case 0:
                this.service.updateProgress(this.runner, s, n, n2);
                return;
            default:
                this.service.updateProgress(this.runner, s, n, n2);
                return;
        }
    }
}
