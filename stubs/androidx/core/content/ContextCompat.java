// Stand-in for androidx.core's ContextCompat, written for this project (androidx.core is not served by the
// registries here). Only the members the app calls; each does the real framework call.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat {
    private ContextCompat() {
    }

    /**
     * Starts a service that must go to the foreground: Context.startForegroundService from API 26,
     * a plain startService below it.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
