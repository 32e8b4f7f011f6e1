package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a context in a theme overlay read from a view's attributes.
 */
public class a
{
    private static final int[] a;
    private static final int[] b;

    static {
        // Order matters: index 0 is android:theme and index 1 is the second attribute, matching
        // the getResourceId indices in a(Context, AttributeSet).
        a = new int[] { android.R.attr.theme, R.attr.theme };
        b = new int[] { R.attr.materialThemeOverlay };
    }

    /**
     * Returns android:theme if it is set, otherwise the second attribute; 0 when neither resolves.
     */
    private static int a(final Context context, final AttributeSet set) {
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, a);
        final int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        final int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        if (resourceId == 0) {
            return resourceId2;
        }
        return resourceId;
    }

    /**
     * Resolves the single attribute in b, using n as the default style attribute and n2 as the
     * default style resource; returns 0 when it is unset.
     */
    private static int b(final Context context, final AttributeSet set, final int n, final int n2) {
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, b, n, n2);
        final int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    // Wraps the context in the overlay theme unless it already carries that theme.
    public static Context c(final Context context, final AttributeSet set, final int n, final int n2) {
        final int overlayId = b(context, set, n, n2);
        final boolean alreadyThemed = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == overlayId;
        // An overlay id of 0 means there is no overlay, so the context is returned unchanged.
        if (overlayId != 0 && !alreadyThemed) {
            final ContextThemeWrapper wrapper = new ContextThemeWrapper(context, overlayId);
            final int themeId = a(context, set);
            if (themeId != 0) {
                // The view's own theme is applied on top with force=true, so its values override
                // the overlay's.
                wrapper.getTheme().applyStyle(themeId, true);
            }
            return wrapper;
        }
        return context;
    }
}
