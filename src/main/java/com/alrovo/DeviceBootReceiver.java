/*
 * Reacts only to boot-completed and quick-boot power-on broadcasts. It initializes the app
 * controller with the receiver's context, then either stops the lock service when locking is
 * disabled in settings, or marks the start as boot-triggered and starts the service.
 */
package com.alrovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNull(intent);
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || Intrinsics.areEqual(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON")) {
            com.alrovo.AppController appController = alrovo.instance;
            // initialize runs before getSettings, so the lock-enabled flag is read after the
            // controller has been set up with this context.
            appController.initialize(context);
            if (!appController.getSettings().isLockEnabled()) {
                ClockWidgetProvider.updater.stopLockService(context);
            } else {
                OnLock_Service.Companion.setStartedOnBoot(true);
                ClockWidgetProvider.updater.startLockService(context, true);
            }
        }
    }
}
