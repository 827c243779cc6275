/*
 * Runs tasks on its own looper thread; start() and then createHandler() must come before any post,
 * since posting uses the handler built there.
 */
package com.elderex.indoorlocation.implementation.util;

import android.os.Handler;
import android.os.HandlerThread;

public class LooperThread extends HandlerThread {

    private Handler handler;
    private Runnable pendingTask;

    public LooperThread(String name)
    {
        super(name);
    }

    public void post(Runnable r)
    {
        handler.post(r);
    }

    public void createHandler()
    {
        handler = new Handler(getLooper());
    }

    public void postDelayed(Runnable r, long delayMillis){
        // Only the latest delayed task is remembered for cancel.
        pendingTask = r;
        handler.postDelayed(r, delayMillis);
    }

    public void cancel(){
        handler.removeCallbacks(pendingTask);
    }

}
