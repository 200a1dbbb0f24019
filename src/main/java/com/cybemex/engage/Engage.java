package com.cybemex.engage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Contains core methods for the SDK
 */
public final class Engage {

    private static final Object lock = new Object();
    /**
     * Global Engage toggle, enabled by default.
     */
    private static boolean enabled = true;
    private static boolean trackingDisabled;
    private static String apiKey;
    private static SmartLinkListener listener;
    private static boolean anonymousRegistrationsEnabled = true;
    private static Context appContext;
    private static boolean authInProgress;
    private static int authRetryCount;
    private static boolean pollingEnabled = false;
    private static ExecutorService executor;
    private static AtomicLong taskIdCounter = new AtomicLong();
    private static String fcmToken;
    static boolean started;
    static ConcurrentLinkedQueue<Task> pendingTasks = new ConcurrentLinkedQueue<>();
    static ConcurrentMap<Long, Future<?>> runningTasks = new ConcurrentHashMap<>();
    private static InAppBannerCallback config;

    /**
     * @param context The calling application context.
     * @param apiKey  The Engage API key.
     */
    public static void initialize(Context context, String apiKey) {
        initializeWithListener(context, apiKey, null);
    }

    static boolean getTrackingDisabled() {
        return trackingDisabled;
    }

    /**
     * Used to initialize the Engagement SDK and supply an optional SmartLink listener.
     *
     * @param context  The calling application context.
     * @param apiKey   The Engage API key.
     * @param listener An optional SmartLink listener.
     */
    public static void initializeWithListener(Context context, String apiKey, SmartLinkListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("engageApiKey cannot be null");
        }

        // ActivityTracker, which supplies the foreground flag to showInAppMessageWithTag, is
        // registered only when the caller passes the Application itself.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        }
        FirebaseApp.initializeApp(context);

        // The application context is kept so that a passed Activity is not held by this static
        // field.
        appContext = context.getApplicationContext();
        Engage.apiKey = apiKey;
        Engage.listener = listener;

        // Runs before the preference reads below, since initializeSdk calls init on the
        // PreferencesCache.
        initializeSdk(context);

        // Written on every initialize, so setAnonymousRegistrationsEnabled must be called before
        // initializing. registerUser reads this stored value, not the static field.
        PreferencesCache.getInstance(context).putBoolean("anonymousRegistrationsEnabled", anonymousRegistrationsEnabled);

        // Generate a unique installation ID and store it.
        if (PreferencesCache.getInstance(context).getDeviceInstanceId() == null) {
            PreferencesCache.getInstance(context).putString("deviceInstanceId", UUID.randomUUID().toString());
        }

        // On first start, delay the initial in-app notification poll by one week.
        if (PreferencesCache.getInstance(context).getLastPolledDate() == null) {
            // 7 * 24 * 60 * 60 = 604800 seconds, so the stored "last polled" time lies one week
            // ahead of now.
            int delay = 7 * 24 * 60 * 60;
            Date delayDate = new Date(new Date().getTime() + TimeUnit.SECONDS.toMillis(delay));
            PreferencesCache.getInstance(context).setLastPolledDate(delayDate.getTime());
            // Stored only on this first start, so setPollingEnabled must be called before the
            // first initialize to take effect.
            PreferencesCache.getInstance(context).setPollingEnabled(pollingEnabled);

            String pollMessage = String.format(Locale.US, "Delaying initial in app notification polling. InitialPollingDelay=%d, LastPolledDate=%s",
                    delay, delayDate);
        }

        ActiveNotifManager.init(context);

        // Reset the auth failed status if the api key has changed
        String apiKeyCheck = EngageUtil.sha512Hex(apiKey);
        // Compared as a SHA-512 hex hash because only the hash of a key rejected with 401 is
        // stored.
        if (!apiKeyCheck.equals(PreferencesCache.getInstance(context).getStringOrNull("apiKey"))) {
            PreferencesCache.getInstance(context).putBoolean("authFailed", false);
            authRetryCount = 0;
        }

        // Prepare the SDK to process any stored state that has been queued.
        if (!TextUtils.isEmpty(PreferencesCache.getInstance(context).getString("updateStateQueue"))) {
            RegistrationManager registrationManager = new RegistrationManager(context);
            registrationManager.onPrepare();
        }

        // Only fire the registration code if users have registered at some point
        if (PreferencesCache.getInstance(context).getUsers() == null) {
            // Without stored users only the pending SmartLink is handled; the deferred work and
            // version checks below are skipped.
            SmartLinkJobIntentService.enqueuePendingSmartLink(appContext, listener);

            // Nothing more to do here as this consumer has not yet registered
            return;
        }

        // Process any deferred work
        AppInstallJobIntentService.enqueueInstall(context, null);
        NotificationEventJobIntentService.enqueueRetry(context);
        registerStoredUsers();

        // An app version change clears the auth failure state, so a previously failed key gets
        // four fresh attempts.
        if (!PreferencesCache.getInstance(context).getAppVersion().equalsIgnoreCase(EngageUtil.getAppVersion(context))) {
            PreferencesCache.getInstance(context).putBoolean("authFailed", false);
            authRetryCount = 0;
            String updatedAppVersion = EngageUtil.sanitizeVersion(PreferencesCache.getInstance(appContext).getString("trackedAppVersion"));
            if (!updatedAppVersion.equalsIgnoreCase(EngageUtil.getAppVersion(appContext))) {
                // Read without clearing: trackUpdate takes the pending link for the update.
                SmartLink pendingSmartLink = PreferencesCache.getInstance(appContext).getPendingSmartLink(false);
                if (pendingSmartLink != null) {
                    // Hand the pending SmartLink to the listener
                    if (listener != null) {
                        listener.onResult(pendingSmartLink, null);
                    }

                    // The pending link was already delivered above, so the update is enqueued
                    // without the listener.
                    AppInstallJobIntentService.enqueueAppUpdate(appContext, null, false);
                    SmartLinkJobIntentService.enqueueDeferredDeeplink(appContext, pendingSmartLink);
                } else {
                    AppInstallJobIntentService.enqueueAppUpdate(appContext, listener, true);
                }
            }
        } else {
            // The version is unchanged, so a pending link is reported as incompatible and not
            // delivered. With no listener the link is fetched and nothing is reported.
            SmartLink smartLink = PreferencesCache.getInstance(appContext).getPendingSmartLink(true);
            if (listener != null && smartLink != null) {
                Uri url = Uri.parse(smartLink.getShortUrl());

                SmartLinkResult result = new SmartLinkResult(
                        SmartLinkResult.ErrorType.APP_NOT_UPDATED,
                        "The SmartLink is incompatible and the user did not update the app to the latest version",
                        url);

                listener.onResult(null, result);
            }
        }
    }

    /**
     * Returns the current global toggle state for Engage
     *
     * @return state true enable Engage, false disable Engage
     */
    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * Globally toggles all of Engage on or off.
     * <p>
     * Note that state is persisted only in memory.
     *
     * @param enabled Enables Engage if true, disables all of Engage if false
     */
    public static void setEnabled(boolean enabled) {
        Engage.enabled = enabled;
    }

    /**
     * @param context An Android application context.
     * @return The device instance ID generated for this installation.
     */
    public static String getDeviceInstanceId(Context context) {
        ensureInitialized(context);

        // Only initializeWithListener generates this ID; after auto-initialization alone it can be
        // null.
        return (PreferencesCache.getInstance(context).getDeviceInstanceId() != null)
                ? PreferencesCache.getInstance(context).getDeviceInstanceId().toString()
                : null;
    }

    /**
     * Displays any in-app notification waiting for the current user.
     *
     * @param activity The calling activity.
     */
    public static void showInAppMessage(Activity activity, View rootView, long delaySeconds) {
        showInAppMessageWithTag(activity, rootView, delaySeconds, null);
    }

    /**
     * Displays any in-app notification waiting for the current user. The delay is capped at 60 seconds.
     *
     * @param activity The calling activity.
     */
    public static void showInAppMessageWithTag(Activity activity, View rootView, long delaySeconds, String tag) {
        // Nothing is shown when no user has authenticated.
        UUID currentUserId = getCurrentUserId();

        if (currentUserId != null) {
            // Values above 60 become 60, for example 90 becomes 60; zero and negative values pass
            // unchanged.
            long truncatedSeconds = (delaySeconds > 60L)
                    ? 60L : delaySeconds;

            InAppNotificationService.getInstance().showNotification(
                    activity,
                    rootView,
                    currentUserId,
                    truncatedSeconds,
                    ActivityTracker.getInstance().isInForeground(),
                    true,
                    tag);
        }
    }

    /**
     * Gets the current Engage user ID, if registered.
     *
     * @return A UUID of the current user if registered, otherwise null.
     */
    public static UUID getCurrentUserId() {
        return PreferencesCache.getInstance(appContext).getLastAuthenticatedUserId();
    }

    /**
     * Returns the stored SmartLink.
     *
     * @param context An Android application context.
     * @return The stored SmartLink
     */
    public static SmartLink getSmartLink(Context context) {
        ensureInitialized(context);

        return PreferencesCache.getInstance(context.getApplicationContext()).getFirstSmartLink();
    }

    /**
     * Resolves the SmartLink carried by the given intent and reports the result to the listener.
     *
     * @param context  An Android application context.
     * @param intent   An Android intent containing the SmartLink URL that is resolved.
     * @param listener A SmartLinkListener to receive the resolved SmartLink or any error conditions
     *                 that might occur during resolution.
     */
    public static void resolveSmartLink(Context context, Intent intent, SmartLinkListener listener) {
        ensureInitialized(context);

        SmartLinkImpl smartLink = new SmartLinkImpl(context);
        SmartLinkImpl.processing = true;

        String callMessage = String.format(Locale.US, "Retrieving SmartLink URL=%s", intent.getData());
        Log.i("ENGAGE-SmartLinkImpl", "Retrieving SmartLink");

        Uri uri = intent.getData();

        // listener is called without a null check on every path, so it and intent must be
        // non-null.
        if (uri == null) {
            listener.onResult(null, new SmartLinkResult(
                    SmartLinkResult.ErrorType.MISSING_SMARTLINK,
                    "The SmartLink is missing",
                    null));

            return;
        }

        boolean redirected = false;
        // Send "/w/" links to another browser once, marked with the force web redirect flag
        if (uri.getPath().startsWith("/w/")
                && uri.getQueryParameter("eng_c_fwr") == null) {

            // Only "/w/" links without eng_c_fwr are forwarded, so a link that already carries the
            // flag is handled in the app.
            PackageManager pm = smartLink.context.getPackageManager();

            // Probes with a generic https URL to list apps that open web links. The first listed
            // package other than this app is used.
            Intent baseBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.android.com"));
            List<ResolveInfo> browsers = pm.queryIntentActivities(baseBrowserIntent, PackageManager.MATCH_DEFAULT_ONLY);

            String defaultBrowser = null;
            for (ResolveInfo browser : browsers) {
                if (!browser.activityInfo.packageName.equals(smartLink.context.getPackageName())) {
                    defaultBrowser = browser.activityInfo.packageName;
                    break;
                }
            }

            if (defaultBrowser != null) {
                Intent launchIntent = pm.getLaunchIntentForPackage(defaultBrowser);
                // An app without a launcher activity is sent the link as a plain view intent.
                if (launchIntent == null) {
                    launchIntent = new Intent(Intent.ACTION_VIEW).setPackage(defaultBrowser).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                String url = uri.toString();
                // For example "/w/abc" becomes "/w/abc?eng_c_fwr=true", and "/w/abc?x=1" becomes
                // "/w/abc?x=1&eng_c_fwr=true".
                String separator = url.contains("?") ? "&" : "?";

                launchIntent.setData(Uri.parse(String.format(Locale.US, "%s%s%s=true",
                        url,
                        separator,
                        "eng_c_fwr")));

                smartLink.context.startActivity(launchIntent);

                String forcedWebMessage = String.format(Locale.US, "Forcing URL=%s to web browser. Browser Package=%s",
                        uri, defaultBrowser);
                Log.i("ENGAGE-SmartLinkImpl", "Forcing URL to web browser");

                redirected = true;
            }
        }

        // A redirected link ends here with REDIRECTED_TO_WEB; no fetch task is queued.
        if (redirected) {
            String redirectMessage = String.format(Locale.US, "SmartLink URL=%s redirected to the web",
                    uri);

            listener.onResult(null, new SmartLinkResult(
                    SmartLinkResult.ErrorType.REDIRECTED_TO_WEB,
                    "Request redirected to web browser",
                    uri));

            return;
        }

        // Without registered users or a referrer user, track the SmartLink under a temporary user ID
        if (!PreferencesCache.getInstance(smartLink.context).hasUsers()
                && PreferencesCache.getInstance(smartLink.context).getReferrerUserId() == null) {

            // Needed only when no identity is known yet: no registered users and no referrer user.
            UUID temporaryUserId = null;

            // Use the userId from the SmartLink URL if present, otherwise a random UUID
            if (!TextUtils.isEmpty(uri.getQueryParameter("userId"))) {
                String userIdParam = uri.getQueryParameter("userId");
                String usingParseMessage = String.format(Locale.US, "Using UserId from SmartLink Url UserId=%s", userIdParam);

                try {
                    temporaryUserId = UUID.fromString(userIdParam);
                } catch (Exception ex) {
                    String errorParsingMessage = String.format(Locale.US, "Error parsing SmartLink UserId=%s", userIdParam);

                    Log.w("ENGAGE-SmartLinkImpl", "Unable to parse userId from SmartLink Url");
                }
            }

            // Covers both a missing userId parameter and one that failed to parse.
            if (temporaryUserId == null) {
                temporaryUserId = UUID.randomUUID();
            }

            PreferencesCache.getInstance(smartLink.context).putStringCommit(
                    "temporarySmartLinkUserId",
                    temporaryUserId.toString());

            String temporaryUserIdMessage = String.format(Locale.US, "Generated random UUID for SmartLink click and user registration UserId=%s", temporaryUserId);
            Log.i("ENGAGE-SmartLinkImpl", "Generated UUID during SmartLink flow");
        }

        // Queued through enqueue, so the fetch waits until authentication succeeds.
        SmartLinkFetchTask task = new SmartLinkFetchTask(smartLink, intent, listener);
        Task entry = new Task(task);
        entry.type = EngageConstants.EventType.SMARTLINK;
        Engage.enqueue(entry);
    }

    /**
     * Returns the users that are currently registered in the SDK.
     *
     * @param context An Android application context.
     * @return A collection of users.
     */
    public static List<UserData> getRegisteredUsers(Context context) {
        ensureInitialized(context);

        return PreferencesCache.getInstance(context.getApplicationContext()).getUsers();
    }

    /**
     * If false, only authenticated registrations are processed. Applied when the SDK is initialized.
     *
     * @param enabled True to enable anonymous registrations, false to disable.
     */
    public static void setAnonymousRegistrationsEnabled(boolean enabled) {
        Engage.anonymousRegistrationsEnabled = enabled;
    }

    /**
     * Passes a notification event on to the notification handler.
     *
     * @param context       An Android context.
     * @param transactionId The transaction ID of the delayed push.
     * @param htmlTextBody  The text to show instead of the push's own, if not empty.
     */
    public static void sendEvent(Context context, String transactionId, String htmlTextBody, String subject, boolean sendNotification, UUID userId) {
        ensureInitialized(context);

        EngageNotificationHandler gcmHandler = new EngageNotificationHandler(context.getApplicationContext());
        gcmHandler.onMessageReceived(transactionId, htmlTextBody, subject, sendNotification, userId);
    }

    /**
     * Registers an authenticated user with Engage.
     *
     * @param context An Android context.
     * @param userId  The user ID that the device is associated with.
     */
    public static void register(Context context, UUID userId) {
        ensureInitialized(context);

        if (userId == null) {
            throw new IllegalArgumentException("userId cannot be null");
        }

        registerUser(userId, AuthLevel.AUTHENTICATED);
    }

    /**
     * Logs a registered, non-anonymous user out of Engage.
     *
     * @param context An Android context.
     * @param userId  The user ID that the device is associated with.
     */
    public static void logout(Context context, UUID userId) {
        ensureInitialized(context);

        if (userId == null) {
            throw new IllegalArgumentException("userId cannot be null");
        }

        Log.i("ENGAGE-Main", "Application calling logout");
        if (!PreferencesCache.getInstance(context).hasUser(userId)) {
            Log.i("ENGAGE-Main", "User is NOT registered with Engage, not processing logout");
            return;
        }

        UserData user = PreferencesCache.getInstance(context).getUser(userId);

        // No need to log out an anonymous user
        if (user != null && user.getRegistrationState() == AuthLevel.ANONYMOUS) {
            // Anonymous users are left registered. A user that is listed but has no stored record
            // continues to the logout request.
            Log.i("ENGAGE-Main", "User is ANONYMOUS registered with Engage, no need to logout");
            return;
        }

        dispatchRequest(userId, RegistrationChangeType.LOGOUT, true);
    }

    /**
     * Deregisters a registered user from Engage.
     *
     * @param context An Android context.
     * @param userId  The user ID that the device is associated with.
     */
    public static void deregister(Context context, UUID userId) {
        ensureInitialized(context);

        if (userId == null) {
            throw new IllegalArgumentException("userId cannot be null");
        }

        Log.i("ENGAGE-Main", "Application calling deregister");
        if (!PreferencesCache.getInstance(context).hasUser(userId)) {
            Log.i("ENGAGE-Main", "User is NOT registered with Engage, not processing de-registration");
            return;
        }

        dispatchRequest(userId, RegistrationChangeType.DEREGISTRATION, false);
    }

    /**
     * Handles a Firebase message if it carries an Engage payload.
     *
     * @param context An Android context.
     * @param message The remote message
     * @return true if the message was for engage
     */
    public static boolean handleEngageMessage(Context context, RemoteMessage message) {
        ensureInitialized(context);

        final Map<String, String> data = message.getData();

        // Returns true for any message carrying the Engage payload, before the handler has run
        // when it is deferred.
        if (data != null && data.get("engageSDKPayload") != null) {

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(message.getCollapseKey()))
                        data.put("collapseKey", message.getCollapseKey());

                    EngageNotificationHandler handler = new EngageNotificationHandler(
                            Engage.getAppContext());
                    handler.onDataReceived(data);
                    NotificationEventJobIntentService.enqueueRetry(getAppContext());
                }
            };

            // Process the message off the main thread
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                // Off the main thread the handler runs inline, so the caller's thread blocks until
                // handling and the retry enqueue finish.
                AsyncTask.execute(runnable);
            } else {
                runnable.run();
            }

            return true;
        }

        return false;
    }

    /**
     * When a new FCM push token is obtained in your application, call this method to support
     * push token updates.
     *
     * @param context An Android context.
     */
    public static void onTokenRefresh(Context context, String token) {
        String refreshMessage = String.format(Locale.US, "onTokenRefresh(%s)",
                token);

        ensureInitialized(context);
        fcmToken = token;

        // With stored users a new token re-registers every user. Without users an anonymous
        // registration is attempted unless authentication has failed.
        if (PreferencesCache.getInstance(context).hasUsers()) {
            registerStoredUsers();
        } else if (!PreferencesCache.getInstance(context).hasUsers()
                && !PreferencesCache.getInstance(context).prefs.getBoolean("authFailed", false)) {
            // Anonymous registration passes a null user ID.
            registerUser(null, AuthLevel.ANONYMOUS); // Register as an anonymous user
        }
    }

    /**
     * Sets whether in-app notification polling is enabled. Stored when the SDK first
     * initializes its polling state.
     */
    public static void setPollingEnabled(boolean pollingEnabled) {
        Engage.pollingEnabled = pollingEnabled;
    }

    /**
     * Sets a custom proxy url.
     *
     * @param proxy The proxy url.
     */
    public static void setProxyUrl(String proxy) {
        EngageUtil.setProxyUrl(proxy);
    }

    /**
     * Sets the listener for in-app notification actions.
     */
    public static void setTrackingCallback(InAppActionListener callback) {
        InAppNotificationService.getInstance().actionListener = callback;
    }

    public static void notifyAppCleared(Context context, String identifier, UUID userId) {
        ensureInitialized(context);
        ActiveNotifManager.dismissByIdentifier(
                context.getApplicationContext(),
                identifier,
                "App_Cleared",
                PreferencesCache.getInstance(context.getApplicationContext()).getUser(userId));
    }

    static SmartLinkListener getListener() {
        return listener;
    }

    static InAppBannerCallback getConfig() {
        return config;
    }

    /**
     * Sets the callback that receives the install details once the install is tracked.
     */
    public static void setConfig(InAppBannerCallback config) {
        Engage.config = config;
    }

    static void initializeSdk(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        Context appContext = context.getApplicationContext();

        FirebaseApp.initializeApp(appContext);

        ActiveNotifManager.init(appContext);

        EngageUtil.doNothing();

        PreferencesCache.getInstance(context).init(appContext);
    }

    static void drainPendingTasks() {
        submitPendingTasks();
    }

    static Context getAppContext() {
        return appContext;
    }

    static void registerStoredUsers() {
        List<UserData> users = PreferencesCache.getInstance(appContext).getUsers();

        if (users == null) return;

        // Each user is re-registered with its stored registration state.
        for (int i = 0; i < users.size(); i++) {
            registerUser(users.get(i).getUserId(), users.get(i).getRegistrationState());
        }
    }

    static void registerUser(final UUID userId, final AuthLevel registrationState) {
        if (appContext == null) {
            throw new IllegalStateException("Application must call Engage.init() prior to calling Engage.register()");
        }

        final UserData user = PreferencesCache.getInstance(appContext).getUser(userId);

        // A disabled setting blocks only new anonymous users. Anonymous users already stored still
        // re-register.
        if (registrationState == AuthLevel.ANONYMOUS
                && user == null
                && !PreferencesCache.getInstance(appContext).getBoolean("anonymousRegistrationsEnabled", true)) {
            return;
        }

        Task task = new Task(new Runnable() {
            @Override
            public void run() {
                RegistrationManager registrationManager = new RegistrationManager(appContext);
                registrationManager.onDispatch(appContext, userId, registrationState, user);
            }
        });

        task.type = EngageConstants.EventType.REGISTRATION;

        // false skips the authentication gate, so registration tasks run even without a valid
        // token.
        submitTask(task, false);
    }

    static void dispatchRequest(final UUID userId, final RegistrationChangeType changeType, boolean active) {
        UserData user = PreferencesCache.getInstance(appContext).getUser(userId);

        RegistrationManager registrationManager = new RegistrationManager(appContext);
        registrationManager.onSchedule(appContext, user, changeType, active);
    }

    static void ensureInitialized(Context context) {
        // Automatically initialize the context if that was not done by the consumer
        if (appContext == null) {
            // Sets up only the context. The API key, listener and device instance ID are set only
            // by initializeWithListener.
            appContext = context.getApplicationContext();

            initializeSdk(context.getApplicationContext());
        }
    }

    static void cancelTasksOfType(EngageConstants.EventType type) {
        // Only tasks still waiting in pendingTasks are removed here. Tasks already handed to the
        // executor are reached only through cancel() and runningTasks.
        synchronized (lock) {
            if (!pendingTasks.isEmpty()) {
                Iterator<Task> iterator = pendingTasks.iterator();
                while (iterator.hasNext()) {
                    Task item = iterator.next();
                    if (item.type == type) {
                        iterator.remove();
                        item.cancel();
                    }
                }
            }
        }
    }

    static void enqueue(Task task) {
        submitTask(task, true);
    }

    /**
     * A single worker thread runs tasks one at a time in submission order, including the token
     * request submitted by authenticate().
     */
    private static void ensureExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    final Thread thread = new Thread(r);

                    // Produces names such as "ENGAGE_EXECUTOR_12", using the thread's own id.
                    thread.setName(String.format(Locale.US, "ENGAGE_EXECUTOR_%d", thread.getId()));

                    return thread;
                }
            });
        }
    }

    /**
     * Only enqueue() passes authenticate as true. Registration tasks go straight to the executor
     * without waiting for a token.
     */
    private static void submitTask(Task task, boolean authenticate) {
        String submittedMessage = String.format(Locale.US, "Submitting task Id=%d, Type=%s", task.id, task.type);

        ensureExecutor();

        // authenticate() may start a token request as a side effect. The task waits in
        // pendingTasks until that request succeeds.
        if (authenticate && !authenticate()) {
            pendingTasks.add(task);
            return;
        }

        if (!executor.isShutdown() ) {
            try {
                executor.submit(task);
                return;
            }
            catch(Exception exception) {
                Log.w("ENGAGE-Main", String.format("Error submitting task: %s to executor. Adding to pending tasks", task.id));
            }
        }

        // If we got here, the executor could not take the task
        pendingTasks.add(task);
        // Retries with a fresh executor, but only submits if authenticate() returns true.
        // Otherwise the task waits for the next successful token.
        submitPendingTasks();
    }

    /**
     * Holding the lock keeps cancelTasksOfType from removing entries while this drains them. Tasks
     * go out in FIFO order, and their Futures are recorded so cancel() can interrupt them.
     */
    private static void submitPendingTasks() {
        synchronized (lock) {
            if (!pendingTasks.isEmpty()) {
                ensureExecutor();
                if (authenticate()) {
                    while (!pendingTasks.isEmpty()) {
                        Task task = pendingTasks.poll();
                        // A task run meanwhile may have shut the executor down.
                        ensureExecutor();
                        Future<?> future = executor.submit(task);
                        runningTasks.put(task.id, future);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a stored token is valid and not yet expired. Otherwise it starts one
     * asynchronous token request, unless one is already running or the limit is reached, and
     * returns false. Callers then park their task in pendingTasks until a successful token drains
     * them. authRetryCount rises once per started request and resets only on success or in
     * initializeWithListener. The check below lets counts 0 to 3 through, so four requests can
     * start before the fifth call gives up.
     */
    static boolean authenticate() {
        // Limit the number of auth attempts
        if (authRetryCount > 3) {
            // Persisting authFailed makes onTokenRefresh skip anonymous registration until
            // initializeWithListener clears it.
            PreferencesCache.getInstance(appContext).putBoolean("authFailed", true);
            cancelTasksOfType(EngageConstants.EventType.REGISTRATION);

            Log.w("ENGAGE-Main", "Auth retry count exceeded. Not retrying");

            // Tell the listener we failed the request but not to retry
            EngageUtil.broadcastRegistrationStatus(appContext,
                    SendStatus.FAILED,
                    null,
                    null,
                    ApiStatus.AUTHENTICATION_FAILED);

            return false;
        }

        ensureExecutor();

        // A second caller during a running request gets false and so queues its task. It does not
        // start a parallel request.
        if (authInProgress) {
            return false;
        }

        // A valid, unexpired auth token needs no new authentication
        if (PreferencesCache.getInstance(appContext).getAuthToken() != null && PreferencesCache.getInstance(appContext).getAuthToken().isValid()) {
            AuthToken authToken = PreferencesCache.getInstance(appContext).getAuthToken();

            Date now = new Date();

            // The token is still accepted at the exact expiration instant; it counts as expired
            // only once now is strictly after it.
            if (!now.after(authToken.expirationDate)) {
                return true;
            }
        }

        // Set before the request is submitted. It is cleared in the success callback, the error
        // callback and the outer catch, so every path reopens authentication.
        authInProgress = true;
        authRetryCount++;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.i("ENGAGE-Main", "EOA started");

                try {
                    RequestQueue queue = ApiHelper.getInstance(appContext).getRequestQueue();

                    Request<String> stringRequest = new StringRequest(Request.Method.POST, EngageConstants.TOKEN_URL,
                            new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Cleared before the response is parsed, so a parse failure below
                            // still lets a later authenticate() start a new request.
                            authInProgress = false;

                            Log.i("ENGAGE-Main", "EOA complete");

                            try {
                                AuthToken token = new AuthToken(new JSONObject(response));

                                if (token.isValid()) {
                                    authRetryCount = 0;

                                    PreferencesCache.getInstance(appContext).putString("authToken", token.toJson());
                                    PreferencesCache.getInstance(appContext).putBoolean("authFailed", false);
                                    // Removing the stored key hash means the comparison in
                                    // initializeWithListener finds nothing stored. It will then
                                    // reset authFailed and authRetryCount on every start until a
                                    // 401 stores a hash again.
                                    PreferencesCache.getInstance(appContext).removePref("apiKey");

                                    // Only a valid token releases the parked tasks; an invalid one
                                    // leaves them pending.
                                    Engage.drainPendingTasks();
                                } else {
                                    // The returned token is not valid
                                    EngageUtil.broadcastRegistrationStatus(appContext,
                                            SendStatus.FAILED, null, null,
                                            ApiStatus.AUTHENTICATION_FAILED);
                                }
                            } catch (Exception ex) {
                                Log.e("ENGAGE-Main", "EOA failed");
                                Log.e("ENGAGE-Main", "Authentication failed", ex);

                                // Tell the listener we failed the request but not to retry
                                EngageUtil.broadcastRegistrationStatus(appContext,
                                        SendStatus.FAILED,
                                        null,
                                        null,
                                        ApiStatus.AUTHENTICATION_FAILED);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            authInProgress = false;

                            String errorMessage = String.format("Auth flow Error=%s", error);

                            Log.e("ENGAGE-Main", "EOA failed");
                            // Every error drops the queued REGISTRATION tasks, even on the retry
                            // path below. Pending tasks of other types stay queued.
                            Engage.cancelTasksOfType(EngageConstants.EventType.REGISTRATION);

                            if (error instanceof NoConnectionError) {
                                // We were unable to reach the auth endpoint, assume the device has no connection
                                EngageUtil.broadcastRegistrationStatus(appContext,
                                        SendStatus.FAILED,
                                        null,
                                        null,
                                        ApiStatus.NO_CONNECTION);
                            } else if (error instanceof TimeoutError) {
                                // Tell the listener we failed the request but not to retry
                                EngageUtil.broadcastRegistrationStatus(appContext,
                                        SendStatus.FAILED,
                                        null,
                                        null,
                                        ApiStatus.ERROR);
                            } else {
                                // These two early returns skip any status broadcast; only the
                                // registration tasks cancelled above are affected.
                                if (error == null) {
                                    return;
                                }

                                NetworkResponse networkResponse = error.networkResponse;

                                if (networkResponse == null) {
                                    return;
                                }

                                if (networkResponse.statusCode == 401) {
                                    // Stores the hash of the rejected key. A later
                                    // initializeWithListener with the same key keeps authFailed,
                                    // and a different key resets it.
                                    PreferencesCache.getInstance(appContext).putString("apiKey", EngageUtil.sha512Hex(apiKey));

                                    // The API key was rejected
                                    EngageUtil.broadcastRegistrationStatus(appContext,
                                            SendStatus.FAILED,
                                            null,
                                            null,
                                            ApiStatus.INVALID_API_KEY);
                                } else if (networkResponse.statusCode == 500
                                        || networkResponse.statusCode == 503) {

                                    // Tell the listener we failed the request but not to retry
                                    EngageUtil.broadcastRegistrationStatus(appContext,
                                            SendStatus.FAILED,
                                            null,
                                            null,
                                            ApiStatus.ERROR);
                                } else {
                                    // Any other status retries at once. Each retry counts toward
                                    // the limit in authenticate(), which ends the loop after four
                                    // requests.
                                    authenticate();
                                }
                            }
                        }
                    })
                    {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            try {
                                // NO_WRAP keeps the encoded "applicationId:apiKey" pair on one
                                // line, as a header value needs.
                                headers.put("Authorization", String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", EngageUtil.getApplicationId(appContext), apiKey).getBytes("UTF-8"), Base64.NO_WRAP)));
                            } catch (UnsupportedEncodingException ex) {
                                String bytesErrorMessage = String.format("API key get bytes failed: %s", ex);
                            }

                            headers.put("Device-Instance-Id", PreferencesCache.getInstance(appContext).getDeviceInstanceId().toString());

                            return headers;
                        }
                    };

                    stringRequest.setRetryPolicy(EngageUtil.createDefaultRetryPolicy());

                    queue.add(stringRequest);

                } catch (Exception e) {
                    Log.e("ENGAGE-Main", "Error occurred during SDK authentication");
                    authInProgress = false;
                }
            }
        });

        return false;
    }

    static void setTrackingDisabled(boolean trackingDisabled) {
        Engage.trackingDisabled = trackingDisabled;
    }

    static String getFcmToken() {
        if (fcmToken == null) {
            try {
                String senderIdMessage = String.format("Application sender id : %s", FirebaseApp.getInstance().getOptions().getGcmSenderId());
                fcmToken = FirebaseInstanceId.getInstance().getToken(FirebaseApp.getInstance().getOptions().getGcmSenderId(), "FCM");
            } catch (Exception e) {
                Log.e("ENGAGE-Main", "Error retrieving FCM push token", e);
            }
        }

        String tokenMessage = String.format("FCM Token : %s", fcmToken);

        return fcmToken;
    }

    /**
     * Represents a core action in Engage
     */
    final static class Task implements Runnable {
        /**
         * Assigned at construction, not at submission, so ids follow creation order; run() depends
         * on this to find the newest task.
         */
        long id = Engage.taskIdCounter.incrementAndGet();
        Runnable runnable;
        EngageConstants.EventType type;

        private boolean cancelled = false;

        Task() {
        }

        Task(Runnable runnable) {
            this();
            this.runnable = runnable;
        }

        Task(EngageConstants.EventType type) {
            this();
            this.type = type;
        }

        /**
         * The flag stops a task that has not started yet. The stored Future, present only for
         * tasks submitted through submitPendingTasks, also lets a running one be interrupted.
         */
        public final void cancel() {
            cancelled = true;

            Future<?> pendingTask = runningTasks.get(id);

            if (pendingTask != null) {
                if (!pendingTask.cancel(true)) {
                    String notCancelledMessage = String.format(Locale.US, "Task Id=%d was not cancelled", id);
                }

                runningTasks.remove(id);
            }
        }
        @Override
        public void run() {
            // Skips both cleanup steps below; cancel() has already removed any runningTasks entry.
            if (cancelled) {
                String cancelledMessage = String.format(Locale.US, "Task Id=%d cancelled", id);
                return;
            }

            runnable.run();

            runningTasks.remove(id);

            // Ids come from a shared counter, so equality means no Task was created after this
            // one. shutdown() still runs tasks already submitted, and the next ensureExecutor()
            // builds a new executor because it checks isShutdown().
            if (taskIdCounter.get() == id) {
                // Shut the executor down once the most recently created task has finished
                executor.shutdown();
            }
        }
    }
}
