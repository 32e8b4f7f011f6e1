/*
 * Wraps a Context in the theme overlay named by the materialThemeOverlay attribute, then puts any
 * android:theme or second theme attribute from the same attribute set on top of that overlay. c
 * reads the overlay id from the attributes, the default style attribute and the default style
 * resource. It creates a ContextThemeWrapper only when that id is nonzero and differs from the
 * theme the context already wraps, and only then reads the explicit theme id. Both helpers recycle
 * their TypedArray before returning, so they only hand back plain ints.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class a
{
    private static final int[] ANDROID_THEME_ATTRS;
    private static final int[] MATERIAL_THEME_OVERLAY_ATTRS;

    static {
        // Order matters: index 0 is android:theme and index 1 is the second attribute, matching
        // the getResourceId indices in obtainAndroidThemeId.
        ANDROID_THEME_ATTRS = new int[] { android.R.attr.theme, R.attr.theme };
        MATERIAL_THEME_OVERLAY_ATTRS = new int[] { R.attr.materialThemeOverlay };
    }

    /**
     * Gives android:theme precedence; the second attribute is used only when android:theme
     * resolves to 0, and 0 comes back when neither is set.
     */
    private static int obtainAndroidThemeId(final Context context, final AttributeSet attrs) {
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, ANDROID_THEME_ATTRS);
        final int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        final int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        if (resourceId == 0) {
            return resourceId2;
        }
        return resourceId;
    }

    /**
     * Resolves materialThemeOverlay with the given default style attribute and default style
     * resource; returns 0 when it is unset.
     */
    private static int obtainMaterialThemeOverlayId(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        final int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    // Wraps the context in the overlay theme unless it already carries that theme.
    public static Context c(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        final int overlayId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
        // Comparing against getThemeResId keeps the same overlay from being wrapped twice when c
        // is called again on a context it already produced.
        final boolean alreadyThemed = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == overlayId;
        if (overlayId != 0 && !alreadyThemed) {
            final ContextThemeWrapper wrapper = new ContextThemeWrapper(context, overlayId);
            final int themeId = obtainAndroidThemeId(context, attrs);
            if (themeId != 0) {
                // Applied after the overlay with force set to true, so an explicit theme on the
                // view overrides any values the overlay also defines.
                wrapper.getTheme().applyStyle(themeId, true);
            }
            return wrapper;
        }
        // Reached when no overlay is set or the context already carries it; the caller gets back
        // the same object it passed in.
        return context;
    }
}
