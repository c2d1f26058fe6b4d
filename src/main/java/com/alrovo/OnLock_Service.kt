/*
 * Keeps a foreground service running that forces the screen rotation through a zero-size overlay
 * window, draws an analog clock into a floating overlay, the lock clock's view and the
 * notification, and reacts to the sensors, to screen, battery and headset broadcasts and to the
 * foreground app. onStartCommand builds the receiver, sensor listeners, main-thread handler and
 * overlay on the first start, and onDestroy takes them down again. Other components mostly raise
 * request counters or arm timestamps in the companion. LockStateTicker, posted every 200 ms on the
 * main looper, compares each counter with its applied copy, acts on it and reposts itself in a
 * finally block. Rotation requests end in onRotationChanged, and a lock change reaches it through
 * holdRotation inside refreshAllViews.
 */
package com.alrovo

import alrovo.AppSettings
import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Foreground service that keeps the rotation control, the clock overlay and the status-bar views
 * going. Almost all state lives in the companion, so receivers, widgets and activities reach it
 * without a binding.
 */
class OnLock_Service : Service() {

    /**
     * Binding is refused, so callers reach the service through the companion's static members
     * instead.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * An "isend" request stops the service. Any other start request goes to the foreground with the
     * status-bar notification, and the bPermission extras raise their request counters for the
     * ticker.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel is created on each start, before either startForeground call below, because
        // a foreground notification needs an existing channel from API 26 on. Creating a channel
        // whose id already exists does not make a second one.
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL_ID,
            getString(R.string.lock_service_channel), NotificationManager.IMPORTANCE_LOW))
        // Even the stop request enters the foreground first, because a service started with
        // startForegroundService has to call startForeground before it stops or the system reports
        // an error. The notification is then removed, and stopSelf leads to onDestroy.
        if (intent?.getBooleanExtra("isend", false) == true) {
            startForeground(NOTIFICATION_ID, buildNotification(this))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent comes when the system recreates the sticky service after killing it, and
        // then no counter moves.
        if (intent != null) {
            // Each extra only raises a request counter, and the ticker acts on it later. For
            // example, when dialogCount goes from 0 to 1 while overlayState is 0, the next tick
            // starts the alrovo activity once overlays are allowed and copies 1 into overlayState.
            // Two starts before that tick raise the count to 2 but still lead to one activity
            // start.
            if (intent.getBooleanExtra("bPermission", false)) dialogCount++
            if (intent.getBooleanExtra("bPermission1", false)) checkCount++
            if (intent.getBooleanExtra("bPermission2", false)) pendingCount++
            if (intent.getBooleanExtra("bPermission2OnlyHome", false)) homeCount++
            if (intent.getBooleanExtra("bPermission2OnlyHomeClock", false)) homeClockCount++
        }
        // onStartCommand runs for every start request and running stays set until onDestroy, so
        // the receiver, sensors, handler and ticker are set up once per service life.
        if (running == null) {
            running = this
            // appContext has to be set before applyOverlayLayout, startService and the ticker run,
            // because they return early or do nothing while it is null.
            appContext = applicationContext
            alrovo.instance.initialize(this)
            // The screen-on and screen-off broadcasts reach only receivers registered at run time
            // like this one, not receivers declared in the manifest.
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_BATTERY_CHANGED)
            filter.addAction(Intent.ACTION_HEADSET_PLUG)
            val systemReceiver = OnLock_BroadcastReceiver()
            // The RECEIVER_NOT_EXPORTED flag exists from API 33, so older levels use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(systemReceiver, filter, RECEIVER_NOT_EXPORTED)
            else registerReceiver(systemReceiver, filter)
            // The receiver is kept so onDestroy can unregister this same object.
            receiver = systemReceiver
            // With a null manager, registerSensors returns without listening, and onDestroy skips
            // its unregister call.
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            registerSensors()
            // The main looper runs the ticker and every onScreenChanged post, so both touch the
            // overlay views on the UI thread.
            handler = Handler(Looper.getMainLooper())
            applyOverlayLayout()
            // The status-bar views are marked stale before startService(-2) so that it rebuilds
            // them, which gives the notification built just below its content.
            ClockWidgetProvider.setNeedsRebuild(true)
            startService(this, -2)
            // The first tick comes 200 ms later, and from then on the ticker reposts itself.
            handler!!.postDelayed(ticker, 200L)
        }
        // Every start request, repeats included, shows the notification again in the foreground.
        // START_STICKY asks the system to recreate the service after it is killed.
        startForeground(NOTIFICATION_ID, buildNotification(this))
        return START_STICKY
    }

    override fun onDestroy() {
        // Removing the queued tick and clearing handler ends the 200 ms loop, because the ticker
        // reposts only while handler is set. Later onScreenChanged requests are dropped for the
        // same reason.
        handler?.removeCallbacks(ticker)
        handler = null
        sensorManager?.unregisterListener(sensorListener)
        // This unregisters the receiver that onStartCommand registered. receiver is null when that
        // first-start setup never ran.
        receiver?.let { unregisterReceiver(it) }
        receiver = null
        // The rotation that the app forces or the lock holds stays: the widgets control it
        // without the service.
        removeOverlays(this, true, false)
        // With running null, isServiceRunning returns false and updateNotification stops posting.
        // With appContext null, refreshAllViews, applyOverlayLayout and the ticker return at once.
        running = null
        appContext = null
        super.onDestroy()
    }

    /**
     * The lock clock's shared view state. lockLayout is the clock view that attach puts into the
     * lock clock's root layout and release takes out again.
     */
    object metrics {
        /**
         * disableIfUnlocked sets this to false once the keyguard is gone.
         */
        var keyguardLocked = false
        var blocked = false
        var activity: Activity? = null
        /**
         * resetLock sets this back to 0 before the clock is redrawn.
         */
        var lockTime = 0L
        var lockLayout: View? = null
        var width = 0
        var height = 0
        var widthRatio = 1f
        var heightRatio = 1f

        /** Forgets the activity when it is the one going away. */
        fun clearActivity(activity: Activity) {
            // The identity check protects a newer activity that has already attached: when an
            // older one finishes later, the stored reference stays.
            if (this.activity === activity) this.activity = null
        }

        /**
         * Puts the clock view into the lock clock's root layout, built on first use. With
         * refresh, the clock is redrawn at once.
         */
        fun attach(activity: Activity, refresh: Boolean) {
            // When getLayout gives null, the call returns before anything is built or recorded, so
            // activity keeps its previous value.
            val root = CAlwaysclockFullscreen.getLayout() ?: return
            // The ImageView is made once, with the context of the first activity that attaches,
            // and later attaches move that same view.
            if (lockLayout == null) {
                val clock = ImageView(activity)
                clock.scaleType = ImageView.ScaleType.FIT_CENTER
                lockLayout = clock
            }
            val clock = lockLayout!!
            // A view may have only one parent, and adding it to the new root while it still sits
            // in the old one throws IllegalStateException. When the view already sits in root,
            // nothing moves.
            if (clock.parent !== root) {
                (clock.parent as ViewGroup?)?.removeView(clock)
                root.addView(clock, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            this.activity = activity
            // Without refresh, the clock is still drawn once when the view holds no image yet, as
            // on its first attach.
            if (refresh || (clock as ImageView).drawable == null) refreshLockImage()
        }

        /** Takes the clock view out of the activity's layout again. */
        fun release(activity: Activity) {
            // Nothing happens when the view was never built. A built view is kept for the next
            // attach.
            val clock = lockLayout ?: return
            (clock.parent as ViewGroup?)?.removeView(clock)
            clearActivity(activity)
        }
    }

    /** A small overlay image that turns to show the rotation lock. */
    class RotationButton(context: Context) : ImageView(context) {
        /** Turns to degrees, at once when duration is negative, else animated over it (ms). */
        fun applyRotation(degrees: Int, duration: Int) {
            // Setting rotation directly takes effect at once. A zero or positive duration instead
            // runs a ViewPropertyAnimator to the same angle; for example, applyRotation(45, 300)
            // turns the view to 45 degrees over 300 ms.
            if (duration < 0) rotation = degrees.toFloat()
            else animate().rotation(degrees.toFloat()).setDuration(duration.toLong()).start()
        }
    }

    companion object {
        /**
         * Using the same id in startForeground and notify makes each new notification replace the
         * foreground one.
         */
        private const val NOTIFICATION_ID = 583
        private const val CHANNEL_ID = "lock_service"

        /**
         * The first onStartCommand sets this and onDestroy clears it. It answers isServiceRunning
         * and supplies the context that updateNotification passes to buildNotification.
         */
        @SuppressLint("StaticFieldLeak")
        private var running: OnLock_Service? = null
        private var receiver: OnLock_BroadcastReceiver? = null
        /**
         * The same ticker instance is posted and removed everywhere, so removeCallbacks(ticker)
         * finds every queued post of it.
         */
        private val ticker = LockStateTicker()
        /**
         * This is the zero-size window whose layout params carry the forced orientation. onDestroy
         * leaves it in place; only removeOverlays with rotation true takes it away.
         */
        private var rotationWindow: View? = null
        /**
         * This is true only while updateRotation runs, so the rotation-vector listener does not
         * start another update from inside one.
         */
        private var rotationUpdating = false
        private var touchHandled = false
        /** Whether the rotation on screen is held for the lock; holdRotation keeps it in step. */
        private var lockHeld = false
        /**
         * One bitmap is reused for every drawing of the hands, and the overlay and the lock
         * clock's view are both given this same object. loadHandBitmaps drops it so that the next
         * drawing makes a new one.
         */
        private var clockBitmap: Bitmap? = null

        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null
        var handler: Handler? = null
        var sensorManager: SensorManager? = null
        val sensorListener: SensorEventListener = SensorListener()
        /**
         * renderClock and the ticker share this calendar. Each sets it to the current time right
         * before reading its fields.
         */
        val calendar: Calendar = Calendar.getInstance()

        /** Rotation the sensor reports (0..3), -1 before the first reading. */
        var currentRotation = -1
        /** Rotation the app forces (0..3), -1 when it forces none. */
        var forcedRotation = -1
        /** Rotation given back when the headset is unplugged / charging stops. */
        var rotationBeforeHeadset = -1
        var rotationBeforeCharging = -1
        /** Plugging the headset in keeps the rotation to give back later. */
        var isHeadsetPlugged = false
            set(value) {
                // Only plugging in saves the rotation; setting false keeps the saved value. For
                // example, a forcedRotation of 1 at plug-in leaves rotationBeforeHeadset at 1
                // until the next plug-in.
                if (value) rotationBeforeHeadset = forcedRotation
                field = value
            }
        /** Charging keeps the rotation to give back later. */
        var isCharging = false
            set(value) {
                // As with the headset, only the switch to true overwrites rotationBeforeCharging,
                // with whatever forcedRotation holds at that moment.
                if (value) rotationBeforeCharging = forcedRotation
                field = value
            }
        /** Battery level and temperature from the last battery broadcast. */
        var batteryLevel = 0L
        var batteryTemperature = 0L

        // Request counters, raised by start requests and receivers, and the counters the ticker
        // copies them into once applied.
        var dialogCount = 0
        var checkCount = 0
        var pendingCount = 0
        var homeCount = 0
        var homeClockCount = 0
        var notificationCount = 0
        var overlayState = 0
        var permissionState = 0
        var policyState = 0
        var homeState = 0
        var homeClockState = 0
        var notificationState = 0
        var statusCount = 0
        var statusState = 0
        var hideCount = 0
        var hideState = 0
        var dayCount = 0
        var dayState = 0
        var widgetClickCount = 0
        var toggleState = 0
        var relayoutCount = 0
        var relayoutState = 0
        /**
         * This is the action a widget click runs when widgetClickCount moves. 0 frees the
         * rotation, 1 forces portrait, 2 opens the alrovo activity for clickedWidgetId, 3 swaps
         * portrait and landscape, 4 switches auto-rotation, 5 switches the lock, 6 turns one step
         * clockwise, and any other value forces portrait.
         */
        var clickAction = 0
        var clickedWidgetId = 0

        // One-shot timestamps: 0 is disarmed.
        var relayoutTime = 0L
        var imageRefreshTime = 0L
        var lastKnownState = 0L
        var lastShowTime = 0L
        var timeOffset = 0L
        var pendingTime = 0L
        var lastFrame = 0L
        var updateTime = 0L
        var touchTime = 0L
        var longState = 0L
        /**
         * These two are not one-shot. They hold the last time the foreground-app check and the
         * call check ran, which limits those checks to one every 500 ms and 1000 ms.
         */
        var lastForegroundCheck = 0L
        var lastCallCheck = 0L
        /** The time the clock was last read for. */
        var startTime = 0L
        var animMark = 0L
        var refreshMark = 0L
        var timeMark = 0L
        var startMark = 0L

        /**
         * Calendar gives DAY_OF_WEEK 1..7, DATE 1..31, HOUR 0..11 and MINUTE 0..59. The starting
         * values of 0 and -1 therefore make the first tick with the clock on count as a new day,
         * hour and minute.
         */
        var lastWeekday = 0
        var lastHour = -1
        var lastDay = 0
        var lastMinute = -1
        /** The second the clock was last drawn at. */
        var drawnSecond = -1
        /**
         * This is the forced rotation saved when the call check locks the rotation, and it is
         * forced again when the call ends. A saved -1 leaves the rotation free.
         */
        var rotationBeforeCall = -1
        /**
         * This translation in pixels is applied to both the dial and the hands, so the two stay
         * over each other.
         */
        var offsetX = 0
        var offsetY = 0
        /**
         * This is the last foreground package the ticker saw. The list logic runs only when a
         * different package shows up.
         */
        var packageName: String? = null

        /**
         * The primary list flips isEnabled and the secondary list flips isHidden. isHidden keeps
         * the overlay invisible in applyWidgetVisibility.
         */
        var isEnabled = false
        var isHidden = false
        var isCallLocked = false
        var isWaitingForUnlock = false
        var isTouching = false
        /**
         * Each detected shake toggles this. refreshLock opens the lock clock while it is true and
         * finishes the attached activity while it is false.
         */
        var isShaken = false
        var redrawNeeded = false
        var unlockDone = false
        var lockEnabled = false
        var hourChanged = false
        var lockActive = false
        var startedOnBoot = false

        // shake filter
        var accel = 0f
        /**
         * Both values start at Earth's gravity, so the first reading of a device at rest gives a
         * change near 0 rather than a jump of about 9.8.
         */
        var accelCurrent = SensorManager.GRAVITY_EARTH
        var accelLast = SensorManager.GRAVITY_EARTH
        var lastShakeTime = 0L

        /**
         * applyOverlayLayout sets the overlay frame and its three children together, and
         * removeOverlays clears them together. null means no clock overlay exists.
         */
        @SuppressLint("StaticFieldLeak")
        var overlayLayout: View? = null
        @SuppressLint("StaticFieldLeak")
        var imageView: View? = null
        @SuppressLint("StaticFieldLeak")
        var bitmapView: View? = null
        @SuppressLint("StaticFieldLeak")
        var secondaryButton: RotationButton? = null

        fun isServiceRunning(): Boolean = running != null

        /** The rotation lock is the stored setting, so it outlives the process. */
        fun isLocked(): Boolean = alrovo.settings.isRotationLocked

        fun isTouchHandled(): Boolean = touchHandled

        fun isRotationUpdating(): Boolean = rotationUpdating

        /** The system auto-rotation switch. */
        fun isRotationAllowed(): Boolean {
            // Without the service's context, the switch is reported as off.
            val context = appContext ?: return false
            return Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
        }

        /** The clock runs while the feature is on and overlays are allowed. */
        fun isLockEnabled(context: Context): Boolean =
            alrovo.settings.isEnabled && Settings.canDrawOverlays(context)

        /** A call is going on when the audio is in call or communication mode. */
        fun isInCall(context: Context): Boolean {
            val mode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
            return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
        }

        /**
         * Makes the screen take rotation (0 portrait, 1 landscape, 2 and 3 reversed; -1 forces
         * none) through a zero-size overlay window's screenOrientation. With auto-rotation off, a
         * request that does not come from CDummyActivity goes there first to turn it on.
         */
        fun onRotationChanged(context: Context, rotation: Int, fromHelper: Boolean) {
            // The detour happens only when auto-rotation is off, the request forces a rotation and
            // it does not come from a helper, and forcedRotation is left unchanged on that path.
            // For example, switchPortrait(true) with auto-rotation off starts CDummyActivity with
            // nPortrait 0.
            if (!fromHelper && rotation >= 0 && Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                val intent = Intent(context, CDummyActivity::class.java)
                intent.putExtra("nPortrait", rotation)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return
            }
            // The rotation is recorded even without the overlay permission, so holdRotation and
            // restoreClock can reuse it later.
            forcedRotation = rotation
            if (Settings.canDrawOverlays(context)) {
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // The window is 0 by 0, not focusable and not touchable, so it shows nothing and
                // takes no input; only its screenOrientation matters. For example, rotation 3 asks
                // for reverse landscape, while -1 or any other value gives UNSPECIFIED, which
                // leaves the choice to the system.
                val params = overlayParams(0, 0)
                params.screenOrientation = when (rotation) {
                    0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    3 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                // One window is added and afterwards only relaid out, so repeated requests never
                // stack windows.
                if (rotationWindow == null) {
                    rotationWindow = View(context.applicationContext)
                    windowManager.addView(rotationWindow, params)
                } else {
                    windowManager.updateViewLayout(rotationWindow, params)
                }
            }
            // refreshAllViews calls holdRotation, which may call back into onRotationChanged. In
            // that nested call, holdRotation returns at once because lockHeld already matches the
            // setting, so the recursion stops after one level.
            refreshAllViews()
        }

        /** Portrait on forces rotation 0; off gives the rotation free again. */
        fun switchPortrait(context: Context, portrait: Boolean) =
            onRotationChanged(context, if (portrait) 0 else -1, false)

        /**
         * This always forces a fixed rotation: true gives portrait 0 and false gives landscape 1.
         * Unlike switchPortrait, it never frees the rotation.
         */
        fun applyOrientationStatic(context: Context, portrait: Boolean) =
            onRotationChanged(context, if (portrait) 0 else 1, false)

        /** Portrait and landscape swap. */
        fun toggleOrientation(context: Context) =
            onRotationChanged(context, if (forcedRotation == 1 || forcedRotation == 3) 0 else 1, false)

        /** The next rotation clockwise. */
        fun cycleOrientation(context: Context) =
            onRotationChanged(context, (forcedRotation + 1) % 4, false)

        /** Switches the system auto-rotation, where the app may write settings. */
        fun toggleRotation(context: Context, allow: Boolean) {
            // Without write-settings permission the switch stays as it is, but the views are still
            // refreshed.
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (allow) 1 else 0)
            }
            refreshAllViews()
        }

        /** Follow the sensor now (true), or force no rotation (false). */
        fun rotateNow(context: Context, follow: Boolean) {
            touchHandled = follow
            // With follow true but no sensor reading yet, currentRotation is -1, so the call
            // forces no rotation.
            onRotationChanged(context, if (follow) currentRotation else -1, true)
        }

        /** Applies the sensor's rotation (rotation mode 6). */
        fun updateRotation() {
            val context = appContext ?: return
            // The flag is raised around the call and lowered in finally, so it also drops when
            // onRotationChanged throws.
            rotationUpdating = true
            try {
                onRotationChanged(context, currentRotation, true)
            } finally {
                rotationUpdating = false
            }
        }

        /**
         * Turns the rotation vector into the rotation the device is held in: the larger of the
         * gravity's x and y parts decides, once the tilt is clear.
         */
        fun handleSensorValues(values: FloatArray) {
            // The third row of the 3×3 rotation matrix holds the world's vertical axis in device
            // coordinates. matrix[6] and matrix[7] therefore measure how far the device's x and y
            // axes point up.
            val matrix = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(matrix, values)
            val x = matrix[6]
            val y = matrix[7]
            // When both parts are below 0.5, the device lies close to flat and the previous
            // rotation is kept.
            if (abs(x) < 0.5f && abs(y) < 0.5f) return
            // For example, x 0.2 and y -0.9 give |y| ≥ |x| with y negative, so the result is 2. x
            // 0.7 and y 0.6 give 1. On a tie, y wins.
            currentRotation = if (abs(y) >= abs(x)) {
                if (y > 0) 0 else 2
            } else {
                if (x > 0) 1 else 3
            }
        }

        /**
         * The rotation lock: locking keeps the rotation on screen now, unlocking gives it free.
         * With refresh, the widgets and the notification show the new state.
         */
        fun applyLockState(context: Context, lock: Boolean, refresh: Boolean) {
            // The setting is written before holdRotation runs, because holdRotation compares it
            // with lockHeld. With refresh false the rotation is still held or freed; only the
            // views are not redrawn.
            alrovo.settings.setRotationLocked(lock)
            holdRotation(context)
            if (refresh) refreshAllViews(context)
        }

        /** Holds the rotation on screen while the lock is on and gives it free when it goes off. */
        private fun holdRotation(context: Context) {
            // This acts only when the stored lock differs from lockHeld, so repeated calls with no
            // change do nothing. lockHeld is updated before onRotationChanged, which itself calls
            // refreshAllViews and so reaches holdRotation again.
            if (isLocked() == lockHeld) return
            lockHeld = isLocked()
            if (lockHeld) {
                val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                // While locking, a rotation that is already forced is kept. Otherwise the
                // display's current rotation value is passed as is. fromHelper true skips the
                // CDummyActivity detour.
                onRotationChanged(context, if (forcedRotation >= 0) forcedRotation else display.rotation, true)
            } else {
                onRotationChanged(context, -1, true)
            }
        }

        fun registerSensors() {
            // Either sensor may be missing, and then only the other one is registered. Both feed
            // the same listener.
            val manager = sensorManager ?: return
            manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                manager.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
            manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
                manager.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }

        /** The one-shot alarm that restarts the service while the screen is off. */
        fun scheduleRefresh(context: Context) = AlarmReceiver.scheduleSecondAlarm(context)

        /** Makes sure the service runs. */
        fun ensureHelperStarted(context: Context) = ClockWidgetProvider.startLockService(context, false)

        /** On screen on, the lock clock comes back when it is switched on. */
        fun restartLock(context: Context) {
            if (alrovo.settings.isLockEnabled) {
                openLockClock(context, true)
            }
        }

        /** Opens the lock clock; ignoreLongPress opens it as from fullscreen. */
        fun showLock(context: Context, ignoreLongPress: Boolean) {
            // fromfullscreen carries ignoreLongPress to the lock clock. FLAG_ACTIVITY_NEW_TASK
            // lets a service or application context start it.
            val intent = Intent(context, CAlwaysclockFullscreen::class.java)
            intent.putExtra("fromservice", true)
            intent.putExtra("fromfullscreen", ignoreLongPress)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun openLockClock(context: Context, firstScreenOn: Boolean) {
            // With write-settings permission, CAlwaysclockFullscreenDummy is started first and the
            // fullscreen clock right after it. FLAG_ACTIVITY_NEW_TASK is needed because the
            // context here can be a service or the application rather than an activity.
            if (Settings.System.canWrite(context)) {
                context.startActivity(Intent(context, CAlwaysclockFullscreenDummy::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            val intent = Intent(context, CAlwaysclockFullscreen::class.java)
            intent.putExtra("fromservice", true)
            intent.putExtra("m_bFirstScreenOn", firstScreenOn)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Shake: the lock clock opens while isShaken is set and closes when it is cleared. */
        fun refreshLock(context: Context) {
            // The listener has already flipped isShaken before this call, so the first shake opens
            // the clock and the next one finishes the attached activity.
            if (isShaken) openLockClock(context, false)
            else metrics.activity?.finish()
            // A clock-widget tap removes the overlays just before this: the clock, the held lock
            // and the forced rotation come back.
            restoreClock(context, true, true)
            refreshAllViews()
        }

        /** Once the keyguard is gone, the lock clock has nothing left to cover. */
        fun disableIfUnlocked(context: Context) {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // While the keyguard is still up, nothing changes.
            if (!keyguardManager.isKeyguardLocked) {
                metrics.keyguardLocked = false
                metrics.activity?.finish()
            }
        }

        fun resetLock(context: Context) {
            metrics.lockTime = 0L
            refreshLockImage()
        }

        /** Redraws the clock in the lock clock's view. */
        fun refreshLockImage() {
            // Only the hands bitmap is drawn into this view, and nothing happens before attach has
            // built it.
            val clock = metrics.lockLayout as ImageView? ?: return
            clock.setImageBitmap(renderClock(clock.context))
        }

        fun refreshLockScreen(context: Context, force: Boolean) {
            // Without force, the redraw happens only while a lock clock activity is attached.
            if (force || metrics.activity != null) refreshLockImage()
        }

        /** Shows a message as a toast. */
        fun showMessage(context: Context, text: String) {
            ToastWrapper.Companion.makeText(context, text, Toast.LENGTH_SHORT).show()
        }

        /** Rebuilds the status-bar views (widget id -2) or the widgets, and the notification. */
        fun startService(context: Context, widgetId: Int) {
            // No service is started here; the method redraws ClockWidgetProvider's widgets and
            // posts the notification. For widget id -2 the status bar is rebuilt only when it is
            // already marked stale, while any other id marks it stale first.
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
            if (widgetId != -2) ClockWidgetProvider.setNeedsRebuild(true)
            if (ClockWidgetProvider.isNeedsRebuild()) {
                // The status bar works out its refresh flags (seconds shown) only while the views
                // are stale, and the rebuild below clears that mark.
                ClockWidgetProvider.refreshStatusBar(context, manager)
                ClockWidgetProvider.setNeedsRebuild(true)
            }
            ClockWidgetProvider.updateWidgets(context, manager, ids)
            updateNotification(context)
        }

        /** The battery or temperature moved: the status bar shows them anew. */
        fun updateAppList() {
            // Without the service's context this returns at once. Otherwise the stale mark makes
            // startService rebuild the status bar with the new readings.
            val context = appContext ?: return
            ClockWidgetProvider.setNeedsRebuild(true)
            startService(context, -2)
        }

        /**
         * Applies a changed rotation lock, then redraws every placed widget of the four providers
         * and the status bar. It needs a context: the service's, unless the caller gives one.
         */
        fun refreshAllViews(context: Context? = appContext) {
            if (context == null) return
            // The lock is applied before the widgets are drawn, so they show the rotation state it
            // leaves behind.
            holdRotation(context)
            val manager = AppWidgetManager.getInstance(context)
            // The ids are read per provider at call time, so widgets placed since the last call
            // are included.
            fun ids(provider: Class<*>) = manager.getAppWidgetIds(ComponentName(context, provider))
            ClockWidgetProvider1.updateWidgets(context, manager, ids(ClockWidgetProvider1::class.java))
            ClockWidgetProvider5.updateWidgets(context, manager, ids(ClockWidgetProvider5::class.java))
            ClockWidgetProvider6.updateWidgets(context, manager, ids(ClockWidgetProvider6::class.java))
            // ClockWidgetProvider's widgets are redrawn with the status bar.
            ClockWidgetProvider.setNeedsRebuild(true)
            startService(context, -2)
        }

        /** The screen content changed: the clock is redrawn after delay ms, relaid out with relayout. */
        fun onScreenChanged(context: Context, relayout: Boolean, delay: Int = 0) {
            // A null handler, before the first start or after onDestroy, drops the request. Even a
            // delay of 0 runs later on the main loop, not inside this call.
            handler?.postDelayed({
                if (relayout) applyOverlayLayout()
                drawClock(context)
            }, delay.toLong())
        }

        /** Drops a second ticker post, so one tick stays pending. */
        fun clearCallbacks() {
            handler?.removeCallbacks(ticker)
        }

        /** The touch steps start over from a widget click. */
        fun resetStatic() {
            touchTime = 0L
            isTouching = false
        }

        /** Arms the auto-hide timer again. */
        fun restartAutoHide() {
            // Arming pendingTime hides the overlay at once. The ticker's auto-hide check clears it
            // after autoHideSeconds (for example 5 gives about 5000 ms) and shows the overlay
            // again.
            pendingTime = System.currentTimeMillis()
            appContext?.let { applyWidgetVisibility(it, false) }
        }

        private fun overlayParams(width: Int, height: Int): WindowManager.LayoutParams {
            // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission, which callers check
            // with canDrawOverlays first. The not-focusable and not-touchable flags let keys and
            // touches pass to the apps below.
            val params = WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT)
            // With top-start gravity and no x or y set, the window sits in the screen's top-left
            // corner.
            params.gravity = Gravity.TOP or Gravity.START
            return params
        }

        /**
         * Shows the clock overlay (dial, hands and the lock button) where overlays are allowed
         * and the feature is on, and removes it otherwise.
         */
        fun applyOverlayLayout() {
            val context = appContext ?: return
            // When the feature is off or the permission is gone, the clock overlay is removed and
            // the rotation window stays.
            if (!isLockEnabled(context)) {
                removeOverlays(context, true, false)
                return
            }
            // The overlay is built once, and later calls only reapply visibility and redraw. The
            // children stack in order: dial, then hands, then the button at a quarter of the size
            // in the bottom-end corner, which is 60 by 60 px for 240.
            if (overlayLayout == null) {
                val frame = FrameLayout(context)
                val dial = ImageView(context)
                val hands = ImageView(context)
                val button = RotationButton(context)
                button.setImageResource(R.drawable.lockbt)
                frame.addView(dial, FrameLayout.LayoutParams(CLOCK_SIZE, CLOCK_SIZE))
                frame.addView(hands, FrameLayout.LayoutParams(CLOCK_SIZE, CLOCK_SIZE))
                frame.addView(button, FrameLayout.LayoutParams(CLOCK_SIZE / 4, CLOCK_SIZE / 4, Gravity.BOTTOM or Gravity.END))
                imageView = dial
                bitmapView = hands
                secondaryButton = button
                overlayLayout = frame
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .addView(frame, overlayParams(CLOCK_SIZE, CLOCK_SIZE))
                // The dial is drawn once here at build time, and again by redrawDialStatic and on
                // a new day.
                applyDialImage(context)
            }
            applyWidgetVisibility(context, false)
            drawClock(context)
        }

        /**
         * This is the side length, in pixels, of the overlay window and of the dial and hands
         * bitmaps.
         */
        private const val CLOCK_SIZE = 240

        fun removeOverlays(context: Context, clock: Boolean, rotation: Boolean) {
            // The clock and rotation flags act independently. Each reference is cleared right
            // after its window is removed, so a second call does not remove the same window again.
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (clock && overlayLayout != null) {
                windowManager.removeView(overlayLayout)
                overlayLayout = null
                imageView = null
                bitmapView = null
                secondaryButton = null
            }
            if (rotation && rotationWindow != null) {
                windowManager.removeView(rotationWindow)
                rotationWindow = null
            }
        }

        /** Puts back what removeOverlays took away. */
        fun restoreClock(context: Context, clock: Boolean, rotation: Boolean) {
            if (clock) applyOverlayLayout()
            // Only a rotation that was forced is put back, and fromHelper true avoids the detour
            // through CDummyActivity.
            if (rotation && forcedRotation >= 0) onRotationChanged(context, forcedRotation, true)
        }

        /**
         * The clock shows unless a hide is pending (pendingTime armed), the settings hide it, or
         * the foreground app hides it; hide hides it in any case.
         */
        fun applyWidgetVisibility(context: Context, hide: Boolean) {
            val overlay = overlayLayout ?: return
            // INVISIBLE keeps the window's size and place. For example, restartAutoHide arms
            // pendingTime, so the overlay stays invisible until the ticker resets it to 0 and
            // calls this again.
            val hidden = hide || pendingTime != 0L || alrovo.settings.isLayoutHidden || isHidden
            overlay.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
        }

        fun applyHandLayoutStatic(context: Context, x: Int, y: Int) {
            // The ticker passes the same offsets to the hands and the dial, which keeps their
            // centres together.
            bitmapView?.translationX = x.toFloat()
            bitmapView?.translationY = y.toFloat()
        }

        fun applyDialLayoutStatic(context: Context, x: Int, y: Int) {
            imageView?.translationX = x.toFloat()
            imageView?.translationY = y.toFloat()
        }

        /** Tints the clock's edge while the rotation lock is being shown. */
        fun tintEdgeStatic(context: Context, tint: Boolean) {
            // The background of the whole frame is set, so the tint covers the square behind the
            // dial and hands. TRANSPARENT clears it again.
            overlayLayout?.setBackgroundColor(if (tint) 0x40FF0000 else Color.TRANSPARENT)
        }

        /** Draws the dial: a face with twelve hour marks. */
        fun applyDialImage(context: Context?) {
            // A new bitmap is made on each call, and nothing happens while the overlay does not
            // exist.
            val dial = imageView as ImageView? ?: return
            val bitmap = Bitmap.createBitmap(CLOCK_SIZE, CLOCK_SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // c is both the centre and the radius, which is 120 for 240 px.
            val c = CLOCK_SIZE / 2f
            paint.color = 0xC0FFFFFF.toInt()
            canvas.drawCircle(c, c, c, paint)
            paint.color = Color.BLACK
            paint.strokeWidth = 4f
            // Angles run clockwise from 12 o'clock, because x adds the sine and y subtracts the
            // cosine on a canvas whose y grows downward. For hour 3 the angle is 90 degrees, so
            // the mark runs from (222, 120) to (234, 120), which is 102 to 114 px from the centre.
            for (hour in 0 until 12) {
                val angle = Math.toRadians(hour * 30.0)
                canvas.drawLine(c + (c * 0.85f * sin(angle)).toFloat(), c - (c * 0.85f * cos(angle)).toFloat(),
                    c + (c * 0.95f * sin(angle)).toFloat(), c - (c * 0.95f * cos(angle)).toFloat(), paint)
            }
            dial.setImageBitmap(bitmap)
        }

        /** A new day: the hands' bitmap is made anew. */
        fun loadHandBitmaps(context: Context?) {
            // The views keep showing the old bitmap until drawClock, called right after, hands
            // them the new one.
            clockBitmap = null
            if (context != null) drawClock(context)
        }

        fun redrawDialStatic(context: Context) {
            applyDialImage(context)
            drawClock(context)
        }

        /**
         * Draws the hour, minute and second hands at the current time into the overlay, the lock
         * clock's view and, through the status-bar views, the notification.
         */
        fun drawClock(context: Context) {
            (bitmapView as ImageView?)?.setImageBitmap(renderClock(context))
            // refreshLockImage renders once more into the same reused bitmap and gives it to the
            // lock clock's view.
            refreshLockImage()
            updateNotification(context)
        }

        private fun renderClock(context: Context): Bitmap {
            calendar.timeInMillis = System.currentTimeMillis()
            // drawnSecond records which second was drawn, and the ticker compares it to skip
            // refreshes within that second.
            drawnSecond = calendar.get(Calendar.SECOND)
            val bitmap = clockBitmap ?: Bitmap.createBitmap(CLOCK_SIZE, CLOCK_SIZE, Bitmap.Config.ARGB_8888)
            clockBitmap = bitmap
            // The reused bitmap is erased before drawing, because the previous hands would
            // otherwise stay visible.
            bitmap.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.strokeCap = Paint.Cap.ROUND
            val c = CLOCK_SIZE / 2f
            val minute = calendar.get(Calendar.MINUTE)
            // Calendar.HOUR runs 0..11, and the minute fraction moves the hour hand between marks.
            // For example, at 3:30:15 the hour hand points at 3.5 × 30 = 105 degrees, the minute
            // hand at 180 and the second hand at 90. With radius 120, the hands are 60, 90 and 102
            // px long.
            val hour = calendar.get(Calendar.HOUR) + minute / 60f
            drawHand(canvas, paint, c, hour * 30.0, 0.5f, 8f, Color.BLACK)
            drawHand(canvas, paint, c, minute * 6.0, 0.75f, 5f, Color.BLACK)
            if (alrovo.settings.isSecondHandShown || alrovo.settings.isSecondHandForced) {
                drawHand(canvas, paint, c, drawnSecond * 6.0, 0.85f, 2f, Color.RED)
            }
            return bitmap
        }

        private fun drawHand(canvas: Canvas, paint: Paint, c: Float, degrees: Double, length: Float, width: Float, color: Int) {
            val angle = Math.toRadians(degrees)
            paint.color = color
            paint.strokeWidth = width
            // The hand is drawn from the centre outward along the clockwise angle from 12 o'clock,
            // with its length given as a fraction of the radius c.
            canvas.drawLine(c, c, c + (c * length * sin(angle)).toFloat(), c - (c * length * cos(angle)).toFloat(), paint)
        }

        /** Shows the current status-bar views in the running service's notification. */
        private fun updateNotification(context: Context) {
            // Without a running service nothing is posted, because the builder is given the
            // service as its context.
            val service = running ?: return
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, buildNotification(service))
        }

        /**
         * The foreground notification: its content is the status-bar views ClockWidgetProvider
         * builds. Its channel is made by onStartCommand, before any notification is shown.
         */
        private fun buildNotification(context: Context): Notification {
            val builder = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
            // Without status-bar views, the notification keeps the builder's default layout.
            ClockWidgetProvider.getStatusRemoteViews()?.let { builder.setCustomContentView(it) }
            return builder.build()
        }

        internal class SensorListener : SensorEventListener {
            override fun onSensorChanged(se: SensorEvent) {
                // Shake detection and rotation tracking both pause while ClockWidgetProvider
                // reports that no redraw is needed, and currentRotation keeps its old value
                // meanwhile.
                if (!ClockWidgetProvider.isNeedsRedraw()) return
                when (se.sensor.type) {
                    Sensor.TYPE_ACCELEROMETER -> {
                        val magnitude = se.values.let {
                            sqrt(it[0] * it[0] + it[1] * it[1] + it[2] * it[2])
                        }
                        accelLast = accelCurrent
                        accelCurrent = magnitude
                        // The change in magnitude feeds a decaying sum in which each reading keeps
                        // 90 percent of the old value. For example, a jump from 9.8 to 14.8 adds
                        // 5, so accel goes from 0 to 5, and after ten quiet readings it has fallen
                        // to about 1.7.
                        val delta = accelCurrent - accelLast
                        accel = accel * 0.9f + delta

                        // Shake detected: debounce, reset the filter and toggle the state
                        val threshold = AppSettings.getInstance().getShakeThreshold() / 10f
                        // The setting is divided by 10, so a setting of 30 gives a threshold of
                        // 3.0. A crossing within 333 ms of the last shake returns without
                        // resetting anything, so the filter keeps its value.
                        if (accel > threshold) {
                            if (System.currentTimeMillis() - lastShakeTime < 333) return
                            lastShakeTime = System.currentTimeMillis()
                            // Resetting the filter and setting both readings back to gravity keeps
                            // one movement from counting as several shakes.
                            accel = 0f
                            accelCurrent = SensorManager.GRAVITY_EARTH
                            accelLast = SensorManager.GRAVITY_EARTH
                            // The service is made to run before refreshLock, which works on the
                            // lock clock, the overlay and the views.
                            appContext?.let { ensureHelperStarted(it) }
                            isShaken = !isShaken
                            appContext?.also { refreshLock(it) }
                        }
                    }

                    Sensor.TYPE_ROTATION_VECTOR -> { // only the first four components are passed on
                        // The old value is kept so that the rotation is applied only when the
                        // reading actually changes.
                        val previousRotation = currentRotation
                        val values = se.values
                        if (values.size > 4) {
                            val rotationVector = FloatArray(4)
                            System.arraycopy(values, 0, rotationVector, 0, 4)
                            handleSensorValues(rotationVector)
                        } else {
                            handleSensorValues(values)
                        }
                        // Rotation mode 6 follows the sensor. The isRotationUpdating check stops
                        // an update from starting while one is already running.
                        if (previousRotation != currentRotation && AppSettings.getInstance().getRotationMode() == 6) {
                            if (!isRotationUpdating()) {
                                updateRotation()
                            }
                        }
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            }
        }


        // Periodic worker: applies pending requests and refreshes the clock, then reschedules itself
        internal class LockStateTicker : Runnable {
            @SuppressLint("NewApi")
            override fun run() {
                try {
                    // A return inside try still runs the finally block, so polling continues for
                    // as long as a handler exists.
                    if (OnLock_Service.appContext == null) {
                        return
                    }
                    // minuteChanged stays true unless the clock part below finds the same minute,
                    // and it matters only for the status-bar refresh at the end.
                    var minuteChanged = true

                    // Firing sets redrawNeeded and bumps relayoutCount, and the relayout check
                    // further down applies that bump in this same tick.
                    if (OnLock_Service.relayoutTime != 0L && System.currentTimeMillis() - OnLock_Service.relayoutTime > 5000L) {
                        OnLock_Service.relayoutTime = 0L
                        OnLock_Service.redrawNeeded = true
                        OnLock_Service.relayoutCount = OnLock_Service.relayoutCount + 1
                    }

                    // The lock clock's view is redrawn once, 3000 ms after arming.
                    if (OnLock_Service.imageRefreshTime != 0L && System.currentTimeMillis() - OnLock_Service.imageRefreshTime > 3000L) {
                        OnLock_Service.imageRefreshTime = 0L
                        OnLock_Service.refreshLockImage()
                    }

                    // Each request below runs when its request counter differs from the applied one
                    if (OnLock_Service.overlayState != OnLock_Service.dialogCount) {
                        // From API 23 on, the request stays pending while overlays are not
                        // allowed: the state is not copied, so each tick tries again until the
                        // permission arrives. Below API 23 the request is marked done without
                        // starting anything.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.overlayState = OnLock_Service.dialogCount
                            }
                        } else {
                            OnLock_Service.overlayState = OnLock_Service.dialogCount
                        }
                    }

                    if (OnLock_Service.permissionState != OnLock_Service.checkCount) {
                        // This follows the same pattern, but it is gated on
                        // alrovo.hasOverlayPermission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (alrovo.hasOverlayPermission(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.permissionState = OnLock_Service.checkCount
                            }
                        } else {
                            OnLock_Service.permissionState = OnLock_Service.checkCount
                        }
                    }

                    if (OnLock_Service.policyState != OnLock_Service.pendingCount) {
                        // The policy, home and home-clock requests are gated on
                        // alrovo.hasPolicyAccess. The last two add bOnlyHome or bOnlyHomeClock to
                        // the intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (alrovo.hasPolicyAccess(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.policyState = OnLock_Service.pendingCount
                            }
                        } else {
                            OnLock_Service.policyState = OnLock_Service.pendingCount
                        }
                    }

                    if (OnLock_Service.homeState != OnLock_Service.homeCount) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (alrovo.hasPolicyAccess(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.putExtra("bOnlyHome", true)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)

                                OnLock_Service.homeState = OnLock_Service.homeCount
                            }
                        } else {
                            OnLock_Service.homeState = OnLock_Service.homeCount
                        }
                    }
                    if (OnLock_Service.homeClockState != OnLock_Service.homeClockCount) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (alrovo.hasPolicyAccess(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.putExtra("bOnlyHomeClock", true)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.homeClockState = OnLock_Service.homeClockCount
                            }
                        } else {
                            OnLock_Service.homeClockState = OnLock_Service.homeClockCount
                        }
                    }
                    if (OnLock_Service.notificationState != OnLock_Service.notificationCount) {
                        // This request asks NotificationManager directly whether notification
                        // policy access is granted.
                        val notificationManager = OnLock_Service.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (notificationManager.isNotificationPolicyAccessGranted) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.notificationState = OnLock_Service.notificationCount
                            }
                        } else {
                            OnLock_Service.notificationState = OnLock_Service.notificationCount
                        }
                    }

                    // Foreground package checks, at most every 500 ms
                    if ((alrovo.settings.isPrimaryListEnabled
                                    || alrovo.settings.isSecondaryListEnabled
                                    || alrovo.settings.isItemListMode
                                    || alrovo.settings.isPackageListMode)
                            && System.currentTimeMillis() - OnLock_Service.lastForegroundCheck > 500L) {
                        // The time is stored before the lookup, so a null result also waits 500 ms
                        // for the next try. A null package, or the same package as last time,
                        // skips the list logic, which therefore runs once per app switch.
                        OnLock_Service.lastForegroundCheck = System.currentTimeMillis()
                        val packageName = alrovo.getForegroundPackage(OnLock_Service.appContext!!)
                        if (packageName != null && OnLock_Service.packageName != packageName) {
                            OnLock_Service.packageName = packageName
                            // isEnabled is false while the stored package matches the default
                            // package, and true otherwise. Only an actual flip bumps relayoutCount.
                            if (alrovo.settings.isPrimaryListEnabled) {
                                // For example, switching from the default package to another app
                                // while isEnabled is false sets it to true and bumps relayoutCount
                                // once. Switching between two non-default apps bumps nothing.
                                if (alrovo.getDefaultPackage(OnLock_Service.appContext!!) == OnLock_Service.packageName) {
                                    if (OnLock_Service.isEnabled) {
                                        OnLock_Service.isEnabled = false
                                        OnLock_Service.relayoutCount = OnLock_Service.relayoutCount + 1
                                    }
                                } else {
                                    if (!OnLock_Service.isEnabled) {
                                        OnLock_Service.isEnabled = true
                                        OnLock_Service.relayoutCount = OnLock_Service.relayoutCount + 1
                                    }
                                }
                            }

                            // isHidden turns true while an app other than the default package is
                            // in front. The relayout check further down then calls
                            // applyWidgetVisibility, which keeps the overlay invisible.
                            if (alrovo.settings.isSecondaryListEnabled) {
                                if (alrovo.getDefaultPackage(OnLock_Service.appContext!!) == OnLock_Service.packageName) {
                                    if (OnLock_Service.isHidden) {
                                        OnLock_Service.isHidden = false
                                        OnLock_Service.relayoutCount = OnLock_Service.relayoutCount + 1
                                    }
                                } else {
                                    if (!OnLock_Service.isHidden) {
                                        OnLock_Service.isHidden = true
                                        OnLock_Service.relayoutCount = OnLock_Service.relayoutCount + 1
                                    }
                                }
                            }

                            // With rotation mode 2, any app switch frees a held lock.
                            if (alrovo.settings.rotationMode == 2 && alrovo.settings.isRotationLocked) {
                                alrovo.settings.setRotationLocked(false)
                                OnLock_Service.refreshAllViews()
                            }
                            var isFound = false
                            if (alrovo.settings.isItemListMode) {
                                // An empty list gives -1, which skips the search.
                                val pkgCount = alrovo.settings.haveItemsApps.size - 1
                                var rotationValue = 0
                                var foundPosition = 0
                                if (pkgCount >= 0) {
                                    for (i in 0..pkgCount) {
                                        if (alrovo.settings.haveItemsApps[i] == OnLock_Service.packageName) {
                                            isFound = true
                                            foundPosition = i
                                            break
                                        }
                                    }
                                }
                                if (isFound) {
                                    // Per-app rotation; missing entries count as 0
                                    val rotationSetting = if (foundPosition < alrovo.settings.haveItemsRot.size) {
                                        // For example, with apps a and b but rotations ["1"], b is
                                        // found at position 1, past the end of haveItemsRot, so
                                        // rotation 0 is forced. A stored "-1" holds the lock
                                        // instead.
                                        Integer.parseInt(alrovo.settings.haveItemsRot[foundPosition] as String)
                                    } else 0
                                    rotationValue = rotationSetting
                                    if (rotationValue == -1) {
                                        OnLock_Service.applyLockState(OnLock_Service.appContext!!, true, true)
                                    } else {
                                        // fromHelper false means that, with auto-rotation off, the
                                        // request goes through CDummyActivity.
                                        OnLock_Service.onRotationChanged(OnLock_Service.appContext!!, rotationValue, false)
                                    }
                                } else {
                                    // A package missing from haveItemsApps but known to
                                    // containsApp sets the rotation active and the default
                                    // rotation to "0". Only the app's own package is also forced
                                    // to portrait at once.
                                    if (alrovo.settings.containsApp(OnLock_Service.packageName)) {
                                        alrovo.setRotationActive(true)
                                        alrovo.settings.setDefaultRotation("0")
                                        if ("com.alrovo" == OnLock_Service.packageName) {
                                            OnLock_Service.onRotationChanged(OnLock_Service.appContext!!, 0, false)
                                        }
                                    }
                                }
                            } else if (alrovo.settings.isPackageListMode) {
                                // An app in blockedApps frees the lock, and any other app locks
                                // it. refreshAllViews runs only when the setting actually changes.
                                val pkgCount = alrovo.settings.blockedApps.size - 1
                                if (pkgCount >= 0) {
                                    for (i in 0..pkgCount) {
                                        if (alrovo.settings.blockedApps[i] == OnLock_Service.packageName) {
                                            isFound = true
                                            break
                                        }
                                    }
                                }
                                if (isFound) {
                                    if (alrovo.settings.isRotationLocked) {
                                        alrovo.settings.setRotationLocked(false)
                                        OnLock_Service.refreshAllViews()
                                    }
                                } else {
                                    if (!alrovo.settings.isRotationLocked) {
                                        alrovo.settings.setRotationLocked(true)
                                        OnLock_Service.refreshAllViews()
                                    }
                                }
                            }
                        }
                    }
                    // Call state check, at most every second
                    if (alrovo.settings.isMonitoring && System.currentTimeMillis() - OnLock_Service.lastCallCheck > 1000L) {
                        OnLock_Service.lastCallCheck = System.currentTimeMillis()

                        // The lock is set here only if it was not already set, and isCallLocked
                        // records that this path set it. When the call ends, only a lock set here
                        // is undone. A lock applied elsewhere leaves isCallLocked false and stays.
                        if (!OnLock_Service.isLocked()) {
                            if (OnLock_Service.isInCall(OnLock_Service.appContext!!)) {
                                // The forced rotation is saved before locking. When the call ends,
                                // unlocking frees the rotation through holdRotation, and
                                // onRotationChanged then forces the saved value again, or a saved
                                // -1 keeps it free.
                                OnLock_Service.rotationBeforeCall = OnLock_Service.forcedRotation
                                OnLock_Service.applyLockState(OnLock_Service.appContext!!, true, true)
                                OnLock_Service.isCallLocked = true
                            }
                        } else if (OnLock_Service.isCallLocked) {
                            if (!OnLock_Service.isInCall(OnLock_Service.appContext!!)) {
                                OnLock_Service.applyLockState(OnLock_Service.appContext!!, false, true)
                                OnLock_Service.isCallLocked = false
                                OnLock_Service.onRotationChanged(OnLock_Service.appContext!!, OnLock_Service.rotationBeforeCall, true)
                            }
                        }
                    }

                    if (OnLock_Service.statusState != OnLock_Service.statusCount) {
                        // The count is copied before the rebuild, so several raises before this
                        // tick lead to one rebuild.
                        OnLock_Service.statusState = OnLock_Service.statusCount
                        OnLock_Service.updateAppList()
                    }

                    if (OnLock_Service.hideState != OnLock_Service.hideCount) {
                        // The status bar, dial and hands are redrawn and visibility is applied
                        // again. With automatic toasts on, a message names the lock state that is
                        // now stored.
                        OnLock_Service.hideState = OnLock_Service.hideCount
                        ClockWidgetProvider.setNeedsRebuild(true)
                        OnLock_Service.startService(OnLock_Service.appContext!!, -2)
                        OnLock_Service.redrawDialStatic(OnLock_Service.appContext!!)
                        OnLock_Service.applyWidgetVisibility(OnLock_Service.appContext!!, false)

                        if (alrovo.settings.isAutoToastEnabled) {
                            val autoStatus = if (OnLock_Service.isLocked()) alrovo.instance.getLocalizedString(OnLock_Service.appContext!!, "autoenabled")
                            else alrovo.instance.getLocalizedString(OnLock_Service.appContext!!, "autodisabled")
                            OnLock_Service.showMessage(OnLock_Service.appContext!!, autoStatus)
                        }
                    }

                    if (OnLock_Service.dayState != OnLock_Service.dayCount) {
                        // The new-day branch further down bumps dayCount, so applyOverlayLayout
                        // runs on the tick after a date change.
                        OnLock_Service.dayState = OnLock_Service.dayCount
                        OnLock_Service.applyOverlayLayout()
                    }
                    if (OnLock_Service.updateTime != 0L && System.currentTimeMillis() - OnLock_Service.updateTime > 1000L) {
                        // One second after arming, a held lock clears the tint and leaves the
                        // button turned to 45 degrees with no animation. While unlocked, only the
                        // timer is disarmed.
                        OnLock_Service.updateTime = 0L
                        if (alrovo.settings.isRotationLocked) {
                            OnLock_Service.tintEdgeStatic(OnLock_Service.appContext!!, false)
                            if (OnLock_Service.secondaryButton != null) {
                                OnLock_Service.secondaryButton!!.applyRotation(0, -1)
                                OnLock_Service.secondaryButton!!.applyRotation(45, -1)
                            }

                        }

                    }

                    // Widget click: run the configured action
                    if (OnLock_Service.toggleState != OnLock_Service.widgetClickCount) {
                        // The count is copied first, so several clicks before this tick run the
                        // action once. For example, action 3 moves a forcedRotation of 3 to 0 and
                        // a forcedRotation of -1 or 0 to 1, while action 6 moves -1 to 0 and 3 to
                        // 0.
                        OnLock_Service.toggleState = OnLock_Service.widgetClickCount
                        OnLock_Service.resetStatic()

                        when (OnLock_Service.clickAction) {
                            0 -> {
                                OnLock_Service.switchPortrait(OnLock_Service.appContext!!, false)
                            }
                            1 ->
                                OnLock_Service.switchPortrait(OnLock_Service.appContext!!, true)
                            2 -> {
                                // open the orientation menu for the clicked widget
                                val menu_intent = Intent()
                                menu_intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                menu_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                menu_intent.putExtra("Uniqid", "ClickWidget")
                                menu_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, OnLock_Service.clickedWidgetId)
                                menu_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(OnLock_Service.appContext!!).getAppWidgetIds(ComponentName(OnLock_Service.appContext!!, ClockWidgetProvider::class.java)))
                                menu_intent.putExtra("bButton", true)
                                OnLock_Service.appContext!!.startActivity(menu_intent)

                                // System dialogs are closed right after the activity is started.
                                ClockWidgetProvider.closeSystemDialogs(OnLock_Service.appContext!!)
                            }
                            3 -> OnLock_Service.toggleOrientation(OnLock_Service.appContext!!)
                            4 -> OnLock_Service.toggleRotation(OnLock_Service.appContext!!, !OnLock_Service.isRotationAllowed())
                            5 ->
                                OnLock_Service.applyLockState(OnLock_Service.appContext!!, !OnLock_Service.isLocked(), true)
                            6 -> OnLock_Service.cycleOrientation(OnLock_Service.appContext!!)
                            else -> {
                                OnLock_Service.switchPortrait(OnLock_Service.appContext!!, true)
                            }
                        }
                    }

                    if (OnLock_Service.lastKnownState != 0L && System.currentTimeMillis() - OnLock_Service.lastKnownState > 500L) {
                        OnLock_Service.lastKnownState = 0L
                        // In display mode 7 the lock is switched. Any other mode frees it and
                        // forces portrait, while lastShowTime below forces landscape instead.
                        if (alrovo.settings.displayMode == 7) {
                            OnLock_Service.applyLockState(OnLock_Service.appContext!!, !OnLock_Service.isLocked(), true)
                        } else {
                            if (OnLock_Service.isLocked()) {
                                OnLock_Service.applyLockState(OnLock_Service.appContext!!, false, true)
                            }
                            OnLock_Service.applyOrientationStatic(OnLock_Service.appContext!!, true)
                        }
                    }

                    if (OnLock_Service.lastShowTime != 0L && System.currentTimeMillis() - OnLock_Service.lastShowTime > 500L) {
                        // 500 ms after arming, a held lock is freed and landscape 1 is forced.
                        OnLock_Service.lastShowTime = 0L
                        if (OnLock_Service.isLocked()) {
                            OnLock_Service.applyLockState(OnLock_Service.appContext!!, false, true)
                        }
                        OnLock_Service.applyOrientationStatic(OnLock_Service.appContext!!, false)
                    }

                    // Many steps only bump relayoutCount. Comparing it here turns all of those bumps
                    // into at most one relayout per tick.
                    if (OnLock_Service.relayoutState != OnLock_Service.relayoutCount) {
                        // Offsets go to both views, and the visibility check then applies isHidden
                        // and any pending hide.
                        OnLock_Service.relayoutState = OnLock_Service.relayoutCount
                        OnLock_Service.applyHandLayoutStatic(OnLock_Service.appContext!!, OnLock_Service.offsetX, OnLock_Service.offsetY)
                        OnLock_Service.applyDialLayoutStatic(OnLock_Service.appContext!!, OnLock_Service.offsetX, OnLock_Service.offsetY)
                        OnLock_Service.applyWidgetVisibility(OnLock_Service.appContext!!, false)
                    }

                    // Touch released between 0.5 and 2.5 seconds ago
                    if (OnLock_Service.touchTime != 0L
                            && OnLock_Service.touchTime != -1L
                            && OnLock_Service.isTouching) {
                        // touchTime 0 means disarmed and -1 means handled, and both skip this
                        // block. isTouching must also still be true, and resetStatic clears it.
                        val downInterval = System.currentTimeMillis() - OnLock_Service.touchTime
                        // At 200 ms per tick, several ticks fall inside this window. The first one
                        // that gets here sets touchTime to -1, so later ticks skip this block.
                        if (501L <= downInterval && downInterval <= 2500L) {
                            OnLock_Service.timeMark = 0L
                            // When auto-rotation is allowed and the rotation is unlocked, a
                            // release in this window locks it. Otherwise an autoHideSeconds of 0
                            // leaves the overlay as it is.
                            if (alrovo.settings.isRotationAllowed() && !alrovo.settings.isRotationLocked) {
                                alrovo.settings.setRotationLocked(true)
                                ClockWidgetProvider.closeSystemDialogs(OnLock_Service.appContext!!)
                                OnLock_Service.refreshAllViews()
                                OnLock_Service.touchTime = -1L
                            } else {
                                if (alrovo.settings.autoHideSeconds > 0) {
                                    if (alrovo.settings.isHideDelayed) {
                                        if (OnLock_Service.appContext != null) {
                                            OnLock_Service.onScreenChanged(OnLock_Service.appContext!!, false, 0)
                                        }
                                    } else {
                                        OnLock_Service.pendingTime = System.currentTimeMillis()
                                        OnLock_Service.applyWidgetVisibility(OnLock_Service.appContext!!, false)
                                    }
                                }
                            }
                            if (OnLock_Service.appContext != null) {
                                OnLock_Service.resetLock(OnLock_Service.appContext!!)
                            }
                            OnLock_Service.touchTime = -1L
                            OnLock_Service.startMark = 0L
                        }
                    }

                    if (OnLock_Service.timeOffset != 0L && System.currentTimeMillis() - OnLock_Service.timeOffset >= 5000L) {
                        // 5000 ms after arming, the rotation locks if the rotation mode is not 0,
                        // auto-rotation is allowed and nothing is locked yet.
                        OnLock_Service.timeOffset = 0L
                        if (alrovo.settings.rotationMode != 0 && alrovo.settings.isRotationAllowed() && !alrovo.settings.isRotationLocked) {
                            alrovo.settings.setRotationLocked(true)
                            OnLock_Service.refreshAllViews()
                        }
                    }

                    // autoHideSeconds is turned into milliseconds, for example 5 becomes 5000 ms.
                    // The check runs only below 100 and while longState is 0. Without a clock
                    // overlay, imageView and bitmapView are null and only the timer is reset.
                    if (alrovo.settings.autoHideSeconds < 100 && OnLock_Service.longState == 0L && OnLock_Service.pendingTime != 0L && System.currentTimeMillis() - OnLock_Service.pendingTime >= alrovo.settings.autoHideSeconds * 1000) {

                        // For example, with pendingTime armed at t and autoHideSeconds 5, the
                        // overlay stays invisible until the first tick at or after t + 5000 ms,
                        // which is at most about 200 ms late. An autoHideSeconds of 0 ends the
                        // hide on the next tick.
                        OnLock_Service.pendingTime = 0L
                        OnLock_Service.applyHandLayoutStatic(OnLock_Service.appContext!!, OnLock_Service.offsetX, OnLock_Service.offsetY)
                        OnLock_Service.applyDialLayoutStatic(OnLock_Service.appContext!!, OnLock_Service.offsetX, OnLock_Service.offsetY)
                        OnLock_Service.imageView?.visibility = View.VISIBLE
                        OnLock_Service.bitmapView?.visibility = View.VISIBLE
                        OnLock_Service.applyWidgetVisibility(OnLock_Service.appContext!!, false)
                    }
                    if (OnLock_Service.lastFrame != 0L && System.currentTimeMillis() - OnLock_Service.lastFrame > 500L) {
                        // 500 ms after arming, the overlay is shown without looking at
                        // pendingTime. The layout-hidden setting and isHidden still keep it
                        // invisible.
                        OnLock_Service.lastFrame = 0L
                        if (!alrovo.settings.isLayoutHidden && !OnLock_Service.isHidden
                                && OnLock_Service.overlayLayout != null) {
                            OnLock_Service.overlayLayout!!.visibility = View.VISIBLE
                        }
                    }

                    // Waiting for the keyguard to go away
                    if (OnLock_Service.isWaitingForUnlock) {
                        val keyguardManager = OnLock_Service.appContext!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                        var bUnlocked = false
                        // From API 28 on, isKeyguardLocked decides; below that,
                        // inKeyguardRestrictedInputMode decides.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (!keyguardManager.isKeyguardLocked) {
                                bUnlocked = true
                            }
                        } else {
                            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                                bUnlocked = true
                            }
                        }
                        if (bUnlocked) {
                            OnLock_Service.isWaitingForUnlock = false
                            OnLock_Service.restoreClock(OnLock_Service.appContext!!, true, true)
                            OnLock_Service.unlockDone = true
                            OnLock_Service.disableIfUnlocked(OnLock_Service.appContext!!)
                            // This bump comes after this tick's relayout check, so the relayout
                            // happens on the next tick.
                            OnLock_Service.relayoutCount = OnLock_Service.relayoutCount + 1
                        }
                    }

                    if (OnLock_Service.isLockEnabled(OnLock_Service.appContext!!)) {
                        // The run in progress is no longer queued, so this removes only extra
                        // queued posts, and the finally block then queues exactly one.
                        OnLock_Service.clearCallbacks()

                        if (!alrovo.settings.isSecondHandShown && !alrovo.settings.isSecondHandForced) {
                            // animMark is 0 while no second hand is shown. Otherwise it is
                            // refreshed at most once a second and stays nonzero, which turns off
                            // the same-second skip further down.
                            OnLock_Service.animMark = 0L
                        } else if (System.currentTimeMillis() - OnLock_Service.animMark > 1000L) {
                            OnLock_Service.animMark = System.currentTimeMillis()
                        }
                        OnLock_Service.startTime = System.currentTimeMillis()
                        OnLock_Service.calendar.setTimeInMillis(OnLock_Service.startTime)

                        val nowHour = OnLock_Service.calendar.get(Calendar.HOUR)
                        val nowWeek = OnLock_Service.calendar.get(Calendar.DAY_OF_WEEK)
                        val nowDay = OnLock_Service.calendar.get(Calendar.DATE)
                        val currentMin = OnLock_Service.calendar.get(Calendar.MINUTE)
                        // new day: reload clock images
                        if (OnLock_Service.lastDay != nowDay || OnLock_Service.lastWeekday != nowWeek) {
                            // Either field changing counts as a new day, and so does the first
                            // tick. The hands bitmap and the dial are made again at once.
                            OnLock_Service.lastDay = nowDay
                            OnLock_Service.lastWeekday = nowWeek
                            OnLock_Service.dayCount = OnLock_Service.dayCount + 1
                            OnLock_Service.loadHandBitmaps(OnLock_Service.appContext)
                            OnLock_Service.applyDialImage(OnLock_Service.appContext)
                        }
                        // new minute
                        if (currentMin != OnLock_Service.lastMinute) {
                            OnLock_Service.lastMinute = currentMin
                            // The alarm is set again on every new minute that the ticker sees.
                            AlarmReceiver.setAlarm(OnLock_Service.appContext!!, true)
                            if (alrovo.settings.lockRefreshInterval > 0 && !alrovo.settings.isRotationLocked) {
                                OnLock_Service.lockEnabled = true
                                OnLock_Service.refreshLockScreen(OnLock_Service.appContext!!, false)
                            }
                            // Calendar.HOUR goes from 11 to 0 at noon and midnight, so every hour
                            // counts. An hour change rebuilds the status bar and restarts the
                            // interval below.
                            if (nowHour != OnLock_Service.lastHour) {
                                OnLock_Service.lastHour = nowHour
                                OnLock_Service.hourChanged = true
                                OnLock_Service.refreshMark = System.currentTimeMillis()
                                OnLock_Service.startService(OnLock_Service.appContext!!, -2)
                            } else if (alrovo.settings.minuteInterval > 0 && System.currentTimeMillis() - OnLock_Service.refreshMark >= alrovo.settings.minuteInterval * 1000 * 60) {
                                OnLock_Service.refreshMark = System.currentTimeMillis()
                                OnLock_Service.startService(OnLock_Service.appContext!!, -2)
                            }
                        } else {
                            minuteChanged = false
                        }

                        // A hidden overlay skips the status-bar refresh for this tick, and the
                        // return still reaches finally.
                        if (OnLock_Service.overlayLayout != null && OnLock_Service.overlayLayout!!.visibility != View.VISIBLE) {
                            return
                        }
                        if (!ClockWidgetProvider.hasSecondsInText() && ClockWidgetProvider.getStatusRemoteViews() == null) {
                            return
                        }
                        if (ClockWidgetProvider.hasSecondsInText()) {
                            // With seconds in the text and seconds shown, the refresh is skipped
                            // while the second equals drawnSecond and animMark is 0. With seconds
                            // in the text but not shown, it runs on every tick. Without seconds in
                            // the text, only a new minute leads to a refresh.
                            if (alrovo.settings.isSecondsShown) {
                                // skip while the second has not changed
                                if (OnLock_Service.calendar.get(Calendar.SECOND) == OnLock_Service.drawnSecond && OnLock_Service.animMark == 0L) {
                                    return
                                }
                            }
                        } else if (!minuteChanged) {
                            return
                        }
                        ClockWidgetProvider.refreshStatusBar(OnLock_Service.appContext, AppWidgetManager.getInstance(OnLock_Service.appContext))
                    }
                } finally {
                    // poll again in 200 ms
                    if (OnLock_Service.handler != null) {
                        // If the try block throws, this repost still happens before the exception
                        // leaves run.
                        OnLock_Service.handler!!.postDelayed(this, 200L)
                    }
                }
            }
        }
    }
}
