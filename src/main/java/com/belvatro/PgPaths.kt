package com.belvatro

import android.content.Context
import java.io.File

/**
 * All filesystem locations the app touches.
 *
 * - [root] holds the unpacked binaries, under `filesDir`.
 *
 * - [dataDir], [shmDir], [logDir] and [tmpDir] hold mutable state (the
 *   cluster, shared memory, logs and temp files), also under `filesDir`.
 */
class PgPaths(context: Context) {

    val root: File = File(context.filesDir, "pg")
    val binDir: File = File(root, "bin")
    val shareDir: File = File(root, "share")
    val libDir: File = File(root, "lib")
    val pkgLibDir: File = File(libDir, "postgresql")

    /**
     * Mutable state sits beside root, not inside it, so deleting root removes the binaries but
     * keeps the cluster, logs and temp files.
     */
    val dataDir: File = File(context.filesDir, "pgdata")
    val shmDir: File = File(context.filesDir, "shm")
    val logDir: File = File(context.filesDir, "log")
    val tmpDir: File = File(context.filesDir, "tmp")

    val serverLog: File = File(logDir, "postgres.log")

    /** Install marker file. */
    val installMarker: File = File(root, ".pgd-install")

    fun bin(name: String): File = File(binDir, name)

    /** Ensure the directories exist; the data directory itself only its parent. */
    fun ensureDirs() {
        // Only dataDir's parent is created here, and pkgLibDir is not in this list.
        listOf(root, binDir, shareDir, libDir, dataDir.parentFile, shmDir, logDir, tmpDir)
            .forEach { dir ->
                if (!dir.exists()) dir.mkdirs()
            }
    }
}
