package com.belvatro;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Host fix: Robolectric lists an asset folder of the resource APK with the paths of every file
 * below it ("armeabi-v7a/bin/initdb"); a device lists only the folder's own entries
 * ("armeabi-v7a"), and RuntimeManager relies on that.
 */
@Implements(value = AssetManager.class, minSdk = 35)
public class AssetListShadow extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] listed = ShadowArscAssetManager14.nativeList(ptr, path);
        if (listed == null) return null;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String name : listed) {
            int slash = name.indexOf('/');
            names.add(slash < 0 ? name : name.substring(0, slash));
        }
        return names.toArray(new String[0]);
    }
}
