/*
 * Prepares the bundled PostgreSQL runtime on the device and gates its use on a licence. It picks
 * the first device ABI that has a build under the pg assets folder and copies asset trees to disk
 * recursively. The runtime counts as installed only when a marker file holds the build id plus
 * that ABI and initdb exists. Licence checks use a cached result and fall back to online
 * verification.
 */
package app.postgres;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.drmasnavi.belvatro.R;
import com.belvatro.PostgresService;

import runtime.Checks;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import fileio.FileUtils;
import text.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RuntimeManager {
    /**
     * Shared instance; isLicensed is an instance method synchronized on it, so concurrent licence
     * checks run one at a time.
     */
    public static final RuntimeManager INSTANCE;

    static {
        INSTANCE = new RuntimeManager();
    }

    /**
     * Returns true when the cached licence for the software id is valid, or otherwise when online
     * serial verification succeeds. Any exception is logged and yields false, so a failing network
     * check denies access.
     */
    public final synchronized boolean isLicensed(Context context) {
        Checks.checkNotNullParameter(context, "context");
        boolean b = false;
        try {
            Object uuidPattern = LicenseClient.uuidPattern;
            LicenseClient client = new LicenseClient(context.getApplicationContext());
            if (!client.isCachedValid(client.getSoftwareId())) {
                final LicenseClient licenseClient = new LicenseClient(context.getApplicationContext());
                final OnlineLicenseVerificationResult onlineLicenseVerificationResult = licenseClient.verifySerial(licenseClient.getSoftwareId());
                if (!onlineLicenseVerificationResult.isValid) {
                    return b;
                }
            }
            b = true;
        }
        catch (Exception ex) {
            Log.w("LicenseGate", "Runtime licence verification failed", ex);
        }
        return b;
    }

    public static String getLicenseRequiredMessage(Context context) {
        Checks.checkNotNullParameter(context, "context");
        final String string = context.getString(R.string.runtime_license_required);
        Checks.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    /**
     * Creates the parent directories, then streams the asset into dest, overwriting any existing
     * file. The output and then the input are closed whether or not the copy throws, with the
     * copy's failure handed to closeWithSuppressed.
     */
    public static void copyAsset(AssetManager assetManager, String assetPath, File dest) throws IOException, IllegalAccessException, InvocationTargetException {
        final File parentFile = dest.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        final InputStream open = assetManager.open(assetPath);
        Throwable t = null;
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(dest);
            Throwable t2 = null;
            try {
                Checks.checkNotNull(open);
                ServerUtil.copyStream(open, fileOutputStream, 65536);
            }
            catch (Throwable t3) {
                t2 = t3;
                throw t3;
            }
            finally {
                ServerUtil.closeWithSuppressed(fileOutputStream, t2);
            }
        }
        catch (Throwable t5) {
            t = t5;
            throw t5;
        }
        finally {
            ServerUtil.closeWithSuppressed(open, t);
        }
    }

    /**
     * AssetManager.list returns no entries for a plain file, so an empty listing means assetPath
     * is copied as a single file. Otherwise the directory is created and each child is copied, or
     * recursed into, under the same name.
     */
    public static void copyAssetDir(AssetManager assetManager, String assetPath, File file) throws IOException, IllegalAccessException, InvocationTargetException {
        String[] value = assetManager.list(assetPath);
        if (value == null) {
            value = new String[0];
        }
        if (value.length == 0) {
            copyAsset(assetManager, assetPath, file);
            return;
        }
        if (!file.exists() && !file.mkdirs()) {
            throw new IOException("cannot create " + file.getAbsolutePath());
        }
        final int length = value.length;
        for (int n = 0; n < length; ++n) {
            final String name = value[n];
            final String childPath = assetPath + "/" + name;
            String[] value2 = assetManager.list(childPath);
            if (value2 == null) {
                value2 = new String[0];
            }
            if (value2.length == 0) {
                copyAsset(assetManager, childPath, new File(file, name));
            }
            else {
                copyAssetDir(assetManager, childPath, new File(file, name));
            }
        }
    }

    /**
     * Each entry under the pg assets folder is taken as a bundled ABI name. Build.SUPPORTED_ABIS
     * is in the device's preference order, so the first match wins: with device ABIs arm64-v8a,
     * armeabi-v7a and bundled armeabi-v7a, arm64-v8a, the result is arm64-v8a.
     */
    public static String findSupportedAbi(Context context) {
        Set bundledAbis = SetsKt.emptySet();
        Checks.checkNotNullParameter(context, "context");
        try {
            final String[] listed = context.getAssets().list("pg");
            if (listed != null) {
                final int length = listed.length;
                if (length != 0) {
                    if (length != 1) {
                        final LinkedHashSet set = new LinkedHashSet(ServerUtil.initialCapacity(listed.length));
                        for (String name : listed) {
                            set.add(name);
                        }
                        bundledAbis = set;
                    }
                    else {
                        bundledAbis = Collections.singleton(listed[0]);
                    }
                }
            }
        }
        catch (Throwable ignored) {
            // an unreadable asset listing leaves the bundled set empty
        }
        final String[] supportedAbis = Build.SUPPORTED_ABIS;
        for (int length = supportedAbis.length, i = 0; i < length; ++i) {
            final String s = supportedAbis[i];
            if (bundledAbis.contains(s)) {
                Checks.checkNotNull(s);
                return s;
            }
        }
        // With no match, the exception lists device ABIs in their order and bundled ones sorted,
        // e.g. device ABIs x86_64; bundled arm64-v8a, armeabi-v7a. An empty bundled set leaves
        // nothing after the word bundled.
        final String deviceAbis = String.join(", ", Build.SUPPORTED_ABIS);
        List list;
        if (bundledAbis.size() > 1) {
            final Object[] array = bundledAbis.toArray(new Comparable[0]);
            if (array.length > 1) {
                Arrays.sort(array);
            }
            list = Arrays.asList(array);
        }
        else {
            list = CollectionsKt.toList(bundledAbis);
        }
        final StringBuilder sb = new StringBuilder("no bundled PostgreSQL build for this device: device ABIs ");
        sb.append(deviceAbis);
        sb.append("; bundled ");
        sb.append(CollectionsKt.joinToString(list, ", ", "", "", -1, "...", null));
        throw new UnsupportedOperationException(sb.toString());
    }

    /**
     * All three checks must hold: the marker is a file, its trimmed text equals runtimeKey for the
     * current build, and bin/initdb is a file. A build or ABI change therefore reads as not
     * installed. runtimeKey is reached only when the marker exists, and it can throw when no
     * bundled ABI matches.
     */
    public static boolean isRuntimeInstalled(PostgresService context, ServerPaths paths) {
        Checks.checkNotNullParameter(paths, "paths");
        final File installMarker = paths.installMarker;
        return installMarker.isFile() && Checks.areEqual(StringUtils.trim(FileUtils.readText(installMarker)).toString(), runtimeKey(context, PostgresController.BUILD_ID)) && new File(paths.binDir, "initdb").isFile();
    }

    /**
     * The key is the version, a slash and the ABI, e.g. a version followed by /arm64-v8a. It
     * throws UnsupportedOperationException through findSupportedAbi when no bundled build fits.
     */
    public static String runtimeKey(Context context, String version) {
        Checks.checkNotNullParameter(context, "context");
        return version + "/" + findSupportedAbi(context);
    }
}
