/*
 * Renders a home-screen widget whose views are built once, cached in the shared companion updater,
 * and redrawn with tinted bitmaps on each update. onUpdate passes the ids to updateWidgets.
 * updateWidgets compares them with the tracked widgetIds and rebuilds one WidgetEntry per id when
 * the set changed or needsRebuild is set. It then pushes each entry through updateEntry and
 * updateWidget. An ACTION_APPWIDGET_UPDATE also re-arms a daily alarm that sends the same action
 * back just after midnight, and ACTION_APPWIDGET_DISABLED cancels that alarm.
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
import com.alrovo.alrovo.Companion.instance as appController
import java.io.File
import java.util.Calendar

class ClockWidgetProvider1 : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent==null) return
        try{
            // The base class dispatches the standard widget actions, so an update broadcast
            // reaches onUpdate and updateWidgets before the alarm below is rescheduled.
            super.onReceive(context, intent)
        }catch(ex:java.lang.Exception){
        }

        val action=intent!!.action

        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // Each update arms the daily alarm again, including the update the midnight alarm
            // itself sends. AlarmManager cancels an earlier alarm for an equal PendingIntent, so
            // only one stays armed.
            scheduleMidnightUpdate(context)

        } else if (action==AppWidgetManager.ACTION_APPWIDGET_DISABLED) { //widget removed
            cancelAlarm(context)

        } else if (action!!.contains("okopenthedoor")) {
            // bButton is true only for the mybutton click, which opens the alrovo activity. A
            // click on widgetlayout carries false and shows the lock instead.
            if (intent.extras!!.getBoolean("bButton")) {//open ok
                val launchIntent = Intent()
                launchIntent.setClass(context,alrovo::class.java)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(launchIntent)
            } else
                OnLock_Service.Companion.showLock(context,ignoreLongPress = false)
        }
    }

    //------------------------------------------------------------------
    class BitmapHolder{
        var bitmap:Bitmap?=null
    }

    /**
     * Pairs the RemoteViews built for one widget with that widget's id. updateEntry draws on a
     * clone of views, so this copy keeps only the actions recorded at build time.
     */
    class WidgetEntry{
        var views:RemoteViews?=null
        var widgetId:Int=0
    }

    /**
     * State shared by every widget instance. updating blocks re-entry, and needsRebuild forces the
     * RemoteViews to be rebuilt on the next update.
     */
    companion object updater{ //static
        private var updating:Boolean=false
        var needsRebuild=true
        private var remoteViewsList:ArrayList<WidgetEntry>?=null
        private var widgetIds:ArrayList<Int>?=null
        private var bitmaps:ArrayList<BitmapHolder>?=null
        private var midnightIntent: PendingIntent? = null


        /**
         * Builds an update broadcast that carries all current ids of this provider, then arms it
         * to repeat daily from the next 00:00:01.
         */
        private fun scheduleMidnightUpdate(context: Context) {
            val updateIntent = Intent(context, ClockWidgetProvider1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                val widgetManager = AppWidgetManager.getInstance(context)
                putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetManager.getAppWidgetIds(
                        ComponentName(
                            context,
                            ClockWidgetProvider1::class.java
                        )
                    )
                )
            }

            val calendar = Calendar.getInstance().apply {
                //midnight for the next day
                val y=this[Calendar.YEAR]
                val m=this[Calendar.MONTH]
                var d=this[Calendar.DATE]

                // These add up to the seconds elapsed since midnight. At 14:30:00 the sum is 52
                // 200, which moves the date to tomorrow. Only at exactly 00:00:00 (a sum of 0)
                // does today's 00:00:01 still lie ahead.
                val h=this[Calendar.HOUR_OF_DAY]*60*60
                val min=this[Calendar.MINUTE]*60
                val sec=this[Calendar.SECOND]
                val tim=h+min+sec
                if (tim>=1) //after 00:00:01
                    // Calendar is lenient by default, so a day one past the end of the month rolls
                    // over to day 1 of the next month.
                    d++

                set(y,m,d,0, 0, 1/*1s*/)
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 1 together with the update action identifies this alarm, and
            // cancelAlarm looks it up with the same pair.
            midnightIntent = PendingIntent.getBroadcast(
                context,
                1,
                updateIntent,
                ClockWidgetProvider.updater.getPendingIntentFlags()
            )

            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                midnightIntent!!
            )
        }

        private fun cancelAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // After a process restart the field is null: the alarm's PendingIntent is found again.
            if (midnightIntent==null)
                // With FLAG_NO_CREATE the call returns null when no matching PendingIntent exists.
                // Extras take no part in the match, so the lookup intent needs none of the ids.
                midnightIntent = PendingIntent.getBroadcast(context, 1, Intent(context, ClockWidgetProvider1::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), ClockWidgetProvider.updater.getPendingIntentFlags() or PendingIntent.FLAG_NO_CREATE)
            if (midnightIntent!=null) {
                // Cancelling the PendingIntent as well as the alarm keeps a later FLAG_NO_CREATE
                // lookup from finding it.
                midnightIntent!!.cancel()
                alarmManager.cancel(midnightIntent!!)
            }
        }


        /**
         * Rebuilds the RemoteViews only when the id set changed or needsRebuild is set; otherwise
         * it redraws the cached entries.
         */
        fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            // A call that arrives while another is still running returns at once without drawing
            // anything.
            if (updating)
                return

            updating=true

            // While needsRebuild is true the tracked ids start empty, so every incoming id counts
            // as new.
            if (widgetIds==null || needsRebuild) //initialize
                widgetIds=ArrayList<Int>()
            if (bitmaps==null || needsRebuild)
                bitmaps=ArrayList<BitmapHolder>()
            if (remoteViewsList==null)
                remoteViewsList=ArrayList<WidgetEntry>()

            // Copies the incoming ids so that the same list feeds the stale-id check, the new-id
            // check and the rebuild.
            val ids=ArrayList<Int>()
            for(i in appWidgetIds)
                ids.add(i)

            // Ids that are tracked but no longer reported, such as those of a removed widget,
            // force a rebuild.
            if (removeStaleIds(toIntArray(ids)))
                needsRebuild=true

            for(i in toIntArray(ids))
                // Any id not yet tracked is added and forces a rebuild. With 5 and 7 tracked and
                // 5, 7, 9 incoming, only 9 is added.
                if (addWidgetId(i))
                    needsRebuild=true

            if (needsRebuild) {
                // clearBitmaps drops the reference in each holder before it empties the bitmaps
                // list.
                try { clearBitmaps()

                    if (!appController.isInitialized())
                        appController.initialize(context)

                    // Entries are rebuilt from scratch, one per incoming id, in the order the ids
                    // arrived.
                    remoteViewsList!!.clear()

                    for (i in toIntArray(ids)) {
                        val views =
                            RemoteViews("com.alrovo", R.layout.hellowidget_layout1)

                        //--------------------------------------------------------------

                        views.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundColor",
                            Color.argb(0, 0, 0, 0)
                        )
                        // These actions clear any earlier background colour, resource and bitmap
                        // on widgetlayoutbg. RemoteViews applies its recorded actions in order, so
                        // the image set next wins.
                        views.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundResource",
                            android.R.color.transparent
                        )
                        views.setImageViewBitmap(R.id.widgetlayoutbg, null)

                        // An empty backgroundPath selects the launcher icon. Otherwise okbg1.png
                        // from the app's files directory is used, and if that file is missing the
                        // background stays cleared.
                        if (appController.settings.backgroundPath == "") {
                            val image = BitmapFactory.decodeResource(
                                context.resources,
                                R.mipmap.ic_launcher
                            )
                            views.setImageViewBitmap(R.id.widgetlayoutbg, image)
                        } else {
                            val file = File(context.filesDir.toString(), "okbg1.png")
                            if (file.exists()) {
                                val image = BitmapFactory.decodeFile(file.absolutePath)
                                views.setImageViewBitmap(R.id.widgetlayoutbg, image)
                            }
                        }
                        //--------------------------------------------------------------

                        val colors = appController.settings.colors
                        // Indexes 0 to 3 of colors are passed to Color.argb as alpha, red, green
                        // and blue.
                        views.setInt(
                            R.id.widgetlayout,
                            "setBackgroundColor",
                            Color.argb(colors[0], colors[1], colors[2], colors[3])
                        )

                        // The button drawable follows the panel brightness. With colors 255, 200,
                        // 200, 200 the sum 600 exceeds 480, so imgbtn_states is chosen. With 255,
                        // 100, 100, 100 the sum is 300, so imgbtn_states1 is chosen. A fully
                        // transparent panel (alpha 0) also counts as bright.
                        if (colors[1] + colors[2] + colors[3] > 3.0 * 160.0 || colors[0] == 0) // bright panel
                            views.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states
                            )
                        else // dark panel
                            views.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states1
                            )

                        //--------------------------------------------------------------

                        views.setOnClickPendingIntent(
                            R.id.widgetlayout,
                            createButtonIntent(context, R.id.widgetlayout, i, toIntArray(ids), false)
                        )
                        // The two click intents for one widget differ in request code (the view
                        // id) and in the bButton extra, and onReceive reads bButton to tell the
                        // two targets apart.
                        views.setOnClickPendingIntent(
                            R.id.mybutton,
                            createButtonIntent(context, R.id.mybutton, i, toIntArray(ids), true)
                        )

                        val entry=WidgetEntry()
                        entry.views=views
                        entry.widgetId=i

                        remoteViewsList!!.add(entry)
                    }

                }catch(ex:java.lang.Exception){
                    // Keeps needsRebuild set so the next call retries the rebuild, and clears
                    // updating so later calls are not blocked.
                    needsRebuild=true
                    updating=false
                    return
                }
            }

            // Cleared before the pushes, so a push that fails leaves the views marked for a rebuild.
            needsRebuild=false
            for(i in 0..remoteViewsList!!.size-1){
                val entry=remoteViewsList!![i]
                // updateEntry catches its own failures, so one widget that fails to update does
                // not stop the others.
                updateEntry(context, appWidgetManager, entry)
            }

            updating=false
        }

        private fun updateEntry(context: Context, widgetManager: AppWidgetManager, entry:WidgetEntry
        ){
            try {
                // An entry with id -2 is pushed as it was built, without the clone and bitmap
                // drawing that other ids get.
                if (entry.widgetId==-2) {
                    widgetManager.updateAppWidget(entry.widgetId, entry.views)
                }else{
                    // Drawing on a clone leaves the cached views unchanged, so each update starts
                    // from the build-time actions instead of adding new bitmaps on top of earlier
                    // ones.
                    updateWidget(context,widgetManager, entry.views!!.clone(), entry.widgetId)
                }

            }catch(ex:java.lang.Exception){
                // Setting this makes the next updateWidgets call rebuild every entry.
                needsRebuild=true
            }
        }

        private fun updateWidget(
            context: Context,
            widgetManager: AppWidgetManager,
            views: RemoteViews,
            widgetId: Int,
        ) {
            // On the clone, clearing widgetlayoutbg again overrides the background image recorded
            // at build time.
            views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
            views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
            views.setImageViewBitmap(R.id.widgetlayoutbg, null)

            val image = BitmapFactory.decodeResource(context.resources, R.drawable.statusbtcolor)

            val paint = Paint()
            val paint1 = Paint()
            val paint2 = Paint()

            //get color
            val settings=appController.settings

            // Indexes 64 to 67 and 68 to 71 of settings.colors hold the two tints, each in alpha,
            // red, green, blue order.
            val cBatteryColor = Color.argb(settings.colors[64], settings.colors[65], settings.colors[66], settings.colors[67])
            val cBatteryColor2 = Color.argb(settings.colors[68], settings.colors[69], settings.colors[70], settings.colors[71])
            val cBatteryColor3 = Color.argb(settings.colors[64] / 2, settings.colors[65], settings.colors[66], settings.colors[67]) //shade effect

            // SRC_IN keeps the alpha of each drawn pixel and replaces its colour with the filter
            // colour, so a bitmap drawn with this paint becomes a solid silhouette in that tint.
            val colorFilter = PorterDuffColorFilter(cBatteryColor, PorterDuff.Mode.SRC_IN)
            val colorFilter1 = PorterDuffColorFilter(cBatteryColor3, PorterDuff.Mode.SRC_IN)
            val colorFilter2 = PorterDuffColorFilter(cBatteryColor2, PorterDuff.Mode.SRC_IN)
            paint.colorFilter = colorFilter //status bar
            paint1.colorFilter = colorFilter1 //shadow
            paint2.colorFilter = colorFilter2 //icons

            // Only iconMode -2 together with a black status tint and a white icon tint shows the
            // plain statusminus image. Any other combination loads or draws a custom image.
            if (settings.iconMode != -2 || cBatteryColor != Color.BLACK || cBatteryColor2 != Color.WHITE) {
                val iconMode = settings.iconMode

                val file = File(context.filesDir.toString(), "okmouse.png")
                // Mode -1 shows okmouse.png only when the file exists, otherwise it draws.
                if (iconMode == -1 && file.exists()) {
                    val image = BitmapFactory.decodeFile(file.absolutePath)
                    views.setImageViewBitmap(R.id.widgetlayoutbg, image)
                } else
                    drawBackground(context, image, views, paint, paint2)
            } else {
                val image1 = BitmapFactory.decodeResource(context.resources, R.drawable.statusminus)
                views.setImageViewBitmap(R.id.widgetlayoutbg, image1)
            }

            widgetManager.updateAppWidget(widgetId, views)
        }

        /**
         * The result is sized to statusminus_. statusbtcolor is drawn first in the icon tint, and
         * statusminus_ is drawn over it in the status tint.
         */
        private fun drawBackground(context: Context, image:Bitmap,views: RemoteViews, paint:Paint, paint2:Paint){
            val image1 = BitmapFactory.decodeResource(context.resources, R.drawable.statusminus_)
            val image2 = Bitmap.createBitmap(
                image1.width, image1.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(image2)
            canvas.drawBitmap(image, 0f, 0f, paint2)
            canvas.drawBitmap(image1, 0f, 0f, paint)
            views.setImageViewBitmap(R.id.widgetlayoutbg, image2) //battery
        }

        private fun clearBitmaps(){
            for(i in 0..bitmaps!!.size-1)
                bitmaps!!.get(i).bitmap=null
            bitmaps!!.clear()
        }

        private fun removeStaleIds(widgetIds1:IntArray):Boolean{
            var removed=false
            // Stale ids are collected first and removed afterwards, so widgetIds is not changed
            // while the loop walks it.
            val removeIds=ArrayList<Int>()

            for(i in 0..widgetIds!!.size-1){ //for each id
                var found=false
                for(j in widgetIds1){ //in current list
                    if (widgetIds!![i]==j) {
                        found = true
                        break
                    }
                }

                if (!found)
                    removeIds.add(widgetIds!![i]) //dark list
            }

            for(o in removeIds){
                if (removeWidgetId(o))
                    removed=true
            }

            return removed
        }

        private fun removeWidgetId(id:Int):Boolean{
            for(i in 0 .. widgetIds!!.size-1)
                if (widgetIds!![i]==id) {
                    // With an Int argument, remove on ArrayList<Int> removes by value, that is,
                    // the first element equal to id, not the element at an index.
                    widgetIds!!.remove(widgetIds!![i])
                    return true
                }
            return false
        }

        private fun toIntArray(array: ArrayList<Int>): IntArray {
            var intArray = IntArray(array.size)
            for (i in 0..intArray.size-1)
                intArray[i] = array[i]
            return intArray
        }

        private fun addWidgetId(id:Int):Boolean{
            // The containment check keeps widgetIds free of duplicates, so an id repeated in the
            // input counts as new only once.
            if (containsWidgetId(id)) return false

            widgetIds!!.add(id)
            return true
        }

        private fun containsWidgetId(id:Int):Boolean{
            for( i in 0 ..widgetIds!!.size-1)
                if (widgetIds!![i]==id)
                    return true

            return false
        }

        private fun createButtonIntent(context: Context, viewId:Int, widgetId:Int,
                               widgetIds:IntArray, bButton:Boolean): PendingIntent {
            val onClickIntent = Intent(
                context,
                ClockWidgetProvider1::class.java
            )
            // Putting the widget id in the action makes each widget's intent distinct, because
            // PendingIntent matching compares actions but not extras. The request code viewId then
            // separates the two views of one widget.
            onClickIntent.action = "okopenthedoor$widgetId"
            onClickIntent.putExtra("viewId", viewId) //pass param
            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  widgetIds)
            onClickIntent.putExtra("bButton", bButton)

            return PendingIntent.getBroadcast(
                context,
                viewId,
                onClickIntent,
                ClockWidgetProvider.updater.getPendingIntentFlags()
            )
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }


    override fun onUpdate(context: Context,
                          appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) { super.onUpdate(context, appWidgetManager, appWidgetIds)

        // The full id list goes to the shared updater, which returns without drawing if an update
        // is already running.
        updater.updateWidgets(context,appWidgetManager,appWidgetIds)

    }
}
