/*
 * Runs one backup or restore for BackupRestoreService, choosing between them from the service's
 * kind field. It reads format and output, or input and create_database, from the intent, then
 * calls BackupRestore with a ProgressReporter and a cancellation supplier over service.cancelled.
 * The outcome goes into the PostgresController as either a cancelled mark or a job state of ok,
 * message and location. On both the normal and the failure path, the job then shows the final
 * progress, leaves the foreground, stops the service and clears service.busy.
 */
package app.postgres;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belvatro.BackupRestoreService;

import runtime.Checks;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackupJob implements Runnable {
   public final Intent intent;
   public final String database;
   public final String user;
   public final ArrayList options;
   public final String password;
   public final BackupRestoreService service;
   public final PostgresController callback;

   public BackupJob(BackupRestoreService service, Intent intent, PostgresController callback, String database, String user, ArrayList<String> options, String password) {
      this.service = service;
      this.intent = intent;
      this.callback = callback;
      this.database = database;
      this.user = user;
      this.options = options;
      this.password = password;
   }

   @Override
   public final void run() {
      BackupRestoreService service = this.service;
      PostgresController callback = this.callback;
      Throwable failure;

      // Any throwable from the kind check or the job body breaks out to the failure path below
      // this block. The normal path returns before reaching it, so the teardown never runs twice.
      jobFailed: {
         boolean isBackup;
         try {
            isBackup = Checks.areEqual(service.kind, "backup");
         } catch (Throwable thrown) {
            failure = thrown;
            break jobFailed;
         }

         AtomicBoolean busy = service.busy;
         AtomicBoolean cancelled = service.cancelled;
         Intent intent = this.intent;
         String database = this.database;
         String user = this.user;
         ArrayList options = this.options;
         String password = this.password;

         try {
            if (isBackup) {
               // A missing format extra falls back to "custom"; the value is passed on to
               // BackupRestore unchanged.
               String format = intent.getStringExtra("format");
               if (format == null) {
                  format = "custom";
               }

               String output = intent.getStringExtra("output");
               // A missing or empty output extra ends the job as failed without calling backup,
               // and stores an empty location.
               if (output != null && output.length() != 0) {
                  Uri uri = Uri.parse(output);
                  BackupRestore backupRestore = new BackupRestore(service);
                  Checks.checkNotNull(uri);
                  // The ProgressReporter kind (0 here, 1 for restore) is what tells backup
                  // progress apart from restore progress.
                  BackupResult result = backupRestore.backup(database, user, format, uri, options, password, new ProgressReporter(service, callback, 0), new AtomicBooleanSupplier(0, cancelled, AtomicBoolean.class, "get", "get()Z", 0));
                  // Cancellation is checked only after backup returns. A cancelled job is marked
                  // cancelled and its result is discarded, even when the result is ok.
                  if (cancelled.get()) {
                     callback.markCancelled();
                  } else {
                     boolean ok = result.ok;
                     String message = result.message;
                     // The output URI string is stored as the job location, so the final state
                     // points at the file that was written.
                     String location = uri.toString();
                     Checks.checkNotNullExpressionValue(location, "toString(...)");
                     callback.updateJobState(ok, message, location);
                  }
               } else {
                  callback.updateJobState(false, "no output destination", "");
               }
            } else {
               String input = intent.getStringExtra("input");
               if (input != null && input.length() != 0) {
                  Uri uri = Uri.parse(input);
                  BackupResult created;
                  String message;
                  boolean ok;
                  // createDatabase runs only when create_database is true, and created is assigned
                  // only then. If it fails, the restore is skipped and the message reads "could
                  // not create database <name>: <reason>".
                  if (intent.getBooleanExtra("create_database", false) && !(created = (new BackupRestore(service)).createDatabase(database, user, password)).ok) {
                     message = "could not create database " + database + ": " + created.message;
                     ok = false;
                  } else {
                     ok = true;
                     message = "";
                  }

                  if (ok) {
                     BackupRestore backupRestore = new BackupRestore(service);
                     Checks.checkNotNull(uri);
                     BackupResult restored = backupRestore.restore(database, user, uri, options, password, new ProgressReporter(service, callback, 1), new AtomicBooleanSupplier(0, cancelled, AtomicBoolean.class, "get", "get()Z", 1));
                     ok = restored.ok;
                     message = restored.message;
                  }

                  // The cancelled flag outranks the result here as well, and this also covers a
                  // cancellation that lands during the create step.
                  if (cancelled.get()) {
                     callback.markCancelled();
                  } else {
                     callback.updateJobState(ok, message, "");
                  }
               } else {
                  callback.updateJobState(false, "no input file", "");
               }
            }
         } catch (Throwable thrown) {
            failure = thrown;
            break jobFailed;
         }

         // The state is read back through loadJobState, so the final notification shows exactly
         // what was just stored.
         service.showProgress(callback.loadJobState());
         service.stopForegroundCompat();
         service.stopSelf();
         busy.set(false);
         return;
      }

      try {
         // When the throwable has no message, its toString is used, so the stored failure message
         // is never null.
         Log.e("BackupRestoreService", "job failed", failure);
         String message = failure.getMessage();
         callback.updateJobState(false, message == null ? failure.toString() : message, "");
      } finally {
         service.showProgress(callback.loadJobState());
         service.stopForegroundCompat();
         service.stopSelf();
         // This reads service.busy directly because the local busy is unset when the kind check
         // was the part that threw. The finally block keeps the teardown running even if
         // updateJobState throws.
         service.busy.set(false);
      }
   }
}
