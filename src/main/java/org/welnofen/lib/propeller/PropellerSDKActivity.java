/*
 * Runs a full-screen WebView session for a host app and returns its outcome as an activity result.
 * onCreate validates the intent extras, builds the window, WebView, whitelist, receiver and
 * timers, and checks the network. It then loads the server URL with query parameters from the
 * extras, screen size, orientation and a cache-busting number. Pages send commands by navigating
 * to custom-scheme URLs, which handleProtocolAction parses and dispatches, and the host calls page
 * functions through callJSFunction. Most lifecycle callbacks also forward to the SDK singleton.
 * Errors logged with the callback flag finish the activity with FAILED, and two timers drive the
 * loading screen's timeout and progress.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PropellerSDKActivity extends Activity {

    /**
     * Intent extra and result keys are suffixes. Callers prefix them with the package name, so the
     * URL extra of app com.example.game is read from "com.example.game.intent_extra_psdk_url".
     */
    public static final String INTENT_EXTRA_PSDK_URL = ".intent_extra_psdk_url";
    public static final String INTENT_EXTRA_PSDK_PARAMS = ".intent_extra_psdk_params";
    public static final String INTENT_EXTRA_PSDK_LAUNCH_PARAMS = ".intent_extra_psdk_launch_params";
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ACTION = ".intent_extra_psdk_launch_action";
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION = ".intent_extra_psdk_launch_orientation";
    public static final String INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM = ".intent_extra_psdk_volume_control_stream";
    public static final String INTENT_EXTRA_PSDK_RESULT = ".intent_extra_psdk_result";

    /**
     * Scheme of the command URLs that pages navigate to. shouldOverrideUrlLoading strips this
     * scheme plus "://" and hands the rest to handleProtocolAction as an &-separated query string.
     */
    private static final String PROTOCOL_HOST = "grantoohost";

    /**
     * Matches the browser console warning about an https page loading http content, which
     * onConsoleMessage swallows unless JavaScript debugging is on. find() is used, but the ^ and $
     * anchors still require the whole message to have this shape.
     */
    private static final Pattern PATTERN_INSECURE_HTTPS_CONTENT =
            Pattern.compile("^(?:The page at https://).+(:? displayed insecure content from http://).+$");

    /**
     * Owns the WebView, content view, loading text and spinner. It is null until
     * initializeResources runs, which is why onDestroy checks it before cleanup.
     */
    private PropellerSDKResources mResources;
    private View mContentView;
    /**
     * Each entry is a Bundle of string pairs, and validateWhitelist reads only its "regex" value.
     * The list starts as the hardcoded list and is replaced wholesale by the whitelist action.
     */
    private List<Bundle> mWhitelist;
    /**
     * Query parameters sent with every load: screen size, the params and launch-params extras,
     * orientation, a cache-busting number and, during a reload, the SDK action.
     */
    private ParameterMap mServerUrlParams;
    /**
     * Static, so it is shared by all instances and rebuilt on each validation. It holds the
     * parameter keys that survive reloadWebView(true): both screen dimensions, the launch-params
     * keys and the orientation key.
     */
    private static Set<String> sLaunchServerUrlParamKeys;
    private Uri mServerUrl;
    /**
     * Launch action read from the intent and echoed back in the result intent. -1 cannot be used
     * as a real action because getInt's -1 default marks it as missing.
     */
    private Integer mLaunchActionId;
    private PropellerSDKOrientation mLaunchOrientation;
    private BroadcastReceiver mConnectivityBroadcastReceiver;
    /**
     * Timeout timer. If it fires before the loaded action stops it, timeoutLoadingScreen shows the
     * retry dialog. It is created in initialize and started by every loadWebView.
     */
    private PropellerSDKTimer mLoadingScreenTimer;
    /**
     * Percent shown in the loading text, from 0 to 100. It is raised by server load updates and by
     * loadingUpdate's slow automatic creep.
     */
    private int mPercentLoaded;
    /**
     * Copy of mPercentLoaded taken after each change. loadingUpdate creeps the counter only when
     * the two values are equal.
     */
    private int mLastPercentLoaded;
    /**
     * Zero until the first load update arrives. It is then fixed at the share still left to load
     * at that moment, and later server amounts are scaled into that share.
     */
    private int mRemainingPercentToLoad;
    /**
     * Last raw amount sent by the server. While it is under 100, loadingUpdate never lets the
     * automatic creep reach 100.
     */
    private int mSdkActionPercentLoaded;
    /**
     * Seconds accumulated since the last automatic step, in increments of 0.1 per tick.
     */
    private float mLoadPushTime;
    /**
     * Seconds that must pass before the next automatic step. It grows by 0.005 per step so the
     * creep slows, and it is set to 1 at the first server update.
     */
    private float mLoadPushTimeLimit;
    /**
     * Spinner rotation in degrees, stepped by 15 each tick and wrapped to 0 at 360.
     */
    private float mSpinnerAngle;
    /**
     * Repeating timer that runs loadingUpdate on the UI thread.
     */
    private PropellerSDKTimer mLoadingScreenUpdateTimer;

    /**
     * False until the interruptible action enables it. It decides whether back and menu key
     * presses are forwarded to page JavaScript.
     */
    private boolean mHardwareButtonsEnabled;

    private Random mRandom;
    private IntentFilter mConnectivityIntentFilter;

    /*
     * ===== Protected Life Cycle Interface ===================================
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The short-circuit order matters. initialize reads mServerUrlParams,
        // sLaunchServerUrlParamKeys and mLaunchOrientation, which validateIntentExtras sets, and
        // the connectivity check runs only after the views exist. A failed check has already
        // finished the activity through logMessage, so nothing is loaded.
        if (validateIntentExtras() && initialize(savedInstanceState) && validateConnectivity()) {
            final PropellerSDK sdk = PropellerSDK.instance();

            if (sdk == null) {
                final String logMessage = "Propeller SDK instance is null";
                logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            } else {
                // Call the required SDK instance method
                sdk.sdkOnCreate(this, savedInstanceState);

                // Load the initial WebView content
                loadWebView();
            }
        }
    }

    /**
     * Runs when the activity comes back from stopped. The page is told first, then the SDK.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Safe call to the WebView JavaScript interface
        callJSFunction("hostEnteredForeground");

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
        } else {
            // Call the required SDK instance method
            sdk.sdkOnRestart(this);
        }
    }

    /**
     * Registration here is paired with unregisterReceiver in onStop, and startSync with stopSync
     * there, so both are active only between start and stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Enable broadcast listeners to check for connectivity changes
        registerReceiver(mConnectivityBroadcastReceiver, mConnectivityIntentFilter);

        // Enable CookieSyncManager sync
        PropellerSDKCookieManager.startSync();

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
        } else {
            // Call the required SDK instance method
            sdk.sdkOnStart(this);
        }
    }

    /**
     * Forwards the restored state to the SDK after the framework has restored its own state.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
        } else {
            // Call the required SDK instance method
            sdk.sdkOnRestoreInstanceState(this, savedInstanceState);
        }
    }

    /**
     * Passes each result delivered to this activity on to the SDK unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
        } else {
            // Call the required SDK instance method
            sdk.sdkOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Sets this activity as the SDK's current activity on every resume. onPause clears it only
     * when finishing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        PropellerSDK.setPropellerSDKActivity(this);

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
        } else {
            // The static flag is set by onPause when the activity was paused without finishing,
            // and it is cleared here. Each such pause therefore yields at most one resume
            // analytics event.
            if (PropellerSDK.sApplicationHasResumedFromBackground) {
                PropellerSDK.sApplicationHasResumedFromBackground = false;

                if (sdk.shouldSendAnalytics()) {
                    // Track application run analytics
                    final Map<PropellerSDKAnalytics.Property, Object> analyticsProperties =
                            new HashMap<PropellerSDKAnalytics.Property, Object>();
                    analyticsProperties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
                    sdk.sendAnalytics("App run", analyticsProperties);
                }
            }

            // Call the required SDK instance method
            sdk.sdkOnResume(this);
        }
    }

    /**
     * The SDK sees the pause before the framework does. super.onPause runs last on both branches.
     */
    @Override
    protected void onPause() {
        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            super.onPause();
        } else {
            // Call the required SDK instance method
            sdk.sdkOnPause(this);

            // When finishing, the SDK's activity reference is dropped and zero transitions
            // suppress the exit animation. Afterwards the background flag is set to the inverse of
            // isFinishing: true for a plain pause, false for a finish.
            if (isFinishing()) {
                PropellerSDK.setPropellerSDKActivity(null);
                overridePendingTransition(0, 0);
            }

            // Record if the application is being placed into the background
            PropellerSDK.sApplicationHasResumedFromBackground = !isFinishing();

            super.onPause();
        }
    }

    /**
     * The SDK writes its state into outState before super saves the framework state.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            super.onSaveInstanceState(outState);
        } else {
            // Call the required SDK instance method
            sdk.sdkOnSaveInstanceState(this, outState);
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStop() {
        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            super.onStop();
        } else {
            // Call the required SDK instance method
            sdk.sdkOnStop(this);

            // Safe call to the WebView JavaScript interface
            if (isFinishing()) {
                // On a finishing stop the page gets cleanUpForExit instead of
                // hostEnteredBackground. Either one runs only if the page defines it.
                callJSFunction("cleanUpForExit");
            } else {
                callJSFunction("hostEnteredBackground");
            }

            // Disable CookieSyncManager sync
            PropellerSDKCookieManager.stopSync();

            // Disable broadcast listeners that check for connectivity changes
            unregisterReceiver(mConnectivityBroadcastReceiver);

            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            super.onDestroy();
        } else {
            // Call the required SDK instance method
            sdk.sdkOnDestroy(this);

            // Clean up web view resources
            if (mResources != null) {
                mResources.cleanUpWebView();
            }

            // Cancel the Welnofen Loading Screen timer
            if (mLoadingScreenTimer != null) {
                // Each timer is stopped, cancelled and purged, then set to null so later null
                // checks skip it.
                mLoadingScreenTimer.stop();
                mLoadingScreenTimer.cancel();
                mLoadingScreenTimer.purge();
                mLoadingScreenTimer = null;
            }

            if (mLoadingScreenUpdateTimer != null) {
                mLoadingScreenUpdateTimer.stop();
                mLoadingScreenUpdateTimer.cancel();
                mLoadingScreenUpdateTimer.purge();
                mLoadingScreenUpdateTimer = null;
            }

            super.onDestroy();
        }
    }

    /**
     * super is never called, so the back key never closes the activity here. It only reaches the
     * page, and only after the interruptible action has enabled hardware buttons.
     */
    @Override
    public void onBackPressed() {
        if (mHardwareButtonsEnabled) {
            final PropellerSDK sdk = PropellerSDK.instance();

            if (sdk == null) {
                final String logMessage = "Propeller SDK instance is null";
                logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            } else {
                // Safe call to the WebView JavaScript interface
                callJSFunction("OnBackButtonPressed");
            }
        }
    }

    /**
     * Returning false keeps any options menu from showing. The menu key only serves to trigger
     * OnMenuButtonPressed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mHardwareButtonsEnabled) {
            // Safe call to the WebView JavaScript interface
            callJSFunction("OnMenuButtonPressed");
        }

        return false;
    }

    /**
     * Frees the WebView held by the resources object when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mResources.freeWebView();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hides the system UI again each time the window regains focus, as initializeWindow did at
     * startup.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            PropellerSDKUtil.hideSystemUi(getWindow());
        }
    }

    /*
     * ===== Private Helper Methods ===========================================
     */

    private void onPropellerSDKCompleted(final PropellerSDKResult result) {
        // Single exit path for results. It packs the result and the launch action (-1 when none
        // was read) into extras keyed by package name plus suffix, then finishes. It sets
        // RESULT_OK even for FAILED states, so the host must read the state from the result
        // object, not the result code.
        final Intent activityResult = new Intent();
        activityResult.putExtra(getPackageName() + INTENT_EXTRA_PSDK_RESULT, result);
        activityResult.putExtra(getPackageName() + INTENT_EXTRA_PSDK_LAUNCH_ACTION, (mLaunchActionId == null ? -1 : mLaunchActionId.intValue()));
        setResult(Activity.RESULT_OK, activityResult);
        finish();
    }

    /**
     * Checks extras in a fixed nested order: URL, params, launch params, launch action,
     * orientation, then the optional volume stream. The first missing or wrongly typed extra is
     * logged with the callback flag, which finishes the activity, and the rest are skipped. Along
     * the way it fills mServerUrl, mServerUrlParams, sLaunchServerUrlParamKeys, mLaunchActionId
     * and mLaunchOrientation.
     */
    private boolean validateIntentExtras() {
        boolean validated = true;

        final Intent activityIntent = getIntent();
        final Bundle activityIntentExtras = activityIntent.getExtras();
        final String extraNamespace = getPackageName();
        String extraKey;

        // Validate that the expected extras exist in the Activity Intent
        if (activityIntentExtras == null) {
            final String logMessage = "Missing expected Activity Intent extras";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            validated = false;
        } else {
            // getParcelable accepts any Parcelable, so the Uri type is checked separately below.
            extraKey = extraNamespace + INTENT_EXTRA_PSDK_URL;
            final Parcelable urlExtra = activityIntentExtras.getParcelable(extraKey);

            if (urlExtra == null) {
                final String logMessage = "Missing expected Activity Intent extra " + extraKey;
                logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
                validated = false;
            } else if (!(urlExtra instanceof Uri)) {
                final String logMessage = "Invalid type for Activity Intent extra " + extraKey;
                logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
                validated = false;
            } else {
                // URL extra
                mServerUrl = (Uri) urlExtra;

                // Standard host-specified query parameters that need to be sent to the server
                buildServerUrlParams();

                // Validate the params extras
                extraKey = extraNamespace + INTENT_EXTRA_PSDK_PARAMS;
                final Bundle paramsExtra = activityIntentExtras.getBundle(extraKey);

                if (paramsExtra == null) {
                    final String logMessage = "Missing expected Activity Intent extra " + extraKey;
                    logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
                    validated = false;
                } else {
                    // buildServerUrlParams ran first, so the params extra is appended to a map
                    // that already holds the two screen dimensions.
                    PropellerSDKUtil.appendToParameterMap(mServerUrlParams, paramsExtra);

                    // Validate the launch params Intent extra
                    extraKey = extraNamespace + INTENT_EXTRA_PSDK_LAUNCH_PARAMS;
                    final Bundle launchParamsExtra = activityIntentExtras.getBundle(extraKey);

                    if (launchParamsExtra == null) {
                        final String logMessage = "Missing expected Activity Intent extra " + extraKey;
                        logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
                        validated = false;
                    } else {
                        // Launch params are appended after the params extra. Unlike those, their
                        // keys are also remembered, so they survive a reset reload.
                        PropellerSDKUtil.appendToParameterMap(mServerUrlParams, launchParamsExtra);

                        // Build a list of intent extra keys to include as query parameters in server requests
                        buildLaunchServerUrlParamKeys(launchParamsExtra);

                        // Validate the launch action Intent extra
                        extraKey = extraNamespace + INTENT_EXTRA_PSDK_LAUNCH_ACTION;
                        // -1 is the default when the key is absent, so a caller cannot pass -1 as
                        // a real launch action. The Integer is unboxed for the comparison.
                        final Integer launchActionExtra = activityIntentExtras.getInt(extraKey, -1);

                        if (launchActionExtra == -1) {
                            final String logMessage = "Missing expected Activity Intent extra " + extraKey;
                            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
                            validated = false;
                        } else {
                            mLaunchActionId = launchActionExtra;

                            // Validate the launch orientation Intent extra
                            extraKey = extraNamespace + INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION;
                            final String launchOrientationValue = activityIntentExtras.getString(extraKey);

                            // A null result from findByValue fails validation with the callback
                            // flag.
                            final PropellerSDKOrientation launchOrientationExtra =
                                    PropellerSDKOrientation.findByValue(launchOrientationValue);

                            if (launchOrientationExtra == null) {
                                final String logMessage = "Missing expected Activity Intent extra " + extraKey;
                                logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
                                validated = false;
                            } else {
                                mLaunchOrientation = launchOrientationExtra;

                                // Set the volume control stream intent extra, if it exists
                                extraKey = extraNamespace + INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM;
                                // This extra is optional. A value of -1 (absent) leaves the volume
                                // stream at its default, and any other value is passed to
                                // setVolumeControlStream.
                                final Integer volumeStreamControl = activityIntentExtras.getInt(extraKey, -1);

                                if (volumeStreamControl != -1) {
                                    setVolumeControlStream(volumeStreamControl);
                                }
                            }
                        }
                    }
                }
            }
        }

        return validated;
    }

    /**
     * The toast shows the same text that logMessage logs, and the log call also finishes the
     * activity with FAILED.
     */
    private boolean validateConnectivity() {
        boolean validated = true;

        if (!PropellerSDKUtil.hasNetworkConnection(this)) {
            final String message = "Data network connection required";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);

            // Notify the user that a poor network connection is detected
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            validated = false;
        }

        return validated;
    }

    /**
     * Creates a fresh map, dropping any parameters from an earlier build. For example, a display
     * size of x=1280 and y=720 gives the two dimension parameters "1280" and "720".
     */
    private void buildServerUrlParams() {
        mServerUrlParams = new ParameterMap();

        final Point displaySize = PropellerSDKUtil.getDisplaySize(this);

        // Add the display dimensions as server query parameters
        mServerUrlParams.add(PropellerSDKParam.SCREEN_DIMENSION_1.value(), Integer.toString(displaySize.x));
        mServerUrlParams.add(PropellerSDKParam.SCREEN_DIMENSION_2.value(), Integer.toString(displaySize.y));
    }

    /**
     * Replaces the static key set on each call. initializeOrientation adds the orientation key
     * later, while the cache-bust key and the params-extra keys are never added, so a reset reload
     * drops them.
     */
    private void buildLaunchServerUrlParamKeys(final Bundle launchParams) {
        sLaunchServerUrlParamKeys = new HashSet<String>();

        // Add the default keys
        sLaunchServerUrlParamKeys.add(PropellerSDKParam.SCREEN_DIMENSION_1.value());
        sLaunchServerUrlParamKeys.add(PropellerSDKParam.SCREEN_DIMENSION_2.value());

        if (launchParams != null) {
            // Add the launch parameter keys
            sLaunchServerUrlParamKeys.addAll(launchParams.keySet());
        }
    }

    /**
     * Order matters here. Window features must be requested before setContentView runs in
     * initializeContent, and orientation needs the parameter map built during validation. The
     * whitelist, receiver and timers must exist before loadWebView and onStart use them.
     */
    private boolean initialize(final Bundle savedInstanceState) {
        // Initialize the activity appearance
        initializeWindow();

        // Initialize the activity orientation
        initializeOrientation();

        // Initialize the web view
        if (!initializeContent()) {
            return false;
        }

        // Initialize the cookie manager
        initializeCookieManagers();

        // Initialize the hardcoded whitelist
        initializeWhitelist();

        // Initialize the broadcast receivers
        initializeBroadcastReceivers();

        // Initialize the Welnofen Loading Screen timer
        initializeLoadingScreenTimer();

        // Initialize the timeout progress bar timer for Loading screen
        initializeLoadingScreenUpdateTimer();

        // Initialize a random number generator
        mRandom = new Random();

        return true;
    }

    private void initializeWindow() {
        // Disable the Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Enable full screen mode
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PropellerSDKUtil.hideSystemUi(window);
    }

    /**
     * Falls back to CURRENT_AUTO when validation did not set an orientation. The orientation's
     * category is sent as a server parameter and its key is added to the kept-keys set before the
     * activity orientation is requested.
     */
    private void initializeOrientation() {
        if (mLaunchOrientation == null) {
            // Set the screen orientation to the value of the current orientation
            mLaunchOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        }

        // Lock the screen orientation to the one determined at start up
        mServerUrlParams.add(PropellerSDKParam.ORIENTATION.value(), mLaunchOrientation.category(this).value());
        sLaunchServerUrlParamKeys.add(PropellerSDKParam.ORIENTATION.value());
        setRequestedOrientation(mLaunchOrientation.screenOrientation(this));
    }

    /**
     * Returns false only if initializeResources does. The content view is built for
     * mLaunchOrientation, so initializeOrientation must run before this.
     */
    private boolean initializeContent() {
        // Initialize the resources (e.g. WebView)
        if (!initializeResources()) {
            return false;
        }

        // Initialize the root content view
        mContentView = mResources.createContentView(this, mLaunchOrientation);
        setContentView(mContentView);

        // Initialize the WebView JavaScript interface
        initializeWebView();

        return true;
    }

    /**
     * Returns true unconditionally. The boolean lets initializeContent stop early.
     */
    private boolean initializeResources() {
        // Initialize resources (e.g. views)
        mResources = new PropellerSDKResources();
        return true;
    }

    /**
     * Wires both client callbacks and exposes the JS interface object to page scripts under the
     * given name. It hides scroll bars until the ready action re-enables them, and loads an empty
     * page until loadWebView supplies the real URL.
     */
    private void initializeWebView() {
        // Link the user interface to the JavaScript interface
        final WebView webView = mResources.getWebView();
        webView.setWebChromeClient(getWebChromeClient());
        webView.setWebViewClient(getWebViewClient());

        // Inject the host JavaScript interface into the specified WebView
        webView.addJavascriptInterface(new PropellerSDKJSInterface(this), "welnofenHostInterface");

        // Disable the vertical and horizontal scroll bars
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Set the web view to a blank page
        webView.loadData("", "text/html", null);
    }

    /**
     * setAcceptCookie acts on the process-wide CookieManager singleton, so it affects every
     * WebView in the app.
     */
    private void initializeCookieManagers() {
        // Initialize cookie management for web view content
        PropellerSDKCookieManager.initialize(this);

        // Allow cookies in the WebView
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Builds a two-entry JSON array and sends it through parseWhitelist, the same path the
     * whitelist action uses. Each regex is escaped twice: "\\\\w" in Java source becomes "\\w" in
     * the JSON text and "\w" after JSON parsing.
     */
    private void initializeWhitelist() {
        mWhitelist = new ArrayList<Bundle>();

        final StringBuilder hardcodedWhitelist = new StringBuilder();
        hardcodedWhitelist.append("[");
        hardcodedWhitelist.append("{\"regex\":\"https?://(:?[\\\\w-]+\\\\.)*fuelpowered\\\\.(:?com|org)(:?\\\\d{0,4})?/.*\"},");
        hardcodedWhitelist.append("{\"regex\":\"https?://[\\\\w.-]*\\\\.amazonaws.com/fuelpowered[^/]*/maintenance.html\"}");
        hardcodedWhitelist.append("]");
        parseWhitelist(hardcodedWhitelist.toString());
    }

    /**
     * The receiver is only created here; onStart registers it and onStop unregisters it.
     */
    private void initializeBroadcastReceivers() {
        mConnectivityBroadcastReceiver = getConnectivityBroadcastReceiver();
        mConnectivityIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }

    /**
     * The timeout length comes from dynamic data and is cast to Long. The callback posts
     * timeoutLoadingScreen to the UI thread because it shows a dialog and stops the WebView.
     */
    private void initializeLoadingScreenTimer() {
        
        mLoadingScreenTimer = new PropellerSDKTimer(new Runnable() {

            public void run() {
                runOnUiThread(new Runnable() {

                    public void run() {
                        timeoutLoadingScreen();
                    }
                });
            }
        }, (Long) PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(this));
    }

    /**
     * Each tick runs loadingUpdate on the UI thread. All progress state is reset so the counter
     * starts from 0% and the spinner from 0 degrees.
     */
    private void initializeLoadingScreenUpdateTimer() {
        // Set up the timeout update timer for loading bar progression
        mLoadingScreenUpdateTimer = new PropellerSDKTimer(new Runnable() {

            public void run() {
                runOnUiThread(new Runnable() {

                    public void run() {
                        loadingUpdate();
                    }
                });
            }
        }, 1L, 100L, true);

        mPercentLoaded = 0;
        mLastPercentLoaded = 0;
        mRemainingPercentToLoad = 0;
        mSdkActionPercentLoaded = 0;
        mLoadPushTime = 0;
        mLoadPushTimeLimit = 0;
        mSpinnerAngle = 0;
    }

    private void loadWebView() {

        // Both timers start before the URL is built, so the timeout also covers the debug POST.
        mLoadingScreenTimer.start();
		
        if (mLoadingScreenUpdateTimer != null) mLoadingScreenUpdateTimer.start();
        
        // Add a random number query parameter to the server URL to bust caches
        mServerUrlParams.add(PropellerSDKParam.CACHE_BUST.value(), Integer.toString(mRandom.nextInt()));

        // A new random cache-bust value is added on every load, reloads included, before either
        // path runs. Both paths therefore send it.
        if (isDebuggingWebViewContent()) {
            loadWebViewDebug(mServerUrl, mServerUrlParams);
        } else {
            // Builds a GET URL from the base URL and the parameters, encoded as UTF-8 in the map's
            // iteration order. For example, base B with a=1 and b="x y" gives B?a=1&b=x+y.
            final StringBuilder urlStringBuilder = new StringBuilder(mServerUrl.toString());

            // Encode and append the server parameters
            if (!mServerUrlParams.isEmpty()) {
                urlStringBuilder.append('?');
                boolean firstParam = true;

                // Null keys are skipped entirely, and the first non-null key gets no leading '&'.
                for (final String key : mServerUrlParams.keySet()) {
                    if (key != null) {
                        // Add the delimiter after processing the first parameter
                        if (firstParam) {
                            firstParam = false;
                        } else {
                            urlStringBuilder.append('&');
                        }

                        final String value = mServerUrlParams.get(key);

                        if (value != null) {
                            try {
                                // Encode and append the key-value pair
                                urlStringBuilder.append(URLEncoder.encode(key, "UTF-8"));
                                urlStringBuilder.append('=');
                                urlStringBuilder.append(URLEncoder.encode(value, "UTF-8"));
                            } catch (final UnsupportedEncodingException uee) {
                                final String logMessage = "Problem URL encoding " + key + " : " + value;
                                logMessage(PropellerSDKUtil.LogLevel.WARN, uee, logMessage, false);
                                return;
                            }
                        }
                    }
                }
            }

            // The URL string is complete before posting, so later changes to mServerUrlParams,
            // such as reloadWebView restoring the action, do not affect this load.
            runOnUiThread(new Runnable() {

                public void run() {
                    mResources.getWebView().loadUrl(urlStringBuilder.toString());
                }
            });
        }
    }

    /**
     * Debug path. It POSTs the parameters with the cookies held for the base URL, stores any
     * Set-Cookie headers back into CookieManager, and swaps the page's viewport tag for a fixed
     * one. It then loads the HTML with the base URL, so relative references resolve against the
     * server.
     */
    private void loadWebViewDebug(final Uri serverUri, final ParameterMap serverUrlParams) {
        final String baseUrl = PropellerSDKUtil.getBaseUrl(serverUri);
        final AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(baseUrl);
        final String urlPath = PropellerSDKUtil.getUrlPath(serverUri);
        final String cookies = CookieManager.getInstance().getCookie(baseUrl);

        if (!TextUtils.isEmpty(cookies)) {
            httpClient.addHeader("Cookie", cookies);
        }

        httpClient.post(urlPath, serverUrlParams, new AsyncCallback() {

            public void onComplete(final HttpResponse httpResponse) {
                // Each Set-Cookie value is stored under the base URL, so later WebView requests to
                // that server carry the same session.
                final List<String> cookies = httpResponse.getHeaders().get("Set-Cookie");

                if (cookies != null) {
                    for (final String cookie : cookies) {
                        CookieManager.getInstance().setCookie(baseUrl, cookie);
                    }
                }

                final String responseBody = httpResponse.getBodyAsString();

                // Initialize viewport control parameters
                String viewportWidth = "480";
                String viewportHeight = "320";
                String viewportScale = "1.0";

                // Create a viewport meta tag to disable scaling to screen density
                String viewportTag = "";
                // The finished tag reads: <meta name="viewport"
                // content="target-densitydpi=device-dpi, width=480, height=320, user-scalable=yes,
                // initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0"/>.
                viewportTag += "<meta name=\"viewport\" content=\"";
                viewportTag += "target-densitydpi=device-dpi, ";
                viewportTag += "width=" + viewportWidth + ", ";
                viewportTag += "height=" + viewportHeight + ", ";
                viewportTag += "user-scalable=yes, ";
                viewportTag += "initial-scale=" + viewportScale + ", ";
                viewportTag += "maximum-scale=" + viewportScale + ", ";
                viewportTag += "minimum-scale=" + viewportScale;
                viewportTag += "\"/>";

                // Process the response body to replace the viewport meta tag
                final String regex = "<\\s*meta\\s+name=\"viewport\"[^>]*>";
                final String replacement = viewportTag;

                // replaceAll swaps every viewport tag the regex matches. A page without one is
                // loaded unchanged and gets no viewport tag.
                final String processedResponseBody = responseBody.replaceAll(regex, replacement);

                mResources.getWebView().loadDataWithBaseURL(baseUrl, processedResponseBody, "text/html", "utf-8", null);
            }
        });
    }

    /**
     * Loads again with the SDK action set to RELOAD, then restores the previous action, or removes
     * it if there was none, so the override lasts for this load only. With resetServerUrlParams
     * true, every key outside sLaunchServerUrlParamKeys is removed first. For example, keys {w, h,
     * orientation, level, bust} with launch keys {level} keep w, h, orientation and level. The
     * previous action is read before the reset, so it is put back afterwards even when the reset
     * removed it.
     */
    private void reloadWebView(final boolean resetServerUrlParams) {
        final String existingAction = mServerUrlParams.get(PropellerSDKParam.SDK_ACTION.value());

        if (resetServerUrlParams) {
            // Remove all keys not defined in the launch intent extras from the default URL parameter map
            final Set<String> launchParamKeysToRemove = new HashSet<String>();

            // Keys are gathered first and removed in a second loop, because removing from a
            // standard map while iterating its key set is not allowed.
            for (final String key : mServerUrlParams.keySet()) {
                if (key == null) {
                    // Delete invalid parameter map keys
                    launchParamKeysToRemove.add(key);
                }

                if (!sLaunchServerUrlParamKeys.contains(key)) {
                    // Ignore any parameter keys not initially supplied by the Activity Intent extras
                    launchParamKeysToRemove.add(key);
                }
            }

            for (final String key : launchParamKeysToRemove) {
                mServerUrlParams.remove(key);
            }
        }

        // Override the SDK action with the reload action
        mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), PropellerSDKAction.RELOAD.value());

        loadWebView();

        if (existingAction == null) {
            mServerUrlParams.remove(PropellerSDKParam.SDK_ACTION.value());
        } else {
            // Restore the SDK action parameter
            mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), existingAction);
        }
    }

    /**
     * When the content debug mode is on, loadWebView takes the POST path instead of building a GET
     * URL.
     */
    private boolean isDebuggingWebViewContent() {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_CONTENT);
    }

    /**
     * When the JavaScript debug mode is on, page console messages are routed into the SDK log.
     */
    private boolean isDebuggingWebViewJS() {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_JAVASCRIPT);
    }

    /**
     * Builds a javascript: URL that calls the function only if the page defines it, and loads it
     * on the UI thread. Parameters are inserted as raw JavaScript source without quoting, and null
     * or empty ones are skipped. For example, ("cb", "{\"a\":1}", "") gives javascript:if
     * (typeof(cb) === 'function') cb({"a":1}). Returns true once the call is queued, or false for
     * an empty name or a missing WebView. It cannot report what the script did.
     */
    private boolean callJSFunction(final String functionName, final String... functionParams) {
        if (TextUtils.isEmpty(functionName)) {
            final String logMessage = "Function name is missing or invalid";
            logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
        } else {
            final WebView webView = mResources.getWebView();

            if (webView == null) {
                final String logMessage = "Unable to call JavaScript function on an undefined web view";
                logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
            } else {
                final StringBuilder jsFunctionCaller = new StringBuilder();

                jsFunctionCaller.append("javascript:");
                jsFunctionCaller.append("if (typeof(");
                jsFunctionCaller.append(functionName);
                jsFunctionCaller.append(") === 'function') ");
                jsFunctionCaller.append(functionName);
                jsFunctionCaller.append("(");

                if (functionParams != null) {
                    boolean firstParam = true;

                    for (final String functionParam : functionParams) {
                        if (!TextUtils.isEmpty(functionParam)) {
                            // Add the argument delimiter after processing the first argument
                            if (firstParam) {
                                firstParam = false;
                            } else {
                                jsFunctionCaller.append(", ");
                            }

                            jsFunctionCaller.append(functionParam);
                        }
                    }
                }

                jsFunctionCaller.append(")");

                // The string is complete before posting. The WebView call itself is made on the UI
                // thread.
                runOnUiThread(new Runnable() {

                    public void run() {
                        webView.loadUrl(jsFunctionCaller.toString());
                    }
                });

                return true;
            }
        }

        return false;
    }

    /*
     * ===== Anonymous Class Interface ========================================
     */

    private WebChromeClient getWebChromeClient() {
        // Routes page console output and replaces the page's JavaScript alert, confirm and prompt
        // with activity dialogs.
        return new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                final MessageLevel messageLevel = consoleMessage.messageLevel();
                final String logMessage = consoleMessage.message();

                // Without JS debugging, mixed-content warnings are reported as handled (true) and
                // dropped. Other messages take the default path.
                if (!isDebuggingWebViewJS()) {
                    if ((messageLevel == ConsoleMessage.MessageLevel.WARNING)
                            && PATTERN_INSECURE_HTTPS_CONTENT.matcher(logMessage).find()) {
                        // Ignore insecure content warning messages (from the console) resulting from the loading of
                        // mixed content
                        return true;
                    }

                    return super.onConsoleMessage(consoleMessage);
                } else {
                    LogLevel logLevel;

                    // Maps console levels to SDK log levels. LOG becomes INFO, and TIP or any
                    // unlisted level becomes VERBOSE.
                    switch (messageLevel) {
                    case DEBUG: {
                        logLevel = PropellerSDKUtil.LogLevel.DEBUG;
                        break;
                    }
                    case ERROR: {
                        logLevel = PropellerSDKUtil.LogLevel.ERROR;
                        break;
                    }
                    case LOG: {
                        logLevel = PropellerSDKUtil.LogLevel.INFO;
                        break;
                    }
                    case TIP: {
                        logLevel = PropellerSDKUtil.LogLevel.VERBOSE;
                        break;
                    }
                    case WARNING: {
                        logLevel = PropellerSDKUtil.LogLevel.WARN;
                        break;
                    }
                    default: {
                        logLevel = PropellerSDKUtil.LogLevel.VERBOSE;
                        break;
                    }
                    }

                    PropellerSDKUtil.log(logLevel, logMessage);
                }

                // Reached only in debug mode, so the message is logged above and also passed to
                // the default handler.
                return super.onConsoleMessage(consoleMessage);
            }

            // Returning true tells the WebView that this client shows the dialog. The page stays
            // blocked until result.confirm or result.cancel is called, so every way of dismissing
            // the dialog, OK or cancel, resolves it.
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PropellerSDKActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(message);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        result.confirm();
                    }
                });

                builder.setCancelable(true);

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(final DialogInterface dialog) {
                        result.cancel();
                    }
                });

                final AlertDialog alertDialog = builder.create();

                alertDialog.show();

                return true;
            }

            // Works like the alert dialog but adds a Cancel button. OK confirms, while Cancel and
            // dismissal both cancel, so the page's confirm() sees true or false.
            @Override
            public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PropellerSDKActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        result.confirm();
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        result.cancel();
                    }
                });

                builder.setCancelable(true);

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(final DialogInterface dialog) {
                        result.cancel();
                    }
                });

                final AlertDialog alertDialog = builder.create();

                alertDialog.show();

                return true;
            }

            // Prefills an EditText with the default value. OK confirms with the typed text, and
            // Cancel or dismissal cancel, so the page's prompt() receives the text or null.
            @Override
            public boolean onJsPrompt(final WebView view, final String url, final String message,
                    final String defaultValue, final JsPromptResult result) {
                final EditText input = new EditText(PropellerSDKActivity.this);
                input.setText(defaultValue);

                // Moves the cursor to the end of a non-empty default. Null or empty defaults need
                // no selection.
                if (!TextUtils.isEmpty(defaultValue)) {
                    input.setSelection(defaultValue.length());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(PropellerSDKActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setView(input);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        result.confirm(input.getText().toString());
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        result.cancel();
                    }
                });

                builder.setCancelable(true);

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(final DialogInterface dialog) {
                        result.cancel();
                    }
                });

                final AlertDialog alertDialog = builder.create();

                alertDialog.show();

                return true;
            }
        };
    }

    /**
     * Gates navigation through the whitelist and the command scheme, clears history after each
     * page, and cancels loads that hit certificate errors.
     */
    private WebViewClient getWebViewClient() {
        return new WebViewClient() {

            // Set when shouldOverrideUrlLoading runs for a navigation and cleared in
            // onPageFinished, so onPageStarted can tell whether the check already happened for
            // this page.
            private boolean mShouldOverrideUrlLoadingCalled;

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // Before Honeycomb, URLs not yet seen by shouldOverrideUrlLoading are routed through it here, and
                // loading is stopped when it handles them
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) &&
                        !url.startsWith("data:text/html;") &&
                        !mShouldOverrideUrlLoadingCalled && shouldOverrideUrlLoading(view, url)) {
                    // Stopping the load makes the override's verdict take effect on these
                    // versions. data:text/html URLs, such as the initial loadData page, are
                    // exempt.
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            // Runs after each page finishes. It re-arms the onPageStarted check for the next
            // navigation and persists cookies, and the WebView keeps no back/forward entries.
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Reset the JavaScript indicator before each page is loaded
                mShouldOverrideUrlLoadingCalled = false;

                // Synchronize browser RAM cookies with flash/persistent cookies
                PropellerSDKCookieManager.sync();

                // Clear the back/forward history
                view.clearHistory();
            }

            // Because the callback flag is set, any reported page load error ends the session with
            // a FAILED result.
            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                    final String failingUrl) {
                final String logMessage = "Problem loading " + failingUrl + ": " + description + " (code " + errorCode
                        + ")";
                logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            }

            // Cancelling the handler stops the load instead of proceeding past the certificate
            // error.
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Refuse connections with certificate errors
                handler.cancel();
            }

            // Returning true blocks the load. about:blank and command URLs are always blocked. A
            // URL failing the whitelist is blocked after validateWhitelist has logged it with the
            // callback flag, which finishes the activity. A whitelisted URL gets the base class
            // answer, false for WebViewClient, so the WebView loads it itself.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Custom application protocol URLs are handed to the host protocol handler; other URLs are only
                // loaded when they match the whitelist

                boolean urlLoadingOverridden = true;

                // Indicate that the JavaScript callback has been called in case WebViewClient.onPageStarted was called
                // first by the WebView
                mShouldOverrideUrlLoadingCalled = true;

                // about:blank returns before any whitelist check, so no failure is logged for it.
                if (url.equals("about:blank")) {
                    return urlLoadingOverridden;
                }

                if (url.startsWith(PROTOCOL_HOST + "://")) {
                    // Log the custom URL and handle its protocol action
                    final String logMessage = "Unexpected Welnofen custom URL: " + url;
                    logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
                    handleProtocolAction(url.substring((PROTOCOL_HOST + "://").length()));
                } else {
                    // Validate the URL exists in the hardcoded whitelist
                    final Bundle urlWhitelist = validateWhitelist(url);

                    // Don't load any URLs that appear invalid
                    if (urlWhitelist == null) {
                        // An analytics event is sent after validateWhitelist has already started
                        // finishing the activity.
                        final PropellerSDK sdk = PropellerSDK.instance();

                        if (sdk == null) {
                            final String logMessage = "Propeller SDK instance is null";
                            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
                        } else {
                            sdk.sendAnalytics("Invalid WebView URL");
                        }
                    } else {
                        final String logMessage = "Loading " + url;
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.VERBOSE, logMessage);
                        urlLoadingOverridden = super.shouldOverrideUrlLoading(view, url);
                    }
                }

                // Return true if the host application wants to leave the current WebView and handle the URL itself,
                // otherwise return false
                return urlLoadingOverridden;
            }
        };
    }

    /**
     * On each connectivity broadcast, checks the active network. If there is none or it is not
     * connected, it shows a toast and logs with the callback flag, which finishes the activity. A
     * regained connection triggers nothing.
     */
    private BroadcastReceiver getConnectivityBroadcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // If there's no current network connection, alert the user
                if ((currentNetworkInfo == null) || !currentNetworkInfo.isConnected()) {
                    final String message = "Data network connection is unavailable";
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                    logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
                }
            }
        };
    }

    /**
     * Picks credentials in priority order. Saved social login data comes first if PropellerSDK
     * accepts it. Next is a JSON object built from the stored user ID and token, e.g.
     * {"userId":"42","userToken":"t1"}. Last are the utility's default credentials. The result
     * reaches callJSFunction as raw script text.
     */
    private String getCredentials() {
        String socialLoginData;
        String credentials = null;

        // Load any social login data saved by the host
        socialLoginData = PropellerSDKStorage.loadSocialLoginData(this);

        // Validate the data before returning it as the credentials
        if (PropellerSDK.validateSocialLoginData(socialLoginData)) {
            return socialLoginData;
        }

        // Provide existing user details as credentials
        final Bundle userDetails = PropellerSDKStorage.loadUserDetails(this);

        if (userDetails != null) {
            // Harvest-type user details are not used as credentials
            final String userDetailsType = userDetails.getString(PropellerSDKUserDetail.TYPE.value());

            // Details without a type are accepted. Only the type "harvest" is excluded, and both
            // ID and token must be non-empty.
            if ((userDetailsType == null) || !userDetailsType.equals("harvest")) {
                final String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
                final String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken)) {
                    final JSONObject userDetailsCredentials = new JSONObject();

                    try {
                        userDetailsCredentials.put("userId", userId);
                        userDetailsCredentials.put("userToken", userToken);
                    } catch (final JSONException je) {
                        final String logMessage = "Problem constructing user details credentials";
                        logMessage(PropellerSDKUtil.LogLevel.WARN, je, logMessage, false);
                    }

                    // Even after a JSON failure, the partly filled object is returned as a string.
                    return userDetailsCredentials.toString();
                }
            }
        }

        // Fall back to the default credentials, otherwise no credential will be returned
        credentials = PropellerSDKUtil.getDefaultCredentials(this);

        return credentials;
    }

    /*
     * ===== Accessor Interface ===============================================
     */

    public boolean handleProtocolAction(final String query) {
        // Parses an &-separated key=value string into a Bundle, URL-decoding values but not keys,
        // then dispatches on the SDK action parameter and returns the handler's result. A pair
        // must split into exactly two parts: "a=b=c" and "a=" are skipped, since split drops the
        // trailing empty part. A repeated key keeps its last value. A missing action fails with
        // the callback flag and finishes the activity, while an unknown action only warns.
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, query);

        // Process the query and add to the bundle
        final Bundle queryParams = new Bundle();
        final String[] queryParamsSplit = query.split("&");

        for (final String queryParam : queryParamsSplit) {
            // A valid query parameter needs to contain a single '=' delimiter
            final String[] queryParamPair = queryParam.split("=");

            if (queryParamPair.length != 2) {
                final String logMessage = "The query key-pair format is invalid for query parameter " + queryParam;
                logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
            } else {
                final String queryParamKey = queryParamPair[0];
                String queryParamValue = queryParamPair[1];

                try {
                    // Decode the value string
                    queryParamValue = URLDecoder.decode(queryParamValue, "UTF-8");
                } catch (final UnsupportedEncodingException uee) {
                    final String logMessage = "The given encoding is invalid for query parameter " + queryParamValue;
                    logMessage(PropellerSDKUtil.LogLevel.WARN, uee, logMessage, false);
                    continue;
                }

                queryParams.putString(queryParamKey, queryParamValue);
            }
        }

        // Validate the action
        final String action = queryParams.getString(PropellerSDKParam.SDK_ACTION.value());

        if (TextUtils.isEmpty(action)) {
            final String logMessage = "Missing protocol action";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        // Locate the existing PropellerSDKAction by value
        final PropellerSDKAction sdkAction = PropellerSDKAction.findByValue(action);

        if (sdkAction == null) {
            // Provide a warning in the absence of an enumerated type because the error originates from the server
            final String logMessage = "Encountered unknown protocol action: " + action;
            logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
            return false;
        }

        // Perform the specified action
        boolean success;

        // INTERRUPTABLE and INTERRUPTIBLE share one handler. Logout, dismiss, respond and failed
        // finish the activity through onPropellerSDKCompleted. Social login and social posts do so
        // when the host supports them.
        switch (sdkAction) {
        case LOGOUT: {
            success = handleProtocolActionLogout(queryParams);
            break;
        }
        case DISMISS: {
            success = handleProtocolActionDismiss(queryParams);
            break;
        }
        case RESPOND: {
            success = handleProtocolActionRespond(queryParams);
            break;
        }
        case FAILED: {
            success = handleProtocolActionFailed(queryParams);
            break;
        }
        case SET_USER_DETAIL: {
            success = handleProtocolActionSetUserDetail(queryParams);
            break;
        }
        case PLAY_SOUND: {
            success = handleProtocolActionPlaySound(queryParams);
            break;
        }
        case LOADED: {
            success = handleProtocolActionLoaded(queryParams);
            break;
        }
        case LOAD_UPDATE: {
            success = handleProtocolActionLoadUpdate(queryParams);
            break;
        }
        case READY: {
            success = handleProtocolActionReady(queryParams);
            break;
        }
        case WHITELIST: {
            success = handleProtocolActionWhitelist(queryParams);
            break;
        }
        case WEBSITE: {
            success = handleProtocolActionWebsite(queryParams);
            break;
        }
        case EMAIL: {
            success = handleProtocolActionEmail(queryParams);
            break;
        }
        case LOG: {
            success = handleProtocolActionLog(queryParams);
            break;
        }
        case CREDENTIALS: {
            success = handleProtocolActionCredentials(queryParams);
            break;
        }
        case SOCIAL_LOGIN: {
            success = handleProtocolActionSocialLogin(queryParams);
            break;
        }
        case SOCIAL_INVITE: {
            success = handleProtocolActionSocialInvite(queryParams);
            break;
        }
        case SOCIAL_SHARE: {
            success = handleProtocolActionSocialShare(queryParams);
            break;
        }
        case INTERRUPTABLE:
        case INTERRUPTIBLE: {
            success = handleProtocolActionInterruptible(queryParams);
            break;
        }
        case MEMORY_DUMP: {
            success = handleProtocolActionMemoryDump(queryParams);
            break;
        }
        case CHALLENGE_COUNT: {
            success = handleProtocolActionChallengeCount(queryParams);
            break;
        }
        case RESULT_POST: {
            success = handleProtocolActionResultPost(queryParams);
            break;
        }
        case SPLASH: {
            success = handleProtocolActionSplash(queryParams);
            break;
        }
        // Reached by an action constant that has no case in this switch.
        default: {
            // Provide a warning for missing action implementations since it is indicative of a SDK implementation
            // oversight
            final String logMessage = "Encountered unhandled protocol action: " + sdkAction.value();
            logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
            success = false;
            break;
        }
        }

        return success;
    }

    /**
     * Clears all, expired and session cookies and syncs them, stores empty user details, then
     * finishes with SUCCESS carrying the parsed parameters. A missing SDK or a storage failure
     * finishes with FAILED instead, through logMessage.
     */
    private boolean handleProtocolActionLogout(final Bundle protocolActionParams) {
        // Clear the existing cookies
        PropellerSDKCookieManager.removeAllCookies();

        // Remove all expired cookies
        PropellerSDKCookieManager.removeExpiredCookies();

        // Remove all session cookies
        PropellerSDKCookieManager.removeSessionCookies();

        // Update the cookie store
        PropellerSDKCookieManager.sync();

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        // Store the empty user details object
        if (!sdk.updateUserDetails(new Bundle())) {
            final String logMessage = "Unable to store user details";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        // Return a successful result
        onPropellerSDKCompleted(new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, protocolActionParams));

        return true;
    }

    /**
     * Dismiss and respond behave the same way. Both finish with SUCCESS and hand all parsed
     * parameters, the action included, to the host.
     */
    private boolean handleProtocolActionDismiss(final Bundle protocolActionParams) {
        // Return a successful result
        onPropellerSDKCompleted(new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, protocolActionParams));

        return true;
    }

    private boolean handleProtocolActionRespond(final Bundle protocolActionParams) {
        // Return a successful result
        onPropellerSDKCompleted(new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, protocolActionParams));

        return true;
    }

    /**
     * A server-reported failure still returns true because the action itself was handled. The host
     * gets a FAILED result with a fixed message plus the parameters.
     */
    private boolean handleProtocolActionFailed(final Bundle protocolActionParams) {
        // Return a failed result
        final String resultMessage = "Propeller SDK server error";
        onPropellerSDKCompleted(new PropellerSDKResult(PropellerSDKResult.State.FAILED, resultMessage,
                protocolActionParams));

        return true;
    }

    /**
     * The details are a copy of the parameters without the action key. A bare action therefore
     * yields an empty set, which after storing also clears the saved social login data.
     */
    private boolean handleProtocolActionSetUserDetail(final Bundle protocolActionParams) {
        final Bundle userDetails = new Bundle(protocolActionParams);
        userDetails.remove(PropellerSDKParam.SDK_ACTION.value());

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        // Store the user details
        if (!sdk.updateUserDetails(userDetails)) {
            final String logMessage = "Unable to store user details";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        // Only clear saved social credentials when the user details are empty
        if (userDetails.isEmpty()) {
            if (!PropellerSDKStorage.storeSocialLoginData(this, null)) {
                final String logMessage = "Unable to clear social login data";
                logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
                return false;
            }
        }

        return true;
    }

    /**
     * Two sound IDs are known. "click" plays the content view's click effect, and "notify1" and
     * "notify2" both play the default notification ringtone. Any other or missing ID returns false
     * with only a warning.
     */
    private boolean handleProtocolActionPlaySound(final Bundle protocolActionParams) {
        final String soundId = protocolActionParams.getString(PropellerSDKParam.SOUND_ID.value());

        if (soundId == null) {
            final String logMessage = "Unable to play undefined sound ID";
            logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
            return false;
        } else if (soundId.equals("click")) {
            mContentView.playSoundEffect(SoundEffectConstants.CLICK);
        } else if (soundId.equals("notify1") || soundId.equals("notify2")) {
            final int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            final Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(ringtoneType));

            if (ringtone == null) {
                final String logMessage = "Unable to obtain the ringtone type: " + ringtoneType;
                logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
                return false;
            }

            ringtone.play();
        } else {
            final String logMessage = "Unable to play unhandled sound ID: " + soundId;
            logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
            return false;
        }

        return true;
    }

    /**
     * Stops both loading timers before parsing, so a bad width, height or scale still leaves the
     * counter frozen. Such a value is logged with the callback flag and finishes the activity.
     * Absent values stay 0 and are passed to updateResourceViews as they are. On success the
     * content view is laid out again when updateResourceViews returns true, social login data is
     * cleared and the loading screen hidden.
     */
    private boolean handleProtocolActionLoaded(final Bundle protocolActionParams) {
        boolean success = false;
        // Stop the timeout timer, as the Loading message is no longer necessary
        mLoadingScreenTimer.stop();
        if (mLoadingScreenUpdateTimer != null) mLoadingScreenUpdateTimer.stop();

        int width = 0;
        int height = 0;
        float scale = 0;

        // Validate the width
        final String widthString = protocolActionParams.getString(PropellerSDKParam.WIDTH.value());

        try {
            if (widthString != null) {
                width = Integer.parseInt(widthString);
            }
        } catch (final NumberFormatException nfe) {
            final String logMessage = "Invalid content width value supplied by the server";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, nfe, logMessage, true);
            return success;
        }

        // Validate the height
        final String heightString = protocolActionParams.getString(PropellerSDKParam.HEIGHT.value());

        try {
            if (heightString != null) {
                height = Integer.parseInt(heightString);
            }
        } catch (final NumberFormatException nfe) {
            final String logMessage = "Invalid content height value supplied by the server";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, nfe, logMessage, true);
            return success;
        }

        // Validate the scale
        final String scaleString = protocolActionParams.getString(PropellerSDKParam.SCALE.value());

        try {
            if (scaleString != null) {
                scale = Float.parseFloat(scaleString);
            }
        } catch (final NumberFormatException nfe) {
            final String logMessage = "Invalid content scale value supplied the server";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, nfe, logMessage, true);
            return success;
        }

        if (mResources.updateResourceViews(this, width, height, scale)) {
            // Request that the root content view layout be redrawn when the size of a child is changed
            mContentView.requestLayout();
        }

        // Clear social login data
        PropellerSDKStorage.storeSocialLoginData(this, null);

        mResources.hideLoadingScreen();
        success = true;

        return success;
    }

    /**
     * Maps server progress into the share that was left when updates began. The first update only
     * fixes mRemainingPercentToLoad at 100 minus the current counter and sets the creep limit to 1
     * s. Later updates scale into that share. For example, with the counter at 20 at the first
     * update the remaining share is 80, and a later amount of 50 gives 20 + 80*50/100 = 60. The
     * counter never moves backwards.
     */
    private boolean handleProtocolActionLoadUpdate(final Bundle protocolActionParams) {
        boolean success = false;
        final String amountloadedString = protocolActionParams.getString(PropellerSDKParam.AMOUNT.value());

        logMessage(LogLevel.DEBUG, "handleProtocolActionLoadUpdate: "+amountloadedString, false);
        try {
            // A missing amount still returns true. Only an unparsable number fails, with the
            // callback flag.
            if (amountloadedString != null) {
                final float amount  = Float.parseFloat(amountloadedString);
                // The float is truncated, so "49.9" counts as 49. Values above 100 are accepted,
                // and the counter is clipped to 100 further down.
                mSdkActionPercentLoaded = (int) amount;
                
                // If the counter is already 100 at the first update, the remaining share becomes
                // 0, and each later update runs this branch again.
                if( mRemainingPercentToLoad == 0) { //need to init
                    mRemainingPercentToLoad = 100 - mPercentLoaded;
                    mLoadPushTimeLimit = 1;
                } else {
                    int basePercent = 100 - mRemainingPercentToLoad;
                    int incPercent = (mRemainingPercentToLoad * mSdkActionPercentLoaded) / 100;
                    int newPercent = basePercent + incPercent;
                 
                    if (newPercent > mPercentLoaded ) {
                       mPercentLoaded = newPercent;
                       mLastPercentLoaded = mPercentLoaded;
                    }            
                }
                
                // clip
                if(mPercentLoaded >= 100) mPercentLoaded = 100;
                
                logMessage(LogLevel.DEBUG, "mPercentLoaded = "+mPercentLoaded, false);
            }
            success = true;
        } catch (final NumberFormatException nfe) {
            final String logMessage = "Invalid content width value supplied by the server";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, nfe, logMessage, true);
            return success;
        }     
        return success;
    }

    /**
     * Re-enables the scroll bars hidden in initializeWebView and returns whatever
     * requestDynamicData reports.
     */
    private boolean handleProtocolActionReady(final Bundle protocolActionParams) {
        // Enable the scroll bars
        final WebView webView = mResources.getWebView();
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        // Get the dynamic data
        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        return sdk.requestDynamicData();
    }

    /**
     * parseWhitelist replaces the whole list. A value that is not a JSON array fails with the
     * callback flag and leaves the old list in place.
     */
    private boolean handleProtocolActionWhitelist(final Bundle protocolActionParams) {
        // Parse the provided whitelist and replace the SDK whitelist with it
        final String whitelistParam = PropellerSDKParam.WHITELIST.value();
        final String whitelist = protocolActionParams.getString(whitelistParam);

        if (whitelist == null) {
            final String logMessage = "Missing expected query parameter " + whitelistParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        return parseWhitelist(whitelist);
    }

    /**
     * Opens the string with whatever activity handles ACTION_VIEW for it. The string is not
     * checked against the whitelist.
     */
    private boolean handleProtocolActionWebsite(final Bundle protocolActionParams) {
        final String websiteParam = PropellerSDKParam.WEBSITE.value();
        final String website = protocolActionParams.getString(websiteParam);

        if (website == null) {
            final String errorMessage = "Missing expected query parameter " + websiteParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, errorMessage, true);
            return false;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(website));
        startActivity(intent);

        return true;
    }

    /**
     * Builds an ACTION_SEND intent of type message/rfc822 so mail apps match. EXTRA_EMAIL is
     * always set, as an empty array when there is no target, while subject and body are added only
     * when non-empty. The user then picks an app from an untitled chooser.
     */
    private boolean handleProtocolActionEmail(final Bundle protocolActionParams) {
        final String targetEmailAddress = protocolActionParams.getString(PropellerSDKParam.EMAIL_TARGET.value());
        final String emailSubject = protocolActionParams.getString(PropellerSDKParam.EMAIL_SUBJECT.value());
        final String emailBody = protocolActionParams.getString(PropellerSDKParam.EMAIL_BODY.value());

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, TextUtils.isEmpty(targetEmailAddress) ? new String[] {}
                : new String[] { targetEmailAddress });

        if (!TextUtils.isEmpty(emailSubject)) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        }

        if (!TextUtils.isEmpty(emailBody)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        }

        startActivity(Intent.createChooser(emailIntent, null));

        return true;
    }

    /**
     * Writes the message to standard output, not to the SDK logger.
     */
    private boolean handleProtocolActionLog(final Bundle protocolActionParams) {
        // Print the log message
        final String messageParam = PropellerSDKParam.MESSAGE.value();
        final String message = protocolActionParams.getString(messageParam);

        if (message == null) {
            final String logMessage = "Missing expected query parameter " + messageParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        System.out.println(message);

        return true;
    }

    /**
     * The callback parameter names the page function that receives getCredentials() as its
     * argument. Empty credentials make it a call with no arguments.
     */
    private boolean handleProtocolActionCredentials(final Bundle protocolActionParams) {
        // Provide the user credentials to the WebView
        final String callbackParam = PropellerSDKParam.CALLBACK.value();
        final String callback = protocolActionParams.getString(callbackParam);

        if (callback == null) {
            final String logMessage = "Missing expected query parameter " + callbackParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        return callJSFunction(callback, getCredentials());
    }

    /**
     * Without host social login support it returns false and the activity stays open. With
     * support, the host gets SUCCESS and the parameters.
     */
    private boolean handleProtocolActionSocialLogin(final Bundle protocolActionParams) {
        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        // Ensure that the Social Login action can be performed
        if (!sdk.hasSocialLogin()) {
            return false;
        }

        // Return the capability via a successful result
        onPropellerSDKCompleted(new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, protocolActionParams));

        return true;
    }

    private boolean handleProtocolActionSocialInvite(final Bundle protocolActionParams) {
        return handleProtocolActionSocialPost(protocolActionParams, PropellerSDKSocialAction.INVITE);
    }

    private boolean handleProtocolActionSocialShare(final Bundle protocolActionParams) {
        return handleProtocolActionSocialPost(protocolActionParams, PropellerSDKSocialAction.SHARE);
    }

    /**
     * If the host has a handler for this action, it finishes with SUCCESS so the host can post.
     * Otherwise it shows the built-in post dialog, filled from the string parameters other than
     * the action. Missing subject, long message, short message or link each become an empty
     * string, but at least one parameter must exist.
     */
    private boolean handleProtocolActionSocialPost(final Bundle protocolActionParams,
            final PropellerSDKSocialAction socialAction) {

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        // Ensure that the social post action can be performed
        boolean socialActionFound;

        switch (socialAction) {
        case INVITE: {
            socialActionFound = sdk.hasSocialInvite();
            break;
        }
        case SHARE: {
            socialActionFound = sdk.hasSocialShare();
            break;
        }
        default: {
            final String errorMessage = "Social action is not a 'post' type: " + socialAction.value();
            logMessage(PropellerSDKUtil.LogLevel.ERROR, errorMessage, true);
            return false;
        }
        }

        // The social post action could be performed by a host provided callback
        if (socialActionFound) {
            // Return the host callback result with a successful result
            onPropellerSDKCompleted(new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, protocolActionParams));
            return true;
        }

        // Collect the post details
        final Map<String, Object> socialPostDetail = new HashMap<String, Object>();

        // Only non-null string values are kept.
        for (final String key : protocolActionParams.keySet()) {
            if ((key != null) && !key.equals(PropellerSDKParam.SDK_ACTION.value())) {
                final String value = protocolActionParams.getString(key);

                if (value != null) {
                    socialPostDetail.put(key, value);
                }
            }
        }

        // The post details are required
        if (socialPostDetail.isEmpty()) {
            final String errorMessage = "Missing social post details";
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, errorMessage);
            return false;
        }

        String socialPostSubject = "";
        String socialPostLongMessage = "";
        String socialPostShortMessage = "";
        String socialPostLinkUrl = "";

        // Process the social post details
        String key = PropellerSDKSocialParam.SUBJECT.value();

        if (socialPostDetail.containsKey(key)) {
            socialPostSubject = (String) socialPostDetail.get(key);
        }

        key = PropellerSDKSocialParam.LONG_MESSAGE.value();

        if (socialPostDetail.containsKey(key)) {
            socialPostLongMessage = (String) socialPostDetail.get(key);
        }

        key = PropellerSDKSocialParam.SHORT_MESSAGE.value();

        if (socialPostDetail.containsKey(key)) {
            socialPostShortMessage = (String) socialPostDetail.get(key);
        }

        key = PropellerSDKSocialParam.LINK_URL.value();

        if (socialPostDetail.containsKey(key)) {
            socialPostLinkUrl = (String) socialPostDetail.get(key);
        }

        // Display a dialog for the given social action
        final PropellerSDKSocialPostDialog socialPostDialog = new PropellerSDKSocialPostDialog(this, socialAction,
                socialPostSubject, socialPostLongMessage, socialPostShortMessage, socialPostLinkUrl);

        socialPostDialog.show();

        return true;
    }

    /**
     * enable must be accepted by isTrue or isFalse, and anything else fails with the callback
     * flag. The stored flag then decides whether back and menu key presses are forwarded.
     */
    private boolean handleProtocolActionInterruptible(final Bundle protocolActionParams) {
        // Enable or disable interruptions
        final String enableParam = PropellerSDKParam.ENABLE.value();
        final String enable = protocolActionParams.getString(enableParam);

        if (enable == null) {
            final String logMessage = "Missing expected query parameter " + enableParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        } else if (!PropellerSDKUtil.isFalse(enable) && !PropellerSDKUtil.isTrue(enable)) {
            final String logMessage = "Invalid value for " + enableParam + ": " + enable;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        mHardwareButtonsEnabled = PropellerSDKUtil.isTrue(enable);
        return true;
    }

    /**
     * The flag is validated only through isFalse and isTrue. A value that neither accepts fails
     * with the callback flag.
     */
    private boolean handleProtocolActionMemoryDump(final Bundle protocolActionParams) {
        // Dump the memory usage information to the console
        final String requestGarbageCollectionParam = PropellerSDKParam.REQUEST_GARBAGE_COLLECTION.value();
        final String requestGarbageCollection = protocolActionParams.getString(requestGarbageCollectionParam);

        if (!PropellerSDKUtil.isFalse(requestGarbageCollection) && !PropellerSDKUtil.isTrue(requestGarbageCollection)) {
            final String logMessage = "Invalid value for " + requestGarbageCollectionParam + ": "
                    + requestGarbageCollection;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        final boolean requestGC = PropellerSDKUtil.isTrue(requestGarbageCollection);

        PropellerSDKUtil.dumpMemoryInfo(requestGC);

        return true;
    }

    /**
     * The count comes from the MY_TURN parameter and must parse as an int. "3" sets the SDK's
     * challenge counts to 3, while "three" fails with the callback flag.
     */
    private boolean handleProtocolActionChallengeCount(final Bundle protocolActionParams) {
        // Set game challenges to the given value
        final String challengeCountParam = PropellerSDKParam.MY_TURN.value();
        final String challengeCountString = protocolActionParams.getString(challengeCountParam);

        if (challengeCountString == null) {
            final String logMessage = "Missing expected query parameter " + challengeCountParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        final PropellerSDK sdk = PropellerSDK.instance();

        if (sdk == null) {
            final String logMessage = "Propeller SDK instance is null";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return false;
        }

        try {
            final int challengeCount = Integer.parseInt(challengeCountString);
            sdk.setChallengeCounts(challengeCount);
            return true;
        } catch (final NumberFormatException nfe) {
            final String logMessage = "Problem parsing the challenge count: " + challengeCountString;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, nfe, logMessage, true);
            return false;
        }
    }

    /**
     * Only a true status clears the stored last online match result and returns the storage
     * outcome. Any other or missing status leaves the data alone and returns true.
     */
    private boolean handleProtocolActionResultPost(final Bundle protocolActionParams) {
        // Clear any post result data if database operations succeeded
        final String statusParam = PropellerSDKParam.STATUS.value();
        final String status = protocolActionParams.getString(statusParam);
        final boolean databaseOK = PropellerSDKUtil.isTrue(status);

        if (databaseOK) {
            return PropellerSDKStorage.storeLastOnlineMatchResultData(this, null);
        }

        return true;
    }

    /**
     * Shows the loading screen again without restarting either timer.
     */
    private boolean handleProtocolActionSplash(final Bundle protocolActionParams) {
        // Show Welnofen Loading screen
        mResources.showLoadingScreen();

        return true;
    }

    /**
     * Replaces mWhitelist with bundles built from a JSON array of objects. The list is cleared
     * only after the array parses, so malformed input leaves the old list in place. After that,
     * entries that are not objects, keys that are empty or map to null, and objects left empty are
     * skipped with warnings. Values go through getString, so a number 5 is stored as "5". Returns
     * true once the array has parsed, even if no entry survived.
     */
    private boolean parseWhitelist(final String whitelist) {
        // Create the JSON array
        final JSONArray whitelistArray;

        try {
            whitelistArray = new JSONArray(whitelist);
        } catch (final JSONException je) {
            final String logMessage = "Problem parsing the whitelist " + whitelist;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, je, logMessage, true);
            return false;
        }

        final int numberOfItems = whitelistArray.length();

        // Replace the current whitelist with the new whitelist
        mWhitelist.clear();

        for (int itemIndex = 0; itemIndex < numberOfItems; itemIndex++) {
            // Create the JSON object
            final JSONObject whitelistItem;

            try {
                whitelistItem = whitelistArray.getJSONObject(itemIndex);
            } catch (final JSONException je) {
                final String logMessage = "Problem parsing the whitelist item at index " + itemIndex;
                logMessage(PropellerSDKUtil.LogLevel.WARN, je, logMessage, false);
                continue;
            }

            final Iterator<?> whitelistItemIterator = whitelistItem.keys();
            final Bundle whitelistItemBundle = new Bundle();

            // Copy the whitelist item to the bundle
            while (whitelistItemIterator.hasNext()) {
                final String key = (String) whitelistItemIterator.next();

                // Skip empty keys and null values
                if (TextUtils.isEmpty(key) || whitelistItem.isNull(key)) {
                    final String logMessage = "Problem parsing the whitelist item key at index " + itemIndex;
                    logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
                } else {
                    final String value;

                    try {
                        value = whitelistItem.getString(key);
                    } catch (final JSONException je) {
                        final String logMessage = "Problem parsing the whitelist item value at index " + itemIndex;
                        logMessage(PropellerSDKUtil.LogLevel.WARN, je, logMessage, false);
                        continue;
                    }

                    whitelistItemBundle.putString(key, value);
                }
            }

            if (whitelistItemBundle.isEmpty()) {
                final String logMessage = "The whitelist item is empty at index " + itemIndex;
                logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
            } else {
                // Save the whitelist item
                mWhitelist.add(whitelistItemBundle);
            }
        }

        return true;
    }

    /**
     * Returns the first entry whose "regex" matches the whole URL (Pattern.matches, not find), or
     * null. An empty URL or no match is logged with the callback flag, which finishes the
     * activity. Entries without a regex are skipped with a warning. The patterns are compiled
     * again on each call.
     */
    private Bundle validateWhitelist(final String url) {
        if (TextUtils.isEmpty(url)) {
            final String logMessage = "The URL to validate against the whitelist is undefined";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);
            return null;
        }

        int whitelistSize = mWhitelist.size();

        for (int whitelistIndex = 0; whitelistIndex < whitelistSize; whitelistIndex++) {
            final Bundle whitelistItem = mWhitelist.get(whitelistIndex);
            final String regex = whitelistItem.getString("regex");

            if (regex == null) {
                final String logMessage = "Undefined whitelist item encountered at index " + whitelistIndex;
                logMessage(PropellerSDKUtil.LogLevel.WARN, logMessage, false);
            } else if (Pattern.matches(regex, url)) {
                return whitelistItem;
            }
        }

        final String logMessage = "The URL to validate against the whitelist is invalid: " + url;
        logMessage(PropellerSDKUtil.LogLevel.ERROR, logMessage, true);

        return null;
    }
    
    /*
     * ===== Logging Interface ================================================
     */

    private void logMessage(final LogLevel logLevel, final String logMessage, final boolean logCallback) {
        // The wrappers pass offset 1 and the main overload adds 1 more, so the SDK logger can skip
        // these frames and attribute the entry to the original caller.
        logMessage(logLevel, 1, null, logMessage, logCallback);
    }

    private void logMessage(final LogLevel logLevel, final Exception exception, final String logMessage,
            final boolean logCallback) {
        logMessage(logLevel, 1, exception, logMessage, logCallback);
    }

    /**
     * When logCallback is true, the string from getLogString becomes a FAILED result and the
     * activity finishes. Most ERROR paths in this class pass true and so end the session, while
     * most WARN paths pass false.
     */
    private void logMessage(final LogLevel logLevel, final int stackTraceOffset, final Exception exception,
            final String logMessage, final boolean logCallback) {
        if (exception == null) {
            PropellerSDKUtil.log(logLevel, logMessage, stackTraceOffset + 1);
        } else {
            PropellerSDKUtil.log(logLevel, exception, logMessage, stackTraceOffset + 1);
        }

        if (logCallback) {
            // Finish the activity with a failed result
            final String resultMessage = PropellerSDKUtil.getLogString(logMessage, stackTraceOffset + 1);
            final PropellerSDKResult result = new PropellerSDKResult(PropellerSDKResult.State.FAILED, resultMessage);
            onPropellerSDKCompleted(result);
        }
    }
    
    /**
     * Runs on each timer tick on the UI thread. It adds 0.1 s to mLoadPushTime, and once that
     * exceeds mLoadPushTimeLimit it raises the limit by 0.005 s, resets the time and bumps the
     * counter by one. With the limit starting at 0, every tick steps at first, then about every
     * second tick once the limit passes 0.1, so the creep slows. After a server update sets the
     * limit to 1, steps come about every ten ticks.
     */
    private void loadingUpdate() {
        final float timerResolution = 0.1f;// timer period in seconds
        mLoadPushTime += timerResolution;

        final TextView percentLoadedTextView = mResources.getLoadingTextView();
        if ((percentLoadedTextView != null) && (mLoadPushTime > mLoadPushTimeLimit)) {
            mLoadPushTimeLimit += 0.005f;
            mLoadPushTime = 0;

            if (mPercentLoaded == mLastPercentLoaded) {// no progress update from the server since the last tick
                mPercentLoaded++;

                // limit to 99 if still loading
                if ((mSdkActionPercentLoaded < 100) && (mPercentLoaded >= 100)) {
                    // While the server has not reported 100, the creep stops at 99. A step from 99
                    // to 100 is pulled back to 99.
                    mPercentLoaded = 99;
                }
                mLastPercentLoaded = mPercentLoaded;
            }
        }
        // clip
        if(mPercentLoaded >= 100) mPercentLoaded = 100;

        // apply to text view
        if (percentLoadedTextView != null) {
            // The text is rewritten on every tick even when the counter has not changed. The
            // spinner then turns 15 degrees, completing a full turn every 24 ticks.
            percentLoadedTextView.setText(mPercentLoaded+"% ");
        }

        // rotate image
        mResources.rotateLoadingImageView(mSpinnerAngle);
        mSpinnerAngle += 15;
        if (mSpinnerAngle >= 360) mSpinnerAngle = 0;
    }

    /**
     * Stops the current load and asks the user what to do. Retry calls reloadWebView(false), which
     * runs loadWebView again with the same parameters plus the RELOAD action and starts both
     * timers again. Close or cancelling the dialog finishes the activity with FAILED through
     * logMessage's callback flag.
     */
    private void timeoutLoadingScreen() {
        mResources.getWebView().stopLoading();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("Timeout");
        builder.setMessage("Loading of the multiplayer session took too long due to poor network conditions. "
                + "Please try again later.");

        // Set the retry option
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();

                // Reload the page in the current WebView, keeping the current server request parameters
                reloadWebView(false);
            }
        });

        // Set the cancel option
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();

                // Set the PSDKResult and finish
                final String resultMessage = "Loading cancelled due to network latency";
                logMessage(PropellerSDKUtil.LogLevel.WARN, resultMessage, true);
            }
        });

        // Set the cancel listener
        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(final DialogInterface dialog) {
                // Set the PSDKResult and finish
                final String resultMessage = "Loading cancelled due to network latency";
                logMessage(PropellerSDKUtil.LogLevel.WARN, resultMessage, true);
            }
        });

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }
}
