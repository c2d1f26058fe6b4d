/*
 * Keeps home-screen widgets and a status-bar view set, marked by the id -2, in step with the app's
 * settings, and turns taps on them into opening the alrovo activity or toggling the feature.
 * Incoming broadcasts reach onReceive. Update broadcasts reschedule a daily alarm that sends the
 * same update action, and disable broadcasts cancel it. okopenthedoor taps toggle the feature,
 * start or stop OnLock_Service and redraw each widget at once through updateSingleWidget. The
 * companion object holds process-wide state shared by all calls: the needsRebuild flag, the ids
 * last built and the cache of built RemoteViews that updateWidgets re-sends through
 * refreshCachedWidget. Setting needsRebuild, or a change in the widget ids, makes the next
 * updateWidgets call rebuild every view.
 */
package com.alrovo

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Calendar

/**
 * The receiver instance keeps no state of its own. Everything that must outlive one broadcast
 * lives in the companion object, since the platform may create a fresh receiver instance for each
 * broadcast.
 */
class ClockWidgetProvider : AppWidgetProvider() {
    /**
     * Holder for one bitmap in bitmapCache; clearBitmapCache drops the reference through
     * setBitmap(null) before emptying the list.
     */
    class CachedBitmap {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap?) {
            this.bitmap = bitmap;
        }
    }

    /**
     * One cached build result: the views made for one id in updateWidgets. An id of -2 marks the
     * status-bar views and any other value is a home widget id. widgetId stays 0 until setWidgetId
     * runs.
     */
    class WidgetEntry {
        private var views: RemoteViews? = null
        private var widgetId: Int = 0

        fun getViews(): RemoteViews? {
            return views;
        }

        fun getWidgetId(): Int {
            return widgetId;
        }

        fun setViews(views: RemoteViews?): Unit {
            this.views = views;
        }

        fun setWidgetId(widgetId: Int): Unit {
            this.widgetId = widgetId;
        }
    }

    /**
     * Left empty, so removing a widget does no work here. Its id drops out of appWidgetIdList at
     * the next updateWidgets call, when removeMissingWidgetIds no longer finds it among the ids
     * passed in.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    /**
     * A null intent is ignored. The base call runs first so platform actions reach onUpdate and
     * the other callbacks, and any exception from it is swallowed so the action checks below still
     * run.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return;
        try {
            super.onReceive(context, intent);
        } catch (e: Exception) {
        }

        // Three cases are told apart: the platform update action, the platform disabled action,
        // and any action containing okopenthedoor, which buildClickIntent sets for widget taps.
        val action = intent.action
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // Each update broadcast, including those the alarm itself sends, schedules the alarm
            // again with the same PendingIntent identity, so AlarmManager replaces the earlier
            // alarm instead of adding a second one.
            scheduleDailyAlarm(context)
            return
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            // The disabled action comes when the last widget instance is removed, so no midnight
            // update is left scheduled.
            cancelAlarm(context)
        } else {
            // The action ends with the widget id, for example okopenthedoor17, so contains matches
            // the taps of every widget. bButton is true for taps on mybutton and false for taps
            // anywhere else on the layout.
            if (action!!.contains("okopenthedoor")) {
                val bButton = intent.extras!!.getBoolean("bButton")
                // Any tap marks the cached views stale, so the next updateWidgets call rebuilds
                // them from the settings changed below.
                needsRebuild = true
                if (bButton) {
                    val intent = Intent()
                    intent.setClass(context, alrovo::class.java)
                    // NEW_TASK is needed to start an activity from a receiver's context.
                    // SINGLE_TOP with CLEAR_TOP brings an existing alrovo instance forward instead
                    // of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(intent)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Without the overlay permission the tap only opens alrovo and returns
                        // before the feature is toggled, so the state and the widgets stay as they
                        // are.
                        if (!Settings.canDrawOverlays(context)) {
                            val intent = Intent()
                            intent.setClass(context, alrovo::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            context.startActivity(intent)
                            return;
                        }
                        // With the permission, the service is sent a start command even if it
                        // already runs; it is stopped a few lines down if the toggle turns the
                        // feature off. Below API 23 no permission check is made and this start is
                        // skipped.
                        startLockService(context, true);
                    }
                    val appController = alrovo.instance
                    // In a cold process the controller is initialized and the feature is switched
                    // on rather than flipped, so the first tap after a restart always enables it.
                    // Otherwise the stored flag is inverted.
                    if (!appController.isInitialized()) {
                        appController.initialize(context)
                        appController.getSettings().setEnabled(true)
                    } else appController.getSettings().setEnabled(!appController.getSettings().isEnabled())
                    // The service follows the new state: off sends the stop command through
                    // stopLockService, on sends another forced start.
                    if (!appController.getSettings().isEnabled())
                        stopLockService(context);
                    else
                        startLockService(context, true);

                    // OnLock_Service is then asked to remove its overlays and refresh, and
                    // relayoutCount goes up by one. These three steps run whether the feature was
                    // turned on or off.
                    OnLock_Service.removeOverlays(context, true, true);
                    OnLock_Service.refreshLock(context);
                    OnLock_Service.relayoutCount = OnLock_Service.relayoutCount + 1;

                    // Every instance of this provider is redrawn right away through
                    // updateSingleWidget, which builds each layout fresh instead of waiting for
                    // updateWidgets and its cache.
                    val appWidgetIds = AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
                    appWidgetIds.forEach { appWidgetId ->
                        updateSingleWidget(context, AppWidgetManager.getInstance(context), appWidgetId, appWidgetIds)
                    };

                    // The controller's count rises by one for each toggle handled here. Opening
                    // the activity and the early return without permission leave it unchanged.
                    appController.setCount(appController.getCount() + 1);
                }
            }
        }
    }

    /**
     * super.onReceive calls this with the current ids for update broadcasts. updateWidgets does
     * the work and caches the views it builds.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * alarmIntent is held only in memory: after a process restart it is null, and the alarm's
     * PendingIntent is looked up again from the same request code, intent and flags. Both the
     * PendingIntent and the alarm using it are cancelled.
     */
    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent when
        // none matches, so nothing is cancelled when no alarm was ever scheduled.
        if (alarmIntent == null)
            alarmIntent = PendingIntent.getBroadcast(context, 0, Intent(context, ClockWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), getPendingIntentFlags() or PendingIntent.FLAG_NO_CREATE)
        if (alarmIntent != null) {
            // Both steps are needed: the alarm entry is removed from AlarmManager, and the
            // PendingIntent itself is invalidated.
            alarmIntent!!.cancel()
            alarmManager.cancel(alarmIntent!!)
        }
    }

    /**
     * These fields live as long as the process does, so every provider instance sees the same
     * caches and flags. After a process restart they all start again from the values given here.
     */
    companion object updater {

        private var flagB: Boolean = false

        private var secondsInText: Boolean = false
        private var flagE: Boolean = false

        /**
         * Guard against re-entry: a call that starts while this is true returns at once, and its
         * ids are not kept for later.
         */
        private var updating: Boolean = false

        /**
         * Starts true so the first updateWidgets call in a process builds every view.
         */
        private var needsRebuild: Boolean = true
        private var needsRedraw: Boolean = true

        /**
         * Ids that the cached views were built for, including -2. addWidgetId keeps it free of
         * duplicates, and it is compared with each call's ids to detect added or removed widgets.
         */
        private var appWidgetIdList: ArrayList<Int>? = null
        /**
         * Built views, one entry per id in the order updateWidgets received them, with -2 last.
         * Each call that passes the guard re-sends them all.
         */
        private var remoteViewsList: ArrayList<WidgetEntry>? = null
        private var bitmapCache: ArrayList<CachedBitmap>? = null

        /**
         * Last PendingIntent given to the daily alarm; only memory holds it, which is why
         * cancelAlarm may have to look it up again.
         */
        private var alarmIntent: PendingIntent? = null
        /**
         * The views last built for -2. updateWidgets stores them here, and other code reads them
         * through getStatusRemoteViews.
         */
        private var statusRemoteViews: RemoteViews? = null

        /**
         * Sends a command with isend=true instead of calling stopService, and only when
         * OnLock_Service reports itself running, so a stop never starts a service that was down.
         * Any exception from startForegroundService is dropped.
         */
        fun stopLockService(context: Context): Unit {
            if (OnLock_Service.isServiceRunning()) {
                try {
                    val intent = Intent(context, OnLock_Service::class.java)
                    intent.putExtra("isend", true)
                    ContextCompat.startForegroundService(context, intent)
                } catch (e: Exception) {
                }
            }
        }

        /**
         * API 23 and above add FLAG_IMMUTABLE, and from API 31 a mutability flag must be given for
         * each PendingIntent. FLAG_UPDATE_CURRENT keeps one PendingIntent per identity and swaps
         * in the extras of the latest intent.
         */
        fun getPendingIntentFlags(): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT
        }

        /**
         * force sends the start command even when the service already runs; without it, a running
         * service is left alone. isend=false marks the command as a start, not a stop.
         */
        fun startLockService(context: Context, force: Boolean): Unit {
            try {
                if (force || !OnLock_Service.isServiceRunning()) {
                    val intent = Intent(context, OnLock_Service::class.java)
                    intent.putExtra("isend", false)
                    ContextCompat.startForegroundService(context, intent)
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Sends the platform broadcast with that action; any exception from sending it is ignored.
         */
        fun closeSystemDialogs(context: Context): Unit {
            try {
                context.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
            } catch (e: Exception) {
            }
        }

        fun getStatusRemoteViews(): RemoteViews? {
            return statusRemoteViews
        }

        fun setStatusRemoteViews(views: RemoteViews?): Unit {
            statusRemoteViews = views
        }

        /**
         * needsRebuild means the cached widget views are stale; the feature state lives in alrovo's
         * settings.
         */
        fun isNeedsRebuild(): Boolean {
            return needsRebuild;
        }

        /**
         * Setting this to true only marks the cache. Nothing is rebuilt until the next
         * updateWidgets or refreshStatusBar call.
         */
        fun setNeedsRebuild(rebuild: Boolean): Unit {
            needsRebuild = rebuild
        }

        fun isNeedsRedraw(): Boolean {
            return needsRedraw;
        }

        fun setNeedsRedraw(z: Boolean): Unit {
            needsRedraw = z;
        }

        /** Whether the status-bar texts show seconds, so the status bar is redrawn every second. */
        fun hasSecondsInText(): Boolean {
            return secondsInText;
        }

        fun setSecondsInText(shown: Boolean): Unit {
            secondsInText = shown;
        }

        fun isFlagE(): Boolean {
            return flagE;
        }

        fun setFlagE(z: Boolean): Unit {
            flagE = z;
        }

        /**
         * Precondition: bitmapCache is non-null, which updateWidgets ensures before calling. Each
         * holder's bitmap is set to null before the list is emptied. The loop runs from index 0
         * through indexLast inclusive, and an empty list skips it.
         */
        private fun clearBitmapCache(): Unit {
            val indexLast = bitmapCache!!.count() - 1
            if (indexLast >= 0) {
                var index = 0
                while (true) {
                    val indexCurrent = index + 1
                    bitmapCache!!.get(index).setBitmap(null)
                    if (indexCurrent > indexLast) {
                        break;
                    }
                    index = indexCurrent
                }
            }
            bitmapCache!!.clear();
        }

        /**
         * Removes the first element equal to i and returns true, or returns false when the list is
         * empty or has no match. remove gets the found value, so Kotlin picks the
         * remove-by-element overload, not removeAt. With ids kept unique, this drops exactly that
         * id.
         */
        private fun removeWidgetId(i: Int): Boolean {
            val indexLast = appWidgetIdList!!.count() - 1
            if (indexLast < 0) return false
            var index = 0
            while (true) {
                val indexCurrent = index + 1
                if (appWidgetIdList!!.get(index) == i) {
                    break
                }
                if (indexCurrent > indexLast) {
                    return false
                }
                index = indexCurrent
            }

            appWidgetIdList!!.remove(appWidgetIdList!!.get(index))
            return true
        }

        /**
         * Works in two passes. First the ids in appWidgetIdList that are absent from ids are
         * collected, then each is removed, so the list never changes while it is being indexed.
         * Example: list [5, 7, -2] with ids [7, 9, -2] collects [5], leaves [7, -2] and returns
         * true; 9 is added later by addWidgetId.
         */
        private fun removeMissingWidgetIds(ids: IntArray): Boolean {
            val arrRemove = ArrayList<Int>();
            val indexLast = appWidgetIdList!!.count() - 1
            if (indexLast >= 0) {
                var index = 0
                while (true) {
                    val indexCurrent = index + 1
                    var flag = false;
                    // return@forEach only ends the lambda for the current element, so the scan
                    // goes on through all of ids; flag still ends true if any element matched.
                    ids.forEach { v ->
                        if (appWidgetIdList!!.get(index) == v) {
                            flag = true;
                            return@forEach;
                        }
                    }
                    if (!flag)
                        arrRemove.add(appWidgetIdList!!.get(index));
                    if (indexCurrent > indexLast) {
                        break;
                    }
                    index = indexCurrent
                }
            }
            var flag = false;
            val indexLast1 = arrRemove.count() - 1
            if (indexLast1 >= 0) {
                var index = 0
                while (true) {
                    val indexCurrent = index + 1
                    if (removeWidgetId(arrRemove.get(index))) {
                        flag = true;
                    }
                    if (indexCurrent > indexLast1) {
                        break;
                    }
                    index = indexCurrent
                }
            }

            return flag;
        }

        /**
         * Keeps the list free of duplicates. A true result means the id is new, which
         * updateWidgets treats as a reason to rebuild.
         */
        private fun addWidgetId(i: Int): Boolean {
            if (containsWidgetId(i))
                return false;
            appWidgetIdList!!.add(i);
            return true;
        }

        private fun containsWidgetId(i: Int): Boolean {
            val indexLast = appWidgetIdList!!.count() - 1
            if (indexLast >= 0) {
                var index = 0
                while (true) {
                    val indexCurrent = index + 1
                    if (appWidgetIdList!!.get(index) == i)
                        return true;
                    if (indexCurrent > indexLast) {
                        break;
                    }
                    index = indexCurrent
                }
            }

            return false;
        }

        /**
         * Copies element by element into a new IntArray; an empty list gives an empty array.
         */
        private fun listToIntArray(list: List<Int>): IntArray {
            val size = list.size
            val result = IntArray(size)
            for (index in 0 until size) {
                result[index] = list[index]
            }
            return result
        }

        /**
         * Builds and pushes a fresh layout for one home widget, bypassing the cache of
         * updateWidgets. With no background path, the icon shows the feature state; otherwise
         * okbg1.png is used if present. Any error sets needsRebuild so the next updateWidgets call
         * rebuilds everything.
         */
        private fun updateSingleWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            allIds: IntArray
        ) {
            try {
                // A new RemoteViews is made each time, so no earlier actions carry over. The three
                // resets that follow clear whatever the background slot shows before a new image
                // is set.
                val views = RemoteViews("com.alrovo", R.layout.hellowidget_layout1)
                views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                views.setInt(
                    R.id.widgetlayoutbg,
                    "setBackgroundResource",
                    android.R.color.transparent
                )
                views.setImageViewBitmap(R.id.widgetlayoutbg, null)

                val appController = alrovo.instance
                // An empty background path selects the state icon: clockchecko while the feature
                // is on, clockcheckx while it is off.
                if (appController.getSettings().getBackgroundPath().equals("")) {

                    views.setImageViewBitmap(
                        R.id.widgetlayoutbg,
                        if (appController.getSettings()
                                .isEnabled()
                        ) (BitmapFactory.decodeResource(
                            context.getResources(),
                            R.drawable.clockchecko
                        )) else (BitmapFactory.decodeResource(
                            context.getResources(),
                            R.drawable.clockcheckx
                        ))
                    )
                } else {
                    val file = File(context.getFilesDir().toString(), "okbg1.png")
                    if (file.exists()) {
                        // decodeFile returns null for an unreadable file, and !! then throws into
                        // the catch below. The image is scaled to 64 pixels high with its aspect
                        // ratio kept, so a 200×100 file becomes 128×64. A missing file leaves the
                        // slot empty after the resets.
                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                        views.setImageViewBitmap(
                            R.id.widgetlayoutbg,
                            Bitmap.createScaledBitmap(
                                decodeFile,
                                (decodeFile.width * 64) / decodeFile.height,
                                64,
                                true
                            )
                        )
                    }
                }

                views.setInt(
                    R.id.widgetlayout, "setBackgroundColor", Color.argb(
                        appController.getSettings().getColors()[0],
                        appController.getSettings().getColors()[1],
                        appController.getSettings().getColors()[2],
                        appController.getSettings().getColors()[3]
                    )
                )
                // Index 0 is alpha and 1–3 are red, green and blue. The same rule as updateWidgets:
                // R+G+B above 480, or a fully transparent background, selects imgbtn_states.
                if (appController.getSettings()
                        .getColors()[1] + appController.getSettings()
                        .getColors()[2] + appController.getSettings().getColors()[3] > 480
                    || appController.getSettings().getColors()[0] == 0
                )
                    // Example: colors starting 255, 200, 180, 150 give R+G+B = 530, above 480, so
                    // imgbtn_states is used. Colors 255, 100, 100, 100 give 300 and select
                    // imgbtn_states1, unless index 0 is 0.
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                else views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)

                // Each widget gets two PendingIntents: the whole layout sends bButton=false and
                // mybutton sends bButton=true. They differ by request code, the view id, because
                // the platform matches PendingIntents without their extras. With one shared code,
                // the later FLAG_UPDATE_CURRENT call would overwrite the first one's bButton.
                views.setOnClickPendingIntent(
                    R.id.widgetlayout, buildClickIntent(
                        context,
                        R.id.widgetlayout,
                        appWidgetId,
                        allIds,
                        false
                    )
                )
                views.setOnClickPendingIntent(
                    R.id.mybutton, buildClickIntent(
                        context,
                        R.id.mybutton,
                        appWidgetId,
                        allIds,
                        true
                    )
                )

                // updateAppWidget replaces the widget's whole layout, so every action set above
                // must be present in these views.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                e.printStackTrace();
                setNeedsRebuild(true);
            }
        }

        /**
         * Re-sends one cached entry. For home widgets the background slot is reset and redrawn
         * from the current settings first. RemoteViews replay their actions in order, so the reset
         * must come before the new image. The -2 entry is sent exactly as built. Errors set
         * needsRebuild so the next updateWidgets call rebuilds everything.
         */
        private fun refreshCachedWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            widgetEntry: WidgetEntry
        ) {
            try {
                val appWidgetId: Int
                val views: RemoteViews?
                if (widgetEntry.getWidgetId() == -2) {
                    // The status entry gets no redraw here, so its images change only when
                    // updateWidgets rebuilds it.
                    appWidgetId = widgetEntry.getWidgetId()
                    views = widgetEntry.getViews()
                } else {
                    // The redraw goes on a copy: the cached views stay as built, so repeated
                    // updates do not pile actions and bitmaps onto them.
                    val copy = widgetEntry.getViews()!!.clone()
                    copy.setInt(
                        R.id.widgetlayoutbg,
                        "setBackgroundColor",
                        Color.argb(0, 0, 0, 0)
                    )
                    copy.setInt(
                        R.id.widgetlayoutbg,
                        "setBackgroundResource",
                        android.R.color.transparent
                    )
                    copy.setImageViewBitmap(R.id.widgetlayoutbg, null)

                    val appController = alrovo.instance
                    // This repeats the choice made in updateSingleWidget: the state icon when the
                    // background path is empty, otherwise okbg1.png scaled to 64 pixels high, or
                    // nothing when that file is missing.
                    if (appController.getSettings().getBackgroundPath().equals("")) {

                        copy.setImageViewBitmap(
                            R.id.widgetlayoutbg,
                            if (appController.getSettings()
                                    .isEnabled()
                            ) (BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.clockchecko
                            )) else (BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.clockcheckx
                            ))
                        )
                    } else {
                        val file = File(context.getFilesDir().toString(), "okbg1.png")
                        if (file.exists()) {
                            // An unreadable file makes decodeFile return null and !! throw. That
                            // reaches the catch, which sets needsRebuild, and the entry is not
                            // sent.
                            val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                            copy.setImageViewBitmap(
                                R.id.widgetlayoutbg,
                                Bitmap.createScaledBitmap(
                                    decodeFile,
                                    (decodeFile.width * 64) / decodeFile.height,
                                    64,
                                    true
                                )
                            )
                        }
                    }

                    appWidgetId = widgetEntry.getWidgetId()
                    views = copy
                }

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                e.printStackTrace();
                setNeedsRebuild(true);
            }
        }

        /**
         * Builds, caches and sends the views for the given home widget ids plus the status entry
         * -2. Cached views are reused unless needsRebuild is set or the set of ids changed. Every
         * call that passes the updating guard re-sends all cached entries, even when it rebuilds
         * nothing.
         */
        fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            if (updating) {
                return;
            }
            updating = true;

            // While needsRebuild is true, the id list and
            // bitmap cache start empty and every view is rebuilt. The method clears it before sending,
            // and every error path sets it again so the next call retries the full build.
            if (appWidgetIdList == null || isNeedsRebuild())
                appWidgetIdList = ArrayList<Int>();
            if (bitmapCache == null || isNeedsRebuild())
                bitmapCache = ArrayList<CachedBitmap>();
            // The views list is not reset here; the rebuild branch clears it before it adds new
            // entries.
            if (remoteViewsList == null)
                remoteViewsList = ArrayList<WidgetEntry>()

            // -2 stands for the views of the status bar
            val arrayList = ArrayList<Int>();
            appWidgetIds.forEach { v -> arrayList.add(v); }
            arrayList.add(-2);
            // Example: ids [12, 15] give allIds [12, 15, -2]. With an empty ids array, the status
            // entry is still built and sent.
            val allIds = listToIntArray(arrayList);

            // A vanished widget id, or a new one below, forces a rebuild even when needsRebuild was
            // false on entry.
            if (removeMissingWidgetIds(allIds)) {
                setNeedsRebuild(true);
            }

            // Each id not seen before is added, and any addition sets needsRebuild. On the first
            // call every id is new, so this step alone forces the build.
            allIds.forEach { v ->
                if (addWidgetId(v))
                    setNeedsRebuild(true);
            }
            if (isNeedsRebuild()) {
                val appController = alrovo.instance

                try {
                    // Old holders are dropped before the build; the early return on an error
                    // leaves them cleared.
                    clearBitmapCache();

                    // The settings read below come from the controller, so it is initialized first
                    // if this process has not done so yet.
                    if (!appController.isInitialized()) {
                        appController.initialize(context)
                    }

                    // The list is emptied before rebuilding, so that after a full build each id in
                    // allIds has exactly one entry, in allIds order.
                    remoteViewsList!!.clear()

                    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    // The lock-screen state decides which style setting applies: the locked style
                    // while the keyguard is shown, the normal style otherwise. API 28 and above
                    // ask isKeyguardLocked; older versions use inKeyguardRestrictedInputMode.
                    val statusStyle: Int = if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && keyguardManager.isKeyguardLocked()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && keyguardManager.inKeyguardRestrictedInputMode())) appController.getSettings().getStatusStyleLocked() else appController.getSettings().getStatusStyle()
                    // Example: style 3 on API 31 with the status icon on gives
                    // hellowidget_layout_statusbar3_31. Style 3 on API 30, or with the icon off,
                    // gives hellowidget_layout_statusbar3.
                    val layoutRotate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && appController.getSettings().hasStatusIcon()) R.layout.hellowidget_layout_statusbar3_31 else R.layout.hellowidget_layout_statusbar3

                    allIds.forEach { v ->
                        val views: RemoteViews;
                        if (v == -2) {
                            // Styles 0 to 7 each pick their own layout. Any other value, such as
                            // -1 or 8, falls back to statusbar3 and never to the _31 variant.
                            views = RemoteViews("com.alrovo", when (statusStyle) {
                                0 -> R.layout.hellowidget_layout_statusbar
                                1 -> R.layout.hellowidget_layout_statusbar1
                                2 -> R.layout.hellowidget_layout_statusbar2
                                3 -> layoutRotate
                                4 -> R.layout.hellowidget_layout_statusbar4
                                5 -> R.layout.hellowidget_layout_statusbar5
                                6 -> R.layout.hellowidget_layout_statusbar6
                                7 -> R.layout.hellowidget_layout_statusbar7
                                else -> R.layout.hellowidget_layout_statusbar3
                            });
                            // widgetlayoutbg3 later receives the check image chosen by
                            // isTouchHandled. GONE hides it and also takes it out of the layout.
                            if (appController.getSettings().hasStatusIcon()) {
                                views.setViewVisibility(R.id.widgetlayoutbg3, View.VISIBLE);
                            } else {
                                views.setViewVisibility(R.id.widgetlayoutbg3, View.GONE);
                            }
                        } else
                            views = RemoteViews("com.alrovo", R.layout.hellowidget_layout1);
                        // Every image slot used by either layout kind is blanked first with a
                        // transparent color, a transparent resource and no bitmap. The branches
                        // below set only the slots they use, so a slot left unset stays empty; a
                        // mouse state other than -2 or -1 is one such case.
                        views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.widgetlayoutbg, null)

                        views.setInt(R.id.widgetlayoutbg2, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetlayoutbg2, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.widgetlayoutbg2, null)

                        views.setInt(R.id.widgetlayoutbg1, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetlayoutbg1, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.widgetlayoutbg1, null)

                        views.setInt(R.id.widgetlayoutbg4, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetlayoutbg4, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.widgetlayoutbg4, null)

                        views.setInt(R.id.widgetlayoutbg3, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetlayoutbg3, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.widgetlayoutbg3, null)

                        views.setInt(R.id.btlock, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.btlock, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.btlock, null)

                        // flagExist is true when the background path is empty. Four cases follow.
                        // A set path uses fixed status drawables for the status entry and
                        // okbg1.png for a home widget. An empty path uses the launcher icon for a
                        // home widget and the colored mouse images for the status entry.
                        val flagExist = appController.getSettings().getBackgroundPath().equals("");
                        if (!flagExist) {
                            if (v == -2) {
                                views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.resources, R.drawable.statusminus));
                                views.setImageViewBitmap(R.id.widgetlayoutbg1, BitmapFactory.decodeResource(context.resources, R.drawable.statusplus));
                                views.setImageViewBitmap(R.id.widgetlayoutbg4, BitmapFactory.decodeResource(context.resources, R.drawable.statushorizontal));
                                views.setImageViewBitmap(R.id.widgetlayoutbg2, BitmapFactory.decodeResource(context.resources, R.drawable.statusbottom));
                                // The check image follows isTouchHandled, with checkx64 when it is
                                // true. The lock button shows unlockbt64 while isLocked is true
                                // and lockbt64 otherwise.
                                views.setImageViewBitmap(R.id.widgetlayoutbg3, if (OnLock_Service.isTouchHandled()) (BitmapFactory.decodeResource(context.resources, R.drawable.checkx64)) else (BitmapFactory.decodeResource(context.resources, R.drawable.checko64)));
                                views.setImageViewBitmap(R.id.btlock, if (OnLock_Service.isLocked()) (BitmapFactory.decodeResource(context.resources, R.drawable.unlockbt64)) else (BitmapFactory.decodeResource(context.resources, R.drawable.lockbt64)));
                            } else {
                                val f = File(context.filesDir.toString(), "okbg1.png")
                                if (f.exists()) {
                                    // An unreadable file makes decodeFile return null, and !!
                                    // throws into the outer catch, which aborts the whole build.
                                    val myBitmap = BitmapFactory.decodeFile(f.absolutePath)!!
                                    views.setImageViewBitmap(R.id.widgetlayoutbg, Bitmap.createScaledBitmap(myBitmap, (myBitmap.getWidth() * 64) / myBitmap.getHeight(), 64, true))
                                }
                            }
                        } else if (v != -2) {
                            views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher));
                        } else {
                            // Mouse colors come from indices 80 to 83 and button colors from 84 to
                            // 87, each in alpha, red, green, blue order like indices 0 to 3.
                            val colorMouse = Color.argb(appController.getSettings().getColors()[80], appController.getSettings().getColors()[81], appController.getSettings().getColors()[82], appController.getSettings().getColors()[83]);
                            val colorMouseBt = Color.argb(appController.getSettings().getColors()[84], appController.getSettings().getColors()[85], appController.getSettings().getColors()[86], appController.getSettings().getColors()[87]);

                            // Only an exact match counts as default: opaque black mouse (255, 0,
                            // 0, 0) and opaque white button (255, 255, 255, 255). Alpha 254 on
                            // either color already selects the tinted branch.
                            if (colorMouse == Color.BLACK && colorMouseBt == Color.WHITE) {
                                // Default colors: the plain images are used
                                if (appController.getSettings().getMouseStateTop() == -2) {
                                    views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusminus))
                                } else if (appController.getSettings().getMouseStateTop() == -1) {
                                    val file = File(context.getFilesDir().toString(), "okmouse.png")
                                    if (file.exists()) {
                                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                                        views.setImageViewBitmap(
                                            R.id.widgetlayoutbg,
                                            Bitmap.createScaledBitmap(
                                                decodeFile,
                                                (decodeFile.width * 64) / decodeFile.height,
                                                64,
                                                true
                                            )
                                        )
                                    } else {
                                        views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusminus))
                                    }
                                }
                                if (appController.getSettings().getMouseStateBottom() == -2) {
                                    views.setImageViewBitmap(R.id.widgetlayoutbg2, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusbottom))
                                } else if (appController.getSettings().getMouseStateBottom() == -1) {
                                    val file = File(context.getFilesDir().toString(), "okmouse1.png")
                                    if (file.exists()) {
                                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                                        views.setImageViewBitmap(
                                            R.id.widgetlayoutbg2,
                                            Bitmap.createScaledBitmap(
                                                decodeFile,
                                                (decodeFile.width * 64) / decodeFile.height,
                                                64,
                                                true
                                            )
                                        )
                                    } else {
                                        views.setImageViewBitmap(R.id.widgetlayoutbg2, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusbottom))
                                    }
                                }
                                if (appController.getSettings().getMouseStateLeft() == -2) {
                                    views.setImageViewBitmap(R.id.widgetlayoutbg1, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusplus))
                                } else if (appController.getSettings().getMouseStateLeft() == -1) {
                                    val file = File(context.getFilesDir().toString(), "okmouse2.png")
                                    if (file.exists()) {
                                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                                        views.setImageViewBitmap(
                                            R.id.widgetlayoutbg1,
                                            Bitmap.createScaledBitmap(
                                                decodeFile,
                                                (decodeFile.width * 64) / decodeFile.height,
                                                64,
                                                true
                                            )
                                        )
                                    } else {
                                        views.setImageViewBitmap(R.id.widgetlayoutbg1, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusplus))
                                    }
                                }
                                if (appController.getSettings().getMouseStateRight() == -2) {
                                    views.setImageViewBitmap(R.id.widgetlayoutbg4, BitmapFactory.decodeResource(context.getResources(), R.drawable.statushorizontal))
                                } else if (appController.getSettings().getMouseStateRight() == -1) {
                                    val file = File(context.getFilesDir().toString(), "okmouse3.png")
                                    if (file.exists()) {
                                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                                        views.setImageViewBitmap(
                                            R.id.widgetlayoutbg4,
                                            Bitmap.createScaledBitmap(
                                                decodeFile,
                                                (decodeFile.width * 64) / decodeFile.height,
                                                64,
                                                true
                                            )
                                        )
                                    } else {
                                        views.setImageViewBitmap(R.id.widgetlayoutbg4, BitmapFactory.decodeResource(context.getResources(), R.drawable.statushorizontal))
                                    }
                                }

                                views.setImageViewBitmap(R.id.widgetlayoutbg3, if (OnLock_Service.isTouchHandled()) (BitmapFactory.decodeResource(context.resources, R.drawable.checkx64)) else (BitmapFactory.decodeResource(context.resources, R.drawable.checko64)));
                                views.setImageViewBitmap(R.id.btlock, if (OnLock_Service.isLocked()) (BitmapFactory.decodeResource(context.resources, R.drawable.unlockbt64)) else (BitmapFactory.decodeResource(context.resources, R.drawable.lockbt64)));
                            } else {
                                // Each Paint carries a SRC_IN color filter. It gives every drawn
                                // pixel the filter color while keeping that pixel's alpha, so the
                                // drawables act as masks painted in the chosen colors.
                                val paintColor = Paint();
                                val paintColor1 = Paint();
                                val paintColor2 = Paint();

                                val colorMouse1 = Color.argb((appController.getSettings().getColors()[80] / 2), appController.getSettings().getColors()[81], appController.getSettings().getColors()[82], appController.getSettings().getColors()[83])

                                paintColor.setColorFilter(PorterDuffColorFilter(colorMouse, PorterDuff.Mode.SRC_IN))
                                paintColor1.setColorFilter(PorterDuffColorFilter(colorMouse1, PorterDuff.Mode.SRC_IN))
                                paintColor2.setColorFilter(PorterDuffColorFilter(colorMouseBt, PorterDuff.Mode.SRC_IN))

                                // statusbtcolor is the button base. It is drawn first in the
                                // button color, then the side's glyph is drawn over it in the
                                // mouse color. The result takes the glyph's size, and both are
                                // drawn unscaled at 0,0, so any part of the base outside the
                                // glyph's bounds is cut off.
                                val s = BitmapFactory.decodeResource(context.resources, R.drawable.statusbtcolor)

                                if (appController.getSettings().getMouseStateTop() == -2) {
                                    val b = BitmapFactory.decodeResource(context.resources, R.drawable.statusminus_)
                                    val ovBitmap = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
                                    val canvasResult = Canvas(ovBitmap)
                                    canvasResult.drawBitmap(s, 0f, 0f, paintColor2);
                                    canvasResult.drawBitmap(b, 0f, 0f, paintColor);
                                    views.setImageViewBitmap(R.id.widgetlayoutbg, ovBitmap);
                                } else if (appController.getSettings().getMouseStateTop() == -1) {
                                    val file = File(context.getFilesDir().toString(), "okmouse.png")
                                    if (file.exists()) {
                                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                                        views.setImageViewBitmap(
                                            R.id.widgetlayoutbg,
                                            Bitmap.createScaledBitmap(
                                                decodeFile,
                                                (decodeFile.width * 64) / decodeFile.height,
                                                64,
                                                true
                                            )
                                        )
                                    } else {
                                        views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusminus))
                                    }
                                }

                                if (appController.getSettings().getMouseStateBottom() == -2) {
                                    val b = BitmapFactory.decodeResource(context.resources, R.drawable.statusbottom_)
                                    val ovBitmap = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
                                    val canvasResult = Canvas(ovBitmap)
                                    canvasResult.drawBitmap(s, 0f, 0f, paintColor2);
                                    canvasResult.drawBitmap(b, 0f, 0f, paintColor);
                                    views.setImageViewBitmap(R.id.widgetlayoutbg2, ovBitmap);
                                } else if (appController.getSettings().getMouseStateBottom() == -1) {
                                    val file = File(context.getFilesDir().toString(), "okmouse1.png")
                                    if (file.exists()) {
                                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                                        views.setImageViewBitmap(
                                            R.id.widgetlayoutbg2,
                                            Bitmap.createScaledBitmap(
                                                decodeFile,
                                                (decodeFile.width * 64) / decodeFile.height,
                                                64,
                                                true
                                            )
                                        )
                                    } else {
                                        views.setImageViewBitmap(R.id.widgetlayoutbg2, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusbottom))
                                    }
                                }

                                if (appController.getSettings().getMouseStateLeft() == -2) {
                                    val b = BitmapFactory.decodeResource(context.resources, R.drawable.statusplus_)
                                    val ovBitmap = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
                                    val canvasResult = Canvas(ovBitmap)
                                    canvasResult.drawBitmap(s, 0f, 0f, paintColor2);
                                    canvasResult.drawBitmap(b, 0f, 0f, paintColor);
                                    views.setImageViewBitmap(R.id.widgetlayoutbg1, ovBitmap);
                                } else if (appController.getSettings().getMouseStateLeft() == -1) {
                                    val file = File(context.getFilesDir().toString(), "okmouse2.png")
                                    if (file.exists()) {
                                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                                        views.setImageViewBitmap(
                                            R.id.widgetlayoutbg1,
                                            Bitmap.createScaledBitmap(
                                                decodeFile,
                                                (decodeFile.width * 64) / decodeFile.height,
                                                64,
                                                true
                                            )
                                        )
                                    } else {
                                        views.setImageViewBitmap(R.id.widgetlayoutbg1, BitmapFactory.decodeResource(context.getResources(), R.drawable.statusplus))
                                    }
                                }

                                if (appController.getSettings().getMouseStateRight() == -2) {
                                    val b = BitmapFactory.decodeResource(context.resources, R.drawable.statushorizontal_)
                                    val ovBitmap = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
                                    val canvasResult = Canvas(ovBitmap)
                                    canvasResult.drawBitmap(s, 0f, 0f, paintColor2);
                                    canvasResult.drawBitmap(b, 0f, 0f, paintColor);
                                    views.setImageViewBitmap(R.id.widgetlayoutbg4, ovBitmap);
                                } else if (appController.getSettings().getMouseStateRight() == -1) {
                                    val file = File(context.getFilesDir().toString(), "okmouse3.png")
                                    if (file.exists()) {
                                        val decodeFile = BitmapFactory.decodeFile(file.absolutePath)!!
                                        views.setImageViewBitmap(
                                            R.id.widgetlayoutbg4,
                                            Bitmap.createScaledBitmap(
                                                decodeFile,
                                                (decodeFile.width * 64) / decodeFile.height,
                                                64,
                                                true
                                            )
                                        )
                                    } else {
                                        views.setImageViewBitmap(R.id.widgetlayoutbg4, BitmapFactory.decodeResource(context.getResources(), R.drawable.statushorizontal))
                                    }
                                }

                                // The check image is layered the other way round: the base d takes
                                // the mouse color and the overlay d1 takes the button color.
                                if (OnLock_Service.isTouchHandled()) {
                                    val d = BitmapFactory.decodeResource(context.resources, R.drawable.checkxstatus)
                                    val d1 = BitmapFactory.decodeResource(context.resources, R.drawable.checkxstatus_1)
                                    val ovBitmap = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
                                    val canvasResult = Canvas(ovBitmap)
                                    canvasResult.drawBitmap(d, 0f, 0f, paintColor);
                                    canvasResult.drawBitmap(d1, 0f, 0f, paintColor2);
                                    views.setImageViewBitmap(R.id.widgetlayoutbg3, ovBitmap);
                                } else {
                                    val d = BitmapFactory.decodeResource(context.resources, R.drawable.checkostatus)
                                    val d1 = BitmapFactory.decodeResource(context.resources, R.drawable.checkostatus_1)
                                    val ovBitmap = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
                                    val canvasResult = Canvas(ovBitmap)
                                    canvasResult.drawBitmap(d, 0f, 0f, paintColor);
                                    canvasResult.drawBitmap(d1, 0f, 0f, paintColor2);
                                    views.setImageViewBitmap(R.id.widgetlayoutbg3, ovBitmap);
                                }

                                // The lock button uses the same base-then-glyph layering as the
                                // sides, with unlockbt_ while isLocked is true and lockbt_
                                // otherwise.
                                val lockBitmap: Bitmap
                                if (OnLock_Service.isLocked()) {
                                    val b = BitmapFactory.decodeResource(context.resources, R.drawable.unlockbt_)
                                    lockBitmap = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
                                    val canvasResult = Canvas(lockBitmap)
                                    canvasResult.drawBitmap(s, 0f, 0f, paintColor2);
                                    canvasResult.drawBitmap(b, 0f, 0f, paintColor);
                                } else {
                                    val b = BitmapFactory.decodeResource(context.resources, R.drawable.lockbt_)
                                    lockBitmap = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
                                    val canvasResult = Canvas(lockBitmap)
                                    canvasResult.drawBitmap(s, 0f, 0f, paintColor2);
                                    canvasResult.drawBitmap(b, 0f, 0f, paintColor);
                                }

                                views.setImageViewBitmap(R.id.btlock, lockBitmap);
                            }
                        }

                        // The layout background comes from indices 0 to 3 for both entry kinds,
                        // and the mybutton choice follows the same rule as in updateSingleWidget.
                        views.setInt(
                            R.id.widgetlayout, "setBackgroundColor", Color.argb(
                                appController.getSettings().getColors()[0],
                                appController.getSettings().getColors()[1],
                                appController.getSettings().getColors()[2],
                                appController.getSettings().getColors()[3]
                            )
                        )
                        if (appController.getSettings()
                                .getColors()[1] + appController.getSettings()
                                .getColors()[2] + appController.getSettings().getColors()[3] > 480
                            || appController.getSettings().getColors()[0] == 0
                        )
                            views.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states
                            )
                        else views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)

                        // The status entry, -2, takes this branch: it gets no click intents and is
                        // published through setStatusRemoteViews. Home entries get the same two
                        // PendingIntents as in updateSingleWidget.
                        if (v < -1)
                            setStatusRemoteViews(views);
                        else {
                            views.setOnClickPendingIntent(
                                R.id.widgetlayout, buildClickIntent(context, R.id.widgetlayout, v,
                                    allIds, false)
                            )
                            views.setOnClickPendingIntent(
                                R.id.mybutton, buildClickIntent(context,
                                    R.id.mybutton, v, allIds, true)
                            )
                        }
                        // Cached so later calls with needsRebuild false can re-send the views without
                        // rebuilding them.
                        val entry = WidgetEntry()
                        entry.setViews(views)
                        entry.setWidgetId(v)

                        remoteViewsList!!.add(entry)
                    }

                } catch (e2: Exception) {
                    // Entries built before the error stay in remoteViewsList but are not sent.
                    // Setting needsRebuild makes the next call clear and rebuild them, and updating is
                    // reset before the early return.
                    e2.printStackTrace()
                    setNeedsRebuild(true)
                    updating = false
                    return;
                }
            }

            // Cleared before the pass, so an entry that fails to send sets needsRebuild again and the
            // next call rebuilds; otherwise it reuses the cached views unless ids change.
            setNeedsRebuild(false)
            // Every cached entry is sent, whether it was just built or reused. refreshCachedWidget
            // catches its own errors, so one failure does not stop the rest.
            val indexLast = remoteViewsList!!.count() - 1
            if (indexLast >= 0) {
                var index = 0
                while (true) {
                    val indexCurrent = index + 1
                    refreshCachedWidget(context, appWidgetManager, remoteViewsList!!.get(index))

                    if (indexCurrent > indexLast) {
                        break;
                    }

                    index = indexCurrent
                }
            }
            // Reached on both the rebuild path and the cache path, so the next call is no longer
            // blocked.
            updating = false;
        }

        /**
         * Builds the broadcast back to this provider. The action carries the widget id and the
         * request code is the view id, so each widget's layout and button get distinct
         * PendingIntents. The extras carry viewId, every id of the call and the bButton that
         * onReceive reads; the platform ignores extras when matching.
         */
        private fun buildClickIntent(context: Context, viewId: Int, appWidgetId: Int, allIds: IntArray, bButton: Boolean): PendingIntent {
            val intent1 = Intent(context, ClockWidgetProvider::class.java)
            intent1.setAction("okopenthedoor$appWidgetId")
            intent1.putExtra("viewId", viewId)
            intent1.putExtra("appWidgetIds", allIds)
            intent1.putExtra("bButton", bButton)
            return PendingIntent.getBroadcast(context, viewId, intent1, getPendingIntentFlags())
        }

        /**
         * Sends OnLock_Service a start command with one true flag, bPermission; exceptions from
         * the start are dropped. The variants below follow the same pattern and differ only in the
         * flag's name.
         */
        fun requestPermission(context: Context, isEnabled: Boolean): Unit {
            try {
                val intent = Intent(context, OnLock_Service::class.java)
                intent.putExtra("bPermission", true)
                ContextCompat.startForegroundService(context, intent)
            } catch (e2: Exception) {
            }
        }

        /**
         * Same pattern with the flag bPermission1.
         */
        fun requestPermission1(context: Context, isEnabled: Boolean): Unit {
            try {
                val intent = Intent(context, OnLock_Service::class.java)
                intent.putExtra("bPermission1", true)
                ContextCompat.startForegroundService(context, intent)
            } catch (e2: Exception) {
            }
        }

        /**
         * Same pattern with the flag bPermission2.
         */
        fun requestPermission2(context: Context, isEnabled: Boolean): Unit {
            try {
                val intent = Intent(context, OnLock_Service::class.java)
                intent.putExtra("bPermission2", true)
                ContextCompat.startForegroundService(context, intent)
            } catch (e2: Exception) {
            }
        }

        /**
         * Same pattern with the flag bPermission2OnlyHome.
         */
        fun requestPermission2OnlyHome(context: Context, isEnabled: Boolean): Unit {
            try {
                val intent = Intent(context, OnLock_Service::class.java)
                intent.putExtra("bPermission2OnlyHome", true)
                ContextCompat.startForegroundService(context, intent)
            } catch (e2: Exception) {
            }
        }

        /**
         * Same pattern with the flag bPermission2OnlyHomeClock.
         */
        fun requestPermission2OnlyHomeClock(context: Context, isEnabled: Boolean): Unit {
            try {
                val intent = Intent(context, OnLock_Service::class.java)
                intent.putExtra("bPermission2OnlyHomeClock", true)
                ContextCompat.startForegroundService(context, intent)
            } catch (e2: Exception) {
            }
        }

        /**
         * Does nothing while the feature is off. When needsRebuild is set, it first makes sure the
         * service runs, or tells a running one the screen changed, and calls start on the
         * controller. drawClock then runs either way and needsRebuild is cleared. An error sets
         * needsRebuild and returns before drawClock.
         */
        fun refreshStatusBar(context: Context?, appWidgetManager: AppWidgetManager): Unit {
            val obj = alrovo.instance
            if (!obj.getSettings().isEnabled()) {
                return
            }
            if (isNeedsRebuild()) {
                try {
                    // context!! throws when context is null. Inside this try, that is caught, and
                    // the only effect is that needsRebuild is set.
                    if (!OnLock_Service.isServiceRunning())
                        startLockService(context!!, false)
                    else OnLock_Service.onScreenChanged(context!!, false);

                    // initialize runs on every rebuild pass here, even when the controller was
                    // already set up.
                    obj.initialize(context)
                    // secondsInText starts true and is cleared below only when neither text has an
                    // unquoted s or S. For example, HH:mm:ss keeps it true, while HH:mm in both
                    // texts clears it.
                    setSecondsInText(true)
                    flagB = true
                    // flagE is true only for rotation mode 1; any other mode clears it.
                    setFlagE(obj.getSettings().getRotationMode() == 1)

                    val textViewTop: String = obj.getSettings().getTextTop();
                    val textViewBottom: String = obj.getSettings().getTextBottom();

                    if (!hasSecondsInText()) {
                        // Texts without 's' and 'S', trimmed; the results are not used
                        val textTopPlain = Regex("S").replace(Regex("s").replace(textViewTop, ""), "")
                        val textBottomPlain = Regex("S").replace(Regex("s").replace(textViewBottom, ""), "")
                        textTopPlain.trim { it <= ' ' }
                        textBottomPlain.trim { it <= ' ' }
                    } else if (!hasUnquotedS(textViewTop) && !hasUnquotedS(textViewBottom)) {
                        setSecondsInText(false)
                    }
                } catch (e2: Exception) {
                    e2.printStackTrace()
                    setNeedsRebuild(true);
                    return
                }
            }
            // Runs on every call while the feature is on, whether or not a rebuild happened.
            // context must be non-null here, because this !! sits outside the try.
            OnLock_Service.drawClock(context!!);
            setNeedsRebuild(false);
        }

        // True if the text has an 's' or 'S' outside of single quotes
        private fun hasUnquotedS(textViewTop: String): Boolean {

            // Each single quote toggles flagSkip, and letters are counted only while it is off.
            // Example: 's' mm turns skipping on at the first quote, skips the s, turns it off at
            // the second quote, finds no s and returns false; mm:ss returns true at index 3. An
            // unclosed quote skips the rest of the text, and an empty text returns false.
            var flagSkip = false;
            val indexLast = textViewTop.count() - 1
            if (indexLast >= 0) {
                var index = 0
                while (true) {
                    val indexCurrent = index + 1

                    if (textViewTop.get(index) == '\'')
                        flagSkip = !flagSkip;
                    else {
                        if (!flagSkip && (textViewTop.get(index) == 's' || textViewTop.get(index) == 'S'))
                            return true;
                    }

                    if (indexCurrent > indexLast) {
                        break;
                    }

                    index = indexCurrent
                }
            }
            return false;
        }

        private fun scheduleDailyAlarm(context: Context) {
            // Create an intent to update the widget
            val intent = Intent(context, ClockWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // The current ids travel as EXTRA_APPWIDGET_IDS, so the base onReceive can hand them
            // to onUpdate when the alarm fires. Extras play no part in PendingIntent matching,
            // which lets cancelAlarm find this PendingIntent with a bare intent of the same
            // action.
            val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(
                    context, ClockWidgetProvider::class.java
                )
            )
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

            // First run one second after the next midnight
            val calendar = Calendar.getInstance()
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            var day = calendar[Calendar.DAY_OF_MONTH]

            // Any time past 00:00:00 moves the target to the next day. Example: at 14:30:00 on the
            // last day of a 31-day month, seconds is 52200 and day becomes 32, which the lenient
            // Calendar rolls to day 1 of the next month at 00:00:01. Only at exactly 00:00:00 does
            // today stay, giving a first run one second later.
            val seconds = calendar[Calendar.HOUR_OF_DAY] * 60 * 60 + calendar[Calendar.MINUTE] * 60 + calendar[Calendar.SECOND]
            if (seconds >= 1)
                day++;

            // Kotlin's indexed set calls Calendar.set(year, month, day, hour, minute, second), so
            // the target is 00:00:01 on that day. Milliseconds keep their current value.
            calendar[year, month, day, 0, 0] = 1

            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Request code 0 and the update action give the same PendingIntent identity each time.
            // FLAG_UPDATE_CURRENT refreshes its ids, and setRepeating replaces any earlier alarm
            // that used it.
            alarmIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                getPendingIntentFlags()
            )

            // RTC_WAKEUP counts in wall-clock time and may wake the device, and the alarm then
            // repeats every INTERVAL_DAY. From API 19 on, repeating alarms are inexact, so a run
            // can come some time after midnight.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                alarmIntent!!
            )
        }
    }

}
