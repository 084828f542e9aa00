package com.belvatro

import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Extracts the bundled PostgreSQL distribution from this APK's assets into [PgPaths].
 */
object AssetInstaller {
    private const val TAG = "PgAssetInstaller"
    private const val ASSET_ROOT = "pg"

    /** The ABI dir under assets/pg/ matching the phone, preferring the primary ABI. */
    fun abiDir(context: Context): String {
        val available = try {
            context.assets.list(ASSET_ROOT)?.toSet() ?: emptySet()
        } catch (_: Throwable) {
            emptySet()
        }
        // Build.SUPPORTED_ABIS lists the most preferred ABI first, so the first bundled match
        // wins; otherwise any bundled dir is used, and "x86_64" only when none can be listed.
        for (abi in Build.SUPPORTED_ABIS) if (abi in available) return abi
        return available.firstOrNull() ?: "x86_64"
    }

    /** Marker value recorded after a successful install: "<buildId>/<abi>". */
    fun markerValue(context: Context, buildId: String = "18.6-r3"): String =
        "$buildId/${abiDir(context)}"

    /** True if the bundled distribution for this ABI is already installed in full. */
    fun isCurrent(context: Context, paths: PgPaths, buildId: String = "18.6-r3"): Boolean {
        val marker = paths.installMarker
        return marker.isFile &&
            marker.readText().trim() == markerValue(context, buildId) &&
            paths.bin("initdb").isFile
    }

    /**
     * Install (or upgrade) the bundled distribution if the build id changed.
     * Returns true if files were (re)extracted. Throws on I/O failure.
     */
    @Throws(IOException::class)
    fun installIfNeeded(context: Context, paths: PgPaths, buildId: String): Boolean {
        paths.ensureDirs()
        val marker = paths.installMarker
        val wanted = markerValue(context, buildId)
        // A marker like "18.6-r3/arm64-v8a" must match exactly, so a new build id or ABI forces
        // reinstall.
        if (marker.exists() && marker.readText().trim() == wanted && paths.bin("initdb").exists()) {
            Log.i(TAG, "distribution already installed ($wanted)")
            return false
        }
        val abi = abiDir(context)
        Log.i(TAG, "installing distribution $buildId for $abi into ${paths.root}")
        // Wiping the root keeps files from an earlier build or ABI from lingering; ensureDirs then
        // recreates the deleted dirs.
        if (paths.root.exists()) paths.root.deleteRecursively()
        paths.ensureDirs()
        copyTree(context.assets, "$ASSET_ROOT/$abi", paths.root)
        paths.binDir.listFiles()?.forEach { f ->
            if (f.isFile) {
                // Execute permission goes to every user, read permission only to the owner.
                f.setExecutable(true, /*ownerOnly=*/ false)
                f.setReadable(true, /*ownerOnly=*/ true)
            }
        }
        // The marker is written last, so an interrupted copy leaves no matching marker and the
        // next call reinstalls.
        marker.writeText(wanted)
        Log.i(TAG, "distribution installed for $abi: ${paths.binDir.listFiles()?.size ?: 0} programs")
        return true
    }

    @Throws(IOException::class)
    private fun copyTree(assets: AssetManager, assetPath: String, destDir: File) {
        val children = assets.list(assetPath) ?: emptyArray()
        // An empty listing is taken as a file, since files have no children.
        if (children.isEmpty()) {
            // It is a file.
            copyFile(assets, assetPath, destDir)
            return
        }
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw IOException("cannot create ${destDir.absolutePath}")
        }
        for (name in children) {
            val childAssetPath = "$assetPath/$name"
            val grandChildren = assets.list(childAssetPath) ?: emptyArray()
            if (grandChildren.isEmpty()) copyFile(assets, childAssetPath, File(destDir, name))
            else copyTree(assets, childAssetPath, File(destDir, name))
        }
    }

    @Throws(IOException::class)
    private fun copyFile(assets: AssetManager, assetPath: String, dest: File) {
        dest.parentFile?.mkdirs()
        assets.open(assetPath).use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
        }
    }
}
