/*
 * Declares a class extending Audio474208's base, Audio474211, that handles view clicks and
 * playlist row selection and context-menu events. The shown code reports whether its parent is
 * reachable through a shared static helper and reads the parent class names from a string-array
 * resource.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Audio474208
	extends Audio474211
	implements
		View.OnClickListener,
		PlaylistAdapter.OnRowContextMenuListener,
		PlaylistAdapter.OnRowSelectedListener
{
	/**
	 * Starts true and, being static, is one value shared across all instances.
	 */
	private static boolean fallbackEnabled = true;
	/**
	 * Static, so a single helper serves every instance of this class.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		// Passes this instance and the fixed key "material" to the shared helper and returns its
		// answer unchanged.
		return activityHelper.isReachable(
			this,
			"material"
		);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Looks the array up through getResources() on every call rather than caching it.
		return getResources().getStringArray(
			R.array.activity_000_classes
		);
	}

	// UI/lifecycle.
	private boolean needRefreshAction;
	/**
	 * Starts as false, the default for an unassigned boolean field.
	 */
	private boolean startProgressWhenReady;
	private MenuItemHolder unusedHolder;
}
