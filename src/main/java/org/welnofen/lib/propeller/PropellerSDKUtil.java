/*
 * Static helpers for an Android SDK: tagged logging that prefixes each message with its caller's
 * class, method and line; URL splitting; dip-to-pixel conversion; network and process checks; an
 * HTTP client preset; posting and clearing a single notification; device identity and account
 * credentials; alarm scheduling; Bundle-to-Map conversion; display sizes; downloads; hiding the
 * system UI; MD5 hex digests; and indented dumps of maps and lists. Each log overload adds one to
 * the depth it passes on, so getLogString can reach the frame of the code that first called log.
 * Many helpers pick a branch from Build.VERSION.SDK_INT and call a private method marked
 * @TargetApi for that API level. The notification icon is cached in static fields on first use,
 * and dumpMemoryInfo refills one shared Debug.MemoryInfo on each call.
 */
package org.welnofen.lib.propeller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.RequestLogger;
import com.turbomanage.httpclient.android.AndroidHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the enums LogLevel and HttpRequestMethod are nested here.
 */
public final class PropellerSDKUtil {

    /**
     * A single instance that each dumpMemoryInfo call fills in place with Debug.getMemoryInfo
     * before reading it.
     */
    private static final Debug.MemoryInfo MEMORY_INFO = new Debug.MemoryInfo();
    public static final String PSDK_LOG_TAG = "PropellerSDK";
    /**
     * Added to every depth in getLogString to step past the frames at the top of the stack trace
     * that belong to the stack walk and to getLogString itself, so depth 0 lands on getLogString's
     * direct caller.
     */
    private static final int PSDK_LOG_STACK_TRACE_DEPTH_OFFSET = 3;

    /**
     * Throws instead of returning, so an instance cannot be made even through reflection.
     */
    private PropellerSDKUtil() {
        throw new AssertionError("Cannot instantiate "
                + getClass().getSimpleName());
    }

    /**
     * Logs the throwable's simple class name and message, tagged with the location of this
     * method's caller; it returns false at once if the throwable is null.
     */
    public static boolean log(LogLevel logLevel, Throwable throwable) {
        return log(logLevel, null, throwable, null, 1);
    }

    public static boolean log(LogLevel logLevel, Throwable throwable,
            String message) {
        return log(logLevel, null, throwable, message, 1);
    }

    /**
     * Depth counts extra frames to climb above this method's caller: 0 reports the direct caller,
     * 1 reports that caller's caller, and so on. The + 1 accounts for this method's own frame.
     */
    public static boolean log(LogLevel logLevel, Throwable throwable,
            String message, int depth) {
        return log(logLevel, null, throwable, message, depth + 1);
    }

    /**
     * Joins the exception's simple class name, its message and the extra message with newlines,
     * leaving out any part that is empty. For example, an IOException with message "closed" and
     * extra text "upload failed" gives "IOException\nclosed\nupload failed". A null throwable logs
     * nothing and returns false, even if a message is given.
     */
    public static boolean log(LogLevel logLevel, String logTag,
            Throwable throwable, String message, int depth) {
        boolean logged = false;
        if (throwable == null) {
            return logged;
        }
        String messageFull = "";
        messageFull += throwable.getClass().getSimpleName();
        String throwableMessage = throwable.getMessage();
        if (!TextUtils.isEmpty(throwableMessage)) {
            messageFull += "\n";
            messageFull += throwableMessage;
        }
        if (!TextUtils.isEmpty(message)) {
            messageFull += "\n";
            messageFull += message;
        }
        logged = log(logLevel, logTag, messageFull, depth + 1);
        return logged;
    }

    public static boolean log(LogLevel logLevel) {
        return log(logLevel, null, 1);
    }

    public static boolean log(LogLevel logLevel, String message) {
        return log(logLevel, message, 1);
    }

    /**
     * Forwards with depth + 1. For example, log(WARN, "x") passes 1 here, this passes 2 on, and
     * the four-argument method passes 3 to getLogString, which adds the offset and reads stack
     * index 6. Counting up from getLogString at index 2, the frames are the three log methods and
     * then the original caller.
     */
    public static boolean log(LogLevel logLevel, String message, int depth) {
        return log(logLevel, (String) null, message, depth + 1);
    }

    /**
     * Returns false only when logLevel is null or no stack trace can be read. Otherwise it returns
     * true, even if Log.isLoggable suppresses the output. An empty or null tag falls back to
     * PSDK_LOG_TAG.
     */
    public static boolean log(LogLevel logLevel, String logTag, String message,
            int depth) {
        boolean logged = false;
        if (logLevel == null) {
            return logged;
        }
        String logTagUsed = null;
        if (TextUtils.isEmpty(logTag)) {
            logTagUsed = PSDK_LOG_TAG;
        } else {
            logTagUsed = logTag;
        }
        String logString = PropellerSDKUtil.getLogString(message, depth + 1);
        if (logString != null) {
            // Each level is checked with Log.isLoggable against the tag in use. Because Android's
            // default threshold for a tag is INFO, DEBUG and VERBOSE lines stay hidden unless the
            // tag's log level is raised on the device.
            switch (logLevel) {
            case ERROR:
                if (Log.isLoggable(logTagUsed, Log.ERROR)) {
                    Log.e(logTagUsed, logString);
                }
                break;
            case WARN:
                if (Log.isLoggable(logTagUsed, Log.WARN)) {
                    Log.w(logTagUsed, logString);
                }
                break;
            case INFO:
                if (Log.isLoggable(logTagUsed, Log.INFO)) {
                    Log.i(logTagUsed, logString);
                }
                break;
            case DEBUG:
                if (Log.isLoggable(logTagUsed, Log.DEBUG)) {
                    Log.d(logTagUsed, logString);
                }
                break;
            case VERBOSE:
                if (Log.isLoggable(logTagUsed, Log.VERBOSE)) {
                    Log.v(logTagUsed, logString);
                }
                break;
            default:
                break;
            }
            logged = true;
        }
        return logged;
    }

    public static String getLogString(String message) {
        return getLogString(message, 1);
    }

    /**
     * Builds "SimpleClass.method:(line)", adds "\n" and the message when the message is not empty,
     * and returns null only for an empty stack trace. A negative depth is treated as 0, and a
     * depth beyond the trace is clamped to its last frame.
     */
    public static String getLogString(String message, int depth) {
        if (depth < 0) {
            depth = 0;
        }
        depth += PSDK_LOG_STACK_TRACE_DEPTH_OFFSET;
        StackTraceElement[] stackTraceElements = Thread.currentThread()
                .getStackTrace();
        int stackTraceElementsLength = stackTraceElements.length;
        if (stackTraceElementsLength == 0) {
            return null;
        }
        // Clamps an index that would fall past the deepest frame so the array read below cannot go
        // out of range.
        if (depth >= stackTraceElementsLength) {
            depth = stackTraceElementsLength - 1;
        }
        StackTraceElement stackTraceElement = stackTraceElements[depth];
        String methodName = stackTraceElement.getMethodName();
        // Skip synthetic methods (e.g. accessors) to find the real caller
        while (methodName.contains("$")) {
            if (depth >= stackTraceElementsLength) {
                depth = stackTraceElementsLength - 1;
                break;
            }
            stackTraceElement = stackTraceElements[++depth];
            methodName = stackTraceElement.getMethodName();
        }
        // Only the part after the last dot is kept, so a package-qualified class name becomes its
        // simple name, while a nested name such as Outer$Inner stays whole because it has no dot.
        String className = stackTraceElement.getClassName();
        int classNameDotIndex = className.lastIndexOf('.');
        if (classNameDotIndex != -1) {
            className = className.substring(classNameDotIndex + 1);
        }
        int lineNumber = stackTraceElement.getLineNumber();
        String stackTraceString = "";
        stackTraceString += className;
        stackTraceString += ".";
        stackTraceString += methodName;
        stackTraceString += ":(";
        stackTraceString += lineNumber;
        stackTraceString += ")";
        if (!TextUtils.isEmpty(message)) {
            stackTraceString += "\n";
            stackTraceString += message;
        }
        return stackTraceString;
    }

    /**
     * Returns scheme + "://" + encoded authority (host, plus any port and user info). Path, query
     * and fragment are dropped. With no scheme only the authority is returned, with neither part
     * the result is "", and a null Uri gives null.
     */
    public static String getBaseUrl(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String host = uri.getEncodedAuthority();
        String baseUrl = "";
        if (scheme != null) {
            baseUrl += scheme;
            baseUrl += "://";
        }
        if (host != null) {
            baseUrl += host;
        }
        return baseUrl;
    }

    /**
     * Prefixes each decoded path segment with "/", so segments "a" and "b" give "/a/b". A path
     * with no segments gives "", and a trailing slash is not kept. Escaped characters come back
     * decoded because getPathSegments decodes them.
     */
    public static String getUrlPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String urlPath = "";
        List<String> urlPathSegmentList = uri.getPathSegments();
        for (String urlPathSegment : urlPathSegmentList) {
            urlPath += "/" + urlPathSegment;
        }
        return urlPath;
    }

    /**
     * Returns null for a null or empty string. Base64.decode throws IllegalArgumentException on
     * malformed input, and BitmapFactory returns null when the bytes are not a decodable image.
     */
    public static Bitmap getBitmapFromBase64String(String data) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(data)) {
            return bitmap;
        }
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
                decodedString.length);
        return bitmap;
    }

    /**
     * The three overloads narrow Context to Resources to DisplayMetrics; each returns -1 as a
     * sentinel when its argument is null.
     */
    public static float dipsToPx(Context context, float dips) {
        if (context == null) {
            return -1.0f;
        }
        return dipsToPx(context.getResources(), dips);
    }

    public static float dipsToPx(Resources resources, float dips) {
        if (resources == null) {
            return -1.0f;
        }
        return dipsToPx(resources.getDisplayMetrics(), dips);
    }

    /**
     * Negative dips also give -1. Otherwise the value is scaled by the display density, so 16 dips
     * at density 2.0 become 32 px.
     */
    public static float dipsToPx(DisplayMetrics displayMetrics, float dips) {
        if ((displayMetrics == null) || (dips < 0.0f)) {
            return -1.0f;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                displayMetrics);
    }

    /**
     * Starts as true and becomes false only when there is no active network or it is not
     * connected, in which case a warning is logged. The context must not be null.
     */
    public static boolean hasNetworkConnection(Context context) {
        boolean hasNetworkConnection = true;
        ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if ((info == null) || (!info.isConnected())) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "No active network connection found");
            hasNetworkConnection = false;
        }
        return hasNetworkConnection;
    }

    /**
     * Uses 45-second connect and read timeouts and up to 3 retries. When the DEFAULT debug mode is
     * not enabled, a RequestLogger whose methods all do nothing replaces the client's own, so
     * requests and responses are not logged; in debug mode the library's default logger stays in
     * place.
     */
    public static AsyncHttpClient getHttpClient(String url) {
        AndroidHttpClient httpClient = new AndroidHttpClient(url);
        httpClient.setConnectionTimeout(45000);
        httpClient.setReadTimeout(45000);
        httpClient.setMaxRetries(3);
        if (!PropellerSDKConstant.DEBUG
                .isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            httpClient.setRequestLogger(new RequestLogger() {

                @Override
                public boolean isLoggingEnabled() {
                    return false;
                }

                @Override
                public void logResponse(HttpResponse res) {
                }

                @Override
                public void logRequest(HttpURLConnection uc, Object content)
                        throws IOException {
                }

                @Override
                public void log(String msg) {
                }

            });
        }
        return httpClient;
    }

    /**
     * Picks the support-library builder below API 11 and the platform Notification.Builder from
     * API 11 on. Both post under the tag PropellerSDK's class name with id 0, so each new
     * notification replaces the previous one and clearNotifications removes it. Both always return
     * true.
     */
    public static boolean postNotification(Context context, Intent intent,
            int smallIconId, String tickerText, Bitmap largeIcon,
            String contentTitle, String contentText, int number) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return postNotification1(context, intent, smallIconId, tickerText,
                    largeIcon, contentTitle, contentText, number);
        } else {
            return postNotification11(context, intent, smallIconId, tickerText,
                    largeIcon, contentTitle, contentText, number);
        }
    }

    private static boolean postNotification1(Context context, Intent intent,
            int smallIconId, String tickerText, Bitmap largeIcon,
            String contentTitle, String contentText, int number) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                context);
        notificationBuilder.setTicker(tickerText);
        notificationBuilder.setSmallIcon(smallIconId);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setNumber(number);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        // With no intent, the notification gets no content intent, so tapping it does nothing
        // beyond auto-cancel.
        if (intent != null) {
            // On API 19 exactly, any PendingIntent matching this intent is cancelled first, so the
            // getActivity call below creates a new one instead of updating the existing one in
            // place.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                PendingIntent pi = PendingIntent.getActivity(context, 0,
                        intent, 0);
                pi.cancel();
            }
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same tag and id 0 as postNotification11 and clearNotifications; changing either
        // here breaks replacement and clearing.
        notificationManager.notify(PropellerSDK.class.getName(), 0,
                notificationBuilder.build());
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean postNotification11(Context context, Intent intent,
            int smallIconId, String tickerText, Bitmap largeIcon,
            String contentTitle, String contentText, int number) {
        Notification.Builder notificationBuilder = new Notification.Builder(
                context);
        notificationBuilder.setTicker(tickerText);
        notificationBuilder.setSmallIcon(smallIconId);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setNumber(number);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        if (intent != null) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                PendingIntent pi = PendingIntent.getActivity(context, 0,
                        intent, 0);
                pi.cancel();
            }
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Priority (API 16) and lock-screen visibility (API 21) are set in separate @TargetApi
        // methods so the platform calls run only on levels that have them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            initNotification16(notificationBuilder, context, intent,
                    smallIconId, tickerText, largeIcon, contentText,
                    contentTitle, number);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initNotification21(notificationBuilder, context, intent,
                    smallIconId, tickerText, largeIcon, contentText,
                    contentTitle, number);
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(PropellerSDK.class.getName(), 0,
                buildNotification(notificationBuilder));
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void initNotification16(
            Notification.Builder notificationBuilder, Context context,
            Intent intent, int smallIconId, String tickerText,
            Bitmap largeIcon, String contentTitle, String contentText,
            int number) {
        // Only the priority is set here; the other parameters are not read.
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void initNotification21(
            Notification.Builder notificationBuilder, Context context,
            Intent intent, int smallIconId, String tickerText,
            Bitmap largeIcon, String contentTitle, String contentText,
            int number) {
        // Public visibility shows the full notification content on the lock screen.
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * Builder.build() exists only from API 16 on; before that, the older getNotification() is used
     * instead.
     */
    private static Notification buildNotification(
            Notification.Builder notificationBuilder) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? buildNotification11(notificationBuilder)
                : buildNotification16(notificationBuilder);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Notification buildNotification11(
            Notification.Builder notificationBuilder) {
        return notificationBuilder.getNotification();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Notification buildNotification16(
            Notification.Builder notificationBuilder) {
        return notificationBuilder.build();
    }

    /**
     * Cancels only the notification posted under PropellerSDK's class name with id 0; other
     * notifications of the app are left as they are.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PropellerSDK.class.getName(), 0);
    }

    /**
     * Lazily filled caches shared by all callers. The small icon id is treated as unloaded while
     * it is 0, and the large bitmap while it is null.
     */
    private static Bitmap sNotificationLargeIconBitmap;
    private static int sNotificationSmallIconResId;

    /**
     * Loads the icon id from PropellerSDKStorage on first use. If storage returns 0, nothing is
     * cached and the next call asks storage again.
     */
    public static int getNotificationSmallIconResId(Context context) {
        if (sNotificationSmallIconResId == 0) {
            sNotificationSmallIconResId = PropellerSDKStorage
                    .loadApplicationIconData(context);
        }
        return sNotificationSmallIconResId;
    }

    /**
     * Decodes the bitmap from the same resource as the small icon. When the id is 0 or negative,
     * the field stays null and a later call tries again.
     */
    public static Bitmap getNotificationLargeIconBitmap(Context context) {
        if (sNotificationLargeIconBitmap == null) {
            int resId = getNotificationSmallIconResId(context);
            if (resId <= 0) {
                sNotificationLargeIconBitmap = null;
            } else {
                sNotificationLargeIconBitmap = BitmapFactory.decodeResource(
                        context.getResources(), resId);
            }
        }
        return sNotificationLargeIconBitmap;
    }

    /**
     * Finds the first running process whose name equals the package name. Without the foreground
     * flag, a match alone counts; with it, that process must have IMPORTANCE_FOREGROUND. Processes
     * with a suffixed name such as "pkg:remote" never match, and an empty process list gives
     * false.
     */
    public static boolean isApplicationRunning(Context context,
            boolean foreground) {
        boolean isApplicationRunning = false;
        ActivityManager activityManager = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        if (activityManager == null) {
            return isApplicationRunning;
        }
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager
                .getRunningAppProcesses();
        if (appProcessInfoList.isEmpty()) {
            return isApplicationRunning;
        }
        String processName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
            if (processName.equals(appProcessInfo.processName)) {
                if (foreground) {
                    isApplicationRunning = (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                } else {
                    isApplicationRunning = true;
                }
                break;
            }
        }
        return isApplicationRunning;
    }

    /**
     * Returns 0 when the package's ApplicationInfo cannot be read; otherwise returns its icon
     * field, which is also 0 when the manifest sets no icon.
     */
    public static int getApplicationIconResId(Context context) {
        String packageName = context.getPackageName();
        ApplicationInfo applicationInfo = PropellerSDKUtil.getApplicationInfo(
                context, packageName);
        if (applicationInfo == null) {
            PropellerSDKUtil.log(LogLevel.ERROR,
                    "Unable to retrieve the application icon for "
                            + packageName);
            return 0;
        }
        return applicationInfo.icon;
    }

    /**
     * Returns null for a null context or a missing package; otherwise returns the label as the
     * PackageManager resolves it, converted to a String.
     */
    public static String getApplicationLabel(Context context) {
        if (context == null) {
            return null;
        }
        String packageName = context.getPackageName();
        ApplicationInfo applicationInfo = PropellerSDKUtil.getApplicationInfo(
                context, packageName);
        if (applicationInfo == null) {
            PropellerSDKUtil.log(LogLevel.ERROR,
                    "Unable to retrieve the application icon for "
                            + packageName);
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationLabel(applicationInfo).toString();
    }

    /**
     * Returns null for a null context, an empty package name, or a package the PackageManager does
     * not know; the last case also logs a warning with the exception.
     */
    public static ApplicationInfo getApplicationInfo(Context context,
            String packageName) {
        if (context == null) {
            return null;
        }
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            PropellerSDKUtil.log(LogLevel.WARN, exception,
                    "Unable to find package name " + packageName);
            return null;
        }
        return applicationInfo;
    }

    /**
     * The ID is "g2_" followed by the Android ID, then the 32-char MD5 hex of the account name
     * joined to the Wi-Fi MAC address. If hashing fails, only "g2_" and the Android ID remain. The
     * account comes from the first email-shaped account of type "com.google", or else from the
     * first email-shaped account of any type.
     */
    public static String getUID(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("g2_");
        builder.append(getAndroidId(context));
        StringBuilder uniqueBuffer = new StringBuilder();
        String googleAccount = getGoogleAccountName(context);
        if (TextUtils.isEmpty(googleAccount)) {
            Pair<String, String> deviceAccount = getDeviceAccount(context);
            if (deviceAccount != null) {
                googleAccount = deviceAccount.first;
            }
        }
        uniqueBuffer.append(googleAccount);
        uniqueBuffer.append(getMACAddress(context));
        String hash = generateMD5Hash(uniqueBuffer.toString());
        if (hash != null) {
            builder.append(hash);
        }
        return builder.toString();
    }

    /**
     * Masks each digest byte to 0..255 before converting it to hex and pads one-digit values with
     * a leading zero, so byte 0x0A becomes "0a" and the 16-byte digest always gives 32 lowercase
     * characters. Any exception, including a null message, is logged and turns into null.
     */
    public static String generateMD5Hash(String message) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(message.getBytes());
            byte[] messageDigestValue = messageDigest.digest();
            StringBuilder hashStringBuilder = new StringBuilder();
            for (int i = 0; i < messageDigestValue.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigestValue[i]);
                if (h.length() == 1) {
                    hashStringBuilder.append('0');
                }
                hashStringBuilder.append(h);
            }
            return hashStringBuilder.toString();
        } catch (Exception e) {
            PropellerSDKUtil.log(LogLevel.ERROR, e,
                    "Unable to generate the MD5 hash for the given message");
            return null;
        }
    }

    /**
     * Reads the MAC address from the current Wi-Fi connection info.
     */
    public static String getMACAddress(Context context) {
        WifiManager wifiManager = ((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE));
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the application context's ContentResolver.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getApplicationContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Scans the accounts of type "com.google" in the order AccountManager returns them, skips
     * empty names, and returns the first name that matches Patterns.EMAIL_ADDRESS. If there is
     * none, it logs a warning and returns null.
     */
    public static String getGoogleAccountName(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accountArray = accountManager
                .getAccountsByType("com.google");
        for (Account account : accountArray) {
            String accountName = account.name;
            if (TextUtils.isEmpty(accountName)) {
                continue;
            }
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return accountName;
            }
        }
        PropellerSDKUtil.log(LogLevel.WARN,
                "No user account data setup on the device");
        return null;
    }

    /**
     * Like getGoogleAccountName, but looks at accounts of every type and also skips empty types.
     * It returns the first email-shaped account as a (name, type) pair, or null after a warning.
     */
    public static Pair<String, String> getDeviceAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accountArray = accountManager.getAccounts();
        for (Account account : accountArray) {
            String accountName = account.name;
            String accountType = account.type;
            if (TextUtils.isEmpty(accountName)
                    || TextUtils.isEmpty(accountType)) {
                continue;
            }
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                Pair<String, String> deviceAccount = new Pair<String, String>(
                        accountName, accountType);
                return deviceAccount;
            }
        }
        PropellerSDKUtil.log(LogLevel.WARN,
                "No user account data setup on the device");
        return null;
    }

    public static String getDefaultCredentials(Context context) {
        return getDefaultCredentials(context, false);
    }

    /**
     * Builds a JSON string with "email" and "provider" keys. The provider is "harvest" when the
     * flag is set and "android" otherwise, even when the account came from the any-type fallback.
     * It returns null when no email-shaped account exists or JSON building fails; JSONObject does
     * not fix the key order in its output.
     */
    public static String getDefaultCredentials(Context context,
            boolean useHarvestCredentials) {
        String credentials = null;
        String accountName = getGoogleAccountName(context);
        String accountType = "android";
        if (TextUtils.isEmpty(accountName)) {
            Pair<String, String> accountData = getDeviceAccount(context);
            if (accountData == null) {
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Problem retrieving the default credentials");
                return credentials;
            }
            accountName = accountData.first;
        }
        JSONObject credentialsObject = new JSONObject();
        try {
            if (useHarvestCredentials) {
                credentialsObject.put("provider", "harvest");
            } else {
                credentialsObject.put("provider", accountType);
            }
            credentialsObject.put("email", accountName);
        } catch (JSONException e) {
            PropellerSDKUtil.log(LogLevel.WARN, e,
                    "Problem constructing the default credentials");
            return credentials;
        }
        credentials = credentialsObject.toString();
        return credentials;
    }

    /**
     * Returns null for a null array. Null items are dropped and duplicates collapse, so
     * arrayToSet("a", null, "a") gives {"a"}, and a call with no arguments gives an empty set.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> arrayToSet(T... array) {
        Set<T> set = null;
        if (array != null) {
            set = new HashSet<T>();
            for (T item : array) {
                if (item != null) {
                    set.add(item);
                }
            }
        }
        return set;
    }

    /**
     * Below API 16 the deprecated setBackgroundDrawable is used; from API 16 on, setBackground is
     * used.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable1(view, drawable);
        } else {
            setBackgroundDrawable16(view, drawable);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setBackgroundDrawable1(View view, Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundDrawable16(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Case-insensitive exact match. Null and any other text, such as "0" or "no", give false, so
     * for one value isFalse and isTrue can both be false.
     */
    public static boolean isFalse(String value) {
        return ((value != null) && (value.equalsIgnoreCase("false")));
    }

    public static boolean isTrue(String value) {
        return ((value != null) && (value.equalsIgnoreCase("true")));
    }

    /**
     * Logs a DEBUG table with native, dalvik, other and total columns. The size, allocated and
     * free rows come from Debug and Runtime, divided by 1000 (not 1024); the Pss and dirty rows
     * come straight from Debug.MemoryInfo. The dalvik column is the Java runtime heap, and "other"
     * is "N/A" in the first three rows.
     */
    public static void dumpMemoryInfo(boolean doGarbageCollection) {
        if (doGarbageCollection) {
            System.gc();
        }
        String memoryString = "";
        memoryString += String.format("%15s%10s%10s%10s%10s\n", "", "native",
                "dalvik", "other", "total");
        Runtime runtime = Runtime.getRuntime();
        long totalFreeJavaMemory = runtime.freeMemory() / 1000;
        long totalTotalJavaMemory = runtime.totalMemory() / 1000;
        // Allocated Java heap is total minus free, each already divided by 1000, so rounding can
        // make it differ by one from dividing the exact difference.
        long totalAllocatedJavaMemory = totalTotalJavaMemory
                - totalFreeJavaMemory;
        long nativeFree = Debug.getNativeHeapFreeSize() / 1000;
        long nativeSize = Debug.getNativeHeapSize() / 1000;
        long nativeAllocated = Debug.getNativeHeapAllocatedSize() / 1000;
        long dalvikFree = totalFreeJavaMemory;
        long dalvikSize = totalTotalJavaMemory;
        long dalvikAllocated = totalAllocatedJavaMemory;
        memoryString += String.format("%14s:%10d%10d%10s%10d\n", "size",
                nativeSize, dalvikSize, "N/A", nativeSize + dalvikSize);
        memoryString += String.format("%14s:%10d%10d%10s%10d\n", "allocated",
                nativeAllocated, dalvikAllocated, "N/A",
                nativeAllocated + dalvikAllocated);
        memoryString += String.format("%14s:%10d%10d%10s%10d\n", "free",
                nativeFree, dalvikFree, "N/A", nativeFree + dalvikFree);
        Debug.getMemoryInfo(MEMORY_INFO);
        memoryString += String.format("%14s:%10d%10d%10d%10d\n", "(Pss)",
                MEMORY_INFO.nativePss, MEMORY_INFO.dalvikPss,
                MEMORY_INFO.otherPss, MEMORY_INFO.getTotalPss());
        memoryString += String.format("%14s:%10d%10d%10d%10d\n",
                "(shared dirty)", MEMORY_INFO.nativeSharedDirty,
                MEMORY_INFO.dalvikSharedDirty, MEMORY_INFO.otherSharedDirty,
                MEMORY_INFO.getTotalSharedDirty());
        memoryString += String.format("%14s:%10d%10d%10d%10d\n",
                "(priv dirty)", MEMORY_INFO.nativePrivateDirty,
                MEMORY_INFO.dalvikPrivateDirty, MEMORY_INFO.otherPrivateDirty,
                MEMORY_INFO.getTotalPrivateDirty());

        PropellerSDKUtil.log(LogLevel.DEBUG, "** MEM INFO **\n" + memoryString);
    }

    /**
     * Returns null if the context, the id or the receiver class is null. The alarm's identity is
     * the intent's data URI, made from the package name and the alarm id, plus the receiver class
     * and request code 0. PendingIntent matching ignores extras, so two calls with the same id and
     * class refer to the same alarm whatever the Bundle holds.
     */
    private static PendingIntent createAlarm(Context context,
            String alarmIdString, Class<?> alarmNotificationPublisher,
            Bundle messageData, int flags) {
        if ((context == null) || (alarmIdString == null)
                || (alarmNotificationPublisher == null)) {
            return null;
        }
        int id = 0;
        Uri data = Uri.parse("grantoohost://" + context.getPackageName() + "/"
                + alarmIdString);

        // A caller's Bundle is changed in place: the fixed "welnofenId" entry below is added to it
        // before it is copied into the intent.
        if (messageData == null) {
            messageData = new Bundle();
        }
        messageData.putString("welnofenId", "faddface");
        Intent intent = new Intent(context, alarmNotificationPublisher);
        intent.setData(data);
        intent.putExtras(messageData);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
                intent, flags);
        return pendingIntent;
    }

    /**
     * Returns false without scheduling if createAlarm returns null, if the time is already past,
     * or if there is no AlarmManager. Otherwise it sets an RTC_WAKEUP alarm for the wall-clock
     * time; on API 19 and later, set() may be delivered inexactly.
     */
    public static boolean scheduleAlarm(Context context, String alarmIdString,
            Class<?> alarmNotificationPublisher, Bundle messageData,
            long alarmTime, int flags) {
        boolean scheduled = false;
        PendingIntent pendingIntent = createAlarm(context, alarmIdString,
                alarmNotificationPublisher, messageData, flags);
        // The PendingIntent is created before the time check, so a past time still creates or
        // updates the matching PendingIntent with the given flags, even though no alarm is set.
        if ((pendingIntent == null)
                || (alarmTime < System.currentTimeMillis())) {
            return scheduled;
        }
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return scheduled;
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        scheduled = true;
        return scheduled;
    }

    /**
     * Builds a PendingIntent with the same URI, class and request code as scheduleAlarm, and
     * AlarmManager.cancel removes any alarm that matches it. It returns true once cancel is
     * called, whether or not an alarm existed.
     */
    public static boolean cancelAlarm(Context context, String alarmIdString,
            Class<?> alarmNotificationPublisher) {
        boolean cancelled = false;
        PendingIntent pendingIntent = createAlarm(context, alarmIdString,
                alarmNotificationPublisher, null, 0);
        if (pendingIntent == null) {
            return cancelled;
        }
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return cancelled;
        }
        alarmManager.cancel(pendingIntent);
        cancelled = true;
        return cancelled;
    }

    /**
     * Moves a time that falls from local midnight up to but not including 07:00 to 07:00 the same
     * day, using the default time zone. For example, 03:30 becomes 07:00, while 07:00 and 22:15
     * are returned unchanged.
     */
    public static long normalizeLocalNotificationTime(long alarmTime) {
        long normalizedAlarmTime = alarmTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        long startTime = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        long endTime = calendar.getTimeInMillis();
        if ((alarmTime >= startTime) && (alarmTime < endTime)) {
            normalizedAlarmTime = endTime;
        }
        return normalizedAlarmTime;
    }

    /**
     * Nested Bundles become nested Maps, and ArrayLists go through toList. Null, Boolean, Byte,
     * Float, Double, Integer, Long and String values are copied as they are. Any other type, such
     * as int[], Short or char, throws IllegalArgumentException and no map is returned.
     */
    public static Map<String, Object> toMap(Bundle bundle)
            throws IllegalArgumentException {
        if (bundle == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                map.put(key, toMap((Bundle) value));
            } else if (value instanceof ArrayList) {
                // The cast assumes every item in the list is Parcelable; toList then rejects any
                // item that is not a Bundle or a PrimitiveParcelable.
                map.put(key, toList((ArrayList<Parcelable>) value));
            } else if ((value == null) || (value instanceof Boolean)
                    || (value instanceof Byte) || (value instanceof Float)
                    || (value instanceof Double) || (value instanceof Integer)
                    || (value instanceof Long) || (value instanceof String)) {
                map.put(key, value);
            } else {
                throw new IllegalArgumentException("Unsupported data type "
                        + value.getClass().getSimpleName());
            }
        }
        return map;
    }

    /**
     * The reverse of toMap. Null values are skipped, so a key whose value is null is lost in a
     * round trip through toMap. Nested Maps must have String keys, Lists become parcelable
     * ArrayLists, and unsupported types throw IllegalArgumentException.
     */
    public static Bundle toBundle(Map<String, Object> map)
            throws IllegalArgumentException {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object value = map.get(key);
            if (value == null) {
                continue;
            }
            if (value instanceof Map) {
                bundle.putBundle(key, toBundle((Map<String, Object>) value));
            } else if (value instanceof List) {
                bundle.putParcelableArrayList(key,
                        toParcelableArrayList((List<Object>) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Byte) {
                bundle.putByte(key, (Byte) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else {
                throw new IllegalArgumentException("Unsupported data type "
                        + value.getClass().getSimpleName());
            }
        }
        return bundle;
    }

    /**
     * Null items keep their place as null, Bundles become Maps, and PrimitiveParcelable items are
     * unwrapped to their value. Any other Parcelable throws IllegalArgumentException.
     */
    static List<Object> toList(ArrayList<Parcelable> arrayList)
            throws IllegalArgumentException {
        if (arrayList == null) {
            return null;
        }
        List<Object> list = new ArrayList<Object>();
        for (Parcelable item : arrayList) {
            if (item == null) {
                list.add(null);
            } else if (item instanceof Bundle) {
                list.add(toMap((Bundle) item));
            } else if (item instanceof PrimitiveParcelable) {
                list.add(((PrimitiveParcelable) item).value());
            } else {
                throw new IllegalArgumentException("Unsupported data type "
                        + item.getClass().getSimpleName());
            }
        }
        return list;
    }

    /**
     * Wraps each Boolean, Byte, Float, Double, Integer, Long or String in a PrimitiveParcelable so
     * it can sit in an ArrayList<Parcelable>. Maps become Bundles, nulls stay as nulls, and any
     * other type throws.
     */
    static ArrayList<Parcelable> toParcelableArrayList(List<Object> list)
            throws IllegalArgumentException {
        if (list == null) {
            return null;
        }
        ArrayList<Parcelable> arrayList = new ArrayList<Parcelable>();
        for (Object item : list) {
            if (item == null) {
                arrayList.add(null);
            } else if (item instanceof Map) {
                arrayList.add(toBundle((Map<String, Object>) item));
            } else if ((item instanceof Boolean) || (item instanceof Byte)
                    || (item instanceof Float) || (item instanceof Double)
                    || (item instanceof Integer) || (item instanceof Long)
                    || (item instanceof String)) {
                arrayList.add(new PrimitiveParcelable(item));
            } else {
                throw new IllegalArgumentException("Unsupported data type "
                        + item.getClass().getSimpleName());
            }
        }
        return arrayList;
    }

    /**
     * Reads the default display's size, using getWidth/getHeight below API 13 and getSize from API
     * 13 on, then clamps each side to the resources' DisplayMetrics. For example, a display size
     * of 1080x1920 with metrics of 1080x1776 gives 1080x1776.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point displaySize;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            displaySize = getDisplaySize(display);
        } else {
            displaySize = getDisplaySizePost13(display);
        }

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        displaySize.x = Math.min(displaySize.x, displayMetrics.widthPixels);
        displaySize.y = Math.min(displaySize.y, displayMetrics.heightPixels);

        return displaySize;
    }

    @SuppressWarnings("deprecation")
    private static Point getDisplaySize(Display display) {
        return new Point(display.getWidth(), display.getHeight());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getDisplaySizePost13(Display display) {
        Point displaySize = new Point();
        display.getSize(displaySize);
        return displaySize;
    }

    /**
     * Unlike getDisplaySize, the result is not clamped. From API 17 it is getRealSize, which
     * includes the system bars. On API 14 to 16 it uses getRawWidth/getRawHeight through
     * reflection. Below API 14 it falls back to the plain size.
     */
    public static Point getRawDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point displaySize;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            displaySize = getRawDisplaySize(display);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            displaySize = getRawDisplaySizePost13(display);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displaySize = getRawDisplaySizePost14(display);
        } else {
            displaySize = getRawDisplaySizePost17(display);
        }

        return displaySize;
    }

    @SuppressWarnings("deprecation")
    private static Point getRawDisplaySize(Display display) {
        return new Point(display.getWidth(), display.getHeight());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getRawDisplaySizePost13(Display display) {
        Point displaySize = new Point();
        display.getSize(displaySize);
        return displaySize;
    }

    /**
     * Reflection finds getRawWidth and getRawHeight by name at run time. If either lookup or call
     * fails, the failure is logged and getSize fills the point instead.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static Point getRawDisplaySizePost14(Display display) {
        Point displaySize = new Point();
        try {
            Method getRawWidth = Display.class.getMethod("getRawWidth");
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            displaySize.x = (Integer) getRawWidth.invoke(display);
            displaySize.y = (Integer) getRawHeight.invoke(display);
        } catch (Exception e) {
            PropellerSDKUtil.log(LogLevel.WARN, e,
                    "Problem retrieving raw screen dimensions");
            display.getSize(displaySize);
        }
        return displaySize;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Point getRawDisplaySizePost17(Display display) {
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        return displaySize;
    }

    /**
     * The target file is filesDir + "/psdk" + cacheDir + "/" + cachedFilePath. cacheDir is
     * appended with no separator, so it must begin with "/", as in "/img". The download runs
     * through PropellerSDKDownloader, which reports to the given listener.
     */
    public static void downloadFile(Context context, String url,
            String cacheDir, String cachedFilePath,
            PropellerSDKDownloader.PropellerSDKDownloaderListener downloaderListener) {
        StringBuilder cachedFileDir = new StringBuilder();
        cachedFileDir.append(context.getFilesDir().getAbsolutePath());
        cachedFileDir.append("/psdk");
        if (!TextUtils.isEmpty(cacheDir)) {
            cachedFileDir.append(cacheDir);
        }
        File cachedFile = new File(cachedFileDir.toString(), cachedFilePath);
        PropellerSDKDownloader downloader = new PropellerSDKDownloader(true,
                downloaderListener);
        downloader.execute(new PropellerSDKDownloader.PropellerSDKDownloaderItem(
                url, cachedFile));
    }

    /**
     * Returns false for a null window or below API 11. Otherwise it returns true, even on API 11
     * to 13, where no flags apply and nothing changes.
     */
    public static boolean hideSystemUi(Window window) {
        if ((window == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            return false;
        }
        return hideSystemUi11(window);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean hideSystemUi11(final Window window) {
        if (window == null) {
            return false;
        }
        int systemUiFlags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags |= getHideSystemUiFlagsPost19();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            systemUiFlags |= getHideSystemUiFlagsPost16();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            systemUiFlags |= getHideSystemUiFlagsPost14();
        }

        if (systemUiFlags != 0) {
            // Keeps only the FULLSCREEN and LOW_PROFILE bits of the flags applied. These are the
            // bits the listener watches for being cleared. On API 19 this is FULLSCREEN, and on
            // API 14 and 15 it is LOW_PROFILE.
            final int hiddenFlags = systemUiFlags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            final View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(systemUiFlags);
            // Re-hide the system UI a short while after it becomes visible again
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(
                                int visibility) {
                            // When the system clears any of the watched bits, hideSystemUi runs
                            // again after 3000 ms. That call sets the flags again and installs a
                            // new listener, which replaces this one.
                            if ((visibility & hiddenFlags) != hiddenFlags) {
                                decorView.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        hideSystemUi(window);
                                    }
                                }, 3000L);
                            }
                        }
                    });
        }

        return true;
    }

    /**
     * Hides the navigation and status bars; the sticky immersive flag lets a swipe show them only
     * briefly before they hide again on their own.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getHideSystemUiFlagsPost19() {
        int systemUiFlags = 0;
        systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return systemUiFlags;
    }

    /**
     * Dims the navigation bar and hides the status bar; API 16 to 18 has no immersive mode.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int getHideSystemUiFlagsPost16() {
        int systemUiFlags = 0;
        systemUiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        return systemUiFlags;
    }

    /**
     * Only dims the navigation bar.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static int getHideSystemUiFlagsPost14() {
        int systemUiFlags = 0;
        systemUiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        return systemUiFlags;
    }

    /**
     * Returns the same 32-char lowercase hex as generateMD5Hash but builds it with bytesToHex. It
     * returns null only when MD5 is unavailable; a null input throws NullPointerException.
     */
    public static String md5(final String inputMessage) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException exception) {
            return null;
        }
        messageDigest.reset();
        messageDigest.update(inputMessage.getBytes());
        byte[] resultByte = messageDigest.digest();
        String result = bytesToHex(resultByte);
        return result;
    }

    /**
     * Writes two characters per byte, high nibble then low nibble, so 0xA7 becomes "a7" and the
     * output is always twice the input length. A null array gives null.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final int byteLength = bytes.length;
        char[] hexChars = new char[byteLength * 2];
        for (int byteIndex = 0; byteIndex < byteLength; ++byteIndex) {
            int value = bytes[byteIndex] & 0xff;
            hexChars[byteIndex * 2] = HEX_ARRAY[value >>> 4];
            hexChars[byteIndex * 2 + 1] = HEX_ARRAY[value & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Lowercase hex digits, indexed by a nibble value from 0 to 15.
     */
    private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Each level maps to the android.util.Log priority of the same name in the log switch.
     */
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG, VERBOSE
    }

    public static boolean isApplicationFirstRun(Context context) {
        return PropellerSDKStorage.loadApplicationFirstRun(context);
    }

    /**
     * Prints a map as indented text, four spaces per level. Null values are skipped, strings are
     * quoted, and nested maps and lists are printed on their own lines. For example, a map with
     * a=1 and b="x" gives "{\n    a : 1\n    b : \"x\"\n}\n", with keys in the map's own iteration
     * order.
     */
    public static String toString(Map<String, Object> map) {
        return toString(null, map, 0);
    }

    @SuppressWarnings("unchecked")
    private static String toString(String key, Map<String, Object> map,
            int indent) {
        // A null map or negative indent gives "", so a null nested map would add nothing to its
        // parent.
        if ((map == null) || (indent < 0)) {
            return "";
        }
        StringBuffer spaces = new StringBuffer();
        for (int i = 0; i < indent; i++) {
            spaces.append("    ");
        }
        String s = spaces.toString();
        StringBuffer resultString = new StringBuffer();
        resultString.append(s);
        if (!TextUtils.isEmpty(key)) {
            resultString.append(key + " : ");
        }
        resultString.append("{\n");
        Set<String> keys = map.keySet();
        for (String k : keys) {
            Object value = map.get(k);
            if (value == null) {
                continue;
            }
            if (value instanceof Map) {
                // A nested map is printed at the next indent level and starts with "key : {", and
                // its closing brace lines up with that key.
                String mapString = toString(k, (Map<String, Object>) value,
                        indent + 1);
                if (mapString != null) {
                    resultString.append(mapString);
                }
            } else if (value instanceof List) {
                String listString = toString(k, (List<Object>) value,
                        indent + 1);
                if (listString != null) {
                    resultString.append(listString);
                }
            } else if (value instanceof String) {
                resultString.append(s + "    " + k + " : \"" + value
                        + "\"\n");
            } else {
                resultString.append(s + "    " + k + " : " + value.toString()
                        + "\n");
            }
        }
        resultString.append(s + "}\n");
        return resultString.toString();
    }

    public static String toString(List<Object> list) {
        return toString(null, list, 0);
    }

    /**
     * Works like the map version but uses square brackets. Items have no key, so nested maps and
     * lists open with a bare brace or bracket, and null items are skipped.
     */
    @SuppressWarnings("unchecked")
    private static String toString(String key, List<Object> list, int indent) {
        if ((list == null) || (indent < 0)) {
            return "";
        }
        StringBuffer spaces = new StringBuffer();
        for (int i = 0; i < indent; i++) {
            spaces.append("    ");
        }
        String s = spaces.toString();
        StringBuffer resultString = new StringBuffer();
        resultString.append(s);
        if (!TextUtils.isEmpty(key)) {
            resultString.append(key + " : ");
        }
        resultString.append("[\n");
        for (Object value : list) {
            if (value == null) {
                continue;
            }
            if (value instanceof Map) {
                String mapString = toString(null,
                        (Map<String, Object>) value, indent + 1);
                if (mapString != null) {
                    resultString.append(mapString);
                }
            } else if (value instanceof List) {
                String listString = toString(null, (List<Object>) value,
                        indent + 1);
                if (listString != null) {
                    resultString.append(listString);
                }
            } else if (value instanceof String) {
                resultString.append(s + "    \"" + value + "\"\n");
            } else {
                resultString.append(s + "    " + value.toString() + "\n");
            }
        }
        resultString.append(s + "]\n");
        return resultString.toString();
    }

    public static enum HttpRequestMethod {
        DELETE, GET, POST, PUT
    }

    /**
     * Returns false only when either argument is null. Strings are added as they are, and other
     * simple values are added via toString(). Nested Bundles and ArrayLists are converted through
     * toMap or toList and JSONHelper and then added as JSON text. Null values are skipped with a
     * warning.
     */
    public static boolean appendToParameterMap(ParameterMap parameters,
            Bundle data) {
        if ((parameters == null) || (data == null)) {
            return false;
        }
        Set<String> keys = data.keySet();
        for (String key : keys) {
            Object value = data.get(key);
            if (value == null) {
                log(LogLevel.WARN, "Ignoring NULL parameter " + key);
                continue;
            }
            if (value instanceof String) {
                parameters.add(key, (String) value);
            } else if (value instanceof Bundle) {
                try {
                    Map<String, Object> map = toMap((Bundle) value);
                    JSONObject jsonObject = JSONHelper.toJSONObject(map);
                    parameters.add(key, jsonObject.toString());
                    continue;
                } catch (Exception e) {
                    log(LogLevel.WARN, e,
                            "Problem converting Bundle parameter" + key);
                }
            } else if (value instanceof ArrayList) {
                try {
                    List<Object> list = toList((ArrayList<Parcelable>) value);
                    JSONArray jsonArray = JSONHelper.toJSONArray(list);
                    parameters.add(key, jsonArray.toString());
                    continue;
                } catch (Exception e) {
                    log(LogLevel.WARN, e,
                            "Problem converting ArrayList parameter " + key);
                }
            } else {
                // Values such as Integer or Boolean are sent as their toString() text, for example
                // "42" or "true".
                parameters.add(key, value.toString());
            }
        }
        return true;
    }

}
