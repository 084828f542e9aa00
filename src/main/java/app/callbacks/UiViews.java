package app.callbacks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;

import functions.Action;
import runtime.Checks;

/**
 * Builders for views created in code. All padding and margin numbers are pixels, not dp.
 */
public final class UiViews {

    /**
     * Font cache shared by all activities. A font that fails to load stays null.
     */
    public static Typeface regularFont;
    public static Typeface mediumFont;
    public static Typeface boldFont;
    public static boolean fontsLoaded;
    
    public static TextView createButton(Context context, CharSequence charSequence, int i, String str, Action action) {
        TextView textView = new TextView(context);
        textView.setText(charSequence);
        textView.setTextSize(15f);
        // Gravity 17 is CENTER.
        textView.setGravity(17);
        textView.setTextColor(Color.parseColor(str));
        textView.setBackgroundResource(i);
        textView.setPadding(24, 26, 24, 26);
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setOnClickListener(new ActionClickListener(action, 1));
        // Flag bit 2 makes the height WRAP_CONTENT, and the width is always MATCH_PARENT.
        LinearLayout.LayoutParams createLayoutParams = createLayoutParams(0, 3);
        createLayoutParams.bottomMargin = 18;
        textView.setLayoutParams(createLayoutParams);
        return textView;
    }

    public static void applyFonts(ViewGroup viewGroup, Context context) {
        Checks.checkParameter(viewGroup, "view");
        if (!fontsLoaded) {
            // The flag is set before loading, so failed fonts are not tried again on later calls.
            fontsLoaded = true;
            regularFont = loadTypeface(context, "IRANSansWeb.ttf");
            mediumFont = loadTypeface(context, "IRANSansWeb_Medium.ttf");
            boldFont = loadTypeface(context, "IRANSansWeb_Bold.ttf");
            // The light font is loaded only to be reported in the log.
            Typeface loadTypeface = loadTypeface(context, "IRANSansWeb_Light.ttf");
            Log.i("Fonts", "IRANSansWeb loaded: regular=" + (regularFont != null) + " bold=" + (boldFont != null) + " medium=" + (mediumFont != null) + " light=" + (loadTypeface != null));
        }
        Typeface typeface = regularFont;
        // Without the regular font the views keep the system font.
        if (typeface == null) {
            return;
        }
        applyTypeface(viewGroup, typeface, false);
    }

    /**
     * Sets the typeface on view and on every descendant TextView, recursively. z = true applies
     * style 1 (BOLD).
     */
    public static void applyTypeface(View view, Typeface typeface, boolean z) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface typeface2 = textView.getTypeface();
            // Monospace views keep their typeface.
            if (typeface2 == null || !typeface2.equals(Typeface.MONOSPACE)) {
                textView.setTypeface(z ? Typeface.create(typeface, 1) : typeface);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i2 = 0; i2 < childCount; i2++) {
                View childAt = group.getChildAt(i2);
                Checks.checkExpression(childAt, "getChildAt(...)");
                applyTypeface(childAt, typeface, z);
            }
        }
    }

    public static LinearLayout createCard(LocalizedActivity localizedActivity) {
        LinearLayout linearLayout = new LinearLayout(localizedActivity);
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundResource(R.drawable.bg_card);
        linearLayout.setPadding(28, 28, 28, 28);
        linearLayout.setLayoutParams(createLayoutParams(0, 3));
        return linearLayout;
    }

    /**
     * Orientation 1 is VERTICAL, and i is the padding in pixels on every side.
     */
    public static LinearLayout createVerticalLayout(Context context, int i) {
        Checks.checkParameter(context, "ctx");
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(i, i, i, i);
        return linearLayout;
    }

    public static TextView createGhostButton(Context context, CharSequence charSequence, Action action) {
        Checks.checkParameter(charSequence, "text");
        return createButton(context, charSequence, R.drawable.bg_button_ghost, "#31648C", action);
    }

    public static EditText createInputField(LocalizedActivity localizedActivity, String str, String str2, boolean z) {
        Checks.checkParameter(str2, "value");
        EditText editText = new EditText(localizedActivity);
        editText.setHint(str);
        editText.setText(str2);
        editText.setTextSize(15f);
        editText.setSingleLine(true);
        // Input type 2 is TYPE_CLASS_NUMBER, so the keyboard offers digits only.
        if (z) {
            editText.setInputType(2);
        }
        editText.setPadding(0, 14, 0, 14);
        return editText;
    }

    public static TextView createLabel(Context context, String str) {
        Checks.checkParameter(context, "ctx");
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextSize(14f);
        textView.setTextColor(Color.parseColor("#0F172A"));
        textView.setPadding(0, 0, 0, 6);
        return textView;
    }

    public static Typeface loadTypeface(Context context, String str) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/".concat(str));
        } catch (Throwable th) {
            Log.w("Fonts", "typeface " + str + " unavailable, falling back to system font", th);
            return null;
        }
    }

    /**
     * Only bit 2 of i2 is read. For example, (0, 3) gives MATCH_PARENT x WRAP_CONTENT, and (40, 0)
     * gives MATCH_PARENT x 40 px.
     */
    public static LinearLayout.LayoutParams createLayoutParams(int i, int i2) {
        if ((i2 & 2) != 0) {
            i = -2;
        }
        return new LinearLayout.LayoutParams(-1, i);
    }

    public static TextView createMonospaceText(Context context, CharSequence charSequence) {
        Checks.checkParameter(context, "ctx");
        Checks.checkParameter(charSequence, "text");
        TextView textView = new TextView(context);
        textView.setText(charSequence);
        // MONOSPACE also protects this view from applyTypeface.
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setTextSize(12.5f);
        textView.setTextColor(Color.parseColor("#0F172A"));
        // LTR layout with text direction 3 (LTR) keeps code left-to-right even in right-to-left
        // locales.
        textView.setLayoutDirection(0);
        textView.setTextDirection(3);
        return textView;
    }

    public static TextView createCaption(LocalizedActivity localizedActivity, String str) {
        TextView textView = new TextView(localizedActivity);
        textView.setText(str);
        textView.setTextSize(12.5f);
        textView.setTextColor(Color.parseColor("#64748B"));
        textView.setPadding(0, 0, 0, 8);
        return textView;
    }

    public static TextView createPrimaryButton(Context context, String str, Action action) {
        Checks.checkParameter(context, "ctx");
        return createButton(context, str, R.drawable.bg_button_primary, "#FFFFFF", action);
    }

    public static ScrollView createScrollView(LinearLayout linearLayout) {
        ScrollView scrollView = new ScrollView(linearLayout.getContext());
        scrollView.setBackgroundColor(Color.parseColor("#F1F5F9"));
        // The layout becomes the scroll view's only child, as ScrollView allows just one.
        scrollView.addView(linearLayout);
        return scrollView;
    }

    public static TextView createHeading(LocalizedActivity localizedActivity, String str) {
        TextView textView = new TextView(localizedActivity);
        textView.setText(str);
        textView.setTextSize(15f);
        textView.setTextColor(Color.parseColor("#31648C"));
        textView.setPadding(0, 18, 0, 8);
        return textView;
    }

    public static TextView createTitle(Context context, String str) {
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextSize(21f);
        textView.setTextColor(Color.parseColor("#0F172A"));
        textView.setPadding(0, 0, 0, 12);
        return textView;
    }
}
