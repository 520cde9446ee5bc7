/*
 * Holds the tracker's settings as static fields mirrored in SharedPreferences, with each setting
 * described by a SettingDescriptor that gives its key, type code, default, optional minimum,
 * optional setter name and persistence flags. applyConfig takes a JSON object and runs each
 * matching descriptor through readConfigValue, applySetter and setField, then stages the raw value
 * with writePreference. applyDefaults fills settings that are not yet stored, and toJson turns
 * stored values back into JSON. A manifest license key is checked against a digest of the package
 * name, and a mismatch is logged and posted as a SettingsFailureEvent. All state is static and
 * shared, and preferences must be assigned before any method that reads or writes it.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only store: the public constructor creates no per-instance state, so every caller sees
 * and changes the same fields.
 */
public class SettingsStore {
    public static final String primaryKey = Application.dh("");
    public static final String secondaryKey = Application.dh("");
    public static final String tertiaryKey = Application.dh("");
    public static final String defaultKey = Application.dh("");
    public static final String manifestKey = Application.dh("");
    public static final String keyAlias = Application.dh("");
    private static final String settingsFileName = Application.dh("");
    public static final String extraKey = Application.dh("");
    public static final String fallbackKey = Application.dh("");

    public static final String sessionTag = "";
    public static final String apiVersion = "";
    public static final String eventTag = "";
    public static final String emptyPrefix = "";
    public static final String logSettings = "";
    public static final String logTag = "";
    public static final String pendingTag = null;

    public static final int RETRY_LIMIT = 3;
    public static final int MAX_ATTEMPTS = 5;
    /**
     * Set by checkLicenseKey and read by reportFailure, which swaps in fixed failure text when the
     * app is debuggable.
     */
    private static boolean debuggable;
    public static final boolean STRICT_MODE = true;
    public static final boolean VERBOSE_MODE = false;
    /**
     * Becomes true only when readLicenseKey finds the license entry in the manifest meta-data;
     * initialize checks it.
     */
    private static boolean hasMetaData;
    public static final int NO_VALUE = -1;
    public static final int INVALID_STATE = -1;
    public static final int NOT_SET = -1;
    public static final Integer DEFAULT_HEARTBEAT_SEC = 60;
    public static final Float DEFAULT_MULTIPLIER = 1.0F;
    public static final Float DEFAULT_MAX_PERCENT = 100.0F;
    public static final Float DEFAULT_DISTANCE = 10.0F;
    public static final Integer DEFAULT_RADIUS = 25;
    public static final Integer DEFAULT_BATCH_SIZE = 0;
    public static final Integer ONE_MINUTE_MS = 60000;
    public static final Integer DEFAULT_COUNT = DEFAULT_BATCH_SIZE;
    public static final boolean COMPRESS_PAYLOAD = false;
    public static final Boolean FALSE_BOXED = Boolean.FALSE;

    public static final float DEFAULT_ACCURACY_METERS = 100.0F;
    public static final boolean ENABLE_BY_DEFAULT = true;
    public static final boolean ALLOW_MOCK_LOCATIONS = false;
    public static final long DEFAULT_TIMEOUT_MS = 10000L;
    public static final int BATTERY_THRESHOLD_PERCENT = 75;
    public static final long MIN_UPDATE_SECONDS = 5L;
    public static final boolean USE_PASSIVE = false;
    public static final boolean USE_FUSED = false;
    public static final boolean USE_NETWORK = false;
    public static final boolean USE_GPS = true;
    public static final int INITIAL_DELAY = 0;
    public static final long ONE_SECOND_MS = 1000L;
    public static final long TEN_SECONDS_MS = 10000L;
    public static final long MIN_FAST_INTERVAL_MS = 1000L;
    public static final int BATCH_SIZE_DEFAULT = 25;
    public static final long ZERO_DURATION_MS = 0L;
    public static final boolean LOG_TO_FILE = false;
    public static final boolean RETRY_ON_FAILURE = false;

    public static final int PRIORITY_NONE = 0;
    public static final int PRIORITY_HIGH = 1;

    /**
     * Every bulk pass (applyConfig, applyDefaults, toJson) walks this list in order, and each key
     * doubles as the name of the static field that setField assigns.
     */
    public static ArrayList<SettingDescriptor> settingDescriptors = new ArrayList<>();
    /**
     * Rebuilt by each applyConfig call with the keys that the incoming config supplied;
     * isUpdatedKey answers from it.
     */
    public static ArrayList<String> updatedKeys = new ArrayList<String>();

    /**
     * Backing store for every read and write; it must be assigned before any setter, applyConfig,
     * applyDefaults or toJson runs.
     */
    private static SharedPreferences preferences;
    /**
     * Turns true at the end of applyConfig; isReady reports it.
     */
    private static boolean settingsReady = false;
    /**
     * While true, isHeadlessActive reports false even when headlessEnabled is set.
     */
    private static boolean inProgress = false;
    /**
     * Set by markDigestReady once the digest algorithm is obtained in checkLicenseKey; initialize
     * tests it.
     */
    private static boolean digestReady = false;
    private static boolean forceReload = false;
    private static boolean licenseCheckEnabled = false;
    public static Long startTime;
    public static Boolean started;
    public static Boolean stopped;
    public static Long stopTimeout;
    public static Boolean moving;

    // Location Settings
    public static Integer desiredAccuracy;
    public static Integer updateInterval;

    public static Boolean highAccuracy;
    public static String cacheKey;
    public static ArrayList<Integer> activityTypes;

    // Debug Settings
    public static Boolean headless;

    // toggles
    public static Boolean headlessEnabled;
    public static Boolean stopOnTerminate;
    public static Boolean speedAdjusted;
    public static Boolean batteryOptimized;
    public static Boolean foregroundService;
    public static Boolean elasticityDisabled;
    public static Boolean motionDetectionEnabled;
    public static Boolean stationaryMonitoring;
    public static Boolean httpEnabled;
    public static Boolean batchEnabled;
    public static Boolean trackingEnabled;
    public static Boolean geofencingEnabled;
    public static Boolean significantChangesOnly;
    public static Boolean backgroundLocationSupported;
    public static Boolean debugLogging = FALSE_BOXED;
    public static Long idleTimeout;
    public static Boolean scheduleEnabled;
    public static Boolean wifiOnly;

    // Geofence stuff
    public static JSONArray geofences;

    // Ints
    public static Integer stationaryRadius;
    public static Integer batchSize;
    public static Integer maxRetries;
    public static Integer heartbeatInterval;
    public static Integer locationProvider;
    /**
     * Starting value, used until applyConfig replaces the field and passes it to
     * TSLog.setLogLevel.
     */
    public static Integer logLevel = 5;
    public static Integer maxBackoff;
    public static Integer minimumConfidence;
    public static Integer retryCount;
    public static Integer notificationPriority;

    // Floats
    public static Float speedFactor;
    public static Float distanceFilter;
    public static Float distanceMultiplier;
    public static Float speedThreshold;

    // Time
    public static Long lastSyncTime;
    public static Long syncInterval;
    public static Long retryDelay;

    // JSON objects
    public static JSONObject extras;
    public static JSONObject headers;
    public static JSONObject params;

    // Notification Parameters
    public static String preferredTitle;
    public static String defaultTitle;
    public static String hostname;
    public static String notificationColor;
    public static String notificationIcon;
    public static String notificationTitle;
    public static String notificationText;
    public static String notificationChannel;
    public static String accountToken;
    public static String deviceToken;

    public static String mode;
    public static String requestMode;

    public static String serverUrlOverride;

    public static Integer maxLocations;
    public static Integer pendingCount;
    public static String customLabel;
    /**
     * Starting value, used until applyConfig replaces it and passes it to TSLog.setMaxHistory.
     */
    public static Integer logHistoryLimit = 3;

    public SettingsStore() {}

    /**
     * True only after an applyConfig pass has finished; applyDefaults alone does not set it.
     */
    public static boolean isReady() { return settingsReady; }

    private static void hitch() {}

    /**
     * From API 26 on, the field is forced to TRUE as a side effect, whatever the config held;
     * below 26 the stored value is unboxed and must be set.
     */
    private static boolean isForegroundService() {
        if (Build.VERSION.SDK_INT >= 26) {
            foregroundService = Boolean.TRUE;
        }
        return foregroundService;
    }

    private static boolean isSpeedAdjusted() {
        return speedAdjusted;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * An empty title text is reported as null, so callers can tell "not configured" from a real
     * value.
     */
    private static String getNotificationText() {
        return !notificationText.isEmpty() ? notificationText : null;
    }

    private static JSONObject getHeaders() {
        return headers;
    }

    private static String getServerUrlOverride() {
        return serverUrlOverride;
    }

    private static Integer getMaxBackoff() {
        return maxBackoff;
    }

    /**
     * A null channel is replaced by a fixed fallback name, but the field itself is left null.
     */
    private static String getNotificationChannel() {
        String channel = notificationChannel;
        return channel == null ? Application.dh("") : channel;
    }

    private static String getHostname() {
        return hostname;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static boolean isStopped() {
        return stopped;
    }

    private static String getNotificationTitle() {
        return !notificationTitle.isEmpty() ? notificationTitle : null;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static long getIdleTimeout() {
        return idleTimeout;
    }

    // Only two values are accepted; anything else is reset to the fallback value.
    private static String getRequestMode() {
        // The mode is compared case-insensitively with the two accepted values; a mismatch is
        // logged and the field itself is overwritten, so the fallback sticks for later reads.
        if (!requestMode.equalsIgnoreCase(Application.dh(""))
                && !requestMode.equalsIgnoreCase(Application.dh(""))) {
            TSLog.logger.warn(TSLog.warn(Application.dh("")
                    + requestMode));
            requestMode = Application.dh("");
        }
        return requestMode;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogHistoryLimit() {
        return logHistoryLimit;
    }

    private static int getMaxRetries() {
        return maxRetries;
    }

    private static int getUpdateInterval() {
        return updateInterval;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static String getAccountToken() {
        return accountToken;
    }

    private static String getDefaultTitle() {
        return defaultTitle;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }

    private static Integer getMaxLocations() {
        return maxLocations;
    }

    /**
     * An empty preferred title falls back to defaultTitle, which may itself be null.
     */
    private static String getPreferredTitle() {
        return !preferredTitle.isEmpty() ? preferredTitle : defaultTitle;
    }

    // Scales the distance filter by the speed, rounded to steps of 5.
    private static float calculateDistanceFilter(float speed) {
        float minimum = 0.0F;
        // Zero or negative speed, or disabled elasticity, returns the plain filter unscaled.
        if (!(speed <= 0.0F) && !isElasticityDisabled()) {
            // Multiplying by 5.0 and dividing by 5.0 cancel, so this is speed/5 rounded half up:
            // speed 12 gives floor(2.4+0.5)=2, and speed 13 gives floor(2.6+0.5)=3.
            float steps = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            float factor = !(steps < 0.0F) ? steps : minimum;
            // With distanceFilter 10 and distanceMultiplier 1, speed 12 gives a factor of 2 and a
            // result of 10+10*1*2 = 30; speed 13 gives 40.
            return distanceFilter + distanceFilter * distanceMultiplier * factor;
        }
        return distanceFilter;
    }

    private static long getStartTime() {
        return startTime;
    }

    /**
     * Only reflects the most recent applyConfig call, because that call clears the list first.
     */
    private static Boolean isUpdatedKey(String key) {
        return updatedKeys.contains(key);
    }

    // Types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
    private static Object readPreference(SettingDescriptor descriptor) {
        // Reads the stored value with the descriptor default as fallback; a stored value of the
        // wrong kind raises ClassCastException, which yields the default instead.
        Object result;
        try {
            result = null;
            switch (descriptor.type) {
                case 0:
                    {
                        String defaultValue = null;
                        if (descriptor.defaultValue != null) {
                            defaultValue = descriptor.defaultValue.toString();
                        }
                        return preferences.getString(descriptor.key, defaultValue);
                    }
                case 1:
                    return preferences.getInt(descriptor.key, (Integer) descriptor.defaultValue);
                case 2:
                    return preferences.getFloat(descriptor.key, (Float) descriptor.defaultValue);
                case 3:
                    return preferences.getBoolean(descriptor.key, (Boolean) descriptor.defaultValue);
                case 4:
                    return preferences.getLong(descriptor.key, (Long) descriptor.defaultValue);
                case 5:
                    try {
                        // JSON kinds are stored as text, so the default's toString is the fallback
                        // and the text is parsed on every read.
                        return new JSONObject(preferences.getString(descriptor.key, descriptor.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.dh("")
                                + descriptor.key));
                        // Unparseable stored JSON gives an empty object, not the default; the
                        // break leads to the final return.
                        result = new JSONObject();
                        e.printStackTrace();
                        break;
                    }
                case 6:
                    try {
                        return new JSONArray(preferences.getString(descriptor.key, descriptor.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.dh("")
                                + descriptor.key));
                        result = new JSONArray();
                        e.printStackTrace();
                        break;
                    }
                default:
                    return result;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.dh("")
                    + descriptor.key
                    + Application.dh("")));
            // Covers a key stored under a different type than the descriptor now declares, for
            // example an int where a float is expected.
            result = descriptor.defaultValue;
        }
        return result;
    }

    // Passes the value through the descriptor's named setter method, if it has one.
    private static Object applySetter(Object value, SettingDescriptor descriptor) {
        // A missing value is replaced by the default before it reaches the setter, so setters
        // never see null from this path.
        if (value == null) {
            value = descriptor.defaultValue;
        }
        // With no setter named, the value is used as given; otherwise the setter's return value
        // becomes the field value.
        String setterName = descriptor.setterName;
        if (setterName == null) {
            return value;
        }
        try {
            int type = descriptor.type;
            Method method;
            // The setter is looked up by name with a parameter type matching the type code: String
            // for 0, Integer for 1, Float for 2, Long for 4. No lookup happens for codes 3, 5 and
            // 6.
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type != 4) {
                            method = null;
                        } else {
                            method = SettingsStore.class.getDeclaredMethod(setterName, Long.class);
                        }
                    } else {
                        method = SettingsStore.class.getDeclaredMethod(setterName, Float.class);
                    }
                } else {
                    method = SettingsStore.class.getDeclaredMethod(setterName, Integer.class);
                }
            } else {
                method = SettingsStore.class.getDeclaredMethod(setterName, String.class);
            }
            // The setter is a static method, so invoke ignores the receiver argument; with no
            // method found, the descriptor default is returned in place of the value.
            return method != null ? method.invoke(SettingsStore.class, value) : descriptor.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // On any reflection failure the result is null, and applyConfig and applyDefaults then
        // store null into the field.
        return null;
    }

    // Reads a config value, falling back to the default and raising it to the minimum where needed.
    private static Object readConfigValue(JSONObject config, SettingDescriptor descriptor) throws JSONException {
        // config.get throws when the key is absent, so callers check has() first, as applyConfig
        // does.
        Object value = config.get(descriptor.key);
        Object minimum = null;
        // A JSON null (JSONObject.NULL) equals null here, so an explicit null in the config resets
        // the setting to its default.
        if (value.equals(null)) {
            return descriptor.defaultValue;
        }
        try {
            int type = descriptor.type;
            // Only numeric and boolean codes are coerced; String and JSON codes keep the raw
            // object from config.get.
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type == 4) {
                            value = config.getLong(descriptor.key);
                        }
                    } else {
                        value = config.getBoolean(descriptor.key);
                    }
                } else {
                    // Floats are read as double and narrowed, so 0.1 becomes the nearest float
                    // value.
                    value = (float) config.getDouble(descriptor.key);
                }
            } else {
                value = config.getInt(descriptor.key);
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.dh("")
                    + descriptor.key + Application.dh("") + value
                    + Application.dh("")
                    + descriptor.defaultValue + Application.dh("")));
            // A value that cannot be coerced, such as text in an int setting, is logged and
            // replaced by the default rather than failing the whole config.
            return descriptor.defaultValue;
        }
        // Without a minimum the coerced value is returned as is; minimums apply only to Integer,
        // Float and Long codes.
        if (descriptor.minimumValue == null) {
            return value;
        }
        int type = descriptor.type;
        boolean belowMinimum;
        // The minimum must share the descriptor's boxed type, or the cast throws; other codes
        // never count as below the minimum.
        switch (type) {
            case 1:
                belowMinimum = ((Integer) value).intValue() < ((Integer) descriptor.minimumValue).intValue();
                break;
            case 2:
                belowMinimum = ((Float) value).floatValue() < ((Float) descriptor.minimumValue).floatValue();
                break;
            case 4:
                belowMinimum = ((Long) value).longValue() < ((Long) descriptor.minimumValue).longValue();
                break;
            default:
                belowMinimum = false;
                break;
        }
        // Example: an Integer setting given 3 with minimum 10 is logged and raised to 10; a value
        // of 10 or more passes unchanged.
        if (belowMinimum) {
            minimum = descriptor.minimumValue;
        }
        if (minimum != null) {
            TSLog.logger.warn(TSLog.warn(Application.dh("")
                    + descriptor.key + Application.dh("") + value + Application.dh("") + minimum));
            value = minimum;
        }
        return value;
    }

    /**
     * Updates the field and persists at once; apply writes to disk in the background, so a crash
     * right after may lose the write.
     */
    private static void setLastSyncTime(long time) {
        lastSyncTime = time;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.dh(""),
                time);
        editor.apply();
    }

    /**
     * Persists the stopped flag together with the in-memory value; a null value fails when unboxed
     * for putBoolean.
     */
    private static void setStopped(Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        stopped = value;
        editor.putBoolean(Application.dh(""), value);
        editor.apply();
    }

    private static void setSpeedFactor(Float value) {
        speedFactor = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.dh(""), value);
        editor.apply();
    }

    /**
     * Memory-only, unlike the persisting setters around it, so the count does not survive a
     * restart.
     */
    private static void setPendingCount(Integer count) {
        pendingCount = count;
    }

    /**
     * Stages the write on the caller's editor without applying it, so the caller batches every key
     * into one apply.
     */
    private static void writePreference(Object value, SettingDescriptor descriptor, SharedPreferences.Editor editor) {
        String key;
        String text;
        switch (descriptor.type) {
            case 0:
                key = descriptor.key;
                if (value != null) {
                    text = value.toString();
                    break;
                }
                // A null string reaches putString as null, which SharedPreferences treats as
                // removing the key.
                text = null;
                break;
            case 1:
                {
                    editor.putInt(descriptor.key, (Integer) value);
                    return;
                }
            case 2:
                {
                    editor.putFloat(descriptor.key, (Float) value);
                    return;
                }
            case 3:
                {
                    editor.putBoolean(descriptor.key, (Boolean) value);
                    return;
                }
            case 4:
                {
                    editor.putLong(descriptor.key, (Long) value);
                    return;
                }
            case 5:
            case 6:
                key = descriptor.key;
                // JSON objects and arrays are stored as their compact text form, and
                // readPreference parses it back.
                text = value.toString();
                break;
            default:
                return;
        }
        // Only the String and JSON codes reach this point; numeric and boolean codes return after
        // their typed put.
        editor.putString(key, text);
    }

    /**
     * Writes the failure banner to logcat and posts it on the default EventBus so subscribers can
     * react; when debuggable, both texts are replaced by fixed ones before either happens.
     */
    private static void reportFailure(String title, String message) {
        if (debuggable) {
            title = Application.dh("");
            message = Application.dh("");
        }
        // TSLog builds a header line from the title and a boxed row from the message.
        String text = new StringBuffer().append(TSLog.header(title)).append(TSLog.boxRow(message)).toString();
        Log.i(Application.dh(""),
                text);
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Only keys present in the config change, and readOnly descriptors are skipped even when
     * present, so a partial config leaves other settings as they were.
     */
    private static void applyConfig(JSONObject config) {
        // Cleared first so that updatedKeys lists only this call's keys.
        updatedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < settingDescriptors.size(); i++) {
            SettingDescriptor descriptor = settingDescriptors.get(i);
            // has() guards readConfigValue, because config.get throws on a missing key.
            if (!descriptor.readOnly && config.has(descriptor.key)) {
                try {
                    // The key is recorded before reading, so it stays listed even if a
                    // JSONException then skips it.
                    updatedKeys.add(descriptor.key);
                    Object value = readConfigValue(config, descriptor);
                    // The field gets the setter's result, while the preference below gets the
                    // pre-setter value; the two can differ when a setter transforms its input.
                    setField(applySetter(value, descriptor), descriptor);
                    writePreference(value, descriptor, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Logger settings are pushed after the loop so that they use the values this config just
        // set.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogHistoryLimit());
        // A single apply commits every staged key together after the loop.
        editor.apply();
        settingsReady = true;
    }

    /**
     * Plain memory flag; isHeadlessActive reads it.
     */
    private static void setInProgress(boolean value) {
        inProgress = value;
    }

    /**
     * Delegates directly to checkLicenseKey, including its failure reporting.
     */
    private static boolean checkLicense(Context context) {
        return checkLicenseKey(context);
    }

    private static String getNotificationIcon() {
        return notificationIcon;
    }

    // Maps a desired accuracy to a location request priority.
    private static Integer translateDesiredAccuracy(Integer accuracy) {
        // Unboxing means a null accuracy throws here.
        int intValue = accuracy;
        Integer priority;
        // Example: -1 maps to high accuracy, 10 to balanced, 100 to low power, 1000 to passive,
        // and an unlisted value such as 50 to balanced.
        if (intValue != -2 && intValue != -1 && intValue != 0) {
            int value;
            if (intValue != 10) {
                if (intValue == 100) {
                    value = Priority.PRIORITY_LOW_POWER;
                } else if (intValue == 1000 || intValue == 3000) {
                    value = Priority.PRIORITY_PASSIVE;
                } else {
                    value = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
                }
            } else {
                value = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
            }
            priority = value;
        } else {
            priority = Priority.PRIORITY_HIGH_ACCURACY;
        }
        return priority;
    }

    /**
     * Memory-only; calculateDistanceFilter scales from this base.
     */
    private static void setDistanceFilter(float value) {
        distanceFilter = value;
    }

    private static void initialize(Context context) {
        // With the license check enabled, the key is verified and defaults are not written here;
        // otherwise defaults are written unless the app is debuggable and the digest, reload and
        // meta-data flags are all true.
        if (licenseCheckEnabled) {
            checkLicenseKey(context);
        } else if (!isDebuggable(context) && (!digestReady || !forceReload || !hasMetaData)) {
            applyDefaults();
        }
    }

    /**
     * Uses the descriptor key as the field name, so a key without a same-named field in this class
     * is logged and skipped.
     */
    private static void setField(Object value, SettingDescriptor descriptor) {
        try {
            Field declaredField = SettingsStore.class.getDeclaredField(descriptor.key);
            // For a static field, reflection ignores the object argument, so passing the Field
            // itself works; the value must be assignable to the field's type.
            declaredField.set(declaredField, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.dh("")
                    + descriptor.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.dh("")
                    + descriptor.key));
            e.printStackTrace();
        }
    }

    /**
     * Stores the mode in the field and in preferences; matchesMode compares against this field.
     */
    private static void setMode(String value) {
        mode = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.dh(""),
                value);
        editor.apply();
    }

    /**
     * Persists the started flag immediately; isStarted reads back the field, not the preference.
     */
    private static void setStarted(boolean value) {
        started = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.dh(""), value);
        editor.apply();
    }

    private static boolean isWifiOnly() {
        return wifiOnly;
    }

    private static String getNotificationColor() {
        return notificationColor;
    }

    // Values from -2 to 2 are kept; anything else is returned unchanged.
    private static Integer normalizePriority(Integer priority) {
        int intValue = priority;
        switch (intValue) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return intValue;
            default:
                return priority;
        }
    }

    /**
     * Returns null when the manifest has no meta-data, the entry is missing, or the package is not
     * found; a found key also sets hasMetaData.
     */
    private static String readLicenseKey(Context context) {
        try {
            // Flag 128 is PackageManager.GET_META_DATA, which makes ApplicationInfo.metaData hold
            // the manifest's meta-data bundle.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            if (metaData == null) {
                return null;
            }
            String key = metaData.getString(Application.dh(""));
            if (key == null) {
                return null;
            }
            hasMetaData = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Memory-only assignment with no persistence.
     */
    private static void setCacheKey(String key) {
        cacheKey = key;
    }

    /**
     * Persists the moving flag along with the in-memory value.
     */
    private static void setMoving(boolean value) {
        moving = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.dh(""),
                value);
        editor.apply();
    }

    /**
     * Headless mode counts as active only when it is enabled and no operation is marked in
     * progress.
     */
    private static boolean isHeadlessActive() {
        return headlessEnabled && !inProgress;
    }

    private static Float getSpeedFactor() {
        return speedFactor;
    }

    private static Integer getStationaryRadius() {
        return stationaryRadius;
    }

    // Parses a separated list of activity names into activity type codes.
    private static ArrayList<Integer> parseActivityTypes(String text) {
        // The text is cleaned with a replace, split into names and mapped in order; duplicates are
        // kept and unrecognised names are logged and skipped.
        ArrayList<Integer> list = new ArrayList<>();
        for (String name : Arrays.asList(text.replaceAll(Application.dh(""), "")
                .split(Application.dh("")))) {
            int activityType;
            if (name.equalsIgnoreCase(Application.dh(""))) {
                activityType = DetectedActivity.IN_VEHICLE;
            } else if (name.equalsIgnoreCase(Application.dh(""))) {
                activityType = DetectedActivity.ON_BICYCLE;
            } else if (name.equalsIgnoreCase(Application.dh(""))) {
                activityType = DetectedActivity.ON_FOOT;
            } else if (name.equalsIgnoreCase(Application.dh(""))) {
                activityType = DetectedActivity.RUNNING;
            } else {
                if (!name.equalsIgnoreCase(Application.dh(""))) {
                    TSLog.logger.warn(TSLog.error(Application.dh("")
                            + name));
                    // Skips an unknown name without aborting, so the rest of the list is still
                    // parsed.
                    continue;
                }
                activityType = DetectedActivity.WALKING;
            }
            list.add(Integer.valueOf(activityType));
        }
        return list;
    }

    /**
     * Reads a flag mask from an ApplicationInfo static field found by reflection and tests it
     * against the package's flags; any lookup failure counts as not debuggable.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            int flags;
            int mask;
            try {
                Field declaredField = ApplicationInfo.class
                        .getDeclaredField(Application.dh(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                // The field is static, so the object passed to getInt is ignored.
                mask = declaredField.getInt(declaredField);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // Debuggable when any bit of the mask is present in the flags.
            return (flags & mask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package counts as not debuggable
        }
        return false;
    }

    private static JSONObject getExtras() {
        return extras;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    /**
     * Delegates to LicenseChecker, which is separate from the manifest digest check in
     * checkLicenseKey.
     */
    public static boolean hasValidLicense(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    /**
     * Batching counts as enabled only if the flag is set and batchSize is non-zero; a zero size
     * turns it off whatever the flag says.
     */
    private static boolean isBatchEnabled() {
        return batchEnabled && batchSize.intValue() != 0;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    /**
     * Delegates verification to LicenseChecker without using the result.
     */
    public static void verifyLicense(Context context) {
        LicenseChecker.checkLicense(context);
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getCustomLabel() {
        return customLabel;
    }

    // Compares the license key from the manifest with a digest of the package name.
    private static boolean checkLicenseKey(Context context) {
        // Stored first so that reportFailure, called at the end, knows whether to replace the
        // failure text.
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String licenseKey = readLicenseKey(context);
        String title;
        // A missing key gets its own title, and the package name in the message is replaced as
        // well.
        if (licenseKey == null) {
            title = Application.dh("");
            packageName = Application.dh("");
        } else {
            verify: {
                MessageDigest digest;
                try {
                    // If the digest algorithm is unavailable, the labeled break leaves the block
                    // and the key is reported as invalid.
                    digest = MessageDigest.getInstance(Application.dh(""));
                } catch (Exception e) {
                    break verify;
                }
                // digestReady is set as soon as the algorithm is obtained, before any comparison,
                // so it does not mean the key matched.
                markDigestReady();
                try {
                    byte[] hash = digest.digest((packageName + Application.dh("")
                            + Application.dh(""))
                            .getBytes(Application.dh("")));
                    // The hash is read as a positive BigInteger, formatted with a pattern built
                    // around hash.length*2 and compared with the key ignoring case; only a match
                    // returns true and skips reporting.
                    if (String.format(Application.dh("") + hash.length * 2 + Application.dh(""),
                            new BigInteger(1, hash)).equalsIgnoreCase(licenseKey)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.dh("")));
                }
            }
            title = Application.dh("");
        }
        // Every path that does not match ends here, so each failure is both logged and posted as
        // an event.
        reportFailure(title, packageName);
        return false;
    }

    private static boolean isMoving() {
        return moving;
    }

    private static boolean isDebugLogging() {
        return debugLogging;
    }

    private static boolean isMotionDetectionEnabled() {
        return motionDetectionEnabled;
    }

    private static long getRetryDelay() {
        return retryDelay;
    }

    /**
     * Includes only keys that have a stored value, so unset settings are left out of the JSON.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingDescriptors.size(); i++) {
            SettingDescriptor descriptor = settingDescriptors.get(i);
            // contains() avoids emitting defaults for keys that were never written.
            if (preferences.contains(descriptor.key)) {
                Object value = readPreference(descriptor);
                // Floats go through their string form to a Double, so 10.1f appears as 10.1 rather
                // than the widened 10.100000381469727.
                if (descriptor.type == 2) {
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(descriptor.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.dh("")
                            + descriptor.key + Application.dh("")), e);
                }
            }
        }
        return json;
    }

    private static Integer getMinimumConfidence() {
        return minimumConfidence;
    }

    private static Integer getPendingCount() {
        return pendingCount;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getLocationProvider() {
        return locationProvider;
    }

    private static boolean isInProgress() {
        return inProgress;
    }

    private static boolean isHeadless() {
        return headless;
    }

    private static boolean isElasticityDisabled() {
        return elasticityDisabled;
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    private static boolean isHighAccuracy() {
        return highAccuracy;
    }

    private static long getStopTimeout() {
        return stopTimeout;
    }

    private static float getDistanceFilter() {
        return distanceFilter;
    }

    private static String getMode() {
        return mode;
    }

    private static float getDistanceMultiplier() {
        return distanceMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isScheduleEnabled() {
        return scheduleEnabled;
    }

    private static String getCacheKey() {
        return cacheKey;
    }

    private static boolean isStarted() {
        return started;
    }

    private static JSONObject getParams() {
        return params;
    }

    private static long getSyncInterval() {
        return syncInterval;
    }

    private static boolean matchesMode() {
        return mode.equalsIgnoreCase(Application.dh(""));
    }

    private static boolean isGeofencingEnabled() {
        return geofencingEnabled;
    }

    /**
     * Logs the stored settings under a TSLog header in a buffer sized for the typical dump.
     */
    private static void printSettings() {
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.dh("")));
        try {
            // Indent of 2 spaces; a JSON failure is printed but the header and footer are still
            // logged.
            buffer.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.dh(""));
        TSLog.logger.info(buffer.toString());
    }

    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    // Writes defaults for settings that are missing or not meant to be kept.
    private static void applyDefaults() {
        // Defaults pass through the setter and into the field just as config values do, so fields
        // and preferences agree after this.
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < settingDescriptors.size(); i++) {
            SettingDescriptor descriptor = settingDescriptors.get(i);
            // A setting is reset when nothing is stored for it or when its descriptor is not
            // persistent, so non-persistent settings return to defaults on each call.
            if (!preferences.contains(descriptor.key) || !descriptor.persistent) {
                setField(applySetter(descriptor.defaultValue, descriptor), descriptor);
                writePreference(descriptor.defaultValue, descriptor, editor);
            }
        }
        editor.apply();
    }

    private static boolean isSignificantChangesOnly() {
        return significantChangesOnly;
    }

    /**
     * Only checkLicenseKey calls this, once the digest algorithm is obtained.
     */
    private static void markDigestReady() {
        digestReady = true;
    }

    private static boolean isStationaryMonitoring() {
        return stationaryMonitoring;
    }

    private static boolean isHttpEnabled() {
        return httpEnabled;
    }

    private static boolean isBackgroundLocationSupported() {
        return backgroundLocationSupported;
    }
}
