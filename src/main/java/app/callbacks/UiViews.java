/*
 * Builds the app's views in code: buttons, cards, labels, input fields and layouts with fixed
 * pixel padding and colors. It also applies the bundled fonts to view trees. The fonts load once
 * per process into static fields, on the first applyFonts call, and later calls reuse them. If the
 * regular face is missing, applyFonts changes nothing. Buttons route clicks through an
 * ActionClickListener that wraps the given Action, and buttons and cards take full width through
 * createLayoutParams.
 */
package app.callbacks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;

import functions.Action;
import runtime.Checks;

public final class UiViews {

    /**
     * Static cache filled by applyFonts; a field stays null when its asset could not be loaded.
     */
    public static Typeface regularFont;
    public static Typeface mediumFont;
    public static Typeface boldFont;
    /**
     * Set before loading, so a failed load is not retried on later calls.
     */
    public static boolean fontsLoaded;
    
    /**
     * Builds a 15sp centered button that fills the parent's width, wraps its height and has an 18
     * px bottom margin. textColor must be a string that Color.parseColor accepts, such as
     * "#FFFFFF", or this throws.
     */
    public static TextView createButton(Context context, CharSequence text, int background, String textColor, Action action) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(15f);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor(textColor));
        textView.setBackgroundResource(background);
        textView.setPadding(24, 26, 24, 26);
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setOnClickListener(new ActionClickListener(action, 1));
        LinearLayout.LayoutParams params = createLayoutParams(0, 3);
        params.bottomMargin = 18;
        textView.setLayoutParams(params);
        return textView;
    }

    public static void applyFonts(ViewGroup viewGroup, Context context) {
        Checks.checkParameter(viewGroup, "view");
        // Fonts load only on the first call, using that call's context; the light face is loaded
        // just so the log can report it.
        if (!fontsLoaded) {
            fontsLoaded = true;
            regularFont = loadTypeface(context, "IRANSansWeb.ttf");
            mediumFont = loadTypeface(context, "IRANSansWeb_Medium.ttf");
            boldFont = loadTypeface(context, "IRANSansWeb_Bold.ttf");
            Typeface lightFont = loadTypeface(context, "IRANSansWeb_Light.ttf");
            Log.i("Fonts", "IRANSansWeb loaded: regular=" + (regularFont != null) + " bold=" + (boldFont != null) + " medium=" + (mediumFont != null) + " light=" + (lightFont != null));
        }
        // Only the regular face is applied to the tree, and not in bold.
        Typeface typeface = regularFont;
        if (typeface == null) {
            return;
        }
        applyTypeface(viewGroup, typeface, false);
    }

    /**
     * Sets the typeface on view and on every descendant TextView, recursively, in its bold style
     * when bold is true.
     */
    public static void applyTypeface(View view, Typeface typeface, boolean bold) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            // Monospace views keep their typeface.
            if (current == null || !current.equals(Typeface.MONOSPACE)) {
                textView.setTypeface(bold ? Typeface.create(typeface, Typeface.BOLD) : typeface);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                Checks.checkExpression(child, "getChildAt(...)");
                applyTypeface(child, typeface, bold);
            }
        }
    }

    /**
     * Builds a full-width card with wrapped height and 28 px padding on every side.
     */
    public static LinearLayout createCard(LocalizedActivity activity) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundResource(R.drawable.bg_card);
        linearLayout.setPadding(28, 28, 28, 28);
        linearLayout.setLayoutParams(createLayoutParams(0, 3));
        return linearLayout;
    }

    /**
     * padding is in pixels on every side.
     */
    public static LinearLayout createVerticalLayout(Context context, int padding) {
        Checks.checkParameter(context, "ctx");
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(padding, padding, padding, padding);
        return linearLayout;
    }

    /**
     * Same as createButton, with the ghost background and #31648C text.
     */
    public static TextView createGhostButton(Context context, CharSequence charSequence, Action action) {
        Checks.checkParameter(charSequence, "text");
        return createButton(context, charSequence, R.drawable.bg_button_ghost, "#31648C", action);
    }

    public static EditText createInputField(LocalizedActivity activity, String hint, String value, boolean numeric) {
        // value must not be null, while hint may be.
        Checks.checkParameter(value, "value");
        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setText(value);
        editText.setTextSize(15f);
        // Single-line mode stops Enter from inserting a newline.
        editText.setSingleLine(true);
        // A numeric field's keyboard offers digits only.
        if (numeric) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        editText.setPadding(0, 14, 0, 14);
        return editText;
    }

    public static TextView createLabel(Context context, String text) {
        Checks.checkParameter(context, "ctx");
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(14f);
        textView.setTextColor(Color.parseColor("#0F172A"));
        textView.setPadding(0, 0, 0, 6);
        return textView;
    }

    public static Typeface loadTypeface(Context context, String fileName) {
        try {
            // Fonts are read from the assets' fonts/ folder; any failure, such as a missing file,
            // is logged as a warning and yields null so the caller keeps the system font.
            return Typeface.createFromAsset(context.getAssets(), "fonts/".concat(fileName));
        } catch (Throwable th) {
            Log.w("Fonts", "typeface " + fileName + " unavailable, falling back to system font", th);
            return null;
        }
    }

    /**
     * Only bit 2 of defaults is read. For example, (0, 3) gives MATCH_PARENT x WRAP_CONTENT, and
     * (40, 0) gives MATCH_PARENT x 40 px.
     */
    public static LinearLayout.LayoutParams createLayoutParams(int height, int defaults) {
        if ((defaults & 2) != 0) {
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        // Width is always MATCH_PARENT, whatever defaults holds.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
    }

    public static TextView createMonospaceText(Context context, CharSequence charSequence) {
        Checks.checkParameter(context, "ctx");
        Checks.checkParameter(charSequence, "text");
        TextView textView = new TextView(context);
        textView.setText(charSequence);
        // Setting MONOSPACE here also makes applyTypeface skip this view later.
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setTextSize(12.5f);
        textView.setTextColor(Color.parseColor("#0F172A"));
        // Code stays left-to-right even in right-to-left locales.
        textView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        textView.setTextDirection(View.TEXT_DIRECTION_LTR);
        return textView;
    }

    /**
     * Builds secondary text in muted gray at 12.5sp with a small bottom gap.
     */
    public static TextView createCaption(LocalizedActivity activity, String text) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(12.5f);
        textView.setTextColor(Color.parseColor("#64748B"));
        textView.setPadding(0, 0, 0, 8);
        return textView;
    }

    /**
     * Builds a button with white text on the primary background; otherwise it matches
     * createButton.
     */
    public static TextView createPrimaryButton(Context context, String text, Action action) {
        Checks.checkParameter(context, "ctx");
        return createButton(context, text, R.drawable.bg_button_primary, "#FFFFFF", action);
    }

    public static ScrollView createScrollView(LinearLayout linearLayout) {
        ScrollView scrollView = new ScrollView(linearLayout.getContext());
        scrollView.setBackgroundColor(Color.parseColor("#F1F5F9"));
        // The layout becomes the scroll view's only child, so it must not already have a parent.
        scrollView.addView(linearLayout);
        return scrollView;
    }

    /**
     * Builds a section heading in the accent blue, with top padding that separates it from the
     * content above.
     */
    public static TextView createHeading(LocalizedActivity activity, String text) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(15f);
        textView.setTextColor(Color.parseColor("#31648C"));
        textView.setPadding(0, 18, 0, 8);
        return textView;
    }

    /**
     * At 21sp, this is the largest text of these builders.
     */
    public static TextView createTitle(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(21f);
        textView.setTextColor(Color.parseColor("#0F172A"));
        textView.setPadding(0, 0, 0, 12);
        return textView;
    }
}
