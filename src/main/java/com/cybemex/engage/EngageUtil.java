/*
 * Holds stateless helpers for the other Engage classes. They cover the server base URL with an
 * optional proxy override, Volley retry policies, auth headers and hashing. They also cover date
 * and version parsing, device, network and permission queries, notification styling, and Parcel
 * byte conversion. The only mutable state is proxyUrl, which getBaseUrl reads on every call.
 * Shared SimpleDateFormat instances are locked while in use. Many lookups catch exceptions and
 * return a fixed fallback such as "", "None", "Unknown" or null instead of throwing.
 */
package com.cybemex.engage;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.core.app.NotificationCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Static helpers shared by the Engage classes. Its static init must not read EngageConstants,
 * whose URLs are built from getBaseUrl().
 */
final class EngageUtil {
    private static final String TAG = "ENGAGE-EngageUtil";
    /**
     * Used whenever the proxy URL is null or empty.
     */
    private static final String DEFAULT_BASE_URL = "https://localhost";
    private static final String SDK_VERSION = "1.0.0";
    /**
     * volatile, so a URL set on one thread is seen by getBaseUrl on another without locking.
     */
    private static volatile String proxyUrl;

    private EngageUtil() {
    }

    static void setProxyUrl(String proxy) {
        proxyUrl = proxy;
    }

    /**
     * Reads the proxy once into a local, so a concurrent setProxyUrl cannot change it mid-call.
     * Every trailing slash is stripped, so a proxy ending in "api//" ends in "api".
     */
    static String getBaseUrl() {
        String url = proxyUrl;
        if (TextUtils.isEmpty(url)) {
            return DEFAULT_BASE_URL;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    static RetryPolicy createDefaultRetryPolicy() {
        // Volley policy with a 10 s initial timeout, one retry and backoff multiplier 1. With that
        // multiplier Volley doubles the timeout to 20 s for the retry.
        return new DefaultRetryPolicy(10000, 1, 1f);
    }

    static RetryPolicy createShortRetryPolicy() {
        // 5 s timeout and no retry, so the multiplier never takes effect.
        return new DefaultRetryPolicy(5000, 0, 1f);
    }

    static Map<String, String> getAuthHeaders(Context context) {
        AuthToken token = PreferencesCache.getInstance(context).getAuthToken();
        Map<String, String> headers = new HashMap<>();
        // Authorization is "<tokenType> <accessToken>", for example "Bearer abc". The token is
        // read from PreferencesCache on every call and not kept here.
        headers.put("Authorization", String.format("%s %s", token.tokenType, token.accessToken));
        headers.put("User-Agent", WebSettings.getDefaultUserAgent(context));
        // Accept-Language carries a language tag such as "en-US".
        headers.put("Accept-Language", getLocale());
        return headers;
    }

    /**
     * The application id: the OAuth client id and the "application" field of every request.
     */
    static String getApplicationId(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns the lowercase hex SHA-512 of the UTF-8 bytes, 128 characters long. Null input or a
     * missing algorithm gives null.
     */
    static String sha512Hex(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x on a byte prints its unsigned value, so -1 becomes "ff" and 10 becomes
                // "0a".
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "SHA-512 unavailable", e);
            return null;
        }
    }

    /**
     * Returns null for null, empty or unparsable input.
     */
    static Date parseDate(SimpleDateFormat format, String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            // SimpleDateFormat is not thread-safe and instances such as
            // EngageConstants.DATE_FORMAT are shared, so each use locks the format object;
            // formatDate does the same.
            synchronized (format) {
                return format.parse(date);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to parse date " + date);
            return null;
        }
    }

    static String formatDate(SimpleDateFormat format, Date date) {
        if (date == null) {
            return null;
        }
        synchronized (format) {
            return format.format(date);
        }
    }

    static String getLocalTime() {
        // The current time in EngageConstants.DATE_FORMAT, taken when called.
        return formatDate(EngageConstants.DATE_FORMAT, new Date());
    }

    static UUID zeroUuid() {
        return new UUID(0L, 0L);
    }

    static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    static String generatePrefixedUuid(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString();
    }

    static String stripNonAscii(String value) {
        // Removes every char above 0x7F, so "café" gives "caf"; null stays null.
        return value == null ? null : value.replaceAll("[^\\x00-\\x7F]", "");
    }

    /**
     * Keeps digits and dots, e.g. "3.1.0-beta" gives "3.1.0".
     */
    static String stripNonDigits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9.]", "");
    }

    /**
     * major * 10^10 + minor * 10^5 + patch, each part read up to its first non-digit. Never throws.
     */
    static long parseVersion(String version) {
        // For example, "3.1.0-beta" splits into "3", "1" and "0-beta" and gives 3*10^10 + 1*10^5 +
        // 0 = 30000100000. "2" gives 20000000000, because missing parts count as 0.
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        long result = 0;
        for (int i = 0; i < 3; i++) {
            long n = 0;
            // Reading stops at the first non-digit or once n reaches 99999, and min caps it there.
            // Each part therefore fits its five-digit slot, and results compare part by part.
            for (int j = 0; i < parts.length && j < parts[i].length() && n < 99999; j++) {
                char c = parts[i].charAt(j);
                if (c < '0' || c > '9') {
                    break;
                }
                n = n * 10 + (c - '0');
            }
            result = result * 100000 + Math.min(n, 99999);
        }
        return result;
    }

    static String sanitizeVersion(String version) {
        return version == null ? "" : version.trim();
    }

    /**
     * Replaces U+XXXX sequences with their characters, then reads the text as HTML. Null gives null.
     */
    static Spanned fromHtmlText(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = EngageConstants.UNICODE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        // Each match becomes the character for the hex digits after the first two chars of group
        // 1. toChars turns code points above FFFF into a surrogate pair, and a bad sequence is
        // replaced by group 1 unchanged.
        while (m.find()) {
            String replacement = m.group(1);
            try {
                replacement = new String(Character.toChars(Integer.parseInt(m.group(1).substring(2), 16)));
            } catch (Exception e) {
                Log.w(TAG, "Invalid unicode sequence " + m.group(1));
            }
            // quoteReplacement stops "$" or "\" in the replacement from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        // From API 24 the flagged fromHtml is used; older releases only have the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(sb.toString());
    }

    static String getAppVersion(Context context) {
        try {
            // versionName is trimmed, and a missing package or a null versionName gives "".
            return sanitizeVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    static String getSdkVersion() {
        return SDK_VERSION;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getLocale() {
        return Locale.getDefault().toLanguageTag();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    static String getNetworkTypeName(Context context) {
        try {
            NetworkInfo info = getActiveNetwork(context);
            // No active network gives "None" and any exception gives "Unknown". Otherwise it
            // returns the type name, such as "WIFI" or "MOBILE".
            return info == null ? "None" : info.getTypeName();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    static String getNetworkMode(Context context) {
        try {
            NetworkInfo info = getActiveNetwork(context);
            if (info == null) {
                return "None";
            }
            // Prefers the subtype name, such as "LTE" on mobile, and falls back to the type name
            // when the subtype is empty.
            return TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : info.getSubtypeName();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    static String getPackageName(Context context) {
        return context.getPackageName();
    }

    static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    static boolean areNotificationsEnabled(Context context) {
        // Before API 24 there is no per-app notification switch to read, so notifications count as
        // enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location permission is enough.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasSmsPermission(Context context) {
        // Either RECEIVE_SMS or READ_SMS is enough.
        return context.checkCallingOrSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isDebuggable(Context context) {
        // Tests the running app's debuggable flag; AppInstallTrackingRequest uses it to report
        // INITIAL_LAUNCH instead of INSTALL.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isTablet() {
        Context context = Engage.getAppContext();
        // Gives false when Engage.getAppContext returns null. Otherwise a smallest width of 600 dp
        // or more counts as a tablet.
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Sends the registration result to receivers in this package that hold the broadcast
     * permission. userId and userState are left out when there is no user.
     */
    static void broadcastRegistrationStatus(Context context, SendStatus status, UserData user,
            RegistrationChangeType changeType, ApiStatus apiStatus) {
        Intent intent = new Intent("com.cybemex.engage.action.registration.status");
        intent.setPackage(getPackageName(context));
        // A null value is still stored under its key, so receivers always find the status, event
        // and message keys.
        intent.putExtra("status", status != null ? status.toString() : null);
        intent.putExtra("event", changeType != null ? changeType.toString() : null);
        intent.putExtra("message", apiStatus != null ? apiStatus.toString() : null);
        if (user != null) {
            intent.putExtra("userId", user.getUserId());
            intent.putExtra("userState", user.getRegistrationState());
        }
        context.sendBroadcast(intent, getBroadcastPermission(context));
    }

    static String getBroadcastPermission(Context context) {
        // The package name plus ".permission.ENGAGE_BROADCAST", so each host app has its own
        // permission.
        return context.getPackageName() + ".permission.ENGAGE_BROADCAST";
    }

    /**
     * The view tag of the preferred banner host, from the app's meta-data; null when not set.
     */
    static String getBannerTag(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A lookup failure, a missing meta-data bundle or a missing key all give null.
            return meta == null ? null : meta.getString("com.cybemex.engage.BANNER_TAG");
        } catch (Exception e) {
            return null;
        }
    }

    static String getDefaultColor(Context context) {
        return "#000000";
    }

    static String getDefaultIconName(Context context) {
        try {
            int icon = context.getApplicationInfo().icon;
            // A zero icon id or a lookup failure falls back to "ic_launcher". Otherwise the
            // resource entry name is returned, without type or package.
            if (icon != 0) {
                return context.getResources().getResourceEntryName(icon);
            }
        } catch (Exception e) {
            Log.w(TAG, "App icon not found");
        }
        return "ic_launcher";
    }

    static void setNotificationColor(Context context, String color, NotificationCompat.Builder builder) {
        int value;
        try {
            // An unparsable or null color falls back to the "#000000" from getDefaultColor.
            value = Color.parseColor(color);
        } catch (Exception e) {
            value = Color.parseColor(getDefaultColor(context));
        }
        builder.setColor(value);
    }

    static void setNotificationIcon(Context context, String image, NotificationCompat.Builder builder) {
        String pkg = context.getPackageName();
        int id = 0;
        if (!TextUtils.isEmpty(image)) {
            // The name is tried as a mipmap first, then as a drawable, and only then does it fall
            // back to the app's icon name in mipmap.
            id = context.getResources().getIdentifier(image, "mipmap", pkg);
            if (id == 0) {
                id = context.getResources().getIdentifier(image, "drawable", pkg);
            }
        }
        if (id == 0) {
            id = context.getResources().getIdentifier(getDefaultIconName(context), "mipmap", pkg);
        }
        builder.setSmallIcon(id);
    }

    /**
     * "default" adds the default sound; any other name is a raw resource, extension dropped.
     */
    static void setNotificationSound(Context context, String sound, Notification notification) {
        if ("default".equalsIgnoreCase(sound)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
            return;
        }
        int dot = sound.lastIndexOf('.');
        // Only the last extension is cut, so "chime.mp3" gives raw/chime, while a name starting
        // with its only dot, such as ".wav", is used whole.
        String name = dot > 0 ? sound.substring(0, dot) : sound;
        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name);
    }

    static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            // The Parcel is recycled in finally, so the returned byte array is all that is kept.
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Null or empty bytes give null.
     */
    @SuppressWarnings("unchecked")
    static <T> T unmarshall(byte[] bytes, Parcelable.Creator creator) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // the creator reads.
            parcel.setDataPosition(0);
            return (T) creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    static void doNothing() {
    }
}
