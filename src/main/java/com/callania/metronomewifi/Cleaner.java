package com.callania.metronomewifi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the splash screen so that the app can clean up when the user removes its task:
 * the services are stopped as MainActivity does when it finishes (notification, group, Wi-Fi
 * Direct), and then the service stops itself.
 */
public class Cleaner extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing to do until the task goes away; not restarted after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        App app = App.getInstance(this);
        if (app.isRunning()) {
            app.stopWithCallback(new App.OnFinishListener() {
                @Override
                public void onFinish() {
                    stopSelf();
                }
            });
        } else {
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
