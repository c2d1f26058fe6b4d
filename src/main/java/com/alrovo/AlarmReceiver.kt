/*
 * Drives two alarms that each start the lock service through ClockWidgetProvider.updater and set
 * OnLock_Service.lockActive. setAlarm arms or cancels a broadcast that repeats every 70 s, and
 * scheduleSecondAlarm arms a single broadcast 30 s ahead. The two alarms use different actions and
 * request codes (583 and 584), so neither replaces the other. onReceive tells them apart by
 * action, and the repeating alarm cancels itself once isNeedsRedraw() turns false.
 */
package com.alrovo

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.alrovo.alrovo.Companion.instance as appController

class AlarmReceiver : BroadcastReceiver() {
    companion object AlarmCompanion{ //static

        fun setAlarm(context: Context, set:Boolean) {
            try {
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.action = "com.alrovo.revibeservice"
            // The same action, request code and flags give an equal PendingIntent on every call,
            // which lets the cancel branch find the alarm that the set branch armed.
            val pending = PendingIntent.getBroadcast(
                context, 583, intent, ClockWidgetProvider.updater.getPendingIntentFlags()
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (set) {
                    // With no redraw needed, set=true arms nothing and leaves any alarm already
                    // armed as it is.
                    if (ClockWidgetProvider.updater.isNeedsRedraw()) {
                        alarmManager.setRepeating(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 70000,// 70s delay
                            70000L, //repeat after 70s
                            pending
                        )
                    }
                }else{
                    alarmManager.cancel(pending) //cancel alarm
                }
            }catch(ex:java.lang.Exception){
            }
        }

        @SuppressLint("SuspiciousIndentation")
        fun scheduleSecondAlarm(context: Context) {
            appController.initialize(context)
            if (!appController.settings.isEnabled)
                    return

            try{
            val alarmIntent = Intent(context, AlarmReceiver::class.java)
            alarmIntent.action="com.alrovo.revibeservice2"
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            //one-shot alarm 30 s from now
            val pendingIntent = PendingIntent.getBroadcast(context, 584, alarmIntent,
                ClockWidgetProvider.updater.getPendingIntentFlags())
            // RTC_WAKEUP counts wall-clock time, so this alarm fires once, 30 000 ms after the
            // current System.currentTimeMillis(), and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pendingIntent)
            val intent=Intent("android.intent.action.ALARM_CHANGED")
            intent.putExtra("alarmSet", true)
            context.sendBroadcast(intent)

            }catch(ex:java.lang.Exception){
            }
        }
    }


    override fun onReceive(context: Context, intent: Intent) {
        val action=intent.action

        // This is handled before the redraw check, so the one-shot alarm starts the lock service
        // whatever isNeedsRedraw() returns.
        if (action=="com.alrovo.revibeservice2"){
            appController.initialize(context)
            ClockWidgetProvider.updater.startLockService(context, true)
            OnLock_Service.lockActive = true
            return
        }

        // Any other action that arrives while no redraw is needed cancels the repeating 70 s
        // alarm, so that alarm stops itself on its next firing.
        if (!ClockWidgetProvider.updater.isNeedsRedraw()) {
            setAlarm(context, false)//stop alarm
            return
        }

        if (action=="com.alrovo.revibeservice"){
            appController.initialize(context)

            ClockWidgetProvider.updater.startLockService(context, true)
            OnLock_Service.lockActive = true
        }
    }


}
