/*
 * Holds every setting in one eagerly created instance and converts it to and from a flat map of
 * strings, one entry per field. Fields start at the defaults given in their declarations and in
 * the constructor. loadMap then overwrites only the fields whose keys are present and parse, and
 * toMap writes them all back out except savedLockMode. Both conversions are synchronized on the
 * instance, so a save never sees a load half done, while the single getters and setters take no
 * lock. savedLockMode follows orientationMode only at two points: loadMap copies it, and the
 * caller sets it after a successful write.
 */
package alrovo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every setting of the app, one process-wide instance ({@link #getInstance()}).
 *
 * <p>Written in Java with getters and setters so that Kotlin callers can use both the property
 * form ({@code settings.colors}) and the call form ({@code settings.getColors()}).
 * {@link com.alrovo.AppController} persists it through {@link #toMap()} and {@link #loadMap(Map)}:
 * every setting is one string entry keyed by its field name.
 */
public class AppSettings {
    /** Number of entries in the colour table: 22 ARGB quadruples, alpha first. */
    private static final int COLOR_COUNT = 88;

    /**
     * Built when the class is loaded, so the constructor's colour defaults are already in the
     * table before getInstance first returns; everything later reads and changes this one object.
     */
    private static final AppSettings INSTANCE = new AppSettings();

    /** Feature switched on and off by the home widget (ClockWidgetProvider). */
    private boolean enabled;
    /** Lock clock: started at boot when on, switched off when the password lock is left. */
    private boolean lockEnabled;

    /**
     * These four switches, like most fields below, have getters only: within this class they
     * change only when loadMap reads their entries.
     */
    private boolean primaryListEnabled;
    private boolean secondaryListEnabled;
    private boolean itemListMode;
    private boolean packageListMode;
    /** Per-app rotation: package names, and beside them (same index) the rotation as a string. */
    private List<String> haveItemsApps = Collections.emptyList();
    /**
     * loadMap reads haveItemsApps and haveItemsRot as two separate entries, so they line up index
     * by index only as far as the stored strings do; e.g. "a,b" with "90,180" pairs a with 90 and
     * b with 180.
     */
    private List<String> haveItemsRot = Collections.emptyList();
    /**
     * All three lists are unmodifiable at every point: they start as the empty list, and loadMap
     * only replaces them with empty or unmodifiable lists. A caller wanting a change must build a
     * new list, since adding to a returned one throws UnsupportedOperationException.
     */
    private List<String> blockedApps = Collections.emptyList();
    /**
     * Kept as text: toMap and loadMap pass it through unparsed, so whatever setDefaultRotation was
     * given is stored exactly, and an empty stored entry replaces it with an empty string.
     */
    private String defaultRotation = "0";

    private int rotationMode;
    /**
     * rotationLocked is the one rotation value with a setter; rotationMode and rotationAllowed
     * change only through loadMap.
     */
    private boolean rotationLocked;
    private boolean rotationAllowed;
    /** Shake sensitivity in tenths of m/s^2 (25 triggers above 2.5). */
    private int shakeThreshold = 25;
    private boolean monitoring;
    /** Orientation applied while a call is going on. */
    private int refreshInterval;
    private boolean autoToastEnabled;
    /**
     * displayMode, autoHideSeconds, lockRefreshInterval, minuteInterval and longClickHide are
     * stored as decimal integers and stay 0 until loadMap or a setter changes them.
     */
    private int displayMode;
    private int autoHideSeconds;
    private boolean hideDelayed;
    private boolean layoutHidden;
    private boolean secondHandShown;
    private boolean secondHandForced;
    private int lockRefreshInterval;
    private int minuteInterval;
    private boolean secondsShown;
    /**
     * Set through setLongClickHide and written by toMap, so a value set at run time reaches the
     * file on the next save.
     */
    private int longClickHide;

    /**
     * Each trigger comes as a pair, a switch and an integer rotation; both halves are stored and
     * loaded independently, so a rotation keeps its value while its switch is off.
     */
    private boolean headsetRotateEnabled;
    private int headsetRotation;
    private boolean chargingRotateEnabled;
    private int chargingRotation;
    /**
     * These two switches are read-only here and come only from the settings file.
     */
    private boolean refreshOnBatteryLevel;
    private boolean refreshOnTemperature;

    /** How the lock clock is left: 0 tap, 1 double tap, 2 double tap and password. */
    private int orientationMode = 1;
    /** The orientationMode last read from or written to the settings file. */
    private int savedLockMode = 1;
    /**
     * Stored under "password" as it stands; loadMap takes any string it finds, the empty one
     * included, and keeps the current value only when the key is absent.
     */
    private String password = "";

    /**
     * ARGB quadruples, alpha first: [0..3] widget background, [64..67] glyphs and [68..71] their
     * buttons in the lock widgets, [80..83] glyphs and [84..87] buttons in the status bar.
     */
    private int[] colors = new int[COLOR_COUNT];
    /**
     * An empty path is the default; like the other strings it is copied to and from the map
     * without any check.
     */
    private String backgroundPath = "";
    /** -2 plain built-in image, -1 the user's okmouse.png, otherwise drawn in colour. */
    private int iconMode = -2;
    /**
     * The four mouseState values start at -2, the same starting value as iconMode, and are stored
     * as decimal integers.
     */
    private int mouseStateTop = -2;
    private int mouseStateBottom = -2;
    private int mouseStateLeft = -2;
    private int mouseStateRight = -2;
    /**
     * statusStyle and statusStyleLocked are separate integers with the same default, 0, so one can
     * be changed in the file without the other.
     */
    private int statusStyle;
    private int statusStyleLocked;
    private boolean statusIcon;
    /**
     * Both texts default to empty strings and round-trip unchanged, commas included, since each is
     * a single map entry rather than a joined list.
     */
    private String textTop = "";
    private String textBottom = "";

    /**
     * Q to U each have a value and a companion ending in 0, while V, W and X stand alone; all
     * thirteen have a getter and a setter and are stored as decimal integers.
     */
    private int sliderQ;
    private int sliderQ0;
    private int sliderR;
    private int sliderR0;
    private int sliderS;
    private int sliderS0;
    private int sliderT;
    private int sliderT0;
    private int sliderU;
    private int sliderU0;
    private int sliderV;
    private int sliderW;
    /** Shared by SeekListenerZ and both number pickers. */
    private int sliderX;

    /**
     * Only these four quadruples get values; the other 72 entries stay 0, so the background
     * quadruple at [0..3] starts with alpha 0, fully transparent.
     */
    private AppSettings() {
        // Opaque black glyphs on opaque white buttons: the widgets then use their plain images.
        setArgb(64, 255, 0, 0, 0);
        setArgb(68, 255, 255, 255, 255);
        setArgb(80, 255, 0, 0, 0);
        setArgb(84, 255, 255, 255, 255);
    }

    /**
     * Fills colors[index..index+3] in the order alpha, red, green, blue; e.g. setArgb(84, 255,
     * 255, 255, 255) writes the last four entries, 84 to 87, and any index above 84 would run off
     * the 88-entry table.
     */
    private void setArgb(int index, int a, int r, int g, int b) {
        colors[index] = a;
        colors[index + 1] = r;
        colors[index + 2] = g;
        colors[index + 3] = b;
    }

    /** The one settings instance of the process. */
    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isLockEnabled() { return lockEnabled; }
    public void setLockEnabled(boolean lockEnabled) { this.lockEnabled = lockEnabled; }

    public boolean isPrimaryListEnabled() { return primaryListEnabled; }
    public boolean isSecondaryListEnabled() { return secondaryListEnabled; }
    public boolean isItemListMode() { return itemListMode; }
    public boolean isPackageListMode() { return packageListMode; }
    public List<String> getHaveItemsApps() { return haveItemsApps; }
    public List<String> getHaveItemsRot() { return haveItemsRot; }
    public List<String> getBlockedApps() { return blockedApps; }

    /** Whether the package is in the per-app rotation list (haveItemsApps). */
    public boolean containsApp(String packageName) { return haveItemsApps.contains(packageName); }

    public void setDefaultRotation(String defaultRotation) { this.defaultRotation = defaultRotation; }

    public int getRotationMode() { return rotationMode; }
    public boolean isRotationLocked() { return rotationLocked; }
    public void setRotationLocked(boolean rotationLocked) { this.rotationLocked = rotationLocked; }
    public boolean isRotationAllowed() { return rotationAllowed; }
    public int getShakeThreshold() { return shakeThreshold; }
    public boolean isMonitoring() { return monitoring; }
    public int getRefreshInterval() { return refreshInterval; }
    public boolean isAutoToastEnabled() { return autoToastEnabled; }
    public int getDisplayMode() { return displayMode; }
    public int getAutoHideSeconds() { return autoHideSeconds; }
    public boolean isHideDelayed() { return hideDelayed; }
    public boolean isLayoutHidden() { return layoutHidden; }
    public boolean isSecondHandShown() { return secondHandShown; }
    public boolean isSecondHandForced() { return secondHandForced; }
    public int getLockRefreshInterval() { return lockRefreshInterval; }
    public int getMinuteInterval() { return minuteInterval; }
    public boolean isSecondsShown() { return secondsShown; }
    public void setLongClickHide(int longClickHide) { this.longClickHide = longClickHide; }

    public boolean isHeadsetRotateEnabled() { return headsetRotateEnabled; }
    public int getHeadsetRotation() { return headsetRotation; }
    public boolean isChargingRotateEnabled() { return chargingRotateEnabled; }
    public int getChargingRotation() { return chargingRotation; }
    public boolean isRefreshOnBatteryLevel() { return refreshOnBatteryLevel; }
    public boolean isRefreshOnTemperature() { return refreshOnTemperature; }

    /**
     * getOrientationMode and getCurrentLockMode both return orientationMode, which has no setter
     * here and changes only in loadMap.
     */
    public int getOrientationMode() { return orientationMode; }
    /** The lock mode in force (orientationMode). */
    public int getCurrentLockMode() { return orientationMode; }
    /** The lock mode last read from or written to the settings file. */
    public int getSavedLockMode() { return savedLockMode; }
    /**
     * AppController.saveSettings calls this after a successful write, passing the current lock
     * mode.
     */
    public void setSavedLockMode(int savedLockMode) { this.savedLockMode = savedLockMode; }
    public String getPassword() { return password; }

    /** The colour table itself (88 entries), indexed by the widgets. */
    public int[] getColors() { return colors; }
    public String getBackgroundPath() { return backgroundPath; }
    public int getIconMode() { return iconMode; }
    public int getMouseStateTop() { return mouseStateTop; }
    public int getMouseStateBottom() { return mouseStateBottom; }
    public int getMouseStateLeft() { return mouseStateLeft; }
    public int getMouseStateRight() { return mouseStateRight; }
    public int getStatusStyle() { return statusStyle; }
    public int getStatusStyleLocked() { return statusStyleLocked; }
    public boolean hasStatusIcon() { return statusIcon; }
    public String getTextTop() { return textTop; }
    public String getTextBottom() { return textBottom; }

    /**
     * None of these accessors is synchronized, so a set made while toMap runs may or may not
     * appear in that snapshot.
     */
    public int getSliderQ() { return sliderQ; }
    public void setSliderQ(int v) { sliderQ = v; }
    public int getSliderQ0() { return sliderQ0; }
    public void setSliderQ0(int v) { sliderQ0 = v; }
    public int getSliderR() { return sliderR; }
    public void setSliderR(int v) { sliderR = v; }
    public int getSliderR0() { return sliderR0; }
    public void setSliderR0(int v) { sliderR0 = v; }
    public int getSliderS() { return sliderS; }
    public void setSliderS(int v) { sliderS = v; }
    public int getSliderS0() { return sliderS0; }
    public void setSliderS0(int v) { sliderS0 = v; }
    public int getSliderT() { return sliderT; }
    public void setSliderT(int v) { sliderT = v; }
    public int getSliderT0() { return sliderT0; }
    public void setSliderT0(int v) { sliderT0 = v; }
    public int getSliderU() { return sliderU; }
    public void setSliderU(int v) { sliderU = v; }
    public int getSliderU0() { return sliderU0; }
    public void setSliderU0(int v) { sliderU0 = v; }
    public int getSliderV() { return sliderV; }
    public void setSliderV(int v) { sliderV = v; }
    public int getSliderW() { return sliderW; }
    public void setSliderW(int v) { sliderW = v; }
    public int getSliderX() { return sliderX; }
    public void setSliderX(int v) { sliderX = v; }

    /**
     * Every setting as a string, keyed by field name: numbers and booleans in decimal/true/false,
     * lists and the colour table comma-separated. savedLockMode is not part of it: it is the
     * orientationMode entry as last read or written.
     */
    public synchronized Map<String, String> toMap() {
        // A LinkedHashMap keeps insertion order, so the map, and any JSON made from it, lists the
        // keys in the order below.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("enabled", String.valueOf(enabled));
        m.put("lockEnabled", String.valueOf(lockEnabled));
        m.put("primaryListEnabled", String.valueOf(primaryListEnabled));
        m.put("secondaryListEnabled", String.valueOf(secondaryListEnabled));
        m.put("itemListMode", String.valueOf(itemListMode));
        m.put("packageListMode", String.valueOf(packageListMode));
        // Lists are joined with commas. For example, [a, b] becomes "a,b", and an empty list
        // becomes "", which loadMap reads back as an empty list.
        m.put("haveItemsApps", String.join(",", haveItemsApps));
        m.put("haveItemsRot", String.join(",", haveItemsRot));
        m.put("blockedApps", String.join(",", blockedApps));
        m.put("defaultRotation", defaultRotation);
        m.put("rotationMode", String.valueOf(rotationMode));
        m.put("rotationLocked", String.valueOf(rotationLocked));
        m.put("rotationAllowed", String.valueOf(rotationAllowed));
        m.put("shakeThreshold", String.valueOf(shakeThreshold));
        m.put("monitoring", String.valueOf(monitoring));
        m.put("refreshInterval", String.valueOf(refreshInterval));
        m.put("autoToastEnabled", String.valueOf(autoToastEnabled));
        m.put("displayMode", String.valueOf(displayMode));
        m.put("autoHideSeconds", String.valueOf(autoHideSeconds));
        m.put("hideDelayed", String.valueOf(hideDelayed));
        m.put("layoutHidden", String.valueOf(layoutHidden));
        m.put("secondHandShown", String.valueOf(secondHandShown));
        m.put("secondHandForced", String.valueOf(secondHandForced));
        m.put("lockRefreshInterval", String.valueOf(lockRefreshInterval));
        m.put("minuteInterval", String.valueOf(minuteInterval));
        m.put("secondsShown", String.valueOf(secondsShown));
        m.put("longClickHide", String.valueOf(longClickHide));
        m.put("headsetRotateEnabled", String.valueOf(headsetRotateEnabled));
        m.put("headsetRotation", String.valueOf(headsetRotation));
        m.put("chargingRotateEnabled", String.valueOf(chargingRotateEnabled));
        m.put("chargingRotation", String.valueOf(chargingRotation));
        m.put("refreshOnBatteryLevel", String.valueOf(refreshOnBatteryLevel));
        m.put("refreshOnTemperature", String.valueOf(refreshOnTemperature));
        m.put("orientationMode", String.valueOf(orientationMode));
        m.put("password", password);
        // The table is always 88 long, since the constructor and table() both make 88-entry arrays
        // and nothing here assigns another, so this writes 88 numbers separated by 87 commas.
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            if (i > 0) table.append(',');
            table.append(colors[i]);
        }
        m.put("colors", table.toString());
        m.put("backgroundPath", backgroundPath);
        m.put("iconMode", String.valueOf(iconMode));
        m.put("mouseStateTop", String.valueOf(mouseStateTop));
        m.put("mouseStateBottom", String.valueOf(mouseStateBottom));
        m.put("mouseStateLeft", String.valueOf(mouseStateLeft));
        m.put("mouseStateRight", String.valueOf(mouseStateRight));
        m.put("statusStyle", String.valueOf(statusStyle));
        m.put("statusStyleLocked", String.valueOf(statusStyleLocked));
        m.put("statusIcon", String.valueOf(statusIcon));
        m.put("textTop", textTop);
        m.put("textBottom", textBottom);
        m.put("sliderQ", String.valueOf(sliderQ));
        m.put("sliderQ0", String.valueOf(sliderQ0));
        m.put("sliderR", String.valueOf(sliderR));
        m.put("sliderR0", String.valueOf(sliderR0));
        m.put("sliderS", String.valueOf(sliderS));
        m.put("sliderS0", String.valueOf(sliderS0));
        m.put("sliderT", String.valueOf(sliderT));
        m.put("sliderT0", String.valueOf(sliderT0));
        m.put("sliderU", String.valueOf(sliderU));
        m.put("sliderU0", String.valueOf(sliderU0));
        m.put("sliderV", String.valueOf(sliderV));
        m.put("sliderW", String.valueOf(sliderW));
        m.put("sliderX", String.valueOf(sliderX));
        // A new map on every call, so the caller may change it without touching the settings.
        return m;
    }

    /**
     * Takes over every entry of the map written by {@link #toMap()}. A missing entry, or a number
     * that does not parse, keeps the current value. savedLockMode becomes the orientationMode read.
     */
    public synchronized void loadMap(Map<String, String> m) {
        // Fields load one by one with no rollback: a map with only some keys updates those and
        // leaves the rest, e.g. a map holding just "enabled" changes enabled alone.
        enabled = bool(m, "enabled", enabled);
        lockEnabled = bool(m, "lockEnabled", lockEnabled);
        primaryListEnabled = bool(m, "primaryListEnabled", primaryListEnabled);
        secondaryListEnabled = bool(m, "secondaryListEnabled", secondaryListEnabled);
        itemListMode = bool(m, "itemListMode", itemListMode);
        packageListMode = bool(m, "packageListMode", packageListMode);
        haveItemsApps = list(m, "haveItemsApps", haveItemsApps);
        haveItemsRot = list(m, "haveItemsRot", haveItemsRot);
        blockedApps = list(m, "blockedApps", blockedApps);
        defaultRotation = str(m, "defaultRotation", defaultRotation);
        rotationMode = num(m, "rotationMode", rotationMode);
        rotationLocked = bool(m, "rotationLocked", rotationLocked);
        rotationAllowed = bool(m, "rotationAllowed", rotationAllowed);
        // Example: "30" gives 30, " 30 " also gives 30 after trimming, and "2.5" keeps whatever
        // shakeThreshold held before.
        shakeThreshold = num(m, "shakeThreshold", shakeThreshold);
        monitoring = bool(m, "monitoring", monitoring);
        refreshInterval = num(m, "refreshInterval", refreshInterval);
        autoToastEnabled = bool(m, "autoToastEnabled", autoToastEnabled);
        displayMode = num(m, "displayMode", displayMode);
        autoHideSeconds = num(m, "autoHideSeconds", autoHideSeconds);
        hideDelayed = bool(m, "hideDelayed", hideDelayed);
        layoutHidden = bool(m, "layoutHidden", layoutHidden);
        secondHandShown = bool(m, "secondHandShown", secondHandShown);
        secondHandForced = bool(m, "secondHandForced", secondHandForced);
        lockRefreshInterval = num(m, "lockRefreshInterval", lockRefreshInterval);
        minuteInterval = num(m, "minuteInterval", minuteInterval);
        secondsShown = bool(m, "secondsShown", secondsShown);
        longClickHide = num(m, "longClickHide", longClickHide);
        headsetRotateEnabled = bool(m, "headsetRotateEnabled", headsetRotateEnabled);
        headsetRotation = num(m, "headsetRotation", headsetRotation);
        chargingRotateEnabled = bool(m, "chargingRotateEnabled", chargingRotateEnabled);
        chargingRotation = num(m, "chargingRotation", chargingRotation);
        refreshOnBatteryLevel = bool(m, "refreshOnBatteryLevel", refreshOnBatteryLevel);
        refreshOnTemperature = bool(m, "refreshOnTemperature", refreshOnTemperature);
        orientationMode = num(m, "orientationMode", orientationMode);
        // Copied after the orientationMode line has run, so both are equal when loadMap returns
        // even if that entry was missing or did not parse.
        savedLockMode = orientationMode;
        password = str(m, "password", password);
        // table() returns a fresh array whenever the key is present, so an int[] taken from
        // getColors before the load keeps the old values.
        colors = table(m, "colors", colors);
        backgroundPath = str(m, "backgroundPath", backgroundPath);
        iconMode = num(m, "iconMode", iconMode);
        mouseStateTop = num(m, "mouseStateTop", mouseStateTop);
        mouseStateBottom = num(m, "mouseStateBottom", mouseStateBottom);
        mouseStateLeft = num(m, "mouseStateLeft", mouseStateLeft);
        mouseStateRight = num(m, "mouseStateRight", mouseStateRight);
        statusStyle = num(m, "statusStyle", statusStyle);
        statusStyleLocked = num(m, "statusStyleLocked", statusStyleLocked);
        statusIcon = bool(m, "statusIcon", statusIcon);
        textTop = str(m, "textTop", textTop);
        textBottom = str(m, "textBottom", textBottom);
        sliderQ = num(m, "sliderQ", sliderQ);
        sliderQ0 = num(m, "sliderQ0", sliderQ0);
        sliderR = num(m, "sliderR", sliderR);
        sliderR0 = num(m, "sliderR0", sliderR0);
        sliderS = num(m, "sliderS", sliderS);
        sliderS0 = num(m, "sliderS0", sliderS0);
        sliderT = num(m, "sliderT", sliderT);
        sliderT0 = num(m, "sliderT0", sliderT0);
        sliderU = num(m, "sliderU", sliderU);
        sliderU0 = num(m, "sliderU0", sliderU0);
        sliderV = num(m, "sliderV", sliderV);
        sliderW = num(m, "sliderW", sliderW);
        sliderX = num(m, "sliderX", sliderX);
    }

    /**
     * A present entry always wins, even an empty one; only a null lookup keeps current.
     */
    private static String str(Map<String, String> m, String key, String current) {
        String v = m.get(key);
        return v != null ? v : current;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so a present entry such as "1"
     * or "yes" sets false rather than keeping the current value, unlike num.
     */
    private static boolean bool(Map<String, String> m, String key, boolean current) {
        String v = m.get(key);
        return v != null ? Boolean.parseBoolean(v) : current;
    }

    /**
     * Trims first, so " 42 " gives 42; text that is not a decimal int, including values out of int
     * range such as "3000000000", keeps current.
     */
    private static int num(Map<String, String> m, String key, int current) {
        String v = m.get(key);
        if (v == null) return current;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return current;
        }
    }

    private static List<String> list(Map<String, String> m, String key, List<String> current) {
        String v = m.get(key);
        if (v == null) return current;
        // An empty entry means an empty list, matching what toMap writes for one.
        if (v.isEmpty()) return Collections.emptyList();
        // String.split drops trailing empty strings, so "a,b," gives [a, b] while "a,,b" keeps an
        // empty middle item; the copy is then wrapped unmodifiable.
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(v.split(","))));
    }

    /** Entries that parse replace the current ones, index by index; the table stays 88 long. */
    private static int[] table(Map<String, String> m, String key, int[] current) {
        String v = m.get(key);
        if (v == null) return current;
        // Starting from a copy of the current table, padded or cut to 88, means entries the string
        // does not reach keep their values; e.g. "1,2" changes only entries 0 and 1.
        int[] result = Arrays.copyOf(current, COLOR_COUNT);
        String[] parts = v.split(",");
        // Items past the 88th are ignored, so the length never changes.
        for (int i = 0; i < parts.length && i < COLOR_COUNT; i++) {
            try {
                result[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                // keeps the entry it had
            }
        }
        return result;
    }
}
