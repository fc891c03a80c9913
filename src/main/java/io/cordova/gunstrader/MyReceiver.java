package io.cordova.gunstrader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Re-arms the background poll: each broadcast cancels and resets the same alarm MainActivity sets,
 * but with a 60000 ms interval, that is once a minute.
 */
public class MyReceiver extends BroadcastReceiver {
    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, MainActivity.AlarmReceiverActivity.class);
        // Request code 1234 and the target class must match MainActivity's so that cancel() finds
        // the existing alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1234, i, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 60000, pi);
    }
}
