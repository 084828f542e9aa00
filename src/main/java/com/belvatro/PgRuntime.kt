package com.belvatro

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile

/**
 * High-level driver: assemble the environment, and run the PostgreSQL tooling
 * (initdb / pg_ctl / pg_isready …) as child processes.
 */
class PgRuntime(
    private val context: Context,
) {

    val paths: PgPaths = PgPaths(context)

    companion object {
        private const val TAG = "PgRuntime"
        const val BUILD_ID = "18.6-r3"
        const val DEFAULT_PORT = 5432
    }

    // ── distribution ──────────────────────────────────────────────────────────

    fun ensureDistribution(): Boolean = AssetInstaller.installIfNeeded(context, paths, BUILD_ID)

    fun isInitialized(): Boolean = File(paths.dataDir, "PG_VERSION").isFile

    fun isInstalled(): Boolean =
        paths.bin("initdb").isFile && paths.bin("postgres").isFile

    // ── environment ───────────────────────────────────────────────────────────

    fun env(): Map<String, String> = mapOf(
        "LD_LIBRARY_PATH" to paths.libDir.absolutePath,
        "PGDSHM_DIR" to paths.shmDir.absolutePath,
        "TMPDIR" to paths.tmpDir.absolutePath,
        "HOME" to context.filesDir.absolutePath,
        "LANG" to "C.UTF-8",
        "LC_ALL" to "C.UTF-8",
        "PATH" to "${paths.binDir.absolutePath}:/system/bin:/system/xbin",
    )

    // ── process execution ─────────────────────────────────────────────────────

    /**
     * Run a PostgreSQL tool to completion, capturing stdout/stderr.
     * @param program relative binary name, e.g. "initdb", "psql", "pg_ctl"
     */
    fun exec(program: String, args: List<String>, timeoutSec: Long = 120): ExecResult {
        val exe: File = paths.bin(program)
        if (!exe.isFile) {
            // 127 follows the shell convention for "command not found".
            return ExecResult(127, "", "program not found: ${exe.absolutePath}")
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
            pb.environment().putAll(env())
			// Keep stderr separate from stdout.
			pb.redirectErrorStream(false)

            val proc = pb.start()
			// Drain both streams concurrently (avoid deadlock on full pipes)
			val outBuf = StringBuilder()
			val errBuf = StringBuilder()
			val outT = Thread { proc.inputStream.reader().use { outBuf.append(it.readText()) } }
			val errT = Thread { proc.errorStream.reader().use { errBuf.append(it.readText()) } }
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
			val out = outBuf.toString(); val err = errBuf.toString()
			ExecResult(code, out, err, timedOut = !done)
        } catch (e: Throwable) {
            Log.e(TAG, "exec failed: ${cmd.first()}", e)
            // Failures are returned as exit code -1 and never thrown.
            ExecResult(-1, "", e.message ?: e.toString())
        }
    }

	// Process wait/kill helpers that poll exitValue() instead of using newer Process APIs
	private fun isAliveCompat(p: Process): Boolean = try { p.exitValue(); false } catch (_: IllegalThreadStateException) { true }

	private fun waitForCompat(p: Process, timeoutSec: Long): Boolean {
		// A timeout of 0 or less blocks until exit with no kill.
		if (timeoutSec <= 0) { p.waitFor(); return true }
		// Polls every 100 ms. For example, 120 seconds gives a deadline 120000 ms ahead.
		val deadline = System.currentTimeMillis() + timeoutSec * 1000
		while (System.currentTimeMillis() < deadline) {
			if (!isAliveCompat(p)) return true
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
            try { p.destroyForcibly() } catch (_: Throwable) {}
		}
	}

    /**
     * Run a program with additional environment variables, capturing stdout/stderr.
     * Falls back to the bare program name when it is not a bundled binary.
     */
    fun execWithEnv(program: String, args: List<String>, extraEnv: Map<String, String>, timeoutSec: Long = 120): ExecResult {
        System.getenv()
        return try {
            val exe = paths.bin(program).let { if (it.isFile) it.absolutePath else program }
            val cmd = ArrayList<String>(1 + args.size).apply { add(exe); addAll(args) }
            val pb = ProcessBuilder(cmd).directory(paths.root)
            pb.environment().putAll(env())
            // Applied after env(), so extraEnv wins on any shared key.
            pb.environment().putAll(extraEnv)
            val proc = pb.start()
            val outBuf = StringBuilder(); val errBuf = StringBuilder()
            val t1 = Thread { proc.inputStream.reader().use { outBuf.append(it.readText()) } }
            val t2 = Thread { proc.errorStream.reader().use { errBuf.append(it.readText()) } }
            t1.start(); t2.start()
            val done = waitForCompat(proc, timeoutSec)
            if (!done) killCompat(proc)
            t1.join(2_000); t2.join(2_000)
            val code = if (done) proc.exitValue() else -1
            ExecResult(code, outBuf.toString(), errBuf.toString(), timedOut = !done)
        } catch (e: Throwable) {
            ExecResult(-1, "", e.message ?: e.toString())
        }
    }

    fun execToFile(program: String, args: List<String>, log: File, timeoutSec: Long = 0): ExecResult {
        val exe = paths.bin(program)
        if (!exe.isFile) return ExecResult(127, "", "program not found: ${exe.absolutePath}")
        val cmd = ArrayList<String>(1 + args.size).apply { add(exe.absolutePath); addAll(args) }
        return try {
            val pb = ProcessBuilder(cmd).directory(paths.root)
            pb.environment().putAll(env())
            pb.redirectErrorStream(true)
            // Redirect.appendTo needs API 26. redirectOutput(File) overwrites the log instead of
            // appending.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log)) else pb.redirectOutput(log)
            val proc = pb.start()
            val done = waitForCompat(proc, timeoutSec)
            if (!done) killCompat(proc)
            // stdout and stderr both go to the log file, so the result carries no text.
            ExecResult(if (done) proc.exitValue() else -1, "", "", !done)
        } catch (e: Throwable) { ExecResult(-1, "", e.message ?: e.toString()) }
    }

    // ── cluster lifecycle ─────────────────────────────────────────────────────

    fun initdb(password: String?, superuser: String = "postgres"): ExecResult {
        // A PG_VERSION file marks an existing cluster; initdb is not rerun.
        if (isInitialized()) return ExecResult(0, "already initialized", "")
        paths.ensureDirs()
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
            it.writeText(password)
            // Owner-only read. The file is deleted after initdb whether or not it succeeded.
            it.setReadable(true, true)
        }
        if (pwFile != null) args += listOf("--pwfile", pwFile.absolutePath)

        val result = exec("initdb", args, timeoutSec = 300)
        pwFile?.delete()
        if (result.ok) {
            // Write the default runtime configuration.
            PgConfig.write(paths, RuntimeConfig())
        }
        return result
    }

    fun start(cfg: RuntimeConfig): ExecResult {
        if (!isInitialized()) return ExecResult(1, "", "cluster not initialized")
        if (isRunning()) return ExecResult(0, "already running", "")
        paths.ensureDirs()

        PgConfig.write(paths, cfg)
        // Remote client entries are enabled only when listenAddresses is exactly "*".
        PgConfig.writeHba(paths, allowRemote = cfg.listenAddresses == "*")

        val args = listOf(
            "-D", paths.dataDir.absolutePath,
            "-l", paths.serverLog.absolutePath,
            "-w", // wait until ready
            "-t", "90", // server timeout seconds
            "start",
        )
        // The 120-second limit exceeds pg_ctl's own 90-second wait, so pg_ctl normally reports its
        // own timeout first.
        return exec("pg_ctl", args, timeoutSec = 120)
    }

    fun stop(mode: String = "fast"): ExecResult {
        if (!isRunning()) return ExecResult(0, "not running", "")
        return exec(
            "pg_ctl",
            listOf("-D", paths.dataDir.absolutePath, "-m", mode, "-w", "-t", "90", "stop"),
            timeoutSec = 120,
        )
    }

    fun isRunning(): Boolean {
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

    fun status(port: Int = 5432): PgStatus {
        if (!isInstalled()) return PgStatus(PgState.NOT_INSTALLED, message = "distribution not extracted")
        if (!isInitialized()) return PgStatus(PgState.NOT_INITIALIZED)
        if (!isRunning()) {
            // A pid file with no live postmaster behind it means the server stopped without
            // removing it, which is reported as CRASHED rather than STOPPED.
            val crashed = File(paths.dataDir, "postmaster.pid").isFile
            return PgStatus(if (crashed) PgState.CRASHED else PgState.STOPPED, null, port)
        }
        // Running per pid file; confirm it answers
        val ready = exec("pg_isready", listOf("-h", "127.0.0.1", "-p", "$port"), timeoutSec = 15)
        return if (ready.ok) {
            PgStatus(PgState.RUNNING, readPid(), port)
        } else {
            PgStatus(PgState.STARTING, readPid(), port, message = ready.combined())
        }
    }

    fun readLog(maxBytes: Int = 64 * 1024): String {
        val f = paths.serverLog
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

    /** Last 40 lines of the server log. */
    fun tail(): String {
        return runCatching {
            // Reads the whole log to keep the last 40 lines. A missing file yields an empty
            // string.
            BufferedReader(InputStreamReader(FileInputStreamSafe(paths.serverLog))).use { r ->
                r.lineSequence().toList().takeLast(40).joinToString("\n")
            }
        }.getOrDefault("")
    }

    private fun FileInputStreamSafe(f: File): FileInputStream = FileInputStream(f)
}
