package com.alrovo

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.View
import java.util.Calendar

class OnLock_Service {
    companion object {

        // Periodic worker: applies pending requests and refreshes the clock, then reschedules itself
        internal class LockStateTicker : Runnable {
            @SuppressLint("NewApi")
            override fun run() {
                try {
                    if (OnLock_Service.appContext == null) {
                        return
                    }
                    // This stays true unless the clock block below finds the minute unchanged.
                    var minuteChanged = true

                    // Nonzero timestamps like this one act as one-shot timers. Setting the field
                    // back to 0 makes the step fire once per arming, here 5000 ms after it was
                    // set.
                    if (OnLock_Service.startTime2 != 0L && System.currentTimeMillis() - OnLock_Service.startTime2 > 5000L) {
                        OnLock_Service.setLastStateTime(0L)
                        OnLock_Service.setRedrawNeeded(true)
                        OnLock_Service.setRotateCount(OnLock_Service.rotateCount + 1)
                    }

                    if (OnLock_Service.imageRefreshTime != 0L && System.currentTimeMillis() - OnLock_Service.imageRefreshTime > 3000L) {
                        OnLock_Service.setDisplayTime(0L)
                        OnLock_Service.refreshLockImage()
                    }

                    // Each request below runs when its request counter differs from the applied one
                    if (OnLock_Service.overlayState != OnLock_Service.dialogCount) {
                        // On API 23 and up, the applied counter is copied only after the activity
                        // has started. Until overlays are allowed, the request stays pending and
                        // is retried on every tick. Below 23 it is marked applied without starting
                        // anything. Several requests made between two ticks collapse into one
                        // launch.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (Settings.canDrawOverlays(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.setDisplayRotation(OnLock_Service.dialogCount)
                            }
                        } else {
                            OnLock_Service.setDisplayRotation(OnLock_Service.dialogCount)
                        }
                    }

                    if (OnLock_Service.permissionState != OnLock_Service.checkCount) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (alrovo.hasOverlayPermission(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.setMenuRotation(OnLock_Service.checkCount)
                            }
                        } else {
                            OnLock_Service.setMenuRotation(OnLock_Service.checkCount)
                        }
                    }

                    if (OnLock_Service.policyState != OnLock_Service.pendingCount) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (alrovo.hasPolicyAccess(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.setFlags(OnLock_Service.pendingCount)
                            }
                        } else {
                            OnLock_Service.setFlags(OnLock_Service.pendingCount)
                        }
                    }

                    if (OnLock_Service.homeState != OnLock_Service.homeCount) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (alrovo.hasPolicyAccess(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.putExtra("bOnlyHome", true)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)

                                OnLock_Service.setHandFlags(OnLock_Service.homeCount)
                            }
                        } else {
                            OnLock_Service.setHandFlags(OnLock_Service.homeCount)
                        }
                    }
                    if (OnLock_Service.displayFlags != OnLock_Service.lastHideCount) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (alrovo.hasPolicyAccess(OnLock_Service.appContext!!)) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.putExtra("bOnlyHomeClock", true)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.setDialFlags(OnLock_Service.lastHideCount)
                            }
                        } else {
                            OnLock_Service.setDialFlags(OnLock_Service.lastHideCount)
                        }
                    }
                    // The notification manager is fetched on every API level, but it is used only
                    // on 23 and up.
                    if (OnLock_Service.frameIndex != OnLock_Service.notificationCount) {
                        val notificationManager = OnLock_Service.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (notificationManager.isNotificationPolicyAccessGranted) {
                                val intent = Intent()
                                intent.setClass(OnLock_Service.appContext!!, alrovo::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                OnLock_Service.appContext!!.startActivity(intent)
                                OnLock_Service.setCounter(OnLock_Service.notificationCount)
                            }
                        } else {
                            OnLock_Service.setCounter(OnLock_Service.notificationCount)
                        }
                    }

                    // Foreground package checks, at most every 500 ms
                    if ((alrovo.settings.isPrimaryListEnabled
                                    || alrovo.settings.isSecondaryListEnabled
                                    || alrovo.settings.isItemListMode
                                    || alrovo.settings.isPackageListMode)
                            && System.currentTimeMillis() - OnLock_Service.framePeriod > 500L) {
                        // The time is stamped before the lookup, so the 500 ms throttle also holds
                        // when the lookup returns null.
                        OnLock_Service.setFrameTime(System.currentTimeMillis())
                        val packageName = alrovo.getForegroundPackage(OnLock_Service.appContext!!)
                        // A null lookup is ignored, and the checks run only when the foreground
                        // package differs from the stored one. The checks below read
                        // OnLock_Service.packageName, not the local value.
                        if (packageName != null && OnLock_Service.packageName != packageName) {
                            OnLock_Service.setDialName(packageName)
                            // isEnabled is false while the stored package matches the default
                            // package, and true otherwise. Only an actual flip bumps rotateCount.
                            if (alrovo.settings.isPrimaryListEnabled) {
                                if (alrovo.getDefaultPackage(OnLock_Service.appContext!!) == OnLock_Service.packageName) {
                                    if (OnLock_Service.isEnabled) {
                                        OnLock_Service.setEnabled(false)
                                        OnLock_Service.setRotateCount(OnLock_Service.rotateCount + 1)
                                    }
                                } else {
                                    if (!OnLock_Service.isEnabled) {
                                        OnLock_Service.setEnabled(true)
                                        OnLock_Service.setRotateCount(OnLock_Service.rotateCount + 1)
                                    }
                                }
                            }

                            // isHidden follows the opposite rule from isEnabled: false on a match,
                            // true otherwise.
                            if (alrovo.settings.isSecondaryListEnabled) {
                                if (alrovo.getDefaultPackage(OnLock_Service.appContext!!) == OnLock_Service.packageName) {
                                    if (OnLock_Service.isHidden) {
                                        OnLock_Service.setHidden(false)
                                        OnLock_Service.setRotateCount(OnLock_Service.rotateCount + 1)
                                    }
                                } else {
                                    if (!OnLock_Service.isHidden) {
                                        OnLock_Service.setHidden(true)
                                        OnLock_Service.setRotateCount(OnLock_Service.rotateCount + 1)
                                    }
                                }
                            }

                            // With rotationMode 2, every change of foreground package clears the
                            // rotation lock.
                            if (alrovo.settings.rotationMode == 2 && alrovo.settings.isRotationLocked) {
                                alrovo.settings.setRotationLocked(false)
                                OnLock_Service.refreshAllViews()
                            }
                            var isFound = false
                            if (alrovo.settings.isItemListMode) {
                                // An empty list gives -1 here, and the search is skipped.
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
                                        // The entry must be a String holding an integer. Anything
                                        // else makes parseInt throw NumberFormatException, which
                                        // is not caught in run. For example, with apps [a, b, c]
                                        // and rotations ["90"], a maps to 90 and c maps to 0.
                                        Integer.parseInt(alrovo.settings.haveItemsRot[foundPosition] as String)
                                    } else 0
                                    rotationValue = rotationSetting
                                    // A rotation of -1 applies the lock state instead of a
                                    // rotation.
                                    if (rotationValue == -1) {
                                        OnLock_Service.applyLockState(OnLock_Service.appContext!!, true, true)
                                    } else {
                                        OnLock_Service.onRotationChanged(OnLock_Service.appContext!!, rotationValue, false)
                                    }
                                } else {
                                    // A package that is missing from the item list but reported by
                                    // containsApp resets the default rotation to "0". This app's
                                    // own package also gets rotation 0 applied.
                                    if (alrovo.settings.containsApp(OnLock_Service.packageName)) {
                                        alrovo.setRotationActive(true)
                                        alrovo.settings.setDefaultRotation("0")
                                        if ("com.alrovo" == OnLock_Service.packageName) {
                                            OnLock_Service.onRotationChanged(OnLock_Service.appContext!!, 0, false)
                                        }
                                    }
                                }
                            } else if (alrovo.settings.isPackageListMode) {
                                // In package-list mode, a listed package unlocks rotation and any
                                // other package locks it. Views are refreshed only when the lock
                                // state actually changes.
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
                    if (alrovo.settings.isMonitoring && System.currentTimeMillis() - OnLock_Service.tickRate > 1000L) {
                        OnLock_Service.setTickTime(System.currentTimeMillis())

                        // The lock is set here only if it was not already set, and isFlipped
                        // records that this path set it. When the call ends, only a lock set here
                        // is undone. A lock applied elsewhere leaves isFlipped false and stays.
                        if (!OnLock_Service.isLocked) {
                            if (OnLock_Service.isInCall(OnLock_Service.appContext!!)) {
                                OnLock_Service.setOrientationState(alrovo.settings.refreshInterval)
                                OnLock_Service.applyLockState(OnLock_Service.appContext!!, true, true)
                                OnLock_Service.setFlipped(true)
                            }
                        } else if (OnLock_Service.isFlipped) {
                            if (!OnLock_Service.isInCall(OnLock_Service.appContext!!)) {
                                OnLock_Service.applyLockState(OnLock_Service.appContext!!, false, true)
                                OnLock_Service.setFlipped(false)
                                OnLock_Service.onRotationChanged(OnLock_Service.appContext!!, OnLock_Service.screenState, true)
                            }
                        }
                    }

                    // The counter is copied before the list update, so a failing update is not
                    // retried every tick.
                    if (OnLock_Service.statusState != OnLock_Service.scaleXValue) {
                        OnLock_Service.setStatusState(OnLock_Service.scaleXValue)
                        OnLock_Service.updateAppList()
                    }

                    // The toast text follows the current lock state: "autoenabled" when locked,
                    // "autodisabled" otherwise.
                    if (OnLock_Service.hideState != OnLock_Service.hideTimeMs) {
                        OnLock_Service.setHideState(OnLock_Service.hideTimeMs)
                        ClockWidgetProvider.setEnabled(true)
                        OnLock_Service.startService(OnLock_Service.appContext!!, -2)
                        OnLock_Service.redrawDialStatic(OnLock_Service.appContext!!)
                        OnLock_Service.applyWidgetVisibility(OnLock_Service.appContext!!, false)

                        if (alrovo.settings.isAutoToastEnabled) {
                            val autoStatus = if (OnLock_Service.isLocked) alrovo.getSetting(OnLock_Service.appContext!!, "autoenabled")
                            else alrovo.getSetting(OnLock_Service.appContext!!, "autodisabled")
                            OnLock_Service.showMessage(OnLock_Service.appContext!!, autoStatus)
                        }
                    }

                    if (OnLock_Service.animState != OnLock_Service.startCount) {
                        OnLock_Service.setUpdateMode(OnLock_Service.startCount)
                        OnLock_Service.applyOverlayLayout()
                    }
                    // This fires once, 1000 ms after updateTime is set, and acts only while
                    // rotation is locked. The two applyRotation calls run in this order, 0 then
                    // 45.
                    if (OnLock_Service.updateTime != 0L && System.currentTimeMillis() - OnLock_Service.updateTime > 1000L) {
                        OnLock_Service.setSwitchTime(0L)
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
                        // The click counter is copied before the action runs. If the action
                        // throws, the same click is not replayed on every later tick.
                        OnLock_Service.setToggleState(OnLock_Service.widgetClickCount)
                        OnLock_Service.resetStatic()

                        // Action 1 and any unknown value both switch portrait with true. Action 0
                        // passes false.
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
                                // This passes every widget id of ClockWidgetProvider along with
                                // the clicked one.
                                menu_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(OnLock_Service.appContext!!).getAppWidgetIds(ComponentName(OnLock_Service.appContext!!, ClockWidgetProvider::class.java)))
                                menu_intent.putExtra("bButton", true)
                                OnLock_Service.appContext!!.startActivity(menu_intent)

                                ClockWidgetProvider.closeSystemDialogs(OnLock_Service.appContext!!)
                            }
                            3 -> OnLock_Service.toggleOrientation(OnLock_Service.appContext!!)
                            4 -> OnLock_Service.toggleRotation(OnLock_Service.appContext!!, !OnLock_Service.isRotationAllowed())
                            5 ->
                                OnLock_Service.applyLockState(OnLock_Service.appContext!!, !OnLock_Service.isLocked, true)
                            6 -> OnLock_Service.cycleOrientation(OnLock_Service.appContext!!)
                            else -> {
                                OnLock_Service.switchPortrait(OnLock_Service.appContext!!, true)
                            }
                        }
                    }

                    // This fires once, 500 ms after the timestamp is set. Display mode 7 toggles
                    // the lock. Other modes clear any lock and then apply the orientation with
                    // true.
                    if (OnLock_Service.lastKnownState != 0L && System.currentTimeMillis() - OnLock_Service.lastKnownState > 500L) {
                        OnLock_Service.setLastHideTime(0L)
                        if (alrovo.settings.displayMode == 7) {
                            OnLock_Service.applyLockState(OnLock_Service.appContext!!, !OnLock_Service.isLocked, true)
                        } else {
                            if (OnLock_Service.isLocked) {
                                OnLock_Service.applyLockState(OnLock_Service.appContext!!, false, true)
                            }
                            OnLock_Service.applyOrientationStatic(OnLock_Service.appContext!!, true)
                        }
                    }

                    // This mirrors the step above: it clears the lock and then applies the
                    // orientation with false.
                    if (OnLock_Service.lastShowTime != 0L && System.currentTimeMillis() - OnLock_Service.lastShowTime > 500L) {
                        OnLock_Service.setLastShowTime(0L)
                        if (OnLock_Service.isLocked) {
                            OnLock_Service.applyLockState(OnLock_Service.appContext!!, false, true)
                        }
                        OnLock_Service.applyOrientationStatic(OnLock_Service.appContext!!, false)
                    }

                    // Many steps only bump rotateCount. Comparing it here turns all of those bumps
                    // into at most one relayout per tick.
                    if (OnLock_Service.rotationSpeed != OnLock_Service.rotateCount) {
                        OnLock_Service.rotationSpeed = OnLock_Service.rotateCount
                        OnLock_Service.applyHandLayoutStatic(OnLock_Service.appContext!!, OnLock_Service.offsetX, OnLock_Service.offsetY)
                        OnLock_Service.applyDialLayoutStatic(OnLock_Service.appContext!!, OnLock_Service.offsetX, OnLock_Service.offsetY)
                        OnLock_Service.applyWidgetVisibility(OnLock_Service.appContext!!, false)
                    }

                    // Touch released between 0.5 and 2.5 seconds ago
                    if (OnLock_Service.lastSecond != 0L
                            && OnLock_Service.lastSecond != -1L
                            && OnLock_Service.isTouching) {
                        val downInterval = System.currentTimeMillis() - OnLock_Service.lastSecond
                        // At 200 ms per tick, several ticks fall inside this window. The first one
                        // that gets here sets lastSecond to -1, so later ticks skip this block.
                        if (501L <= downInterval && downInterval <= 2500L) {
                            OnLock_Service.timeMark = 0L
                            if (alrovo.settings.isRotationAllowed() && !alrovo.settings.isRotationLocked) {
                                alrovo.settings.setRotationLocked(true)
                                ClockWidgetProvider.closeSystemDialogs(OnLock_Service.appContext!!)
                                OnLock_Service.refreshAllViews()
                                OnLock_Service.setLastSecond(-1L)
                            } else {
                                if (alrovo.settings.autoHideSeconds > 0) {
                                    if (alrovo.settings.isHideDelayed) {
                                        if (OnLock_Service.appContext != null) {
                                            OnLock_Service.onScreenChanged(OnLock_Service.appContext!!, false, 0)
                                        }
                                    } else {
                                        OnLock_Service.setLastUpdate(System.currentTimeMillis())
                                        OnLock_Service.applyWidgetVisibility(OnLock_Service.appContext!!, false)
                                    }
                                }
                            }
                            if (OnLock_Service.appContext != null) {
                                OnLock_Service.resetLock(OnLock_Service.appContext!!)
                            }
                            OnLock_Service.setLastSecond(-1L)
                            OnLock_Service.startMark = 0L
                        }
                    }

                    // This fires once, 5000 ms after being set. It locks rotation only when
                    // rotationMode is nonzero, rotation is allowed, and rotation is not already
                    // locked.
                    if (OnLock_Service.timeOffset != 0L && System.currentTimeMillis() - OnLock_Service.timeOffset >= 5000L) {
                        OnLock_Service.setTimeOffset(0L)
                        if (alrovo.settings.rotationMode != 0 && alrovo.settings.isRotationAllowed() && !alrovo.settings.isRotationLocked) {
                            alrovo.settings.setRotationLocked(true)
                            OnLock_Service.refreshAllViews()
                        }
                    }

                    // autoHideSeconds is turned into milliseconds, for example 5 becomes 5000 ms.
                    // The check runs only below 100 and while longState is 0. imageView and
                    // bitmapView must be non-null here, or the !! throws.
                    if (alrovo.settings.autoHideSeconds < 100 && OnLock_Service.longState == 0L && OnLock_Service.pendingTime != 0L && System.currentTimeMillis() - OnLock_Service.pendingTime >= alrovo.settings.autoHideSeconds * 1000) {

                        OnLock_Service.setLastUpdate(0L)
                        OnLock_Service.applyHandLayoutStatic(OnLock_Service.appContext!!, OnLock_Service.offsetX, OnLock_Service.offsetY)
                        OnLock_Service.applyDialLayoutStatic(OnLock_Service.appContext!!, OnLock_Service.offsetX, OnLock_Service.offsetY)
                        OnLock_Service.imageView!!.visibility = View.VISIBLE
                        OnLock_Service.bitmapView!!.visibility = View.VISIBLE
                        OnLock_Service.applyWidgetVisibility(OnLock_Service.appContext!!, false)
                    }
                    // This fires once, 500 ms after being set. The overlay is shown again only if
                    // neither the settings nor isHidden keep it hidden.
                    if (OnLock_Service.lastFrame != 0L && System.currentTimeMillis() - OnLock_Service.lastFrame > 500L) {
                        OnLock_Service.setTimeMs(0L)
                        if (!alrovo.settings.isLayoutHidden && !OnLock_Service.isHidden
                                && OnLock_Service.overlayLayout != null) {
                            OnLock_Service.overlayLayout!!.visibility = View.VISIBLE
                        }
                    }

                    // Waiting for the keyguard to go away
                    if (OnLock_Service.isMuted) {
                        val keyguardManager = OnLock_Service.appContext!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                        var bUnlocked = false
                        // API 28 and up use isKeyguardLocked, older versions use
                        // inKeyguardRestrictedInputMode. Either way, clearing the muted flag first
                        // makes this block run once per unlock.
                        if (Build.VERSION.SDK_INT >= 28) {
                            if (!keyguardManager.isKeyguardLocked) {
                                bUnlocked = true
                            }
                        } else {
                            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                                bUnlocked = true
                            }
                        }
                        if (bUnlocked) {
                            OnLock_Service.setMuted(false)
                            OnLock_Service.restoreClock(OnLock_Service.appContext!!, true, true)
                            OnLock_Service.setUnlockDone(true)
                            OnLock_Service.disableIfUnlocked(OnLock_Service.appContext!!)
                            OnLock_Service.setRotateCount(OnLock_Service.rotateCount + 1)
                        }
                    }

                    if (OnLock_Service.isLockEnabled(OnLock_Service.appContext!!)) {
                        OnLock_Service.clearCallbacks()

                        // animMark stays 0 while the second hand is off. When it is on, the mark
                        // is renewed at most once per second.
                        if (!alrovo.settings.isSecondHandShown && !alrovo.settings.isSecondHandForced) {
                            OnLock_Service.animMark = 0L
                        } else if (System.currentTimeMillis() - OnLock_Service.animMark > 1000L) {
                            OnLock_Service.animMark = System.currentTimeMillis()
                        }
                        OnLock_Service.setLastTime(System.currentTimeMillis())
                        // The fields below are read from OnLock_Service.startTime, not from the
                        // clock directly.
                        OnLock_Service.calendar.setTimeInMillis(OnLock_Service.startTime)

                        // Calendar.HOUR runs from 0 to 11, so 1 AM and 1 PM read the same. It
                        // still changes once every hour.
                        val nowHour = OnLock_Service.calendar.get(Calendar.HOUR)
                        val nowWeek = OnLock_Service.calendar.get(Calendar.DAY_OF_WEEK)
                        val nowDay = OnLock_Service.calendar.get(Calendar.DATE)
                        val currentMin = OnLock_Service.calendar.get(Calendar.MINUTE)
                        // new day: reload clock images
                        if (OnLock_Service.lastDay != nowDay || OnLock_Service.lastWeekday != nowWeek) {
                            OnLock_Service.setLockCount(nowDay)
                            OnLock_Service.lastWeekday = nowWeek
                            OnLock_Service.setStartCount(OnLock_Service.startCount + 1)
                            OnLock_Service.loadHandBitmaps(OnLock_Service.appContext)
                            OnLock_Service.applyDialImage(OnLock_Service.appContext)
                        }
                        // new minute
                        if (currentMin != OnLock_Service.dialState) {
                            OnLock_Service.setPackageIndex(currentMin)
                            AlarmReceiver.setAlarm(OnLock_Service.appContext!!, true)
                            if (alrovo.settings.lockRefreshInterval > 0 && !alrovo.settings.isRotationLocked) {
                                OnLock_Service.setLockEnabled(true)
                                OnLock_Service.refreshLockScreen(OnLock_Service.appContext!!, false)
                            }
                            if (nowHour != OnLock_Service.lastHour) {
                                OnLock_Service.lastHour = nowHour
                                OnLock_Service.setHourChanged(true)
                                OnLock_Service.refreshMark = System.currentTimeMillis()
                                OnLock_Service.startService(OnLock_Service.appContext!!, -2)
                            } else if (alrovo.settings.minuteInterval > 0 && System.currentTimeMillis() - OnLock_Service.refreshMark >= alrovo.settings.minuteInterval * 1000 * 60) {
                                OnLock_Service.refreshMark = System.currentTimeMillis()
                                OnLock_Service.startService(OnLock_Service.appContext!!, -2)
                            }
                        } else {
                            minuteChanged = false
                        }

                        // These early returns skip the status-bar refresh only. The finally block
                        // still reposts.
                        if (OnLock_Service.overlayLayout != null && OnLock_Service.overlayLayout!!.visibility != View.VISIBLE) {
                            return
                        }
                        if (!ClockWidgetProvider.isSecondsWidgetShown && !ClockWidgetProvider.isWidgetShown) {
                            return
                        }
                        // With the seconds widget shown and seconds enabled, a refresh runs each
                        // time the second moves or animMark is set. Otherwise the refresh runs
                        // only when the minute changed.
                        if (ClockWidgetProvider.isSecondsWidgetShown) {
                            if (alrovo.settings.isSecondsShown) {
                                // skip while the second has not changed
                                if (OnLock_Service.calendar.get(Calendar.SECOND) == OnLock_Service.pixelScale && OnLock_Service.animMark == 0L) {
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
                        OnLock_Service.handler!!.postDelayed(this, 200L)
                    }
                }
            }
        }
    }

}
