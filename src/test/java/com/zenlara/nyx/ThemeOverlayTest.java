/*
 * Calls a.c with a ContextThemeWrapper on AppTheme and attribute sets built by Robolectric. It
 * checks the returned context by identity, by theme resource id and by its resolved colorSurface.
 */
package com.zenlara.nyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.theme.a.a;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The theme overlay wrapper. */
public class ThemeOverlayTest extends AppTestBase {
    private static int surface(Context context) {
        // resolveAttribute with resolveRefs true follows references, so data holds the final
        // colour as an ARGB int.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(com.google.android.material.R.attr.colorSurface, value, true);
        return value.data;
    }

    @Test
    public void wrapsInTheOverlayWithTheViewsThemeOnTop() {
        Context base = new ContextThemeWrapper(app, R.style.AppTheme);
        // An attribute set with no attributes at all.
        AttributeSet plain = Robolectric.buildAttributeSet().build();
        assertSame(base, a.c(base, plain, 0, 0));

        AttributeSet dark = Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.material.R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark")
                .build();
        Context wrapped = a.c(base, dark, 0, 0);
        assertEquals(com.google.android.material.R.style.ThemeOverlay_MaterialComponents_Dark,
                ((ContextThemeWrapper) wrapped).getThemeResId());
        assertEquals(0xFF121212, surface(wrapped));
        // a context that already carries the overlay comes back as it is
        assertSame(wrapped, a.c(wrapped, dark, 0, 0));

        // Adds android:theme beside the overlay; the expected surface is then 0xFFFFFFFF, white,
        // rather than the dark overlay's value.
        AttributeSet darkUnderLight = Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.material.R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.MaterialComponents.Light")
                .build();
        assertEquals(0xFFFFFFFF, surface(a.c(base, darkUnderLight, 0, 0)));
    }
}
