package app.postgres

import android.content.Context
import android.os.Build
import android.util.Log
import fileio.FileUtils
import java.io.File
import java.io.RandomAccessFile

/**
 * High-level driver: assemble the environment, and run the PostgreSQL tooling
 * (initdb / pg_ctl / pg_isready …) as child processes.
 */
class PostgresController(
    private val context: Context,
) {

    @JvmField
    val paths: ServerPaths = ServerPaths(context)

    companion object {
        private const val TAG = "PgRuntime"
        const val BUILD_ID = "18.6-r4"
        const val DEFAULT_PORT = 5432

        /** Characters kept of each output stream of a tool run; the rest is drained and dropped. */
        private const val OUTPUT_LIMIT = 1024 * 1024
        /** Characters kept of a console query's output. */
        private const val QUERY_OUTPUT_LIMIT = 8 * 1024 * 1024

        /** Runs psql (bundled when present) with [env] added, as [runCommand] without a cancel. */
        @JvmStatic
        fun runPsql(controller: PostgresController, args: List<String>, env: Map<String, String>, timeoutSec: Long): ExecResult =
            controller.runCommand("psql", args, env, timeoutSec, null)

        /**
         * Runs psql for a console query. Output beyond [QUERY_OUTPUT_LIMIT] characters is dropped
         * and the result's captureTruncated is set.
         */
        @JvmStatic
        fun exec(controller: PostgresController, args: List<String>, env: Map<String, String>, timeoutSec: Long): ExecResult =
            controller.launch("psql", args, env, timeoutSec, null, QUERY_OUTPUT_LIMIT)

        /** True when pg_isready reports the server on 127.0.0.1:[port] accepting connections. */
        @JvmStatic
        fun isServerReady(controller: PostgresController, port: Int): Boolean =
            controller.exec("pg_isready", listOf("-h", "127.0.0.1", "-p", "$port"), timeoutSec = 15).isSuccess

        @JvmStatic
        fun readLogTail(f: File, maxBytes: Int): String {
            if (!f.isFile) return ""
            return runCatching {
                val len = f.length()
                // Keeps only the tail. For example, with len 100000 and maxBytes 65536, start is 34464
                // and 65536 bytes are read. The slice may begin mid-line or inside a multi-byte
                // character.
                val start = if (len > maxBytes) len - maxBytes else 0L
                RandomAccessFile(f, "r").use { raf ->
                    raf.seek(start)
                    // This cannot overflow Int because the span never exceeds maxBytes.
                    val buf = ByteArray((len - start).toInt())
                    raf.readFully(buf)
                    String(buf)
                }
            }.getOrElse { "cannot read log: ${it.message}" }
        }
    }

    /**
     * State of the backup or restore job this controller reports for. It lives as long as the
     * controller, which BackupRestoreService hands to the job and its progress reporter.
     */
    @Volatile private var jobState: DownloadSnapshot = DownloadSnapshot("", "", "", "", 0)

    // ── distribution ──────────────────────────────────────────────────────────

    /**
     * Extracts assets/pg/<abi> into [ServerPaths.root] and writes the install marker that
     * [RuntimeManager.isRuntimeInstalled] checks. Returns false, after logging, when it fails.
     */
    fun installDistribution(): Boolean {
        return try {
            val marker = paths.installMarker
            val wanted = RuntimeManager.runtimeKey(context, BUILD_ID)
            val abi = RuntimeManager.findSupportedAbi(context)
            Log.i(TAG, "installing distribution $BUILD_ID for $abi into ${paths.root}")
            // Wiping the root keeps files from an earlier build or ABI from lingering;
            // ensureDirectories then recreates the deleted dirs.
            if (paths.root.exists()) FileUtils.deleteRecursively(paths.root)
            paths.ensureDirectories()
            RuntimeManager.copyAssetDir(context.assets, "pg/$abi", paths.root)
            paths.binDir.listFiles()?.forEach { f ->
                if (f.isFile) {
                    // Execute permission goes to every user, read permission only to the owner.
                    f.setExecutable(true, /*ownerOnly=*/ false)
                    f.setReadable(true, /*ownerOnly=*/ true)
                }
            }
            // The marker is written last, so an interrupted copy leaves no matching marker and the
            // next start reinstalls.
            FileUtils.writeText(marker, wanted)
            Log.i(TAG, "distribution installed for $abi: ${paths.binDir.listFiles()?.size ?: 0} programs")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "installing the distribution failed", t)
            false
        }
    }

    fun isInitialized(): Boolean = File(paths.dataDir, "PG_VERSION").isFile

    fun hasBinaries(): Boolean =
        paths.binaryFile("initdb").isFile && paths.binaryFile("postgres").isFile

    // ── environment ───────────────────────────────────────────────────────────

    fun buildEnvironment(): Map<String, String> = mapOf(
        "LD_LIBRARY_PATH" to paths.libDir.absolutePath,
        "PGDSHM_DIR" to paths.sharedMemDir.absolutePath,
        "TMPDIR" to paths.tmpDir.absolutePath,
        "HOME" to context.filesDir.absolutePath,
        "LANG" to "C.UTF-8",
        "LC_ALL" to "C.UTF-8",
        "PATH" to "${paths.binDir.absolutePath}:/system/bin:/system/xbin",
    )

    /** Appends [line] to the service log (ServerPaths.serviceLogFile). */
    fun writeServiceLog(line: String) {
        paths.logDir.mkdirs()
        FileUtils.appendText(paths.serviceLogFile, line + "\n")
    }

    // ── process execution ─────────────────────────────────────────────────────

    /**
     * Run a PostgreSQL tool to completion, capturing stdout/stderr.
     * @param program relative binary name, e.g. "initdb", "psql", "pg_ctl"
     */
    private fun exec(program: String, args: List<String>, timeoutSec: Long = 120): ExecResult {
        val exe: File = paths.binaryFile(program)
        if (!exe.isFile) {
            // 127 follows the shell convention for "command not found".
            return ExecResult(127, "", "program not found: ${exe.absolutePath}", false, false)
        }
        val cmd = ArrayList<String>(1 + args.size).apply {
            add(exe.absolutePath)
            addAll(args)
        }
        Log.i(TAG, "exec: ${cmd.joinToString(" ")}")

        return try {
            val pb = ProcessBuilder(cmd)
                .directory(paths.root)
            // Entries are added to the inherited environment and replace inherited values with the
            // same name.
            pb.environment().putAll(buildEnvironment())
			// Keep stderr separate from stdout.
			pb.redirectErrorStream(false)

            val proc = pb.start()
			// Drain both streams concurrently (avoid deadlock on full pipes)
			val outBuf = LimitedCapture(OUTPUT_LIMIT)
			val errBuf = LimitedCapture(OUTPUT_LIMIT)
			val outT = Thread(StreamDrainTask(outBuf, proc, 0))
			val errT = Thread(StreamDrainTask(errBuf, proc, 1))
			outT.start(); errT.start()

			// Wait up to timeoutSec (0 or less waits without limit); kill on timeout
			val done = waitForCompat(proc, timeoutSec)
			if (!done) killCompat(proc)
			// The joins are bounded so a pipe left open by a grandchild cannot block the caller.
			// Output gathered after 2 seconds is dropped.
			outT.join(2_000); errT.join(2_000)

			// exitValue() is only called when the process has finished; a killed or hung child
			// reports -1 with timedOut set.
			val code = if (done) proc.exitValue() else -1
			val out = outBuf.buffer.toString(); val err = errBuf.buffer.toString()
			ExecResult(code, out, err, !done, outBuf.truncated || errBuf.truncated)
        } catch (e: Throwable) {
            Log.e(TAG, "exec failed: ${cmd.first()}", e)
            // Failures are returned as exit code -1 and never thrown.
            ExecResult(-1, "", e.message ?: e.toString(), false, false)
        }
    }

	// Process wait/kill helpers that poll exitValue() instead of using newer Process APIs
	private fun isAliveCompat(p: Process): Boolean = try { p.exitValue(); false } catch (_: IllegalThreadStateException) { true }

	private fun waitForCompat(p: Process, timeoutSec: Long, cancel: (() -> Boolean)? = null): Boolean {
		// A timeout of 0 or less blocks until exit with no kill, unless a cancel has to be polled.
		if (timeoutSec <= 0 && cancel == null) { p.waitFor(); return true }
		// Polls every 100 ms. For example, 120 seconds gives a deadline 120000 ms ahead.
		val deadline = if (timeoutSec <= 0) Long.MAX_VALUE else System.currentTimeMillis() + timeoutSec * 1000
		while (System.currentTimeMillis() < deadline) {
			if (!isAliveCompat(p)) return true
			// A raised cancel ends the wait like a timeout, so the caller kills the child.
			if (cancel != null && cancel()) return false
			// Restores the interrupt flag and stops polling early. The check after the loop still
			// decides the result.
			try { Thread.sleep(100) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
		}
		// Catches an exit that happens between the last poll and the deadline.
		return !isAliveCompat(p)
	}

	private fun killCompat(p: Process) {
		try { p.destroy() } catch (_: Throwable) {}
        // destroyForcibly needs API 26; older devices get only destroy().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { NotificationHelper.destroyForcibly(p) } catch (_: Throwable) {}
		}
	}

    /**
     * Run a program with additional environment variables, capturing stdout/stderr.
     * Falls back to the bare program name when it is not a bundled binary.
     * A [cancel] that answers true kills the program; the result then reads as timed out.
     */
    fun runCommand(program: String, args: List<String>, extraEnv: Map<String, String>, timeoutSec: Long, cancel: (() -> Boolean)?): ExecResult =
        launch(program, args, extraEnv, timeoutSec, cancel, OUTPUT_LIMIT)

    private fun launch(program: String, args: List<String>, extraEnv: Map<String, String>, timeoutSec: Long, cancel: (() -> Boolean)?, limit: Int): ExecResult {
        return try {
            val exe = paths.binaryFile(program).let { if (it.isFile) it.absolutePath else program }
            val cmd = ArrayList<String>(1 + args.size).apply { add(exe); addAll(args) }
            val pb = ProcessBuilder(cmd).directory(paths.root)
            pb.environment().putAll(buildEnvironment())
            // Applied after buildEnvironment(), so extraEnv wins on any shared key.
            pb.environment().putAll(extraEnv)
            val proc = pb.start()
            val outBuf = LimitedCapture(limit); val errBuf = LimitedCapture(limit)
            val t1 = Thread(StreamDrainTask(outBuf, proc, 2))
            val t2 = Thread(StreamDrainTask(errBuf, proc, 3))
            t1.start(); t2.start()
            val done = waitForCompat(proc, timeoutSec, cancel)
            if (!done) killCompat(proc)
            t1.join(2_000); t2.join(2_000)
            val code = if (done) proc.exitValue() else -1
            ExecResult(code, outBuf.buffer.toString(), errBuf.buffer.toString(), !done, outBuf.truncated || errBuf.truncated)
        } catch (e: Throwable) {
            ExecResult(-1, "", e.message ?: e.toString(), false, false)
        }
    }

    // ── cluster lifecycle ─────────────────────────────────────────────────────

    fun initDatabase(password: String?, superuser: String): ExecResult {
        // A PG_VERSION file marks an existing cluster; initdb is not rerun.
        if (isInitialized()) return ExecResult(0, "already initialized", "", false, false)
        paths.ensureDirectories()
        paths.dataDir.mkdirs()

        // A null or empty password selects trust for both local and host connections.
        val authLine = if (password.isNullOrEmpty()) "trust" else "scram-sha-256"
        val args = mutableListOf(
            "-D", paths.dataDir.absolutePath,
            "--locale-provider=builtin",
            "--locale=C.UTF-8",
            "--encoding=UTF8",
            "--auth-local=$authLine",
            "--auth-host=$authLine",
            "-U", superuser,
        )
        val pwFile: File? = if (password.isNullOrEmpty()) null else File(paths.tmpDir, "pwfile").also {
            FileUtils.writeText(it, password)
            // Owner-only read. The file is deleted after initdb whether or not it succeeded.
            it.setReadable(true, true)
        }
        if (pwFile != null) args += listOf("--pwfile", pwFile.absolutePath)

        val result = exec("initdb", args, timeoutSec = 300)
        pwFile?.delete()
        if (result.isSuccess) {
            // Write the default runtime configuration (every RuntimeConfig value defaulted).
            ServerUtil.writePostgresConfig(paths, RuntimeConfig(0, false, null, 0, null, 0, 0x7f))
        }
        return result
    }

    fun startServer(cfg: RuntimeConfig): ExecResult {
        if (!isInitialized()) return ExecResult(1, "", "cluster not initialized", false, false)
        if (isPostmasterAlive()) return ExecResult(0, "already running", "", false, false)
        paths.ensureDirectories()

        ServerUtil.writePostgresConfig(paths, cfg)
        // Remote client entries are enabled only when listenAddresses is exactly "*".
        writeHba(allowLan = cfg.listenAddresses == "*")

        val args = listOf(
            "-D", paths.dataDir.absolutePath,
            "-l", paths.serverLogFile.absolutePath,
            "-w", // wait until ready
            "-t", "90", // server timeout seconds
            "start",
        )
        // The 120-second limit exceeds pg_ctl's own 90-second wait, so pg_ctl normally reports its
        // own timeout first.
        return exec("pg_ctl", args, timeoutSec = 120)
    }

    /**
     * (Re)writes the managed block of `pg_hba.conf`. With [allowLan] false only loopback is
     * allowed; a password is always required. Other entries are left in place.
     */
    private fun writeHba(allowLan: Boolean) {
        val hba = File(paths.dataDir, "pg_hba.conf")
        if (!hba.isFile) return

        val managed = buildString {
            if (allowLan) {
                appendLine("# BelvaTro: LAN access enabled by the user; password required.")
                appendLine("host    all             all             0.0.0.0/0               scram-sha-256")
                appendLine("host    all             all             ::/0                    scram-sha-256")
            } else {
                appendLine("# BelvaTro: loopback only.")
                appendLine("host    all             all             127.0.0.1/32            scram-sha-256")
                appendLine("host    all             all             ::1/128                 scram-sha-256")
            }
        }

        // Rule lines this method may have written before.
        val managedRules = setOf(
            "host    all             all             0.0.0.0/0               scram-sha-256",
            "host    all             all             ::/0                    scram-sha-256",
            "host    all             all             127.0.0.1/32            scram-sha-256",
            "host    all             all             ::1/128                 scram-sha-256"
        )
        val isMarkerLine = ItemFilter(1)

        // Replace a previously managed block, if any, so toggling Allow-LAN is
        // idempotent instead of accumulating rules.
        val kept = FileUtils.readText(hba).lineSequence()
            .filterNot { isMarkerLine.invoke(it) == true || it in managedRules }
            .joinToString("\n")
            .trimEnd()
        FileUtils.writeText(hba, "$kept\n$managed")
    }

    fun stopServer(): ExecResult {
        if (!isPostmasterAlive()) return ExecResult(0, "not running", "", false, false)
        return exec(
            "pg_ctl",
            listOf("-D", paths.dataDir.absolutePath, "-m", "fast", "-w", "-t", "90", "stop"),
            timeoutSec = 120,
        )
    }

    fun isPostmasterAlive(): Boolean {
        val pid = readPid() ?: return false
        return pidAlive(pid)
    }

    fun readPid(): Int? {
        val f = File(paths.dataDir, "postmaster.pid")
        if (!f.isFile) return null
        // The first line of postmaster.pid holds the postmaster PID. Unreadable or non-numeric
        // content yields null.
        return runCatching { f.bufferedReader().use { it.readLine()?.trim()?.toIntOrNull() } }.getOrNull()
    }

    private fun pidAlive(pid: Int): Boolean {
        if (pid <= 0) return false
        val proc = File("/proc/$pid")
        if (!proc.exists()) return false
        // /proc/<pid>/cmdline check
        return runCatching {
            // The kernel separates cmdline arguments with NUL bytes, so they become spaces before
            // matching. A blank cmdline still counts as alive. A PID reused by a process that does
            // not mention "postgres" counts as dead.
            val cmd = String(File(proc, "cmdline").readBytes()).replace('\u0000', ' ')
            cmd.isBlank() || cmd.contains("postgres")
        }.getOrDefault(true) // cmdline unreadable: treat the pid as alive
    }

    fun getStatus(port: Int): PgStatus {
        // Defaults bits of PgStatus: 2 no pid, 4 port 5432, 0x10 no message.
        if (!hasBinaries()) return PgStatus(ServerState.NOT_INSTALLED, null, 0, "distribution not extracted", 0x6)
        if (!isInitialized()) return PgStatus(ServerState.NOT_INITIALIZED)
        if (!isPostmasterAlive()) {
            // A pid file with no live postmaster behind it means the server stopped without
            // removing it, which is reported as CRASHED rather than STOPPED.
            val crashed = File(paths.dataDir, "postmaster.pid").isFile
            return PgStatus(if (crashed) ServerState.CRASHED else ServerState.STOPPED, null, port, null, 0x10)
        }
        // Running per pid file; confirm it answers
        val ready = exec("pg_isready", listOf("-h", "127.0.0.1", "-p", "$port"), timeoutSec = 15)
        return if (ready.isSuccess) {
            PgStatus(ServerState.RUNNING, readPid(), port, null, 0x10)
        } else {
            PgStatus(ServerState.STARTING, readPid(), port, ready.combinedOutput(), 0)
        }
    }

    /** The tail (64 KiB) of the server log. */
    fun readLogs(): String = readLogTail(paths.serverLogFile, 64 * 1024)

    // ── backup / restore job state ────────────────────────────────────────────

    fun saveJobState(state: DownloadSnapshot) {
        jobState = state
    }

    fun loadJobState(): DownloadSnapshot = jobState

    /** Finishes the job as cancelled, keeping its byte counts and uri. */
    fun markCancelled() {
        // Mask 16|32|128 keeps bytes, totalBytes and uri; the copy is done and not running.
        jobState = DownloadSnapshot.copy(jobState, "cancelled", 0L, 0L, "", "", false, 0xb0)
    }

    /** Finishes the job as done ([ok]) or error with [message]; [location] becomes its uri. */
    fun updateJobState(ok: Boolean, message: String, location: String) {
        // Mask 16|32 keeps bytes and totalBytes; the copy is done and not running.
        jobState = DownloadSnapshot.copy(jobState, if (ok) "done" else "error", 0L, 0L, message, location, ok, 0x30)
    }
}
