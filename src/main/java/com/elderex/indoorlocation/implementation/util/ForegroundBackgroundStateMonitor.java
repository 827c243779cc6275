/*
 * Counts resumed activities to report the app's move between foreground and background. The
 * constructor registers the lifecycle callbacks only when the context is an Application, and
 * otherwise no events arrive. Going from one activity to another gives a pause then a resume, so
 * the count goes 1 to 0 to 1 and the listener sees STATE_BACKGROUND then STATE_FOREGROUND.
 */
package com.elderex.indoorlocation.implementation.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Simple class that monitors foreground / background state changes in application lifetime.
 */

public class ForegroundBackgroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    public final static int STATE_FOREGROUND = 0;
    public final static int STATE_BACKGROUND = 1;

    /**
     * Rises in onActivityResumed and falls in onActivityPaused.
     */
    private int mActivityCount = 0;
    private EventListener mListener;

    public interface EventListener {
        void onStateChanged(int state);
    }

    public ForegroundBackgroundStateMonitor(Context context, EventListener listener) {
        if(context instanceof Application) {
            Application application = (Application) context;
            application.registerActivityLifecycleCallbacks(this);
        }
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mActivityCount--;
        if(mActivityCount < 1) {
            if(mListener != null) {
                mListener.onStateChanged(STATE_BACKGROUND);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The check runs before the increment, so the first resume, seen at a count of 0, reports
        // foreground.
        if(mActivityCount < 1) {
            if(mListener != null) {
                mListener.onStateChanged(STATE_FOREGROUND);
            }
        }
        mActivityCount++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
