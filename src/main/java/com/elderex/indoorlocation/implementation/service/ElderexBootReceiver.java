package com.elderex.indoorlocation.implementation.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver which posts indoor positioning logs to a server after the boot completes.
 */

public class ElderexBootReceiver extends BroadcastReceiver {

    /**
     * Start an indoor positioning logger service.
     * @param context Context of an application
     */
    private static void startLogService(Context context) {
        // Starting a service while the app is in the background can throw IllegalStateException on
        // platforms that restrict it. The exception is only printed, so that post is skipped.
        try {
            Intent intent = new Intent(context, ElderexIndoorLocationService.class);
            intent.setAction(ElderexIndoorLocationService.ACTION_POST_LOGS);
            context.startService(intent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every broadcast delivered here triggers a log post, because the intent action is not
     * checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        startLogService(context);
    }

}
