/*
 * Forwards each progress event to the backup service's updateProgress, together with the
 * controller. Every kind makes the same call with the same arguments.
 */
package app.postgres;

import com.belvatro.BackupRestoreService;

public final class ProgressReporter {
    public final int kind;
    public final BackupRestoreService service;
    public final PostgresController runner;

    public ProgressReporter(final BackupRestoreService service, final PostgresController runner, final int kind) {

        this.kind = kind;
        this.service = service;
        this.runner = runner;
    }

    /**
     * phase names the stage, such as "copying" or "dumping". Callers pass -1 as totalBytes when
     * the total is unknown.
     */
    public final void report(final String phase, final Long bytes, final Long totalBytes) {
        switch (this.kind) {
            case 0:
                this.service.updateProgress(this.runner, phase, bytes, totalBytes);
                return;
            default:
                this.service.updateProgress(this.runner, phase, bytes, totalBytes);
                return;
        }
    }
}
