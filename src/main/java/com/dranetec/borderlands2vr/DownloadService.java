/*
 * Runs the Steam download's progress notification as a foreground service. Callers use start,
 * update and stop. All three share ID, so update replaces the notification that onStartCommand
 * puts in the foreground, and stop removes it. build creates the low-importance channel if it is
 * missing before building each notification. The service stays up only while
 * SteamDownload.get().busy() reports a running download.
 */
package com.dranetec.borderlands2vr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

// Foreground service that shows the progress notification while a Steam download runs.
public class DownloadService extends Service {
    static final String CHANNEL = "steam-download";
    static final int ID = 991260;

    /**
     * Any failure from startService is logged and not thrown, so the caller never sees it.
     */
    static void start(Context ctx) {
        try { ctx.startService(new Intent(ctx, DownloadService.class)); }
        catch (Exception e) { Log.w("bl2vr-steam", "download service not started: " + e); }
    }

    /**
     * Cancelling ID separately also clears a notification that update posted when the service
     * never reached the foreground.
     */
    static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, DownloadService.class)); } catch (Exception ignored) {}
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) try { nm.cancel(ID); } catch (Exception ignored) {}
    }

    static void update(Context ctx, String text, float progress) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) try { nm.notify(ID, build(ctx, text, progress)); } catch (Exception ignored) {}
    }

    /**
     * Progress is a fraction scaled to 1000 steps: 0.25 gives 250, and zero or less shows an
     * indeterminate bar.
     */
    static Notification build(Context ctx, String text, float progress) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing, so any call to build can come first.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Steam download",
                    NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce keeps the repeated update reposts silent after the first one.
        return new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Borderlands 2 VR: downloading from Steam")
                .setContentText(text)
                .setProgress(1000, (int) (1000f * progress), progress <= 0f)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SteamDownload.get().busy()) { // don't linger when no download is running
            stopSelf();
            return START_NOT_STICKY;
        }
        // A failed foreground start is only logged, and the service is not stopped.
        try { startForeground(ID, build(this, "Starting...", 0f)); }
        catch (Throwable e) { Log.w("bl2vr-steam", "no foreground notification: " + e); }
        return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent i) { return null; }
}
