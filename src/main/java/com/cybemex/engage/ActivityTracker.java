/*
 * Tracks the app's activity lifecycle to work out when the app comes to the foreground or goes to
 * the background, and uses those moments to drive in-app notifications, polling and user
 * re-registration. Starts and stops keep a count of started activities. A start that is not part
 * of a configuration change shows pending notifications. The start that brings the count to one
 * may also queue a poll once the stored interval has passed. A stop that brings the count to zero
 * moves the app to the background and arms polling and re-registration for the next start. State
 * is shared with the InAppNotificationService and PreferencesCache singletons.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * An observer for activity events.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static ActivityTracker instance;
	private Activity currentActivity;
	private int startedCount = 0;
	private boolean changingConfigurations = false;
	private boolean inForeground = false;
	private boolean notificationsEnabled = true;
	/**
	 * Starts true, is set on each destroy and cleared on each stop, so it tells a start whether
	 * any activity was destroyed since the last stop.
	 */
	private boolean destroyedSinceStop = true;
	private boolean reRegisterOnStart = false;

	public static ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	/**
	 * Gets the current activity.
	 *
	 * @return the current activity
	 */
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public boolean isInForeground() {
		return inForeground;
	}

	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	public void onActivityDestroyed(Activity activity) {
		String.format(Locale.US, "Activity=%s destroyed", activity.getLocalClassName());
		destroyedSinceStop = true;

		// A count of zero means no activity is visible, so the user has left the app.
		if (startedCount == 0) {
			// Clear any displayed notifications, poll for new ones when a user takes
			// action to re-engage with the application.
			InAppNotificationService service = InAppNotificationService.getInstance();

			service.activeNotifications.clear();
			service.canPoll = true;

			String.format(Locale.US, "Clearing currentNotifications=%s", service.activeNotifications);
		}
	}

	public void onActivityPaused(Activity activity) {

		String.format(Locale.US, "Activity=%s paused", activity.getLocalClassName());
	}

	public void onActivityResumed(Activity activity) {

		String.format(Locale.US, "Activity=%s resumed", activity.getLocalClassName());

		this.currentActivity = activity;

	}

	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	public void onActivityStarted(Activity activity) {

		String.format(Locale.US, "Activity=%s started", activity.getLocalClassName());

		startedCount++;

		// changingConfigurations holds the value from the most recent stop, so a start that
		// follows a rotation is not treated as a return to the app.
		if (startedCount > 0 && !changingConfigurations) {
			inForeground = true;
			currentActivity = activity;
			// Picks display type 3 on a fresh launch or after an activity was destroyed, and 0
			// after a plain stop and start.
			int displayType = destroyedSinceStop ? 3 : 0;

			// Show any pending notifications
			if (PreferencesCache.getInstance(activity).getLastAuthenticatedUserId() != null && notificationsEnabled) {
				InAppNotificationService.getInstance()
						.showNotification(activity, null, PreferencesCache.getInstance(activity).getLastAuthenticatedUserId(), displayType, false, false, null);
			}

			// A count of exactly one means this is the first visible activity.
			if (startedCount == 1) {
				// Only poll when a user first returns to the application
				InAppNotificationService service = InAppNotificationService.getInstance();
				boolean canPoll = false;
				if (PreferencesCache.getInstance(activity.getApplicationContext()).getBoolean("pollingEnabled", true)) {
					Date lastPolledDate = PreferencesCache.getInstance(activity.getApplicationContext()).getLastPolledDate();
					// The interval is stored in seconds; the default of 259200 seconds becomes
					// 259,200,000 ms. A last poll four days ago gives a difference of 345,600,000,
					// which is larger, so canPoll becomes true.
					long pollingInterval = TimeUnit.SECONDS
							.toMillis(PreferencesCache.getInstance(activity.getApplicationContext()).prefs.getLong("pollingInterval", 259200L));
					long pollingDifference = new Date().getTime() - (lastPolledDate != null ? lastPolledDate.getTime() : 0);

					String.format(Locale.US, "Checking to determine InApp polling LastPolledDate=%s, PollingDifference=%d, PollingInterval=%d", lastPolledDate, pollingDifference, pollingInterval);

					if (lastPolledDate == null || pollingDifference > pollingInterval) {
						canPoll = true;
						String.format(Locale.US, "Polling interval has passed. PollingInterval=%d, PollingDifference=%d",
									  pollingInterval, pollingDifference);
					} else {
						String.format(Locale.US, "Polling interval has not passed. PollingInterval=%d, PollingDifference=%d",
									  pollingInterval, pollingDifference);
					}
				}

				String.format(Locale.US, "PollingEnabled=%s, CanPoll=%s",
							  PreferencesCache.getInstance(activity.getApplicationContext()).getBoolean("pollingEnabled", true), canPoll);

				if (canPoll) {
					Engage.Task task = new Engage.Task(EngageConstants.EventType.IN_APP_POLLING);
					task.runnable = new InAppPollingTask(service, activity);
					Engage.enqueue(task);
				}
			}

			// Re-register stored users when returning after the application went to the background.
			if (reRegisterOnStart && PreferencesCache.getInstance(activity.getApplicationContext()).getUsers() != null) {
				Engage.registerStoredUsers();
				reRegisterOnStart = false;
			}
		}
	}

	public void onActivityStopped(Activity activity) {
		String.format(Locale.US, "Activity=%s stopped", activity.getLocalClassName());

		// Read before the count drops, so that a rotation is not treated as the app going to the
		// background.
		changingConfigurations = activity.isChangingConfigurations();
		startedCount--;
		// When the count reaches zero outside a configuration change, the app is treated as
		// backgrounded.
		if (startedCount == 0 && !changingConfigurations) {
			inForeground = false;
			currentActivity = null;
			reRegisterOnStart = true;
			InAppNotificationService.getInstance().canPoll = true;
		}
		destroyedSinceStop = false;
	}
}
