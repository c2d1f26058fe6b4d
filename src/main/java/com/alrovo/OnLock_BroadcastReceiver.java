/*
 * Turns the app's own hide and rotate broadcasts, plus screen, shutdown, headset and battery
 * system broadcasts, into calls on OnLock_Service.Companion, the app controller's settings and the
 * widget updater. The two custom actions are matched first. The rotate action always returns
 * there, while the hide action and all other actions continue to a switch on system action
 * strings, where unknown actions do nothing. Battery broadcasts record level, charging and
 * temperature on the companion and bump its status counter when the matching refresh setting is
 * on. The only state kept in the receiver itself is the temperature throttle time.
 */
package com.alrovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class OnLock_BroadcastReceiver extends BroadcastReceiver {
    /**
     * Wall-clock millis of the last temperature change that passed the 5000 ms throttle. It starts
     * at 0, so the first change on an instance always passes.
     */
    private long lastTemperatureCheck;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNull(intent);
        String action = intent.getAction();
        // plugged starts true and each case below clears it when its condition fails. Only one case
        // runs per broadcast, so the shared flag never carries over.
        boolean plugged = true;
        if (action != null) {
            int hashCode = action.hashCode();
            // The hash comparison is only a prefilter: the equals call decides the branch, and any
            // action matching neither custom name falls through to the system-action switch.
            if (hashCode != -1201610090) {
                if (hashCode == -899877571 && action.equals("com.oksoft.hide")) {
                    if (intent.getExtras() != null) {
                        Bundle extras = intent.getExtras();
                        Intrinsics.checkNotNull(extras);
                        // bRecentShow takes precedence over all other keys: it restarts auto-hide
                        // and nothing else in the extras is read.
                        if (extras.getBoolean("bRecentShow", false)) {
                            OnLock_Service.Companion.restartAutoHide();
                            return;
                        }
                        // 0 means the key is absent. nStatusHide is checked before hide, so it
                        // wins when both are present.
                        int statusHide = extras.getInt("nStatusHide", 0);
                        if (statusHide != 0) {
                            OnLock_Service.Companion companion = OnLock_Service.Companion;
                            if (companion.getAppContext() != null) {
                                Context context2 = companion.getAppContext();
                                Intrinsics.checkNotNull(context2);
                                // -1 toggles by passing the inverse of isTouchHandled, 1 passes
                                // true, and any other nonzero value, for example 2, passes false.
                                // The method returns even when there is no app context, so the
                                // settings below are not touched.
                                if (statusHide != -1) {
                                    if (statusHide != 1) {
                                        companion.rotateNow(context2, false);
                                    } else {
                                        companion.rotateNow(context2, true);
                                    }
                                } else {
                                    companion.rotateNow(context2, !companion.isTouchHandled());
                                }
                            }
                            return;
                        }
                        // Uses -100 as the missing value because 0 is meaningful here: hide=0
                        // leads to rotateNow with false.
                        int hide = extras.getInt("hide", -100);
                        if (hide != -100) {
                            OnLock_Service.Companion companion2 = OnLock_Service.Companion;
                            if (companion2.getAppContext() != null) {
                                Context context3 = companion2.getAppContext();
                                Intrinsics.checkNotNull(context3);
                                if (hide != -1) {
                                    if (hide != 1) {
                                        companion2.rotateNow(context3, false);
                                    } else {
                                        companion2.rotateNow(context3, true);
                                    }
                                } else {
                                    companion2.rotateNow(context3, !companion2.isTouchHandled());
                                }
                            }
                            return;
                        }
                        // Reached only when none of bRecentShow, nStatusHide or hide is set. It
                        // stores m_nLongclkHide, which defaults to 0.
                        var settings = alrovo.instance.getSettings();
                        settings.setLongClickHide(extras.getInt("m_nLongclkHide", 0));
                    }
                    // Also runs for a hide broadcast with no extras at all. Afterwards control
                    // continues to the system switch, whose default case ignores this action.
                    OnLock_Service.Companion companion3 = OnLock_Service.Companion;
                    companion3.setPendingTime(System.currentTimeMillis());
                    companion3.applyWidgetVisibility(context, false);
                }
            } else if (action.equals("com.oksoft.rotate")) {
                Bundle extras = intent.getExtras();
                Intrinsics.checkNotNull(extras);
                int rotate = extras.getInt("rotate", -100);
                // -100 means no rotate value was sent, so nothing happens.
                if (rotate == -100) {
                    return;
                }
                OnLock_Service.Companion companion4 = OnLock_Service.Companion;
                // Every rotate command needs the service's app context to exist, but the calls
                // below pass the receiver's own context.
                if (companion4.getAppContext() != null) {
                    switch (rotate) {
                        // Values 0 to 3 are forwarded unchanged as a rotation, with false as the
                        // last argument.
                        case 0:
                            companion4.onRotationChanged(context, 0, false);
                            return;
                        case 1:
                            companion4.onRotationChanged(context, 1, false);
                            return;
                        case 2:
                            companion4.onRotationChanged(context, 2, false);
                            return;
                        case 3:
                            companion4.onRotationChanged(context, 3, false);
                            return;
                        // 4 toggles the lock by passing the inverse of isLocked, 5 forces it on
                        // and 6 forces it off, all with true as the last argument. Values above 6
                        // or below 0, other than -100, are ignored.
                        case 4:
                            companion4.applyLockState(context, !companion4.isLocked(), true);
                            return;
                        case 5:
                            companion4.applyLockState(context, true, true);
                            return;
                        case 6:
                            companion4.applyLockState(context, false, true);
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            }
        }
        // Reached by the hide action and by every action that is not one of the two custom ones.
        String action2 = intent.getAction();
        if (action2 != null) {
            switch (action2) {
                // Screen off marks the service for a redraw, clears the widget updater's redraw
                // flag, schedules a refresh, sets the alarm with false and stops sensor updates.
                case "android.intent.action.SCREEN_OFF":
                    OnLock_Service.Companion companion5 = OnLock_Service.Companion;
                    companion5.setRedrawNeeded(true);
                    ClockWidgetProvider.updater.setNeedsRedraw(false);
                    companion5.scheduleRefresh(context);
                    AlarmReceiver.AlarmCompanion.setAlarm(context, false);
                    // The listener is removed only when a sensor manager exists. SCREEN_ON calls
                    // registerSensors again.
                    if (companion5.getSensorManager() != null) {
                        SensorManager sensorManager = companion5.getSensorManager();
                        Intrinsics.checkNotNull(sensorManager);
                        sensorManager.unregisterListener(companion5.getSensorListener());
                        return;
                    }
                    return;
                case "android.intent.action.ACTION_SHUTDOWN":
                    com.alrovo.AppController appController = alrovo.instance;
                    // Settings are written to settings.xml in the app's internal files directory.
                    String file = context.getFilesDir().toString();
                    Intrinsics.checkNotNullExpressionValue(file, "context.filesDir.toString()");
                    appController.saveSettings(file, "settings.xml", false);
                    return;
                case "android.intent.action.HEADSET_PLUG":
                    // A missing state reads as -1. Only 1 keeps plugged true.
                    int headsetState = intent.getIntExtra("state", -1);
                    if (headsetState == 0 || headsetState != 1) {
                        plugged = false;
                    }
                    OnLock_Service.Companion companion6 = OnLock_Service.Companion;
                    // Acts only when plugged differs from isHeadsetPlugged, so a repeated broadcast
                    // with the same state does nothing.
                    if (companion6.isHeadsetPlugged() != plugged) {
                        // Stored before isHeadsetPlugged is read below, so the rotation choice
                        // sees the new state.
                        companion6.setHeadsetPlugged(plugged);
                        com.alrovo.AppController appController2 = alrovo.instance;
                        // The plugged state is recorded even when headset rotation is disabled;
                        // only the rotation change depends on the setting.
                        if (appController2.getSettings().isHeadsetRotateEnabled()) {
                            // While plugged, the configured headset rotation is used. Otherwise
                            // the value from getRotationBeforeHeadset is used.
                            int rotation = companion6.isHeadsetPlugged() ? appController2.getSettings().getHeadsetRotation() : companion6.getRotationBeforeHeadset();
                            companion6.onRotationChanged(context, rotation, false);
                            return;
                        }
                        return;
                    }
                    return;
                case "android.intent.action.BATTERY_CHANGED":
                    // A missing level reads as 0.
                    int level = intent.getIntExtra("level", 0);
                    OnLock_Service.Companion companion7 = OnLock_Service.Companion;
                    // Only a changed level counts. With refresh-on-level enabled, a repeated
                    // broadcast at the same level adds nothing to the status count.
                    if (companion7.getBatteryLevel() != level) {
                        companion7.setBatteryLevel(level);
                        if (alrovo.instance.getSettings().isRefreshOnBatteryLevel()) {
                            companion7.setStatusCount(companion7.getStatusCount() + 1);
                        }
                    }
                    int status = intent.getIntExtra("status", -1);
                    // Only charging or full keeps plugged true. Any other value, including a missing
                    // one (-1), clears it.
                    if (status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL) {
                        plugged = false;
                    }
                    // Same pattern as the headset case, with plugged now standing for charging.
                    // setCharging runs before isCharging is read, so the ternary sees the new
                    // state. One broadcast can raise the status count twice: once for a level
                    // change and once for a charging change.
                    if (companion7.isCharging() != plugged) {
                        companion7.setCharging(plugged);
                        com.alrovo.AppController appController3 = alrovo.instance;
                        if (appController3.getSettings().isChargingRotateEnabled()) {
                            // While charging, the configured charging rotation is used. Otherwise
                            // the value from getRotationBeforeCharging is used.
                            int rotation = companion7.isCharging() ? appController3.getSettings().getChargingRotation() : companion7.getRotationBeforeCharging();
                            companion7.onRotationChanged(context, rotation, false);
                        }
                        if (appController3.getSettings().isRefreshOnBatteryLevel()) {
                            companion7.setStatusCount(companion7.getStatusCount() + 1);
                        }
                    }
                    // A missing temperature reads as 0. The new value is always stored, even when
                    // the refresh bump below is throttled.
                    int temperature = intent.getIntExtra("temperature", 0);
                    if (companion7.getBatteryTemperature() != temperature) {
                        companion7.setBatteryTemperature(temperature);
                        long currentTimeMillis = System.currentTimeMillis();
                        // Example: changes at 10,000 ms and 13,000 ms. The second change is only
                        // 3,000 ms later, so there is no bump and the check time stays at 10,000.
                        // A change at 15,001 ms passes and resets it.
                        if (currentTimeMillis - this.lastTemperatureCheck > 5000) {
                            this.lastTemperatureCheck = currentTimeMillis;
                            if (alrovo.instance.getSettings().isRefreshOnTemperature()) {
                                companion7.setStatusCount(companion7.getStatusCount() + 1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                // Screen on sets the updater's redraw flag, restarts the lock and re-registers
                // sensors.
                case "android.intent.action.SCREEN_ON":
                    ClockWidgetProvider.updater.setNeedsRedraw(true);
                    OnLock_Service.Companion companion8 = OnLock_Service.Companion;
                    companion8.restartLock(context);
                    companion8.registerSensors();
                    com.alrovo.AppController appController4 = alrovo.instance;
                    // When the saved and current lock modes differ and the service has an app
                    // context, the widget is flagged for rebuild and the service is started with
                    // -2.
                    if (appController4.getSettings().getSavedLockMode() != appController4.getSettings().getCurrentLockMode() && companion8.getAppContext() != null) {
                        ClockWidgetProvider.updater.setNeedsRebuild(true);
                        Context context4 = companion8.getAppContext();
                        Intrinsics.checkNotNull(context4);
                        companion8.startService(context4, -2);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
