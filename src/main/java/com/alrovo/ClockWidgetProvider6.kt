/*
 * Runs a home-screen app widget with four tap targets: an open button and three image buttons
 * whose icons are tinted from color settings. Broadcasts enter through onReceive, which passes
 * them to the base class (reaching onUpdate, then updateWidgets) and re-arms a repeating alarm
 * that resends the update broadcast just after each midnight. Taps come back as broadcasts whose
 * action holds a fixed prefix and whose nButton extra picks the handler. Companion state shared by
 * every instance holds the known widget ids, a rebuild flag and cached RemoteViews, rebuilt only
 * when the id set changes or a push fails.
 */
package com.alrovo

import android.app.AlarmManager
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
import android.os.Bundle
import android.widget.RemoteViews
import java.io.File
import java.util.Calendar

/**
 * Each broadcast may get a fresh provider instance, so everything that must outlive one broadcast
 * lives in the companion object.
 */
class ClockWidgetProvider6 : AppWidgetProvider() {
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {}
    /**
     * A null intent is dropped. Otherwise the base class dispatches first, then this method
     * handles the alarm and the button taps, so both paths run for the same broadcast.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // Exceptions from the base dispatch (onUpdate and the rest) are swallowed so that alarm
        // scheduling and tap handling below still run.
        try {
            super.onReceive(context, intent)
        } catch (ignored: Exception) {
        }
        val action: String? = intent.getAction()
        // Every update broadcast, from the system or from the daily alarm itself, re-arms the
        // alarm. Rescheduling with an equal PendingIntent replaces the earlier alarm instead of
        // adding a second one.
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            scheduleDailyUpdate(context);
        } else if (action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            // DISABLED is sent when the last instance of this widget is removed, so the daily
            // alarm stops with it.
            cancelAlarm(context);
        } else {
            // Tap intents use the action "okopenthedoor" followed by the widget id (see
            // buildButtonIntent), so a substring test matches the taps of every widget instance.
            if (action!!.contains("okopenthedoor")) {
                val extras: Bundle = intent.getExtras()
                // -1 is the fallback when the extra is absent. It matches no branch, so such a
                // broadcast does nothing.
                val nButton: Int = extras.getInt("nButton", -1)
                when (nButton) {
                    0 -> {
                        val launchIntent: Intent = Intent()
                        launchIntent.setClass(context, alrovo::class.java)
                        // NEW_TASK is needed to start an activity from a receiver's non-activity
                        // context. CLEAR_TOP with SINGLE_TOP reuses an instance already on top of
                        // the stack instead of stacking a new one.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        context.startActivity(launchIntent)
                    }

                    1 -> {
                        OnLock_Service.Companion.switchPortrait(context, false);
                    }

                    2 -> {
                        OnLock_Service.Companion.switchPortrait(context, true);
                    }

                    // Button 3 flips the current lock state. The icon drawn for it follows
                    // isLocked() at the next push.
                    3 -> {
                        OnLock_Service.Companion.applyLockState(
                            context,
                            !OnLock_Service.Companion.isLocked(),
                            true
                        );
                    }
                }
            }
        }
    }

    /**
     * Holder for one bitmap. clearBitmapHolders nulls each one before the list is emptied.
     */
    class BitmapHolder {
        var bitmap: Bitmap? = null
    }

    /**
     * The base call runs first, then the shared update path with the ids the broadcast carried.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Looks up the alarm's PendingIntent under the same request code (1), target class and action
     * that scheduleDailyUpdate uses, so it can be matched and cancelled.
     */
    private fun cancelAlarm(context: Context) {
        val alarm: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // After a process restart the field is null: the alarm's PendingIntent is found again.
        if (alarmIntent == null)
            // FLAG_NO_CREATE makes getBroadcast return null instead of creating a new
            // PendingIntent when none is registered, so nothing is cancelled if no alarm was ever
            // set.
            alarmIntent = PendingIntent.getBroadcast(context, 1, Intent(context, ClockWidgetProvider6::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), ClockWidgetProvider.getPendingIntentFlags() or PendingIntent.FLAG_NO_CREATE)
        if (alarmIntent != null) {
            // Cancelling the PendingIntent itself and the AlarmManager entry keeps the alarm from
            // firing and makes the intent unusable by any other holder.
            alarmIntent!!.cancel();alarm.cancel(alarmIntent!!)
        }
    }

    /**
     * Pairs a built RemoteViews template with the widget id it is pushed to. The id 0 default is
     * always overwritten in updateWidgets before the holder is stored.
     */
    class RemoteViewsHolder {
        var views: RemoteViews? = null
        var appWidgetId = 0
    }

    companion object {
        /**
         * Re-entry guard for updateWidgets. It is set on entry and cleared on both the success and
         * the build-failure exit.
         */
        private var updating = false // 更新锁
        /**
         * Starts true so the first updateWidgets call builds templates. It is set again when ids
         * change or a push throws, and cleared just before the pushes.
         */
        private var needsRebuild = true // 是否需要重建
        /**
         * Widget ids held as the current set. Duplicates are kept out by addWidgetId.
         */
        private var appWidgetIdList = ArrayList<Int>()
        private var bitmapHolders = ArrayList<BitmapHolder>()
        /**
         * Cached templates, one per widget id, that every push clones from.
         */
        private var remoteViewsList = ArrayList<RemoteViewsHolder>()
        /**
         * Shared by scheduleDailyUpdate and cancelAlarm so that cancelling can reuse the intent
         * the alarm was set with.
         */
        private var alarmIntent: PendingIntent? = null

        fun isNeedsRebuild(): Boolean {
            return needsRebuild
        }

        /**
         * Returns true only when the id was not yet held. updateWidgets treats that as a reason to
         * rebuild.
         */
        private fun addWidgetId(appWidgetId: Int): Boolean {
            if (containsWidgetId(appWidgetId)) {
                return false;
            }
            appWidgetIdList.add(appWidgetId);
            return true;
        }

        /**
         * Removes the first held entry equal to the id and reports whether one was found. remove
         * here takes the element, not an index.
         */
        private fun removeWidgetId(appWidgetId: Int): Boolean {
            var i = 0;
            while (i <= appWidgetIdList.size - 1) {
                if (appWidgetIdList[i].equals(appWidgetId)) {
                    appWidgetIdList.remove(appWidgetIdList[i]);
                    return true;
                }
                i = i + 1;
            }
            return false;
        }

        private fun clearBitmapHolders() {
            var i = 0;
            while (i <= bitmapHolders.size - 1) {
                bitmapHolders[i].bitmap = null;
                i = i + 1;
            }
            bitmapHolders.clear();
        }

        /**
         * Linear search. The list holds one entry per placed widget, so it stays short.
         */
        private fun containsWidgetId(appWidgetId: Int): Boolean {
            var i = 0;
            while (i <= appWidgetIdList.size - 1) {
                if (appWidgetIdList[i].equals(appWidgetId)) {
                    return true;
                }
                i = i + 1;
            }
            return false;
        }

        /**
         * Drops each held id that is absent from the incoming array. Example: held [5, 7],
         * incoming [7, 9] removes 5 and returns true. Adding 9 is left to addWidgetId.
         */
        private fun removeStaleWidgetIds(appWidgetIds: IntArray): Boolean {
            // Ids are gathered first and removed afterwards, so the list is never changed while it
            // is being walked.
            val widgetIdsToRemove: ArrayList<Int> = ArrayList()
            var i = 0;
            while (i <= appWidgetIdList.size - 1) {
                var found: Boolean = false
                var j = 0;
                while (j <= appWidgetIds.size - 1) {
                    if (appWidgetIdList[i].equals(appWidgetIds[j])) {
                        found = true
                        break
                    }
                    j = j + 1;
                }
                if (!found) {
                    widgetIdsToRemove.add(appWidgetIdList[i])
                }
                i = i + 1;
            }
            var anyRemoved: Boolean = false
            i = 0;
            while (i <= widgetIdsToRemove.size - 1) {
                if (removeWidgetId(widgetIdsToRemove[i])) {
                    anyRemoved = true
                }
                i = i + 1;
            }
            return anyRemoved
        }

        /**
         * Arms a wake-up alarm that repeats every day and sends this provider an update broadcast
         * carrying every current widget id. Without those ids, onUpdate would have no widgets to
         * refresh.
         */
        private fun scheduleDailyUpdate(context: Context) {
            val updateIntent: Intent = Intent(context, ClockWidgetProvider6::class.java)
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            updateIntent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, ClockWidgetProvider6::class.java))
            )

            val now = Calendar.getInstance()
            val year = now.get(Calendar.YEAR)
            val month = now.get(Calendar.MONTH)
            var dayOfMonth = now.get(Calendar.DAY_OF_MONTH)
            val hour = now.get(Calendar.HOUR_OF_DAY)
            val minute = now.get(Calendar.MINUTE)
            val second = now.get(Calendar.SECOND)

            // If the current time is 00:00:01 or later, schedule for the next day
            if (hour * 60 * 60 + minute * 60 + second >= 1) {
                // A day past month end, such as 32, is rolled into the next month when Calendar
                // resolves the fields, since it is lenient by default.
                dayOfMonth++
            }
            // Set the calendar to the desired time
            now.set(year, month, dayOfMonth, 0, 0, 1)

            val alarmMgr: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 1 and the update action must match the lookup in cancelAlarm, or that
            // lookup would not find this intent.
            alarmIntent = PendingIntent.getBroadcast(context, 1, updateIntent, ClockWidgetProvider.getPendingIntentFlags())

            // repeat every 24 hours starting at that time
            alarmMgr.setRepeating(
                AlarmManager.RTC_WAKEUP,
                now.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                alarmIntent!!
            )
        }

        /**
         * Builds a bitmap the size of the minus icon. The statusbtcolor background is painted
         * first through paint3's tint, then the icon through paint's tint, each SRC_IN filter
         * recoloring a layer while keeping its alpha.
         */
        private fun drawMinusButton(context: Context, color: Bitmap, views: RemoteViews, paint: Paint, paint3: Paint) {
            BitmapFactory.decodeResource(context.getResources(), R.drawable.btcolor)

            val bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.statusminus_)

            val color2: Bitmap =
                Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), Bitmap.Config.ARGB_8888)
            val canvasColor2: Canvas = Canvas(color2)
            canvasColor2.drawBitmap(color, 0f, 0f, paint3)
            canvasColor2.drawBitmap(bitmap2, 0f, 0f, paint)

            views.setImageViewBitmap(R.id.widgetbutton1, color2)
        }

        /**
         * Same layering as drawMinusButton, using the plus icon for the second button.
         */
        private fun drawPlusButton(context: Context, color: Bitmap, views: RemoteViews, paint: Paint, paint3: Paint) {
            val bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.statusplus_)

            val color2: Bitmap =
                Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), Bitmap.Config.ARGB_8888)
            val canvasColor2: Canvas = Canvas(color2)
            canvasColor2.drawBitmap(color, 0f, 0f, paint3)
            canvasColor2.drawBitmap(bitmap2, 0f, 0f, paint)

            views.setImageViewBitmap(R.id.widgetbutton2, color2)
        }

        /**
         * Picks unlockbt_ while isLocked() is true and lockbt_ otherwise, then tints it with the
         * same two-layer drawing.
         */
        private fun drawLockButton(context: Context, color: Bitmap, views: RemoteViews, paint: Paint, paint3: Paint) {
            val bitmap = BitmapFactory.decodeResource(
                context.getResources(),
                if (OnLock_Service.Companion.isLocked()) R.drawable.unlockbt_ else R.drawable.lockbt_
            )

            val color2: Bitmap =
                Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888)
            val canvasColor2: Canvas = Canvas(color2)
            canvasColor2.drawBitmap(color, 0f, 0f, paint3)
            canvasColor2.drawBitmap(bitmap, 0f, 0f, paint)

            views.setImageViewBitmap(R.id.widgetbutton3, color2)
        }

        /**
         * Copies the list into a primitive array. Kotlin's post-increment reads list[i] before i
         * advances, so index i fills ret[i].
         */
        private fun toIntArray(list: MutableList<Int>): IntArray {
            val ret = IntArray(list.size)
            var i = 0;
            while (i <= ret.size - 1) ret[i] = list[i++]
            return ret
        }

        /**
         * The action carries the widget id, and request code and action both differ per button, so
         * each button of each widget gets its own PendingIntent instead of overwriting another's
         * extras. The handler reads only nButton.
         */
        private fun buildButtonIntent(
            context: Context,
            buttonId: Int,
            appWidgetId: Int,
            appWidgetIds: IntArray,
            nButton: Int
        ): PendingIntent {
            val intent: Intent = Intent(context, ClockWidgetProvider6::class.java)
            intent.setAction("okopenthedoor" + appWidgetId)
            intent.putExtra("viewId", buttonId)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            intent.putExtra("nButton", nButton)
            return PendingIntent.getBroadcast(context, buttonId, intent, ClockWidgetProvider.getPendingIntentFlags())
        }

        /**
         * Redraws the three buttons into the given views and pushes them to one widget.
         * updateRemoteViews passes a clone, so these changes never build up in the cached
         * template.
         */
        private fun applyButtonViews(
            context: Context,
            appWidgetManager: AppWidgetManager,
            views: RemoteViews,
            appWidgetId: Int
        ) {
            // Backgrounds and images are reset first. RemoteViews applies its actions in order, so
            // the images set later win.
            views.setInt(R.id.widgetbutton1, "setBackgroundColor", Color.argb(0, 0, 0, 0))
            views.setInt(R.id.widgetbutton1, "setBackgroundResource", android.R.color.transparent)
            views.setImageViewBitmap(R.id.widgetbutton1, null)
            views.setInt(R.id.widgetbutton2, "setBackgroundColor", Color.argb(0, 0, 0, 0))
            views.setInt(R.id.widgetbutton2, "setBackgroundResource", android.R.color.transparent)
            views.setImageViewBitmap(R.id.widgetbutton2, null)
            views.setInt(R.id.widgetbutton3, "setBackgroundColor", Color.argb(0, 0, 0, 0))
            views.setInt(R.id.widgetbutton3, "setBackgroundResource", android.R.color.transparent)
            views.setImageViewBitmap(R.id.widgetbutton3, null)

            val cl = BitmapFactory.decodeResource(context.getResources(), R.drawable.statusbtcolor)
            val paint: Paint = Paint()
            val paint2: Paint = Paint()
            val paint3: Paint = Paint()
            // Entries 64–67 of the colors list fill Color.argb's alpha, red, green and blue for
            // the icon tint. Entries 68–71 in the same order give the background tint.
            val color: Int = Color.argb(
                alrovo.settings.getColors().get(64),
                alrovo.settings.getColors().get(65),
                alrovo.settings.getColors().get(66),
                alrovo.settings.getColors().get(67)
            )
            val color2: Int = Color.argb(
                alrovo.settings.getColors().get(68),
                alrovo.settings.getColors().get(69),
                alrovo.settings.getColors().get(70),
                alrovo.settings.getColors().get(71)
            )
            val color3: Int = Color.argb(
                alrovo.settings.getColors().get(64) / 2,
                alrovo.settings.getColors().get(65),
                alrovo.settings.getColors().get(66),
                alrovo.settings.getColors().get(67)
            )
            val sfvc: PorterDuffColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            val sfvc2: PorterDuffColorFilter = PorterDuffColorFilter(color3, PorterDuff.Mode.SRC_IN)
            val sfvc3: PorterDuffColorFilter = PorterDuffColorFilter(color2, PorterDuff.Mode.SRC_IN)
            paint.setColorFilter(sfvc)
            paint2.setColorFilter(sfvc2)
            paint3.setColorFilter(sfvc3)

            // The untinted drawables are used only when the icon mode is -2 and the tints are
            // exactly opaque black (64–67 = 255, 0, 0, 0) and opaque white (68–71 = 255, 255, 255,
            // 255). Any other setting takes the tinted branch.
            if (alrovo.settings.getIconMode() == -2 && color == Color.BLACK && color2 == Color.WHITE) {
                views.setImageViewBitmap(
                    R.id.widgetbutton1,
                    BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.statusminus
                    )
                )
                views.setImageViewBitmap(
                    R.id.widgetbutton2,
                    BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.statusplus
                    )
                )
                views.setImageViewBitmap(
                    R.id.widgetbutton3,
                    BitmapFactory.decodeResource(
                        context.getResources(),
                        if (OnLock_Service.Companion.isLocked()) R.drawable.unlockbt else R.drawable.lockbt
                    )
                )
            } else {
                // In icon mode -1, okmouse.png and okmouse1.png in the files directory replace the
                // first two buttons when present, each falling back to its tinted icon. The lock
                // button is always tinted in this branch.
                if (alrovo.settings.getIconMode() == -1) {
                    val fio: File = File(context.getFilesDir().toString(), "okmouse.png")
                    if (fio.exists()) {
                        views.setImageViewBitmap(R.id.widgetbutton1, BitmapFactory.decodeFile(fio.absolutePath))
                    } else {
                        drawMinusButton(context, cl, views, paint, paint3)
                    }
                    val fio2: File = File(context.getFilesDir().toString(), "okmouse1.png")
                    if (fio2.exists()) {
                        views.setImageViewBitmap(R.id.widgetbutton2, BitmapFactory.decodeFile(fio2.absolutePath))
                    } else {
                        drawPlusButton(context, cl, views, paint, paint3)
                    }
                } else {
                    drawMinusButton(context, cl, views, paint, paint3)
                    drawPlusButton(context, cl, views, paint, paint3)
                }
                drawLockButton(context, cl, views, paint, paint3)
            }

            // The push for this one widget id, with the finished clone.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * A holder with id -2 is pushed as stored, without button redraw. Any other id goes
         * through applyButtonViews on a clone.
         */
        private fun updateRemoteViews(
            context: Context,
            appWidgetManager: AppWidgetManager,
            remoteViewsHolder: RemoteViewsHolder
        ) {
            try {
                if (remoteViewsHolder.appWidgetId == -2) {
                    appWidgetManager.updateAppWidget(remoteViewsHolder.appWidgetId, remoteViewsHolder.views)
                } else {
                    applyButtonViews(
                        context,
                        appWidgetManager,
                        remoteViewsHolder.views!!.clone(),
                        remoteViewsHolder.appWidgetId
                    )
                }
            } catch (e: Exception) {
                // A failed push marks the cache for rebuild, so the next updateWidgets call builds
                // fresh templates.
                needsRebuild = true
            }
        }

        /**
         * Keeps the id set in step with the array passed in, rebuilds the cached templates when
         * the set changed or a rebuild was requested, then pushes every cached template. A call
         * made while one is running returns at once and does no work.
         */
        fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            if (updating) {
                // 当前正在更新，忽略此次调用
                return
            }
            updating = true
            // During a rebuild the id list starts empty, so every incoming id is added back below
            // and the held set ends up equal to this call's ids.
            if (appWidgetIdList == null || isNeedsRebuild()) {
                appWidgetIdList = ArrayList()
            }

            if (bitmapHolders == null || isNeedsRebuild()) {
                bitmapHolders = ArrayList()
            }
            if (remoteViewsList == null) {
                remoteViewsList = ArrayList()
            }

            // Works on a copy, so the caller's array is not the one passed to the intents below.
            val ids = toIntArray(appWidgetIds.toMutableList())
            if (removeStaleWidgetIds(ids)) {
                needsRebuild = true
            }

            for (appWidgetId in ids) {
                if (addWidgetId(appWidgetId)) {
                    needsRebuild = true
                }
            }
            // The build runs for this call's ids. remoteViewsList is cleared first, so ids not
            // passed in this time lose their cached template.
            if (needsRebuild == true) {
                try {
                    clearBitmapHolders()
                    // The settings read below come from the app's shared instance, which is
                    // initialized here if a widget update arrives before the app itself has run.
                    if (!alrovo.instance.isInitialized()) {
                        alrovo.instance.initialize(context)
                    }
                    remoteViewsList.clear()
                    for (appWidgetId in ids) {
                        val views: RemoteViews = RemoteViews("com.alrovo", R.layout.hellowidget_layout2)
                        views.setInt(R.id.widgetbutton1, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetbutton1, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.widgetbutton1, null)
                        // When getBackgroundPath returns an empty string the launcher icon is
                        // used. Otherwise okbg1.png from the files directory is used, and the
                        // image stays cleared when that file is missing. The same choice is
                        // repeated for all three buttons.
                        if (alrovo.settings.getBackgroundPath() == "") {
                            views.setImageViewBitmap(
                                R.id.widgetbutton1,
                                BitmapFactory.decodeResource(
                                    context.resources,
                                    R.mipmap.ic_launcher
                                )
                            )
                        } else {
                            val okc: File = File(context.filesDir.toString(), "okbg1.png")
                            if (okc.exists()) {
                                views.setImageViewBitmap(R.id.widgetbutton1, BitmapFactory.decodeFile(okc.absolutePath))
                            }
                        }


                        views.setInt(R.id.widgetbutton2, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetbutton2, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.widgetbutton2, null)
                        var overBmp: Bitmap? = null
                        if (alrovo.settings.getBackgroundPath() == "") {
                            overBmp = BitmapFactory.decodeResource(
                                context.resources,
                                R.mipmap.ic_launcher
                            )
                            views.setImageViewBitmap(R.id.widgetbutton2, overBmp)
                        } else {
                            val okc: File = File(context.filesDir.toString(), "okbg1.png")
                            if (okc.exists()) {
                                overBmp = BitmapFactory.decodeFile(okc.absolutePath)
                                views.setImageViewBitmap(R.id.widgetbutton2, overBmp)
                            }
                        }


                        views.setInt(R.id.widgetbutton3, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetbutton3, "setBackgroundResource", android.R.color.transparent)
                        views.setImageViewBitmap(R.id.widgetbutton3, null)
                        var overBp: Bitmap? = null
                        if (alrovo.settings.getBackgroundPath() == "") {
                            overBp = BitmapFactory.decodeResource(
                                context.resources,
                                R.mipmap.ic_launcher
                            )
                            views.setImageViewBitmap(R.id.widgetbutton3, overBp)
                        } else {
                            val okc: File = File(context.filesDir.toString(), "okbg1.png")
                            if (okc.exists()) {
                                overBp = BitmapFactory.decodeFile(okc.absolutePath)
                                views.setImageViewBitmap(R.id.widgetbutton3, overBp)
                            }
                        }

                        // Entries 0–3 of the colors list give the alpha, red, green and blue of
                        // the whole widget's background.
                        views.setInt(
                            R.id.widgetlayout, "setBackgroundColor", Color.argb(
                                alrovo.settings.getColors().get(0),
                                alrovo.settings.getColors().get(1),
                                alrovo.settings.getColors().get(2),
                                alrovo.settings.getColors().get(3)
                            )
                        )

                        // Chooses the open button's background from the widget color. Example:
                        // red, green and blue of 200, 200 and 100 sum to 500, which is over 480,
                        // so imgbtn_states is used. Alpha 0 picks it too, whatever the channels.
                        if (alrovo.settings.getColors().get(1) +
                            alrovo.settings.getColors().get(2) +
                            alrovo.settings.getColors().get(3) > 480.0 ||
                            alrovo.settings.getColors().get(0) == 0
                        ) {
                            views.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states
                            )
                        } else {
                            views.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states1
                            )
                        }

                        // Button numbers 1–3 and 0 here must match the branches of the when block
                        // in onReceive.
                        views.setOnClickPendingIntent(
                            R.id.widgetbutton1,
                            buildButtonIntent(context, R.id.widgetbutton1, appWidgetId, ids, 1)
                        )
                        views.setOnClickPendingIntent(
                            R.id.widgetbutton2,
                            buildButtonIntent(context, R.id.widgetbutton2, appWidgetId, ids, 2)
                        )
                        views.setOnClickPendingIntent(
                            R.id.widgetbutton3,
                            buildButtonIntent(context, R.id.widgetbutton3, appWidgetId, ids, 3)
                        )

                        views.setOnClickPendingIntent(
                            R.id.mybutton,
                            buildButtonIntent(context, R.id.mybutton, appWidgetId, ids, 0)
                        )

                        // One holder per widget id. updateRemoteViews later pushes each one in
                        // list order.
                        val holder = RemoteViewsHolder();
                        holder.views = views;
                        holder.appWidgetId = appWidgetId;
                        remoteViewsList.add(holder);
                    }
                } catch (e: Exception) {
                    // The lock is released on this early exit too. Otherwise every later call
                    // would see updating still set and return without work.
                    needsRebuild = true;
                    updating = false // 更新失败，释放锁
                    return;
                }
            }


            // Cleared before the pushes, so a push that fails leaves the views marked for a rebuild.
            needsRebuild = false
            // Pushes every cached template. A failure in one push is caught inside
            // updateRemoteViews, so the remaining widgets are still updated.
            var i = 0;
            while (i <= remoteViewsList.size - 1) {
                updateRemoteViews(context, appWidgetManager, remoteViewsList[i]);
                i = i + 1;
            }

            // 更新完成，释放锁
            updating = false;
        }

        /**
         * Lets other code force the next updateWidgets call to rebuild the templates, for example
         * after the colors or icons change.
         */
        fun setNeedsRebuild(rebuild: Boolean) {
            needsRebuild = rebuild
        }

    }
}
