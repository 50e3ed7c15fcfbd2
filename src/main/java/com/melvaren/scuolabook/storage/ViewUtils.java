/*
 * Static helpers used across the app. They cover date formatting and parsing through one shared
 * "yyyy-MM-dd HH:mm:ss" formatter, MD5-based hashing and key mixing, file name parsing, and device
 * and display facts read through ScuolabookApplication's context. They also decide page layout for
 * the reader: isLeftPage asks isSpread, which combines isFirstPage, isPortrait and the static
 * twoPagesEnabled flag that setTwoPagesEnabled sets or toggles. Finally, they build XML parser and
 * transformer factories with external entities disabled and secure processing enabled where the
 * platform accepts those features.
 */
package com.melvaren.scuolabook.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.android.drmmanager.MainActivity;
import com.melvaren.scuolabook.ScuolabookApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Utility Library
 */
public class ViewUtils {
    /**
     * Shared by formatDate and parseDate; Locale.ENGLISH keeps the text independent of the device
     * language.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Read by isSpread, so it decides whether landscape pages pair into spreads; it starts
     * enabled.
     */
    private static boolean twoPagesEnabled = true;
    private static boolean syncEnabled = true;

    /**
     * Divides by 1024 twice: 1048576 gives 1.0 and 5242880 gives 5.0.
     */
    public static float toMegabytes(float bytes) {
        return bytes / 1024 / 1024;
    }

    public static int getScreenHeight(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        Point outSize = new Point();
        display.getSize(outSize);

        return outSize.y;
    }

    /**
     * Hashes uid and uuid to MD5 hex, parses both hashes and sign as base-16 BigIntegers, then
     * XORs all three. longValue keeps only the low 64 bits, so the result can be negative. A sign
     * that is not valid hex throws NumberFormatException.
     */
    public static long xorHexValues(String uid, String uuid, String sign) {
        String hashUid = org.apache.commons.codec.digest.DigestUtils.md5Hex(uid);
        String hashUuid = org.apache.commons.codec.digest.DigestUtils.md5Hex(uuid);

        BigInteger uidBigInteger = new BigInteger(hashUid, 16);
        BigInteger uuidBigInteger = new BigInteger(hashUuid, 16);
        BigInteger signBigInteger = new BigInteger(sign, 16);

        uidBigInteger = uidBigInteger.xor(uuidBigInteger);
        uidBigInteger = uidBigInteger.xor(signBigInteger);

        return uidBigInteger.longValue();
    }

    /**
     * Width then height in pixels, joined by "x".
     */
    public static String getScreenResolution() {
        DisplayMetrics dm = getDisplayMetrics();
        return String.format("%sx%s", dm.widthPixels, dm.heightPixels);
    }

    /**
     * Takes the MD5 of the two strings joined with no separator, so ("ab", "cd") and ("a", "bcd")
     * give the same key.
     */
    public static String combineKey(String uidTmp, String uuidTmp) {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(String.format("%s%s", uidTmp, uuidTmp));
    }

    public static String formatDate(Date d) {
        if (d == null) {
            return null;
        }
        return dateFormat.format(d);
    }

    /**
     * Returns lowercase hex, two digits per byte. Null or empty input returns an empty string
     * rather than the digest of no bytes.
     */
    public static String md5Hex(byte[] bytes) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "MD5 Checksum exception!!";
        }
        String hash = "";
        if (bytes != null && bytes.length > 0) {
            messageDigest.update(bytes, 0, bytes.length);
            byte[] digest = messageDigest.digest();
            for (int i = 0; i < digest.length; i++) {
                // Adding 256 forces a three-digit hex value that substring(1) trims to two
                // zero-padded digits. Byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 511,
                // "1ff", then "ff".
                hash += Integer.toString((digest[i] & 0xFF) + 256, 16).substring(1);
            }
        }
        return hash;
    }

    /**
     * Returns null for null input or for text that does not match the pattern; the ParseException
     * is only printed.
     */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        Date ret = null;
        try {
            ret = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Takes a 0-255 level and sets the window's 0.0-1.0 brightness, with 0 meaning "use the system
     * level". For example, 128 becomes 128 / 255, about 0.502. Any exception is swallowed.
     */
    public static void setScreenBrightness(int brightness, Window window) {
        try {
            float systemBrightness = getScreenBrightness();
            float screenBrightness = brightness;
            if (screenBrightness == 0) {
                screenBrightness = systemBrightness;
            }

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = screenBrightness / 255.0f;
            window.setAttributes(lp);
        } catch (Exception e) {
        }
    }

    /**
     * Null toggles the current value; a non-null value is stored as given.
     */
    public static void setTwoPagesEnabled(Boolean enableStatus) {
        twoPagesEnabled = enableStatus != null ? enableStatus : !twoPagesEnabled;
    }

    public static void handleException(Exception e) {
    }

    public static void logEvent(String category, String message, String label, String detail) {
    }

    /**
     * Positions are 1-based, so page 1 is the first page.
     */
    public static boolean isFirstPage(int position) {
        return position == 1;
    }

    /**
     * Treats a default-display rotation of 0 or 180 as portrait.
     */
    private static boolean isPortrait(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * A page shown alone always counts as left. On spreads, even positions go left and odd ones
     * right, so pages 2 and 3 pair as left and right.
     */
    public static boolean isLeftPage(Context context, int position, int pageCount) {
        if (!isSpread(context, position, pageCount)) {
            return true;
        }

        return position % 2 == 0;
    }

    /**
     * Returns true when the file's digest differs from expected (logging both values), and false
     * when they are equal.
     */
    public static boolean verifyMd5(File fileToCheck, final String expected) throws IOException, NoSuchAlgorithmException {
        FileInputStream fis = new FileInputStream(fileToCheck);
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[8192];
        int len = 0;
        while ((len = fis.read(buf)) != -1) {
            digest.update(buf, 0, len);
        }
        fis.close();
        byte[] hash = digest.digest();
        BigInteger bigInt = new BigInteger(1, hash);
        // The width is twice the digest length (32 hex digits for MD5), so leading zero bytes are
        // kept. After lowercasing, expected must also be lowercase to compare equal.
        String output = String.format("%0" + (hash.length << 1) + "X", bigInt);
        output = output.toLowerCase();
        if (!output.equals(expected)) {
            Log.e("rosetta ", "md5 file " + output + " expected " + expected);
            return true;
        }
        return false;
    }

    public static int getScreenWidth(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        Point outSize = new Point();
        display.getSize(outSize);

        return outSize.x;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The result includes the dot: "a.tar.gz" gives ".gz" and "notes" gives "".
     */
    public static String getFileExtension(String name) {
        return name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
    }

    /**
     * A page joins a two-page spread only when it is not page 1, is not the last page of an even
     * page count, the screen is not portrait, and twoPagesEnabled is set. With 10 pages, pages 1
     * and 10 stand alone; with 9 pages, page 9 can still be in a spread.
     */
    public static boolean isSpread(Context context, int position, int pageCount) {
        if (isFirstPage(position)) {
            return false;
        }

        if (pageCount % 2 == 0) {
            if (position == pageCount) {
                return false;
            }
        }

        if (isPortrait(context)) {
            return false;
        }

        return twoPagesEnabled;
    }

    /**
     * Returns 0 when the platform defines no status_bar_height dimension.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * "%S" upper-cases the text; for the numeric SDK level it only converts the number to a
     * string.
     */
    public static String getSdkVersion() {
        return String.format("%S", Build.VERSION.SDK_INT);
    }

    /**
     * When the text contains "relative_path=", only what follows its last occurrence is kept (14
     * is that key's length), and then the part after the last '/'. For example,
     * "get?relative_path=img/p1.png" gives "img/p1.png" and then "p1.png".
     */
    public static String getFileName(String resourceUrl) {
        String name = resourceUrl;
        if (resourceUrl.contains("relative_path=")) {
            name = resourceUrl.substring(resourceUrl
                    .lastIndexOf("relative_path=") + 14);

        }
        return name.substring(name.lastIndexOf('/') + 1, name.length());
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(ScuolabookApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the last path segment, or the one before it when the last segment has a dot and
     * there is more than one segment. So "a/b/c.txt" gives "b", "a/b/c" gives "c", "c.txt" gives
     * "c.txt" and null gives "".
     */
    public static String extractFolderName(String filePath) {
        if (filePath == null) {
            return "";
        }

        String[] split = filePath.split("/");
        String fileName = split[split.length - 1];

        if (fileName.split("\\.").length > 1 && split.length > 1) {
            fileName = split[split.length - 2];
        }

        return fileName;
    }

    public static String getOsVersion() {
        return String.format("%S", Build.VERSION.RELEASE);
    }

    /**
     * Returns the trimmed versionName, or "Undefined" when the package lookup fails.
     */
    public static String getAppVersion() {
        Context c = ScuolabookApplication.getContext();
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName.trim();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Undefined";
        }
    }

    /**
     * Reads the system brightness setting on its 0-255 scale, and returns 102 when the setting
     * cannot be read.
     */
    public static float getScreenBrightness() {
        float brightness = 102;
        try {
            Context ns = ScuolabookApplication.getInstance();
            brightness = android.provider.Settings.System.getInt(
                    ns.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

        } catch (Exception e) {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }
        return brightness;

    }

    /**
     * Joins the upper-cased manufacturer and model with '-' and replaces spaces with '_'.
     */
    public static String getDeviceModel() {
        return String.format("%S-%S", Build.MANUFACTURER, Build.MODEL).replace(" ", "_");
    }

    /**
     * Derives the token from getAndroidId through MainActivity.getDeviceToken, on a MainActivity
     * created just for this call.
     */
    public static String getDeviceToken() {
        return new MainActivity().getDeviceToken(getAndroidId());
    }


    public static DisplayMetrics getDisplayMetrics() {
        Context context = ScuolabookApplication.getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * The per-app memory class in megabytes, as text.
     */
    public static String getMemoryClass() {
        ActivityManager activityManager = (ActivityManager) ScuolabookApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return String.format("%S", String.valueOf(activityManager.getMemoryClass()));
    }

    /**
     * The maximum heap size in bytes, as text.
     */
    public static String getMaxMemory() {
        return String.format("%s", String.valueOf(Runtime.getRuntime().maxMemory()));
    }

    /**
     * Rejects DOCTYPE declarations, disables external general and parameter entities, and turns on
     * validation. If any setFeature call throws, a plain factory with none of these settings is
     * returned instead.
     */
    public static DocumentBuilderFactory createSecureDocumentBuilderFactory() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setValidating(true);
            factory.setFeature("http://xml.org/sax/features/validation", true);
            return factory;
        } catch (Exception e) {
            return DocumentBuilderFactory.newInstance();
        }
    }

    /**
     * If the secure-processing feature is rejected, a default factory without it is returned.
     */
    public static TransformerFactory createSecureTransformerFactory() {
        try {
            final TransformerFactory transFactory = TransformerFactory.newInstance();
            transFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return transFactory;
        } catch (Exception e) {
            return TransformerFactory.newInstance();
        }
    }

    public static String getDensityDpi() {
        final DisplayMetrics displayMetrics = ScuolabookApplication.getContext()
                .getResources()
                .getDisplayMetrics();

        return String.format("%s", String.valueOf(displayMetrics.densityDpi));
    }

    /**
     * Produces the same width-by-height text as getScreenResolution, read from the default
     * display.
     */
    @SuppressWarnings("deprecation")
    public static String getScreenSize() {
        Context c = ScuolabookApplication.getContext();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        String size = metrics.widthPixels + "x" + metrics.heightPixels;
        return String.format("%s", size);
    }

    /**
     * Returns the text "true" or "false".
     */
    public static String isExternalStorageMounted() {
        return String.format("%s", Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED));
    }

    public static boolean isEmulator() {
        return false;
    }

    public static boolean isTwoPagesEnabled() {
        return twoPagesEnabled;
    }

    public static String getDeviceManufacturer() {
        return String.format("%S", Build.MANUFACTURER).replace(" ", "_");
    }

    /**
     * Returns false when no application context is available.
     */
    public static boolean isDebugEnabled() {
        Context c = ScuolabookApplication.getContext();
        return c != null && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * Follows isEmulator, which returns false, so this returns false too.
     */
    public static boolean skipSplash() {
        return isEmulator();
    }

    /**
     * Only 1 maps to true; 0, 2 and negative values give false.
     */
    public static boolean toBoolean(int value) {
        return value == 1;
    }

    /**
     * Uses the activity object's identity hash, so distinct activities can share a value.
     */
    public static int computeKey(Activity activity) {
        return System.identityHashCode(activity);
    }

    public static void registerActivity(Activity activity) {
    }

    public static void unregisterActivity(Activity activity) {
    }

    /**
     * Returns true when the active network is connected or connecting, and false when there is no
     * active network.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ScuolabookApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
