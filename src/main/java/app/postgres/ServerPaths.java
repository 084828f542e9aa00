/*
 * Derives the embedded server's file layout from the app's private files directory. Binaries,
 * share and lib go under pg, while data, shared memory, logs and temp are siblings of pg. The
 * constructor only builds File objects, and nothing exists on disk until ensureDirectories runs.
 */
package app.postgres;

import android.content.Context;

import kotlin.collections.ArraysKt;
import runtime.Checks;

import java.io.File;

public final class ServerPaths {
	public final File root;
	public final File binDir;
	public final File shareDir;
	public final File libDir;
	public final File dataDir;
	public final File sharedMemDir;
	public final File logDir;
	public final File tmpDir;
	public final File serverLogFile;
	public final File serviceLogFile;
	public final File installMarker;

	public ServerPaths(Context context) {
		Checks.checkParam(context, "context");
		File rootDir = new File(context.getFilesDir(), "pg");
		this.root = rootDir;
		this.binDir = new File(rootDir, "bin");
		this.shareDir = new File(rootDir, "share");
		File libDir = new File(rootDir, "lib");
		this.libDir = libDir;
		new File(libDir, "postgresql");
		this.dataDir = new File(context.getFilesDir(), "pgdata");
		this.sharedMemDir = new File(context.getFilesDir(), "shm");
		this.logDir = new File(context.getFilesDir(), "log");
		this.tmpDir = new File(context.getFilesDir(), "tmp");
		this.serverLogFile = new File(this.logDir, "postgres.log");
		this.serviceLogFile = new File(this.logDir, "service.log");
		this.installMarker = new File(rootDir, ".pgd-install");
	}

	/**
	 * Only resolves the name inside binDir; it does not check that the file exists.
	 */
	public final File binaryFile(String name) {
		return new File(this.binDir, name);
	}

	public final void ensureDirectories() {
		// Only dataDir's parent is listed, so pgdata itself is left uncreated. writePostgresConfig
		// does nothing until that directory exists.
		for (File file : ArraysKt.asList(new File[] {this.root, this.binDir, this.shareDir, this.libDir, this.dataDir.getParentFile(), this.sharedMemDir, this.logDir, this.tmpDir })) {
			// Existing directories are skipped, and the result of mkdirs is not checked.
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}
}
