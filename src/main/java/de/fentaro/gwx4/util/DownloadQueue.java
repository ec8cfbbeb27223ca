/*
 * Keeps one shared map from a gguid to its download task, so callers can look up a download's
 * status, MIME type or file by key and cancel one or all downloads. The three lookups return null
 * for a key that is not in the map.
 */
package de.fentaro.gwx4.util;

import android.os.AsyncTask;
import android.util.Log;

import de.fentaro.gwx4.cache.FileCache;
import de.fentaro.gwx4.provider.ServerCalls;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DownloadQueue extends HashMap<String, ServerCalls.DownloadTask>
{
    private static DownloadQueue instance;

    private DownloadQueue()
    {
        instance = this;
    }

    /**
     * Synchronized so that concurrent first calls create only one queue.
     */
    public static synchronized DownloadQueue getInstance()
    {
        if (instance == null)
        {
            instance = new DownloadQueue();
        }
        return instance;
    }

    public AsyncTask.Status getStatus(String gguid)
    {
        return containsKey(gguid) ? get(gguid).getStatus() : null;
    }

    public String getMimeType(String gguid)
    {
        return containsKey(gguid) ? get(gguid).getMimeType() : null;
    }

    public File getFile(String gguid)
    {
        return containsKey(gguid) ? get(gguid).getFile() : null;
    }

    /**
     * Expects gguid to be in the queue, since get returns null for an absent key.
     */
    public void cancel(String gguid, boolean mayInterruptIfRunning){
        this.get(gguid).cancel(mayInterruptIfRunning);
    }

    public void cancelAll(){
        Log.d("DownloadQueue", "cancelAll()");
        try{
            Collection<ServerCalls.DownloadTask> c=this.values();
            Iterator<ServerCalls.DownloadTask> it = c.iterator();
            while (it.hasNext()){
                it.next().cancel(true);
            }
        } finally
        {
            // Runs in the finally block, so the file cache is cleared even when cancelling a task
            // throws.
            FileCache.clear(1);
            FileCache.clear(0);
            FileCache.clear(5);
            FileCache.clearOld(2, 7);
        }
    }
}
