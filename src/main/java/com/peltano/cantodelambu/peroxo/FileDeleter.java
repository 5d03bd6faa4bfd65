/*
 * Runs File.delete on a worker thread for only the first path given to execute, then hands the
 * result to the callback on the main thread; false covers both a missing file and a delete that
 * failed.
 */
package com.peltano.cantodelambu.peroxo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback whether the file was deleted.
 */
public class FileDeleter
        extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
