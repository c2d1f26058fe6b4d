// Stand-in for androidx.core's AlarmManagerCompat, written for this project (androidx.core is not served by
// the registries here). Only the members the app calls; each does the real framework call.
package androidx.core.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public final class AlarmManagerCompat {
    private AlarmManagerCompat() {
    }

    /**
     * Sets an alarm clock at wall-clock time triggerTime firing operation; showIntent is what the
     * system offers to open for it. Below API 21 an exact RTC_WAKEUP alarm stands in.
     */
    public static void setAlarmClock(AlarmManager alarmManager, long triggerTime, PendingIntent showIntent,
                                     PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= 21) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, showIntent), operation);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, operation);
        }
    }

    /**
     * Sets an exact alarm that fires even while the device is idle (Doze) from API 23; below it a
     * plain exact alarm.
     */
    public static void setExactAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis,
                                                 PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            alarmManager.setExact(type, triggerAtMillis, operation);
        }
    }
}
