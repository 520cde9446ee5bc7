/*
 * Decides whether the host app is licensed by comparing a key from the app's manifest meta-data
 * with a digest built from a selected key string and the package name. isLicensed calls validate
 * while no result is cached. validate reads the meta-data through readMetaDataKey, checks an
 * ApplicationInfo flag through isFlagged, and then tries matchesHash on the full package name. If
 * that fails and the name's last segment is a known suffix, it retries on the name without that
 * segment. Failures go through logAndNotify, which writes a boxed error log and posts an
 * ErrorNotifier on the main-thread handler. The three static booleans are shared state that
 * validate sets and isLicensed reads.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    private static final String stringConst1 = Application.dh("");
    private static final String stringConst2 = Application.dh("");
    private static final String stringConst3 = Application.dh("");
    private static final String stringConst4 = Application.dh("");
    private static final String stringConst5 = Application.dh("");
    private static final String stringConst6 = Application.dh("");
    private static final String stringConst7 = Application.dh("");
    private static final String stringConst8 = Application.dh("");
    private static final String stringConst9 = Application.dh("");
    private static final String stringConst10 = Application.dh("");
    private static final String stringConst11 = Application.dh("");
    private static final String stringConst12 = Application.dh("");
    private static final String stringConst13 = Application.dh("");
    private static final String stringConst14 = Application.dh("");
    private static final String stringConst15 = Application.dh("");
    private static final String stringConst16 = Application.dh("");
    private static final String stringConst17 = Application.dh("");
    private static final String stringConst18 = Application.dh("");
    private static final String stringConst19 = Application.dh("");
    private static final String stringConst20 = Application.dh("");
    private static final String stringConst21 = Application.dh("");
    /**
     * Set by markChecked before an outcome is known. validate clears it again on failure unless
     * the app is flagged, so a cleared value makes the next isLicensed call validate anew.
     */
    private static boolean resultCached = false;
    /**
     * Becomes true once readMetaDataKey finds a key, and nothing resets it. isLicensed requires it
     * together with licensed and resultCached.
     */
    private static boolean metaDataFound = false;
    /**
     * Holds the last result of validate; isLicensed reads it only when resultCached is set.
     */
    private static boolean licensed = false;
    private static Handler mainHandler;
    /**
     * Last package-name segments for which validate retries the hash on the name with that segment
     * removed. Arrays.asList gives a fixed-size list.
     */
    private static final List<String> knownSuffixes = Arrays.asList(Application.dh(""), Application.dh(""), Application.dh(""), Application.dh(""), Application.dh(""), Application.dh(""), Application.dh(""));

    /**
     * Reports whether a class loads by name. Only ClassNotFoundException maps to false, so other
     * loading errors propagate to the caller.
     */
    private static boolean isClassPresent(String str) {
        try {
            Class.forName(str);
            return true;
        } catch (ClassNotFoundException unused) {
            return false;
        }
    }

    private static boolean isSupportClassPresent() {
        return isClassPresent(Application.dh(""));
    }

    private static boolean hasAlternateClass() {
        return isClassPresent(Application.dh("")) || isClassPresent(Application.dh(""));
    }

    private static boolean hasPrimaryClass() {
        return isClassPresent(Application.dh("")) || isClassPresent(Application.dh(""));
    }

    private static boolean hasLegacyOrAltClass() {
        return isClassPresent(Application.dh("")) || isClassPresent(Application.dh(""));
    }

    private static boolean hasLegacyClass() {
        return isClassPresent(Application.dh(""));
    }

    /**
     * Picks the key text from the first class check that succeeds, in the order primary, support,
     * alternate, legacy-or-alt, legacy, else the last literal. validate builds its key with the
     * same chain, so reordering one leaves the two disagreeing.
     */
    public static String getKey() {
        return Application.dh(hasPrimaryClass() ? "" : isSupportClassPresent() ? "" : hasAlternateClass() ? "" : hasLegacyOrAltClass() ? "" : hasLegacyClass() ? "" : "");
    }

    /**
     * Builds a boxed message headed by the title and package name, adds an extra row when the app
     * is flagged, and logs it at error level. It then posts an ErrorNotifier so the notifier runs
     * on the main thread whatever thread called.
     */
    private static void logAndNotify(Context context, String str, String str2) {
        StringBuffer stringBuffer = new StringBuffer();
        String packageName = context.getPackageName();
        stringBuffer.append(TSLog.header(str + Application.dh("") + packageName));
        stringBuffer.append(TSLog.boxRow(str2));
        if (isFlagged(context)) {
            stringBuffer.append(TSLog.boxRow(Application.dh("")));
        }
        String stringBuffer2 = stringBuffer.append(Application.dh("")).toString();
        Log.e(Application.dh(""), stringBuffer2);
        getMainHandler().post(new ErrorNotifier(context, str, str2));
    }

    /**
     * Returns the meta-data key, preferring the first name over the second. It returns null when
     * there is no bundle, when neither name is present, or when the package lookup fails; only the
     * last case is also logged and notified.
     */
    private static String readMetaDataKey(Context context){
        try {
            // Flag 128 is PackageManager.GET_META_DATA, needed for metaData to be filled in.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            if (bundle == null) {
                return null;
            }
            String key = bundle.containsKey(Application.dh("")) ? bundle.getString(Application.dh("")): bundle.containsKey(Application.dh("")) ?bundle.getString(Application.dh("")):null;
            if (key == null) {
                return null;
            }
            // Only reached with a non-null key, so this records that a key existed, not that it
            // matched.
            metaDataFound = true;
            return key;
        } catch (PackageManager.NameNotFoundException e2) {
            String message = e2.getMessage();
            String stringConst22 = Application.dh("");
            logAndNotify(context, stringConst22, message);
            return null;
        }
    }

    // Hashes the text through a class and methods looked up by name
    private static byte[] computeDigest(String str) {
        StringBuilder sb;
        String message;
        try {
            Class<?> cls = Class.forName(Application.dh(""));
            Method factoryMethod = cls.getMethod(Application.dh(""), String.class);
            // Looks up a static factory taking a String and calls it to get an instance. It then
            // calls a byte[] method on that instance with the text encoded by a named charset. The
            // receiver passed to the static call is ignored.
            return (byte[]) cls.getMethod(Application.dh(""), byte[].class).invoke(factoryMethod.invoke(cls, Application.dh("")), str.getBytes(Application.dh("")));
        } catch (ClassNotFoundException e) {
            sb = new StringBuilder();
            sb.append(Application.dh(""));
            message = e.getMessage();
            sb.append(message);
            String sb2 = sb.toString();
            Log.e(Application.dh(""), sb2);
            return null;
        } catch (NoSuchMethodException e2) {
            sb = new StringBuilder();
            sb.append(Application.dh(""));
            message = e2.getMessage();
            sb.append(message);
            String sb2 = sb.toString();
            Log.e(Application.dh(""), sb2);
            return null;
        } catch (IllegalAccessException e3) {
            sb = new StringBuilder();
            sb.append(Application.dh(""));
            message = e3.getMessage();
            sb.append(message);
            String sb2 = sb.toString();
            Log.e(Application.dh(""), sb2);
            return null;
        } catch (InvocationTargetException e4) {
            sb = new StringBuilder();
            sb.append(Application.dh(""));
            message = e4.getMessage();
            sb.append(message);
            String sb2 = sb.toString();
            Log.e(Application.dh(""), sb2);
            return null;
        } catch (Exception e5) {
            sb = new StringBuilder();
            sb.append(Application.dh(""));
            message = e5.getMessage();
            sb.append(message);
            String sb2 = sb.toString();
            Log.e(Application.dh(""), sb2);
            return null;
        }
    }

    /**
     * Puts the separator only between items, so an empty list gives an empty string and a single
     * item comes back alone.
     */
    private static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String str : list) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Digests the key, package name and a fixed suffix joined by separators, then compares the
     * formatted digest to the meta-data key ignoring case. A null digest never matches.
     */
    private static boolean matchesHash(String pkg, String chk, String meta) {
        byte[] computeDigest = computeDigest(chk + Application.dh("") + pkg + Application.dh("") + Application.dh(""));
        if (computeDigest != null) {
            // BigInteger with signum 1 reads the bytes as an unsigned magnitude, so a leading high
            // bit can't give a negative number. For a 32-byte digest, 64 is inserted into the
            // format string.
            return String.format(Application.dh("") + computeDigest.length * 2 + Application.dh(""), new Object[]{new BigInteger(1, computeDigest)}).equalsIgnoreCase(meta);
        }
        return false;
    }

    private static void markChecked() {
        resultCached = true;
    }

    /**
     * Tests a bit of ApplicationInfo.flags whose mask is read by name from a static int field of
     * ApplicationInfo. A failed package, field or access lookup counts as not flagged.
     */
    private static boolean isFlagged(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field f = ApplicationInfo.class.getDeclaredField(Application.dh(""));
                f.getInt(f);
                // For a static field, the object argument to getInt is ignored.
                return (applicationInfo.flags &  f.getInt(f)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e2) {
                TSLog.logger.error(TSLog.error(e2.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e3) {
            return false;
        }
    }

    /**
     * Creates the main-looper Handler on first use and reuses it afterwards.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
    /**
     * Returns true only when the meta-data key matches. markChecked runs before any outcome is
     * known, and each failure path clears resultCached unless the app is flagged. As a result, a
     * flagged app keeps a cached failure while other apps retry on the next call.
     */
    private static boolean validate(Context context){
        String key = Application.dh(hasPrimaryClass()
                        ? ""
                        : isSupportClassPresent()
                            ? ""
                            : hasAlternateClass()
                                ? ""
                                : hasLegacyOrAltClass()
                                        ? ""
                                        : hasLegacyClass()
                                                ? ""
                                                : "");
        String packageName = context.getPackageName();
        String metaDataKey = readMetaDataKey(context);
        boolean isFlagged = isFlagged(context);
        markChecked();
        // Without a key, the user is notified and validation fails without hashing.
        if (metaDataKey == null) {
            logAndNotify(context, Application.dh(""), Application.dh(""));
            if (!isFlagged) {
                resultCached = false;
            }
            return false;
        }
        try {
            // The first attempt hashes the full package name.
            if (matchesHash(packageName, key, metaDataKey)) {
                return true;
            }
            // String.split takes a regular expression. For segments x, y, z with z in
            // knownSuffixes, the retry hashes x and y rejoined with the separator. A one-segment
            // name leaves an empty list, which join turns into an empty string.
            String[] split = packageName.split(Application.dh(""));
            String str = split[split.length - 1];
            if (knownSuffixes.contains(str)) {
                if (matchesHash(join(Arrays.asList(Arrays.copyOf(split, split.length - 1)), Application.dh("")), key, metaDataKey)) {
                    return true;
                }
            }
        } catch (Exception e2) {
            // Errors from either attempt are logged here and fall through to the mismatch report
            // below.
            String stringBuilder2 = TSLog.error(Application.dh("") + e2.getMessage());
            Log.e(Application.dh(""), stringBuilder2);
        }
        // The mismatch report includes the meta-data key itself.
        String stringBuilder = (Application.dh("") + metaDataKey);
        logAndNotify(context, Application.dh(""), stringBuilder);
        if (!isFlagged)
            resultCached = false;
        return false;
    }



    /**
     * Runs isLicensed for its side effects, such as validation, logging and notifying, and drops
     * the result.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    /**
     * Validates only while no result is cached. The flag check runs on every call and returns true
     * on its own; otherwise all three stored states must be true. After a successful validate all
     * three are true and later calls skip validation. After an unflagged failure, resultCached is
     * false, so the next call validates again.
     */
    public static boolean isLicensed(Context context) {
        if (resultCached) {}
        else {
            licensed = validate(context);
        }


        return isFlagged(context) || (resultCached && licensed && metaDataFound);
    }
}
