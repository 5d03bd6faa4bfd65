// A plain stand-in for the ad service, which is not rebuilt: it shows no ads.
package com.peltano.cantodelambu.peroxo;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    static void show(Activity activity, LinearLayout adLayout)
    {
    }

    static void refresh()
    {
    }
}
