/*
 * Names the app as a source: getSourceId gives the application label's string resource, and
 * getSourceName turns a resource id into text.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Context;

/**
 * The source the screen names when it has no track to name: the app itself.
 */
final class ArtworkUtils
{
    static int getSourceId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getSourceName(Context context, int sourceId)
    {
        return context.getString(sourceId);
    }
}
