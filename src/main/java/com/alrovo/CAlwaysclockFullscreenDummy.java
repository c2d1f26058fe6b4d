/*
 * An activity that, when created, sets the system user rotation to 180 degrees if settings may be
 * written, shows over the lock screen and fills itself with an empty FrameLayout. The created
 * activity and its layout are held in static fields, so other code can reach the live instance
 * through the static accessors or through the Companion object, which only forwards to them.
 */
package com.alrovo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

@SuppressLint("Registered")
public final class CAlwaysclockFullscreenDummy extends Activity {
    /**
     * Companion's accessors read and write the same static instance field as the outer class's
     * static methods.
     */
    public static final Companion Companion = new Companion(null);
    @SuppressLint({"StaticFieldLeak"})
    private static CAlwaysclockFullscreenDummy instance = null;
    @SuppressLint({"StaticFieldLeak"})
    private static FrameLayout frame = null;

    public static final class Companion {
        private Companion() {
        }

        // Constructor used by the outer class; the marker argument is always null.
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final CAlwaysclockFullscreenDummy getInstance() {
            return CAlwaysclockFullscreenDummy.getInstance();
        }

        public final void setInstance(CAlwaysclockFullscreenDummy dummy) {
            CAlwaysclockFullscreenDummy.setInstance(dummy);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Writing the user rotation needs the WRITE_SETTINGS grant, and without it the call would
        // throw, so the rotation is then left as it is.
        if (Settings.System.canWrite(this)) {
            Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_180);
        }
        instance = this;
        super.onCreate(bundle);
        // setShowWhenLocked exists from API 27 (O_MR1) on, so older releases use the window flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        FrameLayout layout = new FrameLayout(this);
        frame = layout;
        setContentView(layout);
    }

    public static final CAlwaysclockFullscreenDummy getInstance() {
        return instance;
    }

    /**
     * Replaces the reference that onCreate stores, and passing null clears it.
     */
    public static final void setInstance(CAlwaysclockFullscreenDummy activity) {
        instance = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
