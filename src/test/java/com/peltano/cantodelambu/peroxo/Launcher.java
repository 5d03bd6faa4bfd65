/*
 * Starts the Audio474211 screen with Host services, runs what it started and prints what it shows.
 * The output is the action bar title, each laid out row, the now-playing text and times, and every
 * visible control's content description. It then draws the decor view into an ARGB bitmap and
 * saves it as a PNG. Native graphics mode makes draw() render real pixels.
 */
package com.peltano.cantodelambu.peroxo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app's launcher screen under Robolectric, prints what it shows and writes a
 * picture of its window to target/screen.png. Left out of the default test pass; the README gives
 * its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start()
            throws Exception
    {
        Host host = new Host();
        Audio474211 screen = Robolectric.buildActivity(Audio474211.class).setup().get();
        host.run();

        View window = screen.getWindow().getDecorView();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Only the rows laid out in the visible window are children, so long lists print only
        // those.
        for(int i = 0; i < list.getChildCount(); i ++)
        {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - " +
                               text(row, R.id.row_description));
        }
        System.out.println("Now playing: " + text(window, R.id.track_title) + "  " +
                           text(window, R.id.time_current) + " / " + text(window, R.id.time_total));
        for(int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                                 R.id.indicator_repeat })
        {
            View button = window.findViewById(id);
            // Controls that are not visible, such as play or pause, are skipped.
            if(button.getVisibility() == View.VISIBLE)
            {
                System.out.println("Button: " + button.getContentDescription());
            }
        }

        // Sized from the decor view as laid out by setup().
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                                             Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try(FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static String text(View parent, int id)
    {
        // String.valueOf prints "null" for a view with no text.
        return String.valueOf(((TextView)parent.findViewById(id)).getText());
    }
}
