/*
 * Reads the settings file into the shared AppSettings once per process, and writes it back through
 * a temporary file. It also answers the service's questions about permissions, the app in front
 * and the home app. The file holds the Gson form of AppSettings.toMap(), so initialize and
 * saveSettings are the two ends of one format. Each query asks the system again on every call.
 */
package com.alrovo;

import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import alrovo.AppSettings;

/**
 * The app-wide controller, reached as {@code alrovo.instance}: reads the settings once per
 * process, writes them back, and answers the permission and package questions of the service.
 */
public class AppController {
    private static final String TAG = "AppController";
    /** The settings file in the app's files directory. */
    private static final String SETTINGS_FILE = "settings.xml";
    /** How far back getForegroundPackage looks in the usage events. */
    private static final long FOREGROUND_WINDOW_MS = 10_000L;

    /**
     * volatile so isInitialized, which takes no lock, sees the write made at the end of the
     * synchronized initialize.
     */
    private volatile boolean initialized;
    private volatile int count;
    private volatile boolean rotationActive;

    /**
     * Reads filesDir/settings.xml into the settings, once per process: later calls return at
     * once. A missing or unreadable file leaves the defaults.
     */
    public synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        File file = new File(context.getFilesDir(), SETTINGS_FILE);
        // A missing file, or a directory of that name, is not an error: the defaults from the
        // AppSettings constructor stay in force.
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                Map<String, String> map = new Gson().fromJson(reader, new StringMapTypeToken().getType());
                // Gson returns null for an empty file, which likewise leaves the defaults.
                if (map != null) {
                    getSettings().loadMap(map);
                }
            } catch (IOException | JsonParseException e) {
                Log.w(TAG, "settings not read from " + file, e);
            }
        }
        // Set even after a failure, so a bad file is not read again in this process and the app
        // runs on defaults.
        initialized = true;
    }

    /** True once {@link #initialize(Context)} has run in this process. */
    public boolean isInitialized() {
        return initialized;
    }

    public AppSettings getSettings() {
        return AppSettings.getInstance();
    }

    /**
     * Writes every setting, as a Gson string map, to the file {@code name} in {@code dir} before
     * returning (the shutdown broadcast needs the file on disk before power-off).
     *
     * @param inBackground every caller passes false; the file is written at once.
     */
    public void saveSettings(String dir, String name, boolean inBackground) {
        AppSettings settings = getSettings();
        // toMap is synchronized, so the JSON is a snapshot taken at one point even if settings
        // change during the write.
        if (writeFile(new File(dir, name), new Gson().toJson(settings.toMap()))) {
            // savedLockMode moves to the current mode only after a successful write, so after a
            // failure it still holds its earlier value.
            settings.setSavedLockMode(settings.getCurrentLockMode());
        }
    }

    /** Writes to a temporary file first, so a broken write never replaces a good file. */
    private static boolean writeFile(File file, String text) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.w(TAG, "no directory for " + file);
            return false;
        }
        // Same directory as the target, so renameTo moves it within one file system; e.g.
        // settings.xml is written first as settings.xml.tmp.
        File temp = new File(parent, file.getName() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            Log.w(TAG, "settings not written to " + file, e);
            // The partial temp file is removed so a later save starts clean; the target has not
            // been touched yet.
            temp.delete();
            return false;
        }
        // If the rename fails the target keeps its earlier content and the temp file is removed.
        if (!temp.renameTo(file)) {
            Log.w(TAG, "settings not moved to " + file);
            temp.delete();
            return false;
        }
        return true;
    }

    /** The string resource called {@code name}, or "" when the app has none of that name. */
    public String getLocalizedString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /** How many times the home widget has switched the feature in this process. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Whether the app may draw over other apps (always so below API 23). */
    public boolean hasOverlayPermission(Context context) {
        // Below API 23 the permission is granted at install time, so true is returned without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Whether the app has been granted notification-policy (Do Not Disturb) access. */
    public boolean hasPolicyAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.isNotificationPolicyAccessGranted();
    }

    /**
     * The package whose activity came to the front last, from the usage events of the last
     * {@value #FOREGROUND_WINDOW_MS} ms; null when there was none (or no usage access).
     */
    public String getForegroundPackage(Context context) {
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usage == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Example: at now = 100000 the query covers 90000 to 100000, so an app brought to the
        // front more than ten seconds ago, with nothing resumed since, gives null.
        UsageEvents events = usage.queryEvents(now - FOREGROUND_WINDOW_MS, now);
        if (events == null) {
            return null;
        }
        String packageName = null;
        UsageEvents.Event event = new UsageEvents.Event();
        // Events arrive in time order and each match overwrites the last, so if A and then B were
        // resumed the result is B.
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // ACTIVITY_RESUMED has the value of the older MOVE_TO_FOREGROUND.
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                packageName = event.getPackageName();
            }
        }
        return packageName;
    }

    /** The package of the default home app, or null when none resolves. */
    public String getDefaultPackage(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category; a
        // null result or one without activityInfo gives null.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }

    /** Set by the service when the per-app rotation applies to the package in front. */
    public void setRotationActive(boolean active) {
        rotationActive = active;
    }
}
