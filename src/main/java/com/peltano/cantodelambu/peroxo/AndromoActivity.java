/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView. When the
 * subclass enables a toolbar, it installs the view with id toolbar as the support action bar and,
 * if a parent is reachable, shows the Up arrow. Pressing Up asks ActivityHelper for the first
 * usable class in getParentClassNamesArray, starts it with FLAG_ACTIVITY_CLEAR_TOP and finishes
 * this screen. Of the abstract hooks, the base itself reads only setContentView, isToolbarEnabled,
 * isParentReachable and getParentClassNamesArray.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: it sets their layout, their toolbar and the Up navigation to a parent
 * screen. The subclasses give the hooks their meaning.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's layout. onCreate calls it before it looks up the toolbar.
     */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int swatch, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This must run before findViewById below, because the toolbar is part of the layout it
        // sets; called later, the lookup would find no toolbar.
        setContentView();

        if(isToolbarEnabled())
        {
            setSupportActionBar(findViewById(R.id.toolbar));

            if(isParentReachable())
            {
                // This relies on setSupportActionBar above having just installed the toolbar as
                // the action bar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleRes)
    {
        // The support action bar takes the activity's title.
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems)
    {
        // The base has no items of its own: the menu the subclass built is shown as it is.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is handled here only when isParentReachable is true; otherwise, and for every other
        // item, the framework default decides.
        if(item.getItemId() == android.R.id.home && isParentReachable())
        {
            // What stands above the parent in the task is cleared; a parent not in the task is started.
            startActivity(new Intent(this, ActivityHelper.findParent(this))
                                  .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing removes this screen even when the parent was newly started on top of it
            // rather than found below it.
            finish();
            // True marks the Up press as consumed.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad()
    {
        // Nothing delays an ad here: the ad service is not rebuilt (see AdManager).
    }

    static class ActivityHelper
    {
        /**
         * Reachability is decided only by whether findParent finds a class; key is not read.
         */
        boolean isReachable(AndromoActivity activity, String key)
        {
            return findParent(activity) != null;
        }

        /**
         * The first class of the activity's parent names that exists and is not the activity's
         * own, or null.
         */
        static Class<?> findParent(AndromoActivity activity)
        {
            // Names are tried in array order, so the first usable one wins. For example, names
            // {Self, Missing, Home} yield Home: Self is skipped as the activity's own class, and
            // Missing throws and is skipped.
            for(String name : activity.getParentClassNamesArray())
            {
                try
                {
                    Class<?> parent = Class.forName(name);
                    if(parent != activity.getClass())
                    {
                        return parent;
                    }
                }
                catch(ClassNotFoundException e)
                {
                    // A class that is not in the app is skipped.
                }
            }

            // Reached when the array is empty or every name is missing or names the activity's own
            // class.
            return null;
        }
    }
}
