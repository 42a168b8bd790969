package com.evnodex.monitor;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.evnodex.monitor.activities.CameraViewActivity;

/**
 * Keeps an ongoing foreground notification while connected to a camera.
 */
public class CameraConnectionMonitorService extends IntentService
{
    public static final String EXTRA_CAMERA_NAME = "camera_name";

    /**
     * startForeground rejects id 0; any other value, including -1, is accepted.
     */
    private static final int NOTIF_ID = -1;

    public CameraConnectionMonitorService()
    {
        super("CameraConnectionMonitorService");
    }

    private volatile Thread worker;

    /**
     * Runs on the IntentService worker thread and loops until onDestroy interrupts it, so later
     * intents wait in the queue behind this one. After the interrupt the method returns and the
     * worker thread ends with the service.
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        worker = Thread.currentThread();
        // Show the ongoing notification
        String cameraName = workIntent.getStringExtra(EXTRA_CAMERA_NAME);
        startForeground(NOTIF_ID, getConnectedNotification(cameraName));

        // Keep the service running until interrupted
        try
        {
            while (true)
                Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (worker != null)
            worker.interrupt();
    }

    /**
     * Tapping opens CameraViewActivity with request code 0 and no flags. setOngoing keeps the
     * notification from being swiped away.
     */
    @SuppressLint("InlinedApi")
    protected Notification getConnectedNotification(String cameraName)
    {
        Intent intent = new Intent(this, CameraViewActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.connected_to) + " " + cameraName)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                // Keep when tapped
                .setAutoCancel(false)
                .setContentIntent(pendingIntent);

        return builder.build();
    }
}
