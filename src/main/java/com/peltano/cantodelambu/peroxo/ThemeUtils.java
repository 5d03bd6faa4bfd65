/*
 * Reads values out of Resources.Theme objects. resolveAttr follows an attribute to its resource
 * id. getStyle builds a separate theme from one style, so getPrimaryColor and getAccentColor read
 * that style's colors rather than the context's. All the color reads go through getColor.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors and styles from the themes.
 */
final class ThemeUtils
{
    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value and an attribute that
        // points at another attribute still yields a resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr)
    {
        // A missing attribute reads as 0, which is a fully transparent color.
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The style resource as a theme of its own, to read its colors.
     */
    static Resources.Theme getStyle(Context context, int styleRes)
    {
        Resources.Theme style = context.getResources().newTheme();
        // force is true, so the style's values overwrite any the new theme already held.
        style.applyStyle(styleRes, true);
        return style;
    }

    static int getPrimaryColor(Resources.Theme style)
    {
        return getColor(style, R.attr.colorPrimary, 0);
    }

    static int getAccentColor(Resources.Theme style, int defaultColor)
    {
        return getColor(style, R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        // The TypedArray is recycled once the value is read, as these arrays are pooled and must
        // be handed back after use.
        a.recycle();
        return color;
    }
}
