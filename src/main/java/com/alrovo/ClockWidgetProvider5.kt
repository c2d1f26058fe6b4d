/*
 * Drives a home-screen widget that shows a lock/unlock button tinted from app settings and routes
 * its taps. Broadcasts enter through onReceive; the update broadcast reaches onUpdate, which
 * passes the current ids to updateWidgets, and the same action also reschedules a daily alarm that
 * repeats that broadcast just after midnight. updateWidgets keeps process-wide state in the
 * companion object: the tracked ids, one prebuilt RemoteViews per widget and a dirty flag. It
 * rebuilds the views only when the flag is set, then clones, composites and pushes each one. Taps
 * return as broadcasts whose action carries the widget id, and each tap either opens the main
 * activity or toggles the lock state.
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
import android.widget.RemoteViews
import java.io.File
import java.util.Calendar

class ClockWidgetProvider5 : AppWidgetProvider() {
    /**
     * Pairs a widget id with the RemoteViews built for it, so pushWidget can later send or
     * re-render that widget without rebuilding it.
     */
    class WidgetEntry {
        var widgetId: Int = 0
        var views: RemoteViews? = null
    }

    /**
     * Holds one bitmap reference; clearBitmaps drops the references before it empties the list.
     */
    class BitmapHolder {
        var bitmap: Bitmap? = null
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    /**
     * The base receiver dispatches standard widget actions such as update to onUpdate; any
     * exception it throws is swallowed so that the action handling below still runs.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        try {
            super.onReceive(context, intent)
        } catch (_: Exception) {
        }
        val action = intent.action
        // Every update broadcast, including the one the daily alarm sends, re-arms the alarm;
        // re-registering the same PendingIntent replaces the earlier alarm rather than adding a
        // second one.
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            scheduleDailyAlarm(context)
        } else if (action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            cancelAlarm(context)
        } else if (action!!.contains("okopenthedoor")) {
            val bundle = intent.extras
            // True comes from the button's click intent and opens the activity; false comes from
            // the whole-layout click and flips the current lock state.
            val bs = bundle!!.getBoolean("bButton")
            if (bs) {
                val intent0 = Intent()
                intent0.setClass(context, alrovo::class.java)
                intent0.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent0)
            } else {
                OnLock_Service.applyLockState(context, !OnLock_Service.isLocked(), true)
            }
        }
    }

    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // After a process restart the field is null: the alarm's PendingIntent is found again.
        if (alarmIntent == null)
            // FLAG_NO_CREATE returns null instead of creating an intent when no matching one
            // exists; a match needs the same request code 1, target class and action, while extras
            // are ignored.
            alarmIntent = PendingIntent.getBroadcast(context, 1, Intent(context, ClockWidgetProvider5::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), ClockWidgetProvider.getPendingIntentFlags() or PendingIntent.FLAG_NO_CREATE)
        if (alarmIntent != null) {
            alarmIntent!!.cancel()
            alarmManager.cancel(alarmIntent!!)
        }
    }

    companion object {
        /**
         * Companion fields live for the whole process, so they survive across the separate
         * provider instances that the system creates for each broadcast.
         */
        private var alarmIntent: PendingIntent? = null
        private var remoteViews: ArrayList<WidgetEntry>? = null
        private var widgetIds: ArrayList<Int>? = null
        private var bitmaps: ArrayList<BitmapHolder>? = null
        /**
         * Re-entrancy guard: updateWidgets returns at once while it is set, and every exit path of
         * that method clears it.
         */
        private var updating = false

        /**
         * Starts true so that the first updateWidgets call builds views for every widget.
         */
        private var dirty = true

        private fun containsWidgetId(widgetId: Int): Boolean {
            for (id in widgetIds!!) {
                if (id == widgetId) return true
            }
            return false
        }

        /**
         * Keeps widgetIds free of duplicates; returns true only when the id was new, which the
         * caller treats as a reason to rebuild.
         */
        private fun addWidgetId(widgetId: Int): Boolean {
            if (containsWidgetId(widgetId)) return false
            widgetIds!!.add(widgetId)
            return true
        }

        private fun removeWidgetId(widgetId: Int): Boolean {
            for (i in widgetIds!!.indices) {
                if (widgetIds!![i] == widgetId) {
                    widgetIds!!.remove(widgetIds!![i])
                    return true
                }
            }
            return false
        }

        /**
         * Removes tracked ids that the current update no longer lists. For example, tracked [5, 7]
         * with active [7, 9] removes 5 and returns true. Stale ids are collected first, so the
         * list is not modified while it is being iterated.
         */
        private fun removeStaleIds(appWidgetIds: IntArray): Boolean {
            val stale = ArrayList<Int>()
            for (id in widgetIds!!) {
                var found = false
                for (appId in appWidgetIds) {
                    if (appId == id) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    stale.add(id)
                }
            }
            var changed = false
            for (widgetId in stale) {
                if (removeWidgetId(widgetId)) {
                    changed = true
                }
            }
            return changed
        }

        private fun clearBitmaps() {
            for (i in bitmaps!!.indices) {
                bitmaps!![i].bitmap = null
            }
            bitmaps!!.clear()
        }

        /**
         * The alarm intent carries the ids known at scheduling time, so the repeated broadcast
         * updates exactly those widgets.
         */
        private fun scheduleDailyAlarm(context: Context) {
            val intent =
                Intent(context, ClockWidgetProvider5::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val widgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = widgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    ClockWidgetProvider5::class.java
                )
            )
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            val calendar = Calendar.getInstance()
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            var day = calendar[Calendar.DAY_OF_MONTH]
            val hour = calendar[Calendar.HOUR_OF_DAY]
            val minute = calendar[Calendar.MINUTE]
            val second = calendar[Calendar.SECOND]
            // Any time after exactly 00:00:00 moves the target to the next day, so the first alarm
            // is always in the future: at 14:30:00 on 31 January, day becomes 32, and the lenient
            // Calendar rolls that to 1 February 00:00:01.
            if (hour * 60 * 60 + minute * 60 + second >= 1) {
                day += 1
            }
            // Sets year, month, day, hour 0, minute 0 and second 1 in one call.
            calendar[year, month, day, 0, 0] = 1
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmIntent = PendingIntent.getBroadcast(
                context,
                1,
                intent,
                ClockWidgetProvider.getPendingIntentFlags()
            )
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                alarmIntent!!
            )
        }

        /**
         * The result takes the button image's size; the base bitmap is drawn with the button tint,
         * and the glyph on top with the glyph tint. SRC_IN keeps each source's alpha and replaces
         * its colour with the paint's colour. A locked state shows the unlock glyph.
         */
        private fun drawBackground(
            context: Context,
            bitmap: Bitmap,
            views: RemoteViews,
            glyphPaint: Paint,
            buttonPaint: Paint
        ) {
            val locked = OnLock_Service.isLocked()
            val resId = if (locked) R.drawable.unlockbt_ else R.drawable.lockbt_
            val butBitmap = BitmapFactory
                .decodeResource(context.resources, resId)
            val resultBitmap = Bitmap.createBitmap(
                butBitmap.width,
                butBitmap.height, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, buttonPaint)
            canvas.drawBitmap(butBitmap, 0f, 0f, glyphPaint)
            views.setImageViewBitmap(R.id.widgetlayoutbg, resultBitmap)
        }

        private fun toIntArray(list: MutableList<Int>): IntArray {
            val result = IntArray(list.size)
            for (i in list.indices) {
                result[i] = list[i]
            }
            return result
        }

        /**
         * The request code is the view id, which is equal across widgets; the widget id in the
         * action keeps the PendingIntents of different widgets distinct, because intent matching
         * compares actions.
         */
        private fun createButtonIntent(
            context: Context,
            viewId: Int,
            widgetId: Int,
            appWidgetIds: IntArray,
            isButton: Boolean
        ): PendingIntent {
            val intent = Intent(context, ClockWidgetProvider5::class.java)
            intent.action = "okopenthedoor$widgetId"
            intent.putExtra("viewId", viewId)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            intent.putExtra("bButton", isButton)
            return PendingIntent.getBroadcast(
                context,
                viewId,
                intent,
                ClockWidgetProvider.getPendingIntentFlags()
            )
        }

        /**
         * Clears any earlier background and image on the copy before compositing the tinted lock
         * button and sending it to the widget.
         */
        private fun renderWidget(
            context: Context,
            widgetManager: AppWidgetManager,
            views: RemoteViews,
            widgetId: Int
        ) {
            views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
            views.setInt(
                R.id.widgetlayoutbg,
                "setBackgroundResource",
                android.R.color.transparent
            )
            views.setImageViewBitmap(R.id.widgetlayoutbg, null)
            val baseBitmap = BitmapFactory
                .decodeResource(context.resources, R.drawable.statusbtcolor)
            val glyphPaint = Paint()
            val shadowPaint = Paint()
            val buttonPaint = Paint()
            val app = alrovo.instance
            // Colour indices 64–67 give the glyph colour and 68–71 the button colour, each read in
            // alpha, red, green, blue order.
            val glyphColor = Color.argb(
                app.getSettings().getColors()[64],
                app.getSettings().getColors()[65],
                app.getSettings().getColors()[66],
                app.getSettings().getColors()[67]
            )
            val buttonColor = Color.argb(
                app.getSettings().getColors()[68],
                app.getSettings().getColors()[69],
                app.getSettings().getColors()[70],
                app.getSettings().getColors()[71]
            )
            val shadowColor = Color.argb(
                app.getSettings().getColors()[64] / 2,
                app.getSettings().getColors()[65],
                app.getSettings().getColors()[66],
                app.getSettings().getColors()[67]
            )
            val glyphFilter = PorterDuffColorFilter(glyphColor, PorterDuff.Mode.SRC_IN)
            val shadowFilter = PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_IN)
            val buttonFilter = PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_IN)
            glyphPaint.colorFilter = glyphFilter
            shadowPaint.colorFilter = shadowFilter
            buttonPaint.colorFilter = buttonFilter
            // When all of the following hold, the ready-made drawables are shown as they are
            // instead of being composited: icon mode is -2, the glyph is exactly opaque black
            // (255, 0, 0, 0) and the button is opaque white.
            if (app.getSettings().getIconMode() == -2 && glyphColor == Color.BLACK && buttonColor == Color.WHITE) {
                val resId = if (OnLock_Service.isLocked()) R.drawable.unlockbt else R.drawable.lockbt
                views.setImageViewBitmap(
                    R.id.widgetlayoutbg,
                    BitmapFactory.decodeResource(context.resources, resId)
                )
            } else {
                drawBackground(
                    context,
                    baseBitmap,
                    views,
                    glyphPaint,
                    buttonPaint
                )
            }
            widgetManager.updateAppWidget(widgetId, views)
        }

        val isDirty: Boolean
            get() = dirty

        /**
         * Setting the flag to true makes the next updateWidgets call discard the tracked ids and
         * rebuild every view.
         */
        fun setDirty(value: Boolean) {
            dirty = value
        }

        private fun pushWidget(context: Context, widgetManager: AppWidgetManager, entry: WidgetEntry) {
            try {
                // An entry with id -2 is pushed with its stored views as they are. Other entries
                // are rendered onto a clone, so the stored RemoteViews don't pile up actions
                // across pushes.
                if (entry.widgetId == -2) {
                    widgetManager.updateAppWidget(entry.widgetId, entry.views)
                } else {
                    renderWidget(context, widgetManager, entry.views!!.clone(), entry.widgetId)
                }
            } catch (_: Exception) {
                // A failed push marks the state dirty, so the next update rebuilds from scratch.
                setDirty(true)
            }
        }

        fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            if (updating) return
            updating = true
            // When dirty, the id list starts empty, so every active id is re-added below and the
            // flag stays set, which forces a full rebuild.
            if (widgetIds == null || isDirty) widgetIds = ArrayList()
            if (bitmaps == null || isDirty) bitmaps = ArrayList()
            if (remoteViews == null) remoteViews = ArrayList()
            val list = ArrayList<Int>()
            for (value in appWidgetIds) list.add(value)
            val activeIds = toIntArray(list)
            // Any id removed or added also marks the state dirty, so changes to the widget set
            // always trigger a rebuild.
            if (removeStaleIds(activeIds)) setDirty(true)
            for (id in activeIds) if (addWidgetId(id)) setDirty(true)
            if (isDirty) {
                try {
                    clearBitmaps()
                    val app = alrovo.instance
                    // Settings are read below, so the application object is initialised first if
                    // it was not already.
                    if (!app.isInitialized()) app.initialize(context)
                    remoteViews!!.clear()
                    for (appWidgetId in activeIds) {
                        val views = RemoteViews(
                            "com.alrovo",
                            R.layout.hellowidget_layout1
                        )
                        views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundResource",
                            android.R.color.transparent
                        )
                        views.setImageViewBitmap(R.id.widgetlayoutbg, null)
                        // An empty background path shows the launcher icon. Otherwise the stored
                        // okbg1.png is used; if that file is missing, the image stays cleared.
                        if (app.getSettings().getBackgroundPath() == "") {
                            views.setImageViewBitmap(
                                R.id.widgetlayoutbg,
                                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                            )
                        } else {
                            val bgimgFile = File(context.filesDir.toString(), "okbg1.png")
                            if (bgimgFile.exists()) {
                                views.setImageViewBitmap(
                                    R.id.widgetlayoutbg,
                                    BitmapFactory.decodeFile(bgimgFile.absolutePath)
                                )
                            }
                        }
                        // Indices 0–3 set the outer layout's colour as alpha, red, green, blue.
                        views.setInt(
                            R.id.widgetlayout,
                            "setBackgroundColor",
                            Color.argb(
                                app.getSettings().getColors()[0],
                                app.getSettings().getColors()[1],
                                app.getSettings().getColors()[2],
                                app.getSettings().getColors()[3]
                            )
                        )
                        // The states1 drawable is used only when the background is not fully
                        // transparent and the red+green+blue sum is at most 480. For example,
                        // 200+200+200 = 600 selects imgbtn_states, while 40+40+40 = 120 with alpha
                        // 255 selects imgbtn_states1.
                        if (!((app.getSettings().getColors()[1] + app.getSettings().getColors()[2] + app.getSettings().getColors()[3] > 3 * 160.0) || (app.getSettings().getColors()[0] == 0))) {
                            views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
                        } else {
                            views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                        }
                        // The whole layout toggles the lock (false) and the button opens the
                        // activity (true); both intents carry all active ids.
                        views.setOnClickPendingIntent(
                            R.id.widgetlayout,
                            createButtonIntent(context, R.id.widgetlayout, appWidgetId, activeIds, false)
                        )
                        views.setOnClickPendingIntent(
                            R.id.mybutton,
                            createButtonIntent(context, R.id.mybutton, appWidgetId, activeIds, true)
                        )
                        val entry = WidgetEntry()
                        entry.views = views
                        entry.widgetId = appWidgetId
                        remoteViews!!.add(entry)
                    }
                } catch (_: Exception) {
                    setDirty(true)
                    updating = false
                    return
                }
            }
            // Cleared before the pushes, so a push that fails leaves the views marked for a rebuild.
            setDirty(false)
            for (entry in remoteViews!!) pushWidget(context, appWidgetManager, entry)
            updating = false
        }
    }
}
