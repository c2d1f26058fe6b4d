/*
 * Shows a full-screen lock activity that can appear over the keyguard and is dismissed by a tap, a
 * double tap, or a double tap followed by a PIN entered on an on-screen number pad, depending on
 * lockMode. Static companion state (lockShown, active, keepScreenOn, firstScreenOn, rootLayout) is
 * shared with other code and with later instances, while per-instance fields hold the dialog and
 * input views. onCreate picks the mode, starts a home-key watcher and marks the lock shown. Home
 * or recent-apps broadcasts either dismiss the lock or push the task back to the front with a wake
 * alarm as backup. Dismissal always goes through setLockShown(false), which runs dismissLock to
 * reset the shared metrics and finish.
 */
package com.alrovo

import alrovo.CellLayout
import alrovo.InputField
import alrovo.TextCell
import alrovo.layoutFactory
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.app.AlarmManagerCompat
import com.alrovo.OnLock_Service.metrics

@SuppressLint("Registered")
class CAlwaysclockFullscreen : Activity() {

    /**
     * Time in milliseconds of the previous touch event, compared with the next one to detect a
     * double tap within 500 ms in modes 1 and 2.
     */
    private var lastTouchTime:Long = 0
    /**
     * Created by showPasswordDialog; the number-pad handlers and the OK button read and rewrite
     * its text, so they rely on that dialog having been built.
     */
    private var passwordField: InputField? = null
    private var dialog: Dialog? = null
    /**
     * Height unit for dialog rows, set in onCreate to a eighth of the screen height; for example
     * 2560 px gives 320.
     */
    private var unitSize = 0
    /**
     * Message line at the top of the password dialog; it stays null until showPasswordDialog runs,
     * and showMessage and clearMessageTask dereference it.
     */
    private var messageView: TextCell? = null
    private var handler: Handler? = null
    private var homeKeyWatcher: HomeKeyWatcher? = null
    /**
     * 0 = any touch dismisses, 1 = double tap dismisses, 2 = double tap opens the password dialog;
     * onCreate forces 1 whenever keepScreenOn is set.
     */
    private var lockMode = 1
    /**
     * Set from the "fromfullscreen" extra; when true, back and home dismiss the lock whatever
     * lockMode is, and onCreate does not mark the lock shown.
     */
    private var fromFullscreen = false

    /**
     * Posted by showMessage to blank the message line three seconds later.
     */
    private val clearMessageTask = object :Runnable{
        override fun run() {
            messageView!!.textView.text =""
        }
    }
    /**
     * Runs only while active is true, so repeated calls from back, touch, home key and the OK
     * button tear down once. The watcher is unregistered first so no further home-key broadcasts
     * reach this instance. It then clears the shared flags, finishes the companion dummy activity
     * if one exists, points layoutFactory and metrics back at this activity, stamps lockTime with
     * the current time, hides lockLayout, and finally calls attach and release before finishing
     * itself.
     */
    private fun dismissLock() {
        if (active) {
            if (homeKeyWatcher != null) {
                homeKeyWatcher!!.unregister()
                homeKeyWatcher = null
            }
            active = false
            keepScreenOn = false
            metrics.keyguardLocked = false
            metrics.blocked = false
            if (CAlwaysclockFullscreenDummy.getInstance() != null) {
                val act = CAlwaysclockFullscreenDummy.getInstance()
                act!!.finish()
                CAlwaysclockFullscreenDummy.setInstance(null)
            }
            layoutFactory.allowHome = false

            layoutFactory.hostActivity = this
            metrics.activity = this
            metrics.clearActivity(this)
            metrics.lockTime = System.currentTimeMillis()

            if (metrics.lockLayout != null) {
                metrics.lockLayout!!.visibility = View.INVISIBLE
            }


            metrics.attach(this, true)
            metrics.release(this)
            finish()
        }
    }
    /**
     * Looks up a string resource by its name at run time; getIdentifier returns 0 for an unknown
     * name, so a missing resource yields an empty string rather than an exception.
     */
    private operator fun get(name: String): String {

        val rid = resources.getIdentifier(name, "string", packageName)
        return if (rid > 0) resources.getString(rid) else ""

    }
    /**
     * Schedules a broadcast to AlarmReceiver after delay milliseconds. The request code is used
     * both as the extra and as the PendingIntent request code, so codes 1 and 2 make separate
     * PendingIntents and their alarms do not replace each other, while scheduling the same code
     * again replaces the earlier alarm.
     */
    private fun scheduleWakeAlarm(delay: Int,intentCode:Int) {
        val i = Intent("com.alrovo.gogogohomekey")
        i.setClass(this, AlarmReceiver::class.java)
        i.putExtra("requestCode",intentCode)
        val pendingIntent = PendingIntent.getBroadcast(this,intentCode,i,ClockWidgetProvider.updater.getPendingIntentFlags())
        scheduleAlarm(this,pendingIntent,System.currentTimeMillis() + delay
        )
    }

    /**
     * Any earlier clear task is removed before posting a new one, so each message gets its full
     * three seconds; a message at 0 ms followed by another at 2000 ms is cleared at 5000 ms, not
     * 3000 ms.
     */
    private fun showMessage(msg: String?) {
        messageView!!.textView.text = msg
        handler?.removeCallbacks(clearMessageTask)
        handler?.postDelayed(clearMessageTask, 3000)
    }

    /**
     * The only path that changes lockShown from this class; false also tears the lock down through
     * dismissLock.
     */
    private fun setLockShown(value: Boolean) {

        lockShown = value
        if (!lockShown) {
            dismissLock()
        }
    }

    /**
     * The listener is attached only when the watcher is first created, but register runs on every
     * call; register does nothing unless setListener has created the receiver, so that order must
     * be kept.
     */
    private fun startHomeKeyWatch() {
        if (homeKeyWatcher == null) {
            homeKeyWatcher = HomeKeyWatcher()
            homeKeyWatcher!!.setListener(object :SystemDialogListener{
                override fun onHomeKey() {
                    // In modes 0 and 1, or when opened from fullscreen, the home key simply
                    // dismisses the lock; only mode 2 with the lock still shown fights to stay in
                    // front.
                    if (fromFullscreen ||
                        lockMode == 0 ||
                        lockMode == 1) setLockShown(false)
                    else if(isLockShown()){
                        // bring the lock back to front, 5s delay, intent requestCode 1
                        scheduleWakeAlarm(5000 ,1)

                        // The task is moved to the front at once, and the wake alarm scheduled 5 s
                        // later is a second path back if that does not hold.
                        val ams = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        ams.moveTaskToFront(taskId,0)
                        ams.moveTaskToFront(taskId,0)
                        ams.moveTaskToFront(taskId,0)
                    }
                }


                // Unlike the home-key branch this does not look at lockMode or fromFullscreen:
                // whenever the lock is shown it schedules alarm code 2 and moves the task to the
                // front now and again after 100, 500 and 1000 ms.
                override fun onRecentApps() {
                    if(isLockShown()){
                        // bring the lock back to front, 5s delay, intent requestCode 2
                        scheduleWakeAlarm(5000 ,2)

                        val ams = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        ams.moveTaskToFront(taskId,0)
                        ams.moveTaskToFront(taskId,0)
                        ams.moveTaskToFront(taskId,0)
                        ams.moveTaskToFront(taskId,0)

                        Handler().postDelayed(object:Runnable{
                            override fun run() {
                                val ams2 = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                ams2.moveTaskToFront(taskId,0)
                            }
                        },100)
                        Handler().postDelayed(object:Runnable{
                            override fun run() {
                                val ams2 = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                ams2.moveTaskToFront(taskId,0)
                            }
                        },500)
                        Handler().postDelayed(object:Runnable{
                            override fun run() {
                                val ams2 = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                ams2.moveTaskToFront(taskId,0)
                            }
                        },1000)
                    }
                    // When the "m_bFirstScreenOn" extra was true, opening recent apps ends with
                    // the lock being dismissed, after the front-moving steps above have been
                    // queued.
                    if(firstScreenOn){
                        dismissLock()
                    }
                }

            })
        }
        homeKeyWatcher!!.register()
    }

    /**
     * Undoes the dialog's hiding of lockLayout: lockTime goes back to 0, lockLayout becomes
     * visible again, and, only when lockLayout exists, the lock setting is switched off. It is
     * called on cancel, on dialog cancel and after a correct password.
     */
    private fun restoreLayout(canceled: Boolean) {
            metrics.lockTime = 0
            if (metrics.lockLayout != null) {
                metrics.lockLayout!!.visibility = View.VISIBLE
                layoutFactory.settings.setLockEnabled(false)
            }
    }

    /**
     * Builds the PIN dialog in code. dialogContent stacks, from top to bottom, the message line,
     * the password row, a small gap, a ScrollView holding the four number-pad rows, another gap
     * and the button row. Sizes come from unitSize and metrics.width/height; for a 1440 px wide
     * screen each key is 216 px (0.15 × 1440), each key spacer 14 px (0.01 × 1440 truncated) and
     * each pad row 1094 px (0.76 × 1440 truncated).
     */
    private fun showPasswordDialog() {

        val builder = AlertDialog.Builder(this, layoutFactory.dialogTheme)
        val titleBar = CellLayout(this)
        titleBar.reset()
        titleBar.orientation = LinearLayout.VERTICAL

        val titleText = TextCell(this)
        titleBar.addView(
            titleText,
            layoutFactory.createParams(unitSize, 1, (OnLock_Service.metrics.width *0.6).toInt())
        )

        val dialogContent = CellLayout(this)
        dialogContent.orientation = LinearLayout.VERTICAL
        dialogContent.reset()

        val scrollContainer = ScrollView(this)

        val background = CellLayout(this)
        background.reset()
        background.orientation = LinearLayout.VERTICAL
        scrollContainer.addView(
            background.view,
            layoutFactory.createParams(0, 1, OnLock_Service.metrics.width)
        )

        val inputContainer = CellLayout(this)
        inputContainer.reset()
        inputContainer.orientation = LinearLayout.HORIZONTAL

        messageView = TextCell(this)
        messageView!!.setTextSize(14f)
        dialogContent.addView(
            messageView!!, layoutFactory.createParams(
                unitSize / 2,
                0,
                (OnLock_Service.metrics.width*0.6).toInt()
            )
        )

        // The field takes password input type so its text is masked, but it is disabled, so digits
        // can only arrive through the pad buttons below.
        passwordField = InputField(this)
        passwordField!!.editText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        passwordField!!.editText.isEnabled = false
        passwordField!!.editText.maxLines = 5
        passwordField!!.editText.textSize = 17f
        inputContainer.content.addView(
            passwordField!!.editText,
            layoutFactory.createParams(
                unitSize / 2,
                1,
                (OnLock_Service.metrics.width*0.6).toInt()
            )
        )

        dialogContent.addView(
            inputContainer,
            layoutFactory.createParams(unitSize / 2, 0, (OnLock_Service.metrics.width*0.6).toInt()), true
        )

        // Button row order is spacer2, Cancel, spacer1, OK, spacer3; spacer1 is added to the inner
        // content directly as a view, while the others go through CellLayout.addView.
        val buttonContainer = CellLayout(this)
        buttonContainer.reset()
        buttonContainer.orientation = LinearLayout.HORIZONTAL

        val buttonOk = CellLayout(this)
        buttonOk.setSpan(1, 1)
        val buttonCancel = CellLayout(this)
        buttonCancel.setSpan(1, 1)

        buttonOk.label.setText(android.R.string.ok)
        buttonCancel.label.setText(android.R.string.cancel)

        val spacer1 = CellLayout(this)
        spacer1.reset()
        val spacer2 = CellLayout(this)
        spacer2.reset()
        val spacer3 = CellLayout(this)
        spacer3.reset()
        buttonContainer.addView(
            spacer2, layoutFactory.createParams(
                (OnLock_Service.metrics.height*0.1).toInt(),
                1,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        buttonContainer.addView(
            buttonCancel, layoutFactory.createParams(
                (unitSize*0.7).toInt(),
                1,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        buttonContainer.content.addView(
            spacer1.view, layoutFactory.createParams(
                (unitSize*0.7).toInt(),
                1,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        buttonContainer.addView(
            buttonOk, layoutFactory.createParams(
                (unitSize*0.7).toInt(),
                1,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        buttonContainer.addView(
            spacer3, layoutFactory.createParams(
                (OnLock_Service.metrics.height*0.1).toInt(),
                1,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )

        val spacer45 = CellLayout(this)
        spacer45.reset()
        dialogContent.addView(
            spacer45,
            layoutFactory.createParams((OnLock_Service.metrics.height*0.02).toInt(), 0, OnLock_Service.metrics.width)
        )

        dialogContent.content.addView(
            scrollContainer,
            layoutFactory.createParams(0, 1, OnLock_Service.metrics.width)
        )

        val spacer46 = CellLayout(this)
        spacer46.reset()
        dialogContent.addView(
            spacer46,
            layoutFactory.createParams((OnLock_Service.metrics.height*0.02).toInt(), 0, OnLock_Service.metrics.width)
        )
        dialogContent.addView(
            buttonContainer,
            layoutFactory.createParams(unitSize, 0, (OnLock_Service.metrics.width*0.7).toInt()), true
        )

        // number pad rows
        val padLayer1 = CellLayout(this)
        // The pad is laid out as 7 8 9 / 4 5 6 / 1 2 3 / 0 ⌫; the letters of padA to padK follow
        // creation order, not the row layout.
        padLayer1.reset()
        padLayer1.orientation = LinearLayout.HORIZONTAL
        val padA = CellLayout(this)
        padA.label.text = "7"
        padA.setSpan(1, 1)
        val padB = CellLayout(this)
        padB.label.text = "8"
        padB.setSpan(1, 1)
        val padC = CellLayout(this)
        padC.label.text = "9"
        padC.setSpan(1, 1)
        val padD = CellLayout(this)
        padD.label.text = "4"
        padD.setSpan(1, 1)
        val padE = CellLayout(this)
        padE.label.text = "5"
        padE.setSpan(1, 1)
        val padLayer2 = CellLayout(this)
        padLayer2.reset()
        padLayer2.orientation = LinearLayout.HORIZONTAL
        val padLayer3 = CellLayout(this)
        padLayer3.reset()
        padLayer3.orientation = LinearLayout.HORIZONTAL
        val padLayer4 = CellLayout(this)
        padLayer4.reset()
        padLayer4.orientation = LinearLayout.HORIZONTAL
        val padF = CellLayout(this)
        padF.label.text = "6"
        padF.setSpan(1, 1)
        val padG = CellLayout(this)
        padG.label.text = "1"
        padG.setSpan(1, 1)
        val padH = CellLayout(this)
        padH.label.text = "2"
        padH.setSpan(1, 1)
        val padI = CellLayout(this)
        padI.label.text = "3"
        padI.setSpan(1, 1)
        val padJ = CellLayout(this)
        padJ.label.text = "0"
        padJ.setSpan(1, 1)
        val padK = CellLayout(this)
        padK.label.text = "⌫"
        padK.setSpan(1, 1)
        // spacers between the keys
        val spacer1s = arrayOfNulls<CellLayout>(11)
        for (i in spacer1s.indices) {
            spacer1s[i] = CellLayout(this)
            spacer1s[i]!!.reset()
        }
        padLayer1.addView(
            padA,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer1.addView(
            spacer1s[0]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer1.addView(
            padB,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer1.addView(
            spacer1s[1]!!,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer1.addView(
            padC,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer1.addView(
            spacer1s[2]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer2.addView(
            padD,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer2.addView(
            spacer1s[3]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer2.addView(
            padE,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer2.addView(
            spacer1s[4]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer2.addView(
            padF,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer2.addView(
            spacer1s[5]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer3.addView(
            padG,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer3.addView(
            spacer1s[6]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer3.addView(
            padH,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer3.addView(
            spacer1s[7]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer3.addView(
            padI,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer3.addView(
            spacer1s[8]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer4.addView(
            padJ,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer4.addView(
            spacer1s[9]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        padLayer4.addView(
            padK,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.15).toInt()
            )
        )
        padLayer4.addView(
            spacer1s[10]!!, layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.01).toInt()
            )
        )
        // The three pad containers are the gaps between the four rows, each 0.02 × width high, for
        // example 28 px on a 1440 px screen.
        val padContainer1 = CellLayout(this)
        padContainer1.reset()
        val padContainer2 = CellLayout(this)
        padContainer2.reset()
        val padContainer3 = CellLayout(this)
        padContainer3.reset()
        background.addView(
            padLayer1,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.76).toInt()
            ), true
        )
        background.addView(
            padContainer1,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.02).toInt(),
                1,
                (OnLock_Service.metrics.width*0.76).toInt()
            )
        )
        background.addView(
            padLayer2,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.76).toInt()
            ), true
        )
        background.addView(
            padContainer2,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.02).toInt(),
                1,
                (OnLock_Service.metrics.width*0.76).toInt()
            )
        )
        background.addView(
            padLayer3,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.76).toInt()
            ), true
        )
        background.addView(
            padContainer3,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.02).toInt(),
                1,
                (OnLock_Service.metrics.width*0.76).toInt()
            )
        )

        background.addView(
            padLayer4,
            layoutFactory.createParams(
                (OnLock_Service.metrics.width*0.15).toInt(),
                0,
                (OnLock_Service.metrics.width*0.76).toInt()
            ), true
        )
        // backspace removes the last entered digit
        padK.view.setOnClickListener {
            // Drops the last character by taking the substring up to length − 1; on an empty field
            // nothing happens, so repeated backspace presses are harmless.
            val curText = passwordField!!.editText.text.toString()
            if (curText.isNotEmpty()) {
                val curLength = curText.length
                val cutText = curText.substring(0, curLength - 1)
                passwordField!!.editText.setText(cutText)
            }
        }
        // Each digit key rewrites the whole field as its current text plus one digit, since the
        // disabled field cannot be typed into.
        padA.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "7") }
        padB.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "8") }
        padC.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "9") }
        padD.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "4") }
        padE.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "5") }
        padF.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "6") }
        padG.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "1") }
        padH.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "2") }
        padI.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "3") }
        padJ.view.setOnClickListener { passwordField!!.editText.setText(passwordField!!.editText.text.toString() + "0") }
        buttonOk.view.setOnClickListener(View.OnClickListener {

            // An empty entry shows the "Passwordtooshort" message; any non-empty entry is compared
            // as a whole string with the stored password.
            if (passwordField!!.editText.text.toString().length == 0)
                showMessage(get("Passwordtooshort"))
            else if (passwordField!!.editText.text.toString() == layoutFactory.settings.password
            ) {
                // On a match, setLockShown(false) runs dismissLock first, which sets lockTime to
                // now and hides lockLayout; restoreLayout then resets lockTime to 0 and shows
                // lockLayout again, so that is the final state after unlocking.
                setLockShown(false)
                restoreLayout(false)
                dialog!!.dismiss()
                return@OnClickListener
            } else {
                showMessage(get("Thepasswordisincorrect"))
            }
            // Reached after the empty and wrong-password cases; the field is cleared so the next
            // attempt starts fresh.
            passwordField!!.editText.setText("")
            return@OnClickListener
        })

        // Cancel only restores the layout and closes the dialog; the lock activity itself stays
        // shown.
        buttonCancel.view.setOnClickListener(View.OnClickListener {
            restoreLayout(true)
            dialog!!.dismiss()

        })
        titleText.textView.text = get("password")
        builder.setCustomTitle(titleBar.view)
        builder.setView(dialogContent.view)

        // The cancel listener is attached after show(), and lockTime is pushed 30 s ahead while
        // lockLayout is hidden for as long as the dialog is up; restoreLayout reverses both.
        dialog = builder.show()
        layoutFactory.refresh()
        dialog!!.setOnCancelListener { restoreLayout(true) }
        metrics.lockTime = System.currentTimeMillis() + 30000
        if (metrics.lockLayout != null) metrics.lockLayout!!.visibility =
            View.INVISIBLE
    }

    /**
     * Mode 2 is checked first, so in mode 2 back opens the password dialog even when
     * fromFullscreen is true. Modes 0 and 1, or fromFullscreen, dismiss the lock before the
     * default back handling finishes the activity. Any other lockMode value leaves back with no
     * effect.
     */
    override fun onBackPressed() {
        if (lockMode == 2) showPasswordDialog() else if (fromFullscreen ||
            lockMode == 0 ||
            lockMode == 1
        ) {
            setLockShown(false)
            super.onBackPressed()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // keepScreenOn overrides the stored setting with the double-tap mode, so a keep-screen-on
        // launch never asks for a password.
        lockMode = if (keepScreenOn) 1 else layoutFactory.settings.orientationMode
        startHomeKeyWatch()
        // active must be true before setLockShown or dismissLock can do anything, since
        // dismissLock returns early otherwise.
        active = true

        handler = Handler()
        val conf = resources.configuration
        if (conf.orientation != Configuration.ORIENTATION_PORTRAIT) {
        }
        val dm = resources.displayMetrics

        // Screen size is written into the shared metrics before any dialog is built, because
        // showPasswordDialog sizes every view from these values. The ratios are relative to 1440 ×
        // 2560; a 1080 × 1920 screen gives 0.75 for both.
        metrics.width = dm.widthPixels
        metrics.height = dm.heightPixels
        metrics.widthRatio = metrics.width / 1440.0f
        metrics.heightRatio = metrics.height / 2560.0f
        unitSize =metrics.height / 8

        // setShowWhenLocked exists from API 27; older releases use the deprecated window flag to
        // draw the activity over the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setShowWhenLocked(true)
        else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        if (keepScreenOn)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val rl = FrameLayout(this)
        setContentView(rl)
        // Kept in the companion so getLayout can return the current root view to other code.
        rootLayout = rl
        // tap, double tap or double tap with password, depending on lockMode
        rl.setOnTouchListener { v, event ->
            when (lockMode) {
                // Mode 0 dismisses on the first touch event delivered to the root view.
                0 -> setLockShown(false)
                // Mode 1: two touch events less than 500 ms apart dismiss; for example touches at
                // 1000 ms and 1400 ms differ by 400 ms and unlock, while 1000 ms and 1600 ms do
                // not. lastTouchTime is updated on every event either way.
                1 -> {
                    val curTime = System.currentTimeMillis()
                    if (curTime - lastTouchTime < 500) {
                        setLockShown(false)
                    }
                    lastTouchTime = curTime

                }
                // Mode 2 uses the same 500 ms double-tap test, but opens the password dialog
                // instead of dismissing.
                2 -> {
                    val curTime2 = System.currentTimeMillis()
                    if (curTime2 - lastTouchTime < 500) {
                        showPasswordDialog()
                    }
                    lastTouchTime = curTime2
                }
            }
            // The listener returns false, so the touch is not consumed here.
            false
        }

        fromFullscreen = false
        // Without extras, fromFullscreen stays false and firstScreenOn keeps whatever value the
        // companion held from an earlier launch.
        if (intent.extras != null) {
            if (intent.extras!!
                    .getBoolean("fromservice")
            ) {
                metrics.attach(this, false)
            }
            fromFullscreen = intent.extras!!
                .getBoolean("fromfullscreen")
            firstScreenOn = intent.extras!!
                .getBoolean("m_bFirstScreenOn")
        }
        // When launched from fullscreen the lock is not marked shown here, so the home-key and
        // recent-apps handlers that test isLockShown do not pull the task back.
        if (!fromFullscreen) {
            setLockShown(true)
        }

    }

    override fun onResume() {
        super.onResume()
        val km =
            getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // isKeyguardLocked is used from API 28; earlier releases use
        // inKeyguardRestrictedInputMode. Either a locked keyguard or keepScreenOn records the
        // keyguard as locked and attaches this activity to metrics without the flag set by
        // dismissLock.
        val locked =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) km.isKeyguardLocked else km.inKeyguardRestrictedInputMode()
        if (locked || keepScreenOn)
        {
            metrics.keyguardLocked = true
            metrics.attach(this, false)
        }
    }

    /** A lock destroyed before it was dismissed stops watching the home key here. */
    override fun onDestroy() {
        homeKeyWatcher?.unregister()
        homeKeyWatcher = null
        super.onDestroy()
    }

    /**
     * Callback set for the two system-dialog reasons that HomeKeyWatcher tells apart.
     */
    interface SystemDialogListener{
        fun onHomeKey()
        fun onRecentApps()

    }
    /**
     * Inner class, so registerReceiver and unregisterReceiver run against the enclosing activity's
     * context.
     */
    inner class HomeKeyWatcher {
        private var listener: SystemDialogListener? = null

        private var receiver: SystemDialogReceiver? = null

        /**
         * ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast the system sends when the home key or
         * recent-apps key closes system dialogs.
         */
        private val filter: IntentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)

        /**
         * Registers only when setListener has already created the receiver; exceptions are printed
         * and otherwise ignored.
         */
        fun register() {
            try {
                if (receiver != null) {
                    registerReceiver(receiver, filter)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Creates a fresh receiver each time, so calling this while a receiver is registered would
         * leave the old one registered under no reference.
         */
        fun setListener(listener: SystemDialogListener) {
            this.listener = listener
            receiver =
                SystemDialogReceiver()
        }

        /**
         * Nulls the receiver after unregistering, so a later register call does nothing until
         * setListener runs again; an exception from unregistering is printed and swallowed.
         */
        fun unregister() {
            try {
                if (receiver != null) {
                    unregisterReceiver(receiver)
                    receiver = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        inner class SystemDialogReceiver : BroadcastReceiver() {
            private val systemReasonKey = "reason"
            private val reasonRecentApp = "recentapps"
            private val reasonHomeKey = "homekey"
            override fun onReceive(context: Context, intent: Intent?) {
                // Only the close-system-dialogs action is handled; any other action returns at
                // once.
                if (intent!!.action != Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                    return
                }
                val reason = intent.getStringExtra(systemReasonKey)
                // The "reason" extra decides the callback: "homekey" calls onHomeKey, "recentapps"
                // calls onRecentApps, and any other or missing reason is ignored.
                if (reason != null && listener != null) {
                    if (reason == reasonHomeKey) {
                        listener!!.onHomeKey()
                    } else if (reason == reasonRecentApp) {
                        listener!!.onRecentApps()
                    }
                }
            }
        }
    }

    /**
     * Static state outlives each activity instance, so a new launch sees lockShown, keepScreenOn
     * and firstScreenOn as the last instance left them.
     */
    companion object {

        @SuppressLint("StaticFieldLeak")
        private var rootLayout: FrameLayout ?=null
        private var keepScreenOn = false
        private var lockShown = false

        private var active = false

        private var firstScreenOn = false

        /**
         * On API 23 and above an exact RTC_WAKEUP alarm is set that may fire while the device is
         * idle; below that an alarm-clock alarm is used, with the same PendingIntent passed as
         * both the show intent and the operation.
         */
        private fun scheduleAlarm(context: Context,
                                  pendingIntent: PendingIntent,
                                  triggerTime: Long) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.run {
                    AlarmManagerCompat.setExactAndAllowWhileIdle(this, AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
                }
            } else {
                alarmManager.run {
                    AlarmManagerCompat.setAlarmClock(this, triggerTime, pendingIntent, pendingIntent)
                }
            }

        }

        fun getLayout():FrameLayout ?{
            return rootLayout
        }
        /**
         * Must be called before the activity starts to take effect, since onCreate reads it once
         * to choose lockMode and add FLAG_KEEP_SCREEN_ON.
         */
        fun setKeepScreenOn(value: Boolean) {
            keepScreenOn = value
        }

        fun isKeepScreenOn(): Boolean {
            return keepScreenOn
        }

        /**
         * True from onCreate, unless launched from fullscreen, until setLockShown(false) runs.
         */
        fun isLockShown(): Boolean {
            return lockShown
        }

    }
}
