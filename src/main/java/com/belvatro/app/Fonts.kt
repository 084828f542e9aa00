package com.belvatro.app

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

// IRANSansWeb typeface, loaded once from assets/fonts. A face that fails to load stays null.
object Fonts {
    private const val DIR = "fonts"
    private const val TAG = "Fonts"
    private var regular: Typeface? = null
    private var medium: Typeface? = null
    private var bold: Typeface? = null
    private var light: Typeface? = null
    private var loaded = false

    private fun load(ctx: Context, file: String): Typeface? =
        try { Typeface.createFromAsset(ctx.assets, "$DIR/$file") } catch (t: Throwable) {
            Log.w(TAG, "typeface $file unavailable, falling back to system font", t); null
        }

    private fun ensure(ctx: Context) {
        if (loaded) return
        // Set before loading, so a face that failed to load is never retried and stays null.
        loaded = true
        regular = load(ctx, "IRANSansWeb.ttf")
        medium = load(ctx, "IRANSansWeb_Medium.ttf")
        bold = load(ctx, "IRANSansWeb_Bold.ttf")
        light = load(ctx, "IRANSansWeb_Light.ttf")
        Log.i(TAG, "IRANSansWeb loaded: regular=${regular != null} bold=${bold != null} medium=${medium != null} light=${light != null}")
    }

    fun regular(ctx: Context): Typeface? { ensure(ctx); return regular }
    fun medium(ctx: Context): Typeface? { ensure(ctx); return medium }
    fun bold(ctx: Context): Typeface? { ensure(ctx); return bold }
    fun light(ctx: Context): Typeface? { ensure(ctx); return light }

    // Apply the family to a view tree. weight: 0 = regular (default), 1 = bold, 2 = light.
    // Bold and light fall back to regular; nothing is applied if regular is unavailable too.
    fun apply(view: View, ctx: Context, weight: Int = 0) {
        ensure(ctx)
        val tf = when (weight) {
            1 -> bold ?: regular
            2 -> light ?: regular
            else -> regular
        } ?: return
        applyRecursive(view, tf, weight == 1)
    }

    private fun applyRecursive(v: View, tf: Typeface, isBold: Boolean) {
        // Text views already set in MONOSPACE keep their face.
        if (v is TextView) {
            // A reference comparison, so only the shared MONOSPACE instance keeps its face.
            if (v.typeface != Typeface.MONOSPACE) {
                // Weight 1 also requests BOLD style, so a regular fallback still renders bold.
                v.typeface = if (isBold) Typeface.create(tf, Typeface.BOLD) else tf
            }
        }
        // Descends into every child, so one call covers a whole layout.
        if (v is ViewGroup) for (i in 0 until v.childCount) applyRecursive(v.getChildAt(i), tf, isBold)
    }
}
