/*
 * Turns incoming push data (an FCM map, a JSON object, or an action intent from its own
 * notifications) into typed payloads and runs them through a chain of checks. Each check reports a
 * named event through eventSender when it rejects. A payload that passes is shown as a tray
 * notification, handed to the in-app service, or carried out as a silent background action, or it
 * is held back for a DND window or the delayed queue. Held-back payloads re-enter handlePayload
 * later: DND ones through an alarm broadcast that carries "dndPayload", delayed ones through
 * onMessageReceived. A tray notification is built on the shared notificationBuilder field, which
 * showNotification creates and then applyColorAndIcon, addButton, applyStyle and the image
 * callback change before buildAndPost builds it. Color, icon and sound are saved under keys such
 * as "color-<id>" so that expiry handling in onIntentReceived can reuse them.
 */
package com.cybemex.engage;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.cybemex.engage.ActiveNotifManager.StoredNotification;

/**
 * Parses incoming push payloads, runs the validation and policy checks, and routes each payload
 * by its type:
 *
 * <ul>
 *     <li>foreground → system tray notification</li>
 *     <li>in-app → in-app notification service</li>
 *     <li>background → silent actions (broadcast, recall, register, ping, logout, channel,
 *     deregister)</li>
 * </ul>
 */
final class EngageNotificationHandler implements NotificationCallback {

  /**
   * Shared by every instance and used for notification ids and PendingIntent request codes that
   * only need to differ from each other, not to be unpredictable.
   */
  private static final Random random = new Random();
  private final Context context;
  private android.app.AlarmManager alarmManager;
  private android.app.NotificationManager notificationManager;
  /**
   * The builder for the notification being assembled. showNotification replaces it for each
   * payload, and so does the expiry branch of onIntentReceived.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * The notification most recently built by buildAndPost; the sound settings are applied to it
   * before it is posted.
   */
  private Notification notification;
  private NotificationEventSender eventSender;

  /**
   * Looks up the alarm and notification services once, so every later step shares the same
   * managers.
   */
  EngageNotificationHandler(Context initialContext) {
    context = initialContext;
    alarmManager = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
    notificationManager =
        (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    eventSender = new NotificationEventImpl();
  }

  private void sendEvent(String name, BasePayload payload) {
    eventSender.queue(context, new NotificationEvent(context, name, payload));
  }

  /**
   * Used when an event needs extra detail, for example the channelId behind Channel_Incompatible
   * or Channel_Disabled.
   */
  private void sendEventWithData(String name, BasePayload payload, JSONObject jsonData) {
    eventSender.queue(context, new NotificationEvent(context, name, payload, jsonData));
  }

  /**
   * Gives each button its own request code by counting up from requestId. PendingIntents that
   * differ only in extras count as the same one, so with a shared code FLAG_UPDATE_CURRENT would
   * make every button fire the last button's action. Example with bundleId 100: delete uses 100,
   * tap uses 101, then buttons get 102, 103 and so on.
   */
  private void addActionButtons(ForegroundPayload payload, int bundleId, int requestId,
      PendingIntent pendingIntent) {
    List<ForegroundPayload.ForegroundContent.ContentText> buttons = payload.content.buttons;
    if ((buttons != null) && !buttons.isEmpty()) {
      int numButtons = buttons.size();
      String.format("Notification: %s contains %d buttons", payload.transactionId, numButtons);
      for (ForegroundPayload.ForegroundContent.ContentText btn : buttons) {
        addButton(payload, btn, bundleId, requestId++, pendingIntent);
      }
    }
  }

  /**
   * The main pipeline. It unwraps the payload, sends exactly one delivery-type event, runs the
   * shared checks, dispatches on the display type, and finally stores campaign state.
   */
  private void handlePayload(JSONObject json) {
    try {
      JSONObject originalJson = json;
      // A DND re-delivery arrives as a broadcast whose "dndPayload" extra holds the whole payload
      // as a JSON string. Unwrapping it here lets the rest of the method see the original
      // structure.
      if (originalJson.has("dndPayload")) {
        json = new JSONObject(originalJson.getString("dndPayload"));
      }
      // Only the common fields are parsed at first; the typed payload for the chosen branch is
      // parsed again from the same JSON further down.
      BasePayload payload = BasePayload.fromJson(json, BasePayload.class);

      EngageConstants.DisplayState type = payload.type;
      List<UserData> users = PreferencesCache.getInstance(context).getUsers();
      // With no stored users, the payload is kept as the pending unregistered notification and its
      // deviceInstanceId is saved. No delivery event is sent and nothing is shown.
      if ((users == null) || (users.size() == 0)) {
        PreferencesCache.getInstance(context).putString("deviceInstanceId", payload.deviceInstanceId);
        PreferencesCache.getInstance(context).setPendingUnregisteredNotification(json);
        String.format(java.util.Locale.US, "Set %s, JSON=%s",
            "pendingUnregisteredNotification", json);
        return;
      }

      // An invalid payload stops here, before any delivery event is counted.
      if (!isValidPayload(payload)) return;

      InAppPayload iamPayload = null;
      // A foreground payload may also carry "inAppContent"; its parsed form is used later for the
      // delivery subType and for the in-app handoff.
      if (json.has("inAppContent")) {
        iamPayload = InAppPayload.fromJson(json);
      }

      String eventName;
      // dndCount is set to 1 by scheduleDnd before re-delivery, and delayedCount is set to 1 by
      // onMessageReceived, which also resets dndCount to 0. So a re-delivered payload reports
      // DND_Displayed or Delayed_Displayed instead of a second Delivered.
      if (payload.dndCount > 0) {
        eventName = "DND_Displayed";
        sendEvent(eventName, payload);
      } else if (payload.delayedCount > 0) {
        eventName = "Delayed_Displayed";
        sendEvent(eventName, payload);
      } else {
        eventName = "Delivered";
        if (iamPayload != null) {
          NotificationEvent iamDelivered = new NotificationEvent(context, eventName, payload);
          iamDelivered.subType = iamPayload.content.notificationType.toString();
          eventSender.queue(context, iamDelivered);
        } else {
          sendEvent(eventName, payload);
        }
      }

      // These checks run after the delivery event, so a payload rejected here has been counted as
      // delivered and then gets its own mismatch event.
      if (!checkUser(payload)) return;
      if (!checkUserState(payload)) return;
      if (!checkDevice(payload)) return;
      // Disabled push only blocks foreground payloads; background and in-app payloads go on even
      // when OS notifications are off.
      if (!syncPushEnabled(payload)) {
        if (type == EngageConstants.DisplayState.FOREGROUND) {
          sendEvent("Push_Disabled", payload);
          String.format(java.util.Locale.US,
              "Notification Type=%s and push is disabled. Not displaying notification",
              type);
          return;
        }
      }
      if (!checkOsVersion(payload)) return;

      if (type == EngageConstants.DisplayState.BACKGROUND) {
        // The payload variable is swapped for the typed one in each branch, so saveCampaignState
        // works on the fully parsed object.
        BackgroundPayload bgPayload = BackgroundPayload.parse(json);
        payload = bgPayload;
        handleBackgroundPayload(bgPayload);
      } else if (type == EngageConstants.DisplayState.FOREGROUND) {
        ForegroundPayload fgPayload = ForegroundPayload.fromJson(json);
        payload = fgPayload;
        // Foreground checks run in this order: duplicate, app version, SDK version, expiry, then
        // DND. If scheduleDnd returns true the payload is held until the DND window ends.
        if (isDuplicate(fgPayload)) return;
        if (!checkApplicationVersion(fgPayload)) return;
        if (!checkSdkVersion(fgPayload)) return;
        if (checkExpired(fgPayload)) return;
        if (scheduleDnd(fgPayload)) return;

        // ensureChannel rewrites an unknown channelId to "Default", so both branches end in
        // isChannelEnabled. An unknown channel is therefore checked as the Default channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          if (ensureChannel(fgPayload)) {
            if (!isChannelEnabled(fgPayload)) return;
          } else {
            if (!isChannelEnabled(fgPayload)) return;
          }
        }
        if (iamPayload != null) {
          // If the in-app service accepts the attached in-app content, no tray notification is
          // shown.
          if (InAppNotificationService.getInstance().handleNewNotification(context, iamPayload)) {
            return;
          }
        }
        // The FOREGROUND action is broadcast even when the payload is delayed or dropped, so
        // receivers hear about it before delayIfNeeded's result ends the method.
        boolean delayed = delayIfNeeded(fgPayload);
        broadcastAction(new EngageNotificationAction(fgPayload, NotificationActionType.FOREGROUND));
        if (delayed) return;
        showNotification(fgPayload);
      } else if (type == EngageConstants.DisplayState.IN_APP) {
        // In-app payloads get the same duplicate, version and expiry checks as foreground ones,
        // but no DND, channel or delay handling.
        InAppPayload inAppPayload = InAppPayload.fromJson(json);
        payload = inAppPayload;
        if (isDuplicate(inAppPayload)) return;
        if (!checkApplicationVersion(inAppPayload)) return;
        if (!checkSdkVersion(inAppPayload)) return;
        if (checkExpired(inAppPayload)) return;
        InAppNotificationService.getInstance().handleNewNotification(context, inAppPayload);
      }

      // Only paths that did not return early get here. A payload held for DND or the delay queue
      // skips this step on this pass.
      if (payload.campaign != null) {
        saveCampaignState(payload);
      }
    } catch (Exception e) {
      android.util.Log.i("Engage-NotificationImpl", "Error parsing push payload", e);
      String.format("Error parsing push payload JSON=%s", json);
    }
  }

  /**
   * Compares the device's current notification-permission state with the value stored for
   * {@code payload.userId} and re-registers the user when the two differ.
   *
   * @return {@code true} when notifications are enabled at the OS level right now;
   *     {@code false} otherwise.
   */
  private boolean syncPushEnabled(BasePayload payload) {
    UserData user = PreferencesCache.getInstance(context).getUser(payload.userId);
    boolean currentState = EngageUtil.areNotificationsEnabled(context);
    // With no stored user for payload.userId, no re-registration happens, but the OS state is
    // still returned.
    if (user != null && user.pushEnabled != currentState) {
      Engage.registerUser(payload.userId, user.getRegistrationState());
    }
    return currentState;
  }

  @TargetApi(Build.VERSION_CODES.O)
  private boolean ensureChannel(ForegroundPayload payload) {
    boolean compatible = false;
    List<NotificationChannel> channels = notificationManager.getNotificationChannels();
    String channelId = payload.content.channelId;
    for (int i = 0; i < channels.size(); i++) {
      if (channels.get(i).getId().equalsIgnoreCase(channelId)) {
        compatible = true;
        break;
      }
    }

    if (!compatible) {
      // Report the unknown channel, then fall back to the Default channel.
      try {
        JSONObject data = new JSONObject()
            .put("channelId", payload.content.channelId);
        sendEventWithData("Channel_Incompatible", payload, data);
      } catch (Exception ignored) {}
      // Changes the payload itself, so isChannelEnabled and buildBaseBuilder both work with
      // "Default" from here on.
      payload.content.channelId = "Default";
    }
    return compatible;
  }

  private boolean checkOsVersion(BasePayload payload) {
    // Allows only API levels above JELLY_BEAN_MR1 (17); older devices get Incompatible_Os_Version
    // and nothing is displayed.
    boolean ableToDisplayNotification = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;
    if (!ableToDisplayNotification) {
      sendEvent("Incompatible_Os_Version", payload);
    }

    return ableToDisplayNotification;
  }

  @TargetApi(Build.VERSION_CODES.O)
  private boolean isChannelEnabled(ForegroundPayload payload) {
    List<android.app.NotificationChannel> channels =
        notificationManager.getNotificationChannels();
    String payloadChannelId = payload.content.channelId;
    for (int i = 0; i < channels.size(); i++) {
      String channelId = channels.get(i).getId();
      if (channelId.equalsIgnoreCase(payloadChannelId)) {
        if (channels.get(i).getImportance() != NotificationManager.IMPORTANCE_NONE) {
          return true;
        }
      }
    }
    try {
      JSONObject data = new JSONObject().put("channelId", payload.content.channelId);
      // A failure while building or queueing the event is ignored; the method still returns false.
      sendEventWithData("Channel_Disabled", payload, data);
    } catch (Exception e) {
    }

    return false;
  }

  private boolean isValidPayload(BasePayload payload) {
    boolean isValid = true;
    try {
      // The payload's engageSDKPayload flag alone decides validity; any exception while reading it
      // counts as invalid.
      isValid = payload.engageSDKPayload;
    } catch (Exception exception) {
      isValid = false;
    }
    if (!isValid) {
      sendEvent("Invalid_Payload", payload);
    }

    return isValid;
  }

  private boolean delayIfNeeded(ForegroundPayload payload) {
    // Returns true whenever content.delayed is set. A first-time delayed payload is queued and
    // reported as Delayed_Pending, while one with delayedCount above 0 is dropped with neither.
    // onMessageReceived clears content.delayed before re-delivery, so re-delivered payloads
    // normally skip this branch.
    if (payload.content.delayed) {
      if (payload.delayedCount > 0) {
        String.format("Notification: %s has already been delayed. Dropping notification",
            payload.transactionId);
      } else {
        addToDelayedQueue(payload);
        sendEvent("Delayed_Pending", payload);
      }
      return true;
    }

    return false;
  }

  /**
   * The delayed queue is stored on the user as one JSON string keyed by transactionId. It is read
   * in, the payload is added if absent, then every entry is serialized and saved again. With no
   * stored user nothing is queued.
   */
  private void addToDelayedQueue(ForegroundPayload fgPayload) {
    UserData user = PreferencesCache.getInstance(context).getUser(fgPayload.userId);

    if (user != null) {
      Map<String, ForegroundPayload> delayedQueue = loadDelayedQueue(user);
      if (!delayedQueue.containsKey(fgPayload.transactionId)) {
        delayedQueue.put(fgPayload.transactionId, fgPayload);
      } else {
        String.format(
            "Notification: %s already exists in delayed queue. Not adding to queue",
            fgPayload.transactionId);
      }

      Set<String> keys = delayedQueue.keySet();
      JSONObject queueJson = new JSONObject();
      for (String key : keys) {
        try {
          // An entry whose toJson fails is left out of the saved string and so drops out of the
          // queue.
          queueJson.put(key, delayedQueue.get(key).toJson());
        } catch (Exception e) {
          android.util.Log.e("Engage-NotificationImpl", "Error adding to delayed queue", e);
        }
      }
      user.delayedQueue = queueJson.toString();
      PreferencesCache.getInstance(context).saveUserState(user);
    }
  }

  /**
   * A payload with no state is accepted. An AUTHENTICATED user accepts any state; any other user's
   * registration state must equal the payload's. State_Mismatch is sent only when a stored user
   * with an id exists.
   */
  private boolean checkUserState(BasePayload payload) {
    UserData user = PreferencesCache.getInstance(context).getUser(payload.userId);

    try {
      if (payload.state == null) {
        return true;
      }
      if (user != null
          && (user.getRegistrationState() == AuthLevel.AUTHENTICATED
              || user.getRegistrationState() == payload.state)) {
        return true;
      }
    } catch (Exception e) {
      // we will drop below if we got here.
    }

    if (user != null && user.getUserId() != null) {
      // this means that the user registration was not valid
      sendEvent("State_Mismatch", payload);
    }

    return false;
  }

  /**
   * Picks the notification id in this order: an active notification with the same collapseKey,
   * then one with the same templateId whose text and title match ignoring case, then a new random
   * id. Reusing an id makes NotificationManager.notify replace the existing tray entry.
   * postNotification repeats the same choice, so the two must stay in step.
   */
  private int resolveNotificationId(ForegroundPayload payload) {
    int bundleId = 0;
    String templateId = payload.content.templateId;
    UserData user = PreferencesCache.getInstance(context).getUser(payload.userId);
    StoredNotification match = ActiveNotifManager.findByTemplateId(templateId, user);
    StoredNotification byCollapse =
        ActiveNotifManager.findByCollapseKey(payload.collapseKey, user);
    if (byCollapse != null) {
      // Repeats the collapse-key lookup; it yields the same entry as byCollapse.
      bundleId = ActiveNotifManager.findByCollapseKey(payload.collapseKey, user).notificationId;
    } else if (match != null
        && match.text.equalsIgnoreCase(payload.content.text)
        && match.title.equalsIgnoreCase(payload.content.title)) {
      bundleId = match.notificationId;
    } else {
      bundleId = Math.abs(random.nextInt());
    }
    return bundleId;
  }

  private boolean checkDevice(BasePayload payload) {
    // Compares the stored device instance id, as a string, with the payload's. With no stored id
    // the check fails without sending Device_Mismatch.
    boolean isSameDevice = false;
    try {
      if (PreferencesCache.getInstance(context).getDeviceInstanceId() != null
          && PreferencesCache.getInstance(context)
              .getDeviceInstanceId()
              .toString()
              .equals(payload.deviceInstanceId)) {
        isSameDevice = true;
      }
    } catch (Exception e) {
      // we will drop below if we got here.
    }

    if (!isSameDevice
        && PreferencesCache.getInstance(context).getDeviceInstanceId() != null) {
      // this means that the user registration was not valid
      sendEvent("Device_Mismatch", payload);
    }

    return isSameDevice;
  }

  private boolean checkUser(BasePayload payload) {
    // The user looked up by payload.userId must also report that same id. A payload with a null
    // userId fails without a User_Mismatch event.
    boolean isValidUser = false;
    UserData user = PreferencesCache.getInstance(context).getUser(payload.userId);
    try {
      if (user != null && user.getUserId().equals(payload.userId)) {
        isValidUser = true;
      }
    } catch (Exception e) {
      // we will drop below if we got here.
    }

    if (!isValidUser && payload.userId != null) {
      sendEvent("User_Mismatch", payload);
    }

    return isValidUser;
  }

  /**
   * With dates missing, both calendars hold the time they were created. That is earlier than now,
   * so now < endDndMillis fails and nothing is scheduled.
   */
  private boolean scheduleDnd(ForegroundPayload fgPayload) {
    boolean scheduled = false;
    Calendar startDnd = java.util.Calendar.getInstance();
    Calendar endDnd = java.util.Calendar.getInstance();
    if (fgPayload.content.dndTime != null) {
      java.util.Date startDate = fgPayload.content.dndTime.start;
      java.util.Date endDate = fgPayload.content.dndTime.end;
      if (startDate != null && endDate != null) {
        try {
          startDnd.setTime(startDate);
          endDnd.setTime(endDate);
          String.format("DND StartDate=%s", startDate);
          String.format("DND EndDate=%s", endDate);
        } catch (Exception e) {
          android.util.Log.e("Engage-NotificationImpl", "Failed to parse DND date", e);
        }
      }
      long startDndMillis = startDnd.getTimeInMillis();
      long endDndMillis = endDnd.getTimeInMillis();
      long now = System.currentTimeMillis();
      // Both bounds are strict. Example: start 22:00, end 07:00 the next day, now 23:00 → an alarm
      // is set for 07:00 and the payload is held.
      if (now > startDndMillis && now < endDndMillis) {
        // The broadcast goes to this app's own package with the push receive action, so when it
        // fires it comes back as a new push carrying "dndPayload".
        Intent dndIntent =
            new Intent("com.google.android.c2dm.intent.RECEIVE");
        dndIntent.setPackage(context.getPackageName());

        // dndCount marks the payload as re-delivered once the DND window ends
        fgPayload.content.dndTime = null;
        fgPayload.dndCount = 1;
        dndIntent.putExtra("dndPayload", fgPayload.toJson().toString());
        // A random request code keeps two held payloads from sharing one PendingIntent and
        // overwriting each other's extras.
        PendingIntent dndPending =
            PendingIntent.getBroadcast(
                context, Math.abs(random.nextInt()), dndIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP fires at wall-clock endDndMillis even if the device is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, endDndMillis, dndPending);
        scheduled = true;
      }
    }
    if (scheduled) {
      sendEvent("DND_Pending", fgPayload);
    }

    return scheduled;
  }

  private boolean isDuplicate(BasePayload payload) {
    // A payload with an empty transactionId is never treated as a duplicate. Otherwise it is a
    // duplicate when the user's active notifications already hold that transactionId.
    boolean isDuplicate = false;
    String transactionId = payload.transactionId;
    UserData user = PreferencesCache.getInstance(context).getUser(payload.userId);
    if (!TextUtils.isEmpty(transactionId)
        && ActiveNotifManager.findByTransactionId(transactionId, user) != null) {
      // this is a duplicate message
      isDuplicate = true;
      sendEvent("Duplicate", payload);
    }

    return isDuplicate;
  }

  private boolean checkApplicationVersion(BasePayload payload) {
    // A payload without content passes. A payload with content but no minimumApplicationVersion
    // fails. Otherwise both version strings are reduced to digits and compared as numbers from
    // EngageUtil.parseVersion.
    boolean validAppVersion = true;
    if (payload.getContent() == null) {
      return validAppVersion;
    }
    String minimumVersion = payload.getContent().minimumApplicationVersion;
    if (!TextUtils.isEmpty(minimumVersion)) {
      String appVersion = EngageUtil.getAppVersion(context);
      validAppVersion =
          EngageUtil.parseVersion(EngageUtil.stripNonDigits(appVersion))
              >= EngageUtil.parseVersion(EngageUtil.stripNonDigits(minimumVersion));
    } else {
      validAppVersion = false;
    }

    if (!validAppVersion) {
      sendEvent("Incompatible_Application_Version", payload);
    }

    return validAppVersion;
  }

  private boolean checkSdkVersion(BasePayload payload) {
    // Same rules as checkApplicationVersion, with the SDK's own version compared against
    // minimumSdkVersion.
    boolean validSdkVersion = true;
    if (payload.getContent() == null) {
      return validSdkVersion;
    }
    String minimumVersion = payload.getContent().minimumSdkVersion;
    if (!TextUtils.isEmpty(minimumVersion)) {
      validSdkVersion =
          EngageUtil.parseVersion(EngageUtil.stripNonDigits(EngageUtil.getSdkVersion()))
              >= EngageUtil.parseVersion(EngageUtil.stripNonDigits(minimumVersion));
    } else {
      validSdkVersion = false;
    }

    if (!validSdkVersion) {
      sendEvent("Incompatible_Sdk_Version", payload);
    }

    return validSdkVersion;
  }

  private boolean checkExpired(BasePayload payload) {
    // The expiry rule lives in NotificationHelper.isExpired; this method only adds the Expired
    // event.
    boolean isExpired = NotificationHelper.isExpired(payload);
    if (isExpired) {
      sendEvent("Expired", payload);
    }

    return isExpired;
  }

  /**
   * Builds the explicit broadcast that onIntentReceived handles. It carries the marshalled action
   * bytes, the tray notification id, and the in-app subType when one is stored for this user and
   * transaction.
   */
  private Intent buildActionIntent(
      ForegroundPayload fgPayload, int bundleId, NotificationActionType type) {
    Intent intent = new Intent();
    intent.setAction("com.cybemex.engage.action.notification");
    intent.setPackage(context.getPackageName());
    EngageNotificationAction action = new EngageNotificationAction(fgPayload, type);
    intent.putExtra(
        "engageNotificationAction",
        EngageUtil.marshall(action));
    intent.putExtra("notificationId", bundleId);
    String subType = findSubType(fgPayload.userId, fgPayload.transactionId);
    if (subType != null) {
      intent.putExtra("subType", subType);
    }

    return intent;
  }

  /**
   * The delete intent also carries the expiry PendingIntent, so a user swipe can cancel the
   * pending expiry alarm in onIntentReceived.
   */
  private Intent buildExpiredIntent(ForegroundPayload fgPayload,
      PendingIntent pendingExpiredIntent,
      int bundleId, NotificationActionType type) {
    Intent intent = buildActionIntent(fgPayload, bundleId, type);
    intent.putExtra("pExpirationIntent", pendingExpiredIntent);

    return intent;
  }

  /**
   * Unlike the tap and delete intents, button intents carry the button's "dismiss" flag;
   * onIntentReceived uses it to decide whether to cancel the tray entry. They carry no subType.
   */
  private Intent buildButtonIntent(ForegroundPayload fgPayload,
      ForegroundPayload.ForegroundContent.ContentText btn, PendingIntent pendingExpiredIntent, int bundleId) {
    Intent intent = new Intent();
    intent.setAction("com.cybemex.engage.action.notification");
    intent.setPackage(context.getPackageName());
    EngageNotificationAction action = new EngageNotificationAction(fgPayload, btn);
    intent.putExtra("engageNotificationAction", EngageUtil.marshall(action));
    intent.putExtra("notificationId", bundleId);
    intent.putExtra("dismiss", btn.dismiss);
    intent.putExtra("pExpirationIntent", pendingExpiredIntent);

    return intent;
  }

  private NotificationCompat.Builder buildBaseBuilder(PendingIntent deletePending,
      String title, String subtitle, String text, String channelId, boolean requiresBroadcast) {
    // An empty channelId falls back to "Default", and the Default channel is created on demand
    // before the builder uses it.
    if (TextUtils.isEmpty(channelId)) {
      channelId = "Default";
      String.format(java.util.Locale.US, "ChannelId is empty. Using default ChannelId=%s",
          channelId);
    }
    if ("Default".equals(channelId)) {
      new ChannelManager(context).ensureDefaultChannel();
    }

    Spanned spanned = EngageUtil.fromHtmlText(title);
    // Auto-cancel is off, so tapping does not remove the entry by itself; onIntentReceived cancels
    // it by id when "dismiss" is true. A sticky payload comes through requiresBroadcast and makes
    // the notification ongoing.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setContentTitle(spanned)
        .setContentText(EngageUtil.fromHtmlText(text))
        .setWhen(System.currentTimeMillis())
        .setDeleteIntent(deletePending)
        .setOngoing(requiresBroadcast)
        .setAutoCancel(false);
    if (!TextUtils.isEmpty(subtitle)) {
      builder.setSubText(subtitle);
    }

    return builder;
  }

  /**
   * Scans the stored in-app notifications and returns the type of the first one matching both user
   * and transaction, or null when none match.
   */
  private String findSubType(UUID userId, String transactionId) {
    String subType = null;

    List<InAppPayload> inApps =
        PreferencesCache.getInstance(context).getInAppNotifications();
    for (InAppPayload inApp : inApps) {
      if (userId.equals(inApp.userId) && transactionId.equals(inApp.transactionId)) {
        subType = inApp.content.notificationType.toString();
        String.format(java.util.Locale.US, "SubType=%s for TransactionId=%s, UserId=%s",
            subType, transactionId, userId);
        break;
      }
    }

    return subType;
  }

  /**
   * Any parse error throws away the whole stored queue and yields an empty map. A stored empty
   * JSON object, whose names() is null, also ends in the catch with an empty map. Entries are
   * keyed by each payload's own transactionId.
   */
  private static Map<String, ForegroundPayload> loadDelayedQueue(UserData user) {
    Map<String, ForegroundPayload> delayedQueue = new HashMap<>();
    if (!TextUtils.isEmpty(user.delayedQueue)) {
      JSONObject queue = null;
      try {
        queue = new JSONObject(user.delayedQueue);

        for (int i = 0; i < queue.names().length(); i++) {
          JSONObject delayedPayload = queue.getJSONObject(queue.names().getString(i));
          ForegroundPayload fgPayload = ForegroundPayload.fromJson(delayedPayload);
          delayedQueue.put(fgPayload.transactionId, fgPayload);
        }
      } catch (Exception e) {
        android.util.Log.e("Engage-NotificationImpl", "Error getting delayed queue ", e);
        return new HashMap<>();
      }
    }

    return delayedQueue;
  }

  /**
   * Dismisses every active notification for the user with reason Logout_Cleared for a logout and
   * Deregister_Cleared otherwise, then saves an empty active list.
   */
  static void clearNotifications(Context context, RegistrationChangeType type, UserData user) {
    String reason = "Deregister_Cleared";
    if (RegistrationChangeType.LOGOUT.equals(type)) {
      reason = "Logout_Cleared";
    }
    ActiveNotifManager.dismissAll(context, reason, user);
    user.saveActiveNotifications(context, new ArrayList<>());
  }

  private void applyStyle(Bitmap bitmap, ForegroundPayload fgPayload) {
    // With a downloaded bitmap, a big-picture style is used with the text as summary; otherwise a
    // big-text style. Sticky payloads get default priority and all others get max. On API 26+ the
    // channel importance governs instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Spanned spanned = EngageUtil.fromHtmlText(fgPayload.content.text);
      if (bitmap != null) {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
            .bigPicture(bitmap)
            .setSummaryText(spanned);
        notificationBuilder.setStyle(bigPictureStyle);
      } else {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
            .bigText(spanned);
        notificationBuilder.setStyle(bigTextStyle);
      }

      if (fgPayload.content.sticky) {
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
      } else {
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
      }
    }
  }

  private void broadcastAction(EngageNotificationAction action) {
    // The broadcast is limited to the app's package and to receivers holding the SDK's broadcast
    // permission.
    Intent intent = new Intent("com.cybemex.engage.notification.action");
    intent.setPackage(EngageUtil.getPackageName(context));
    intent.putExtra("notificationAction", action);
    context.sendBroadcast(intent, EngageUtil.getBroadcastPermission(context));
  }

  private void handleBackgroundPayload(BackgroundPayload bgPayload) {
    // Dispatches on the action name, ignoring case; an empty or unknown action does nothing. Each
    // handled action returns right away.
    if (!TextUtils.isEmpty(bgPayload.action)) {
      if ("broadcast".equalsIgnoreCase(bgPayload.action)) {
        broadcastAction(new EngageNotificationAction(bgPayload, NotificationActionType.BACKGROUND));
        return;
      }

      if ("recall".equalsIgnoreCase(bgPayload.action)) {
        UserData user = PreferencesCache.getInstance(context).getUser(bgPayload.userId);
        try {
          JSONObject data = bgPayload.data;
          if (!(user == null)) {
            // Recall tries templateId first, then transactionId, then recallAll. When nothing was
            // removed, User_Acknowledged is sent.
            if (data.has("templateId")) {
              String templateId = data.getString("templateId");
              boolean wasRemoved = ActiveNotifManager.dismissByIdentifier(context, templateId, "Recalled", user);
              if (!wasRemoved) {
                sendEvent("User_Acknowledged", bgPayload);
              }
            } else if (data.has("transactionId")) {
              // recall by transaction ID
              String transactionId = data.getString("transactionId");
              boolean wasRemoved = ActiveNotifManager.dismissByIdentifier(context, transactionId, "Recalled", user);
              if (!wasRemoved) {
                sendEvent("User_Acknowledged", bgPayload);
              }
            } else if (data.has("recallAll") && data.getBoolean("recallAll")) {
              ActiveNotifManager.dismissAll(context, "Recalled", user);
              // After dismissing everything, User_Acknowledged is sent if the user's active list
              // is empty; the empty list is then saved.
              if (user.getActiveNotificationList().size() == 0) {
                sendEvent("User_Acknowledged", bgPayload);
              }
              user.saveActiveNotifications(context, new ArrayList<StoredNotification>());
            }
          }
        } catch (Exception e) {
          // A missing data object or a failed read lands here and is only logged.
          android.util.Log.w("Engage-NotificationImpl", "No data exists for recall, clearing all notifications.");
        }
        return;
      }
      if ("register".equalsIgnoreCase(bgPayload.action)) {
        UserData user = PreferencesCache.getInstance(context).getUser(bgPayload.userId);
        if (user != null) {
          Engage.registerUser(user.getUserId(), user.getRegistrationState());
        }
        return;
      }
      if ("ping".equalsIgnoreCase(bgPayload.action)) {
        try {
          // Reports each stored user's id mapped to its registration state as one Ping_Received
          // event; with no user list, nothing is sent.
          JSONObject pingObj = new JSONObject();
          List<UserData> users = PreferencesCache.getInstance(context).getUsers();
          if (users != null) {
            for (int i = 0; i < users.size(); i++) {
              pingObj.put(users.get(i).getUserId().toString(),
                  users.get(i).getRegistrationState());
            }
            sendEventWithData("Ping_Received", bgPayload, pingObj);
          }
        }
        catch (Exception e) { /* Do not try handling */ }
        return;
      }
      if ("logout".equalsIgnoreCase(bgPayload.action)) {
        Engage.dispatchRequest(bgPayload.userId, RegistrationChangeType.LOGOUT, true);
        return;
      }
      if ("channel".equalsIgnoreCase(bgPayload.action)) {
        // The channel definitions come straight from the payload's data object.
        ChannelManager.getInstance(this.context).updateChannels(bgPayload.data, true);
        return;
      }
      if ("deregister".equalsIgnoreCase(bgPayload.action)) {
        Engage.dispatchRequest(bgPayload.userId, RegistrationChangeType.DEREGISTRATION, false);
        return;
      }
    }
  }

  /**
   * Copies the campaign JSON, adds the sent date, the local delivery time and the transaction id,
   * and stores it on the user. Each call overwrites the user's previous campaign.
   */
  private void saveCampaignState(BasePayload payload) {
    JSONObject json = null;

    json = payload.campaign.toJson();
    try {
      json.put("sentDate", payload.sentDate);
      json.put("deliveredDate", EngageUtil.getLocalTime());
      json.put("transactionId", payload.transactionId);
      UserData user = PreferencesCache.getInstance(context).getUser(payload.userId);
      if (user != null) {
        user.campaign = json;
        PreferencesCache.getInstance(this.context).saveUser(user);
      }
    } catch (JSONException e) {
      android.util.Log.e("Engage-NotificationImpl", "Error saving campaign object", e);
    }
  }

  private void applyColorAndIcon(ForegroundPayload.ForegroundContent.IconInfo iconInfo, int bundleId) {
    // With icon info, the color and image are applied and also saved under "color-<id>" and
    // "image-<id>" so the expiry notification can reuse them. Without it, the app's default color
    // and a mipmap icon found by name are used.
    if (iconInfo != null) {
      EngageUtil.setNotificationColor(context, iconInfo.color, notificationBuilder);
      PreferencesCache.getInstance(context).putString(
          String.format(Locale.US, "%s-%d", "color", bundleId), iconInfo.color);

      EngageUtil.setNotificationIcon(context, iconInfo.image, notificationBuilder);
      PreferencesCache.getInstance(context).putString(
          String.format(Locale.US, "%s-%d", "image", bundleId), iconInfo.image);
    }
    else {
      notificationBuilder.setColor(Color.parseColor(EngageUtil.getDefaultColor(context)));
      String icon = EngageUtil.getDefaultIconName(context);
      // getIdentifier returns 0 when no mipmap of that name exists.
      notificationBuilder.setSmallIcon(context.getResources().getIdentifier(icon, "mipmap", context.getPackageName()));
    }
  }

  /**
   * Chooses the id, builds the expiry and delete intents, the base builder, colors and buttons,
   * then posts either right away or after the image downloads.
   */
  private void showNotification(final ForegroundPayload fgPayload) {
    int bundleId = resolveNotificationId(fgPayload);
    int expiredRequestId = Math.abs(random.nextInt());

    // A missing templateId gets a random one, so later template lookups in ActiveNotifManager have
    // a value to match.
    if (TextUtils.isEmpty(fgPayload.content.templateId)) {
      int tempId = Math.abs(random.nextInt());
      fgPayload.content.templateId = Integer.toString(tempId);
      String.format(
          java.util.Locale.US,
          "TemplateId missing from the payload, setting a random TemplateId=%s",
          tempId);
    }

    // The expiry PendingIntent gets its own random request code. That code is later passed down as
    // requestId to buildAndPost and postNotification.
    Intent expiredIntent = buildActionIntent(fgPayload,
        bundleId,
        NotificationActionType.EXPIRED);
    PendingIntent pendingExpiredIntent = PendingIntent.getBroadcast(
        context,
        expiredRequestId,
        expiredIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    Intent deleteIntent = buildExpiredIntent(fgPayload,
        pendingExpiredIntent,
        bundleId,
        NotificationActionType.DELETED);

    // Request codes: delete uses bundleId, tap uses bundleId + 1, and action buttons count up from
    // bundleId + 2.
    int requestId = bundleId + 1;
    PendingIntent deletePending =
        PendingIntent.getBroadcast(context, bundleId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    ForegroundPayload.ForegroundContent content = fgPayload.content;
    notificationBuilder =
        buildBaseBuilder(deletePending,
            content.title,
            content.subtitle,
            content.text,
            content.channelId,
            content.sticky);
    String.format("Built basic notification. NotificationId=%d, TransactionId=%s UserId=%s",
                                  bundleId, fgPayload.transactionId, fgPayload.userId);
    applyColorAndIcon(content.icon, bundleId);

    //add tap button
    addButton(fgPayload,
        content.body,
        bundleId,
        requestId++,
        pendingExpiredIntent);

    //add any action buttons
    addActionButtons(fgPayload, bundleId, requestId, pendingExpiredIntent);

    // With an image URL the notification is posted later from the Volley callback; otherwise it is
    // built and posted now.
    if (!TextUtils.isEmpty(fgPayload.content.imageUrl)) {
      loadImageThenShow(fgPayload, bundleId, expiredRequestId, pendingExpiredIntent);
    } else {
      buildAndPost(fgPayload, bundleId, expiredRequestId, pendingExpiredIntent, null);
    }
  }

  /**
   * Uses the same order as resolveNotificationId: collapse key, then a template match with equal
   * text and title, then the new id. A matched entry is dismissed from the stored list (Collapsed
   * or Replaced) before its id is reused, so the tray entry is replaced rather than duplicated.
   */
  private void postNotification(ForegroundPayload fgPayload, int bundleId,
      int requestId, Notification notification) {

    String templateId = fgPayload.content.templateId;
    UserData user = PreferencesCache.getInstance(context).getUser(fgPayload.userId);
    StoredNotification match = ActiveNotifManager.findByTemplateId(templateId, user);
    StoredNotification byCollapse =
        ActiveNotifManager.findByCollapseKey(fgPayload.collapseKey, user);

    if (byCollapse != null) {
      StoredNotification old = ActiveNotifManager.findByCollapseKey(fgPayload.collapseKey, user);
      ActiveNotifManager.dismissByIdentifier(context, fgPayload.collapseKey, "Collapsed", user);
      notificationManager.notify(old.notificationId, notification);
    }
    else if (match != null
        && match.text.equalsIgnoreCase(fgPayload.content.text)
        && match.title.equalsIgnoreCase(fgPayload.content.title)) {
      ActiveNotifManager.dismissByIdentifier(context, templateId, "Replaced", user);
      notificationManager.notify(match.notificationId, notification);
    }
    else {
      notificationManager.notify(bundleId, notification);
    }
    // Records the posted notification with bundleId and the request id passed in (the expiry
    // request code from showNotification).
    ActiveNotifManager.scheduleNotification(context, fgPayload, bundleId, requestId);
  }

  /**
   * Downloads the image scaled to fit the screen in ARGB_4444. On success with a bitmap it sets
   * the large icon and posts. On error it sends Image_Download_Failure and posts without an image.
   * On success with a null bitmap nothing is posted.
   */
  private void loadImageThenShow(final ForegroundPayload fgPayload, final int bundleId, final int requestId,
      final PendingIntent pendingIntent) {
    RequestQueue rq = ApiHelper.getInstance(context).getRequestQueue();

    Request<Bitmap> imageRequest =
        new ImageRequest(
            fgPayload.content.imageUrl,
            new Response.Listener() {
              @Override
              public final void onResponse(Object result) {
                Bitmap response = (Bitmap) result;
                if (response != null) {
                  notificationBuilder.setLargeIcon(response);
                  buildAndPost(
                      fgPayload,
                      bundleId,
                      requestId,
                      pendingIntent, response);
                }
              }
            },
            EngageUtil.getScreenWidth(context),
            EngageUtil.getScreenHeight(context),
            ImageView.ScaleType.CENTER_INSIDE,
            Bitmap.Config.ARGB_4444,
            new Response.ErrorListener() {
              @Override
              public final void onErrorResponse(VolleyError error) {
                sendEvent("Image_Download_Failure", fgPayload);
                String.format(
                    java.util.Locale.US,
                    "Failed to download Image URL=%s",
                    fgPayload.content.imageUrl);
                android.util.Log.w("Engage-NotificationImpl", "Failed to download image");
                buildAndPost(
                    fgPayload, bundleId, requestId, pendingIntent, null);
              }
            });
    String.format("Sending Picture request - URL: %s", fgPayload.content.imageUrl);

    imageRequest.setRetryPolicy(EngageUtil.createDefaultRetryPolicy());
    rq.add(imageRequest);
  }

  /**
   * The style must be applied before build, and the sound or defaults after it, because those are
   * set on the built Notification. Posting comes before expiry scheduling.
   */
  private void buildAndPost(ForegroundPayload fgPayload, int bundleId,
      int requestId, PendingIntent pendingIntent, final Bitmap bitmap) {
    applyStyle(bitmap, fgPayload);
    notification = notificationBuilder.build();
    if (!TextUtils.isEmpty(fgPayload.content.sound)) {
      // The sound is saved under "sound-<id>" alongside the color and image keys.
      PreferencesCache.getInstance(context).putString(
          String.format(java.util.Locale.US, "%s-%d", "sound", bundleId),
          fgPayload.content.sound);

      EngageUtil.setNotificationSound(context, fgPayload.content.sound, notification);
    } else {
      // DEFAULT_ALL sets every default flag. The system sound, vibration and lights are used
      // when the payload names no sound.
      notification.defaults = Notification.DEFAULT_ALL;
    }

    postNotification(fgPayload, bundleId, requestId, notification);

    if (fgPayload.content.expiration != null) {
      scheduleExpiry(fgPayload, pendingIntent);
    }
  }

  private void scheduleExpiry(ForegroundPayload fgPayload, PendingIntent pIntent) {
    // Tries the absolute date first. If it is null, Calendar.setTime throws, so the catch falls
    // back to seconds from now. Example: seconds = 3600 → alarm at now + 3,600,000 ms. With no
    // date and seconds ≤ 0 nothing is scheduled.
    Calendar expiration = Calendar.getInstance();
    ForegroundPayload.ForegroundContent.ExpirationInfo expirationInfo = fgPayload.content.expiration;
    Date expirationDate = expirationInfo.date;
    int seconds = expirationInfo.seconds;
    if (expirationDate != null || seconds > 0) {
      long expirationTime = -1L;
      try {
        expiration.setTime(expirationDate);
        expirationTime = expiration.getTimeInMillis();
        String.format(
            "Notification will expire at Time=%s",
            EngageUtil.formatDate(EngageConstants.DATE_FORMAT, new java.util.Date(expirationTime)));
        alarmManager.set(AlarmManager.RTC_WAKEUP, expirationTime, pIntent);
      } catch (Exception e) {
        android.util.Log.w("Engage-NotificationImpl", "Error parsing expiration date, trying seconds");
        try {
          expirationTime = TimeUnit.SECONDS.toMillis(seconds);
          String.format(
              "Notification will expire at Time=%s",
              EngageUtil.formatDate(EngageConstants.DATE_FORMAT,
                  new java.util.Date(System.currentTimeMillis() + expirationTime)));
          alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + expirationTime, pIntent);
        }
        catch (Exception ex) {
          android.util.Log.e("Engage-NotificationImpl", "Error parsing expiration date and seconds");
        }
      }
    }
  }

  /**
   * A null button is ignored. A label equal to "Tap" (any case) becomes the content intent for
   * tapping the body; any other label becomes an action button with a transparent icon.
   */
  private void addButton(final ForegroundPayload fgPayload,
      final ForegroundPayload.ForegroundContent.ContentText btn, int bundleId, int requestId,
      PendingIntent pendingExpiredIntent) {
    if (btn != null) {
      Intent clickIntent = buildButtonIntent(fgPayload, btn, pendingExpiredIntent, bundleId);
      PendingIntent pendingClickIntent = PendingIntent.getBroadcast(
          context,
          requestId,
          clickIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.setAutoCancel(false);
      if ("Tap".equalsIgnoreCase(btn.label)) {
        notificationBuilder.setContentIntent(pendingClickIntent);
      } else {
        notificationBuilder.addAction(android.R.color.transparent,
            btn.label,
            pendingClickIntent);
      }
    }
  }

  /**
   * Builds an event from a notification action rather than a payload, tagged with the in-app
   * subType when there is one.
   */
  private void sendActionEvent(String eventName, EngageNotificationAction action, String subType) {
    NotificationEvent e = new NotificationEvent(context, eventName, action, null);
    e.subType = subType;
    eventSender.queue(context, e);
  }

  @Override
  public void onDataReceived(Map<String, String> fcmData) {
    // Work on a copy of the inbound FCM map.
    Map<String, Object> dataMap = new HashMap<String, Object>(fcmData);
    try {
      JSONObject messageJson = new JSONObject();
      for (String key : dataMap.keySet()) {
          messageJson.put(key, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? JSONObject.wrap(dataMap.get(key)) : dataMap.get(key));
      }
      handlePayload(messageJson);
    } catch (JSONException e) {
      String.format(java.util.Locale.US, "Error parsing FCM Message=%s", fcmData);
      android.util.Log.e("Engage-NotificationImpl", "Error processing FCM message", e);
      NotificationEvent notificationEvent;
      try {
        notificationEvent = new NotificationEvent(context,
            "", "Invalid_Json", UUID.fromString((String) dataMap.get("userId")),
            "Engage", false, null, null, null, null, null);
      }
      catch (Exception ex) {
        notificationEvent = new NotificationEvent(context,
            "", "Invalid_Json",
            EngageUtil.zeroUuid(), "Engage",
            false, null, null, null, null, null);
      }
      eventSender.queue(context, notificationEvent);
    }
  }

  @Override
  public void onJsonReceived(JSONObject jsonData) {
    handlePayload(jsonData);
  }

  /**
   * Handles tap, button, delete and expiry broadcasts built earlier. "dismiss" defaults to true,
   * so intents without that extra (tap, delete, expiry) cancel the tray entry.
   */
  @Override
  public void onIntentReceived(Intent intent) {
    String action = intent.getAction();
    PendingIntent pExpiredIntent = intent.getParcelableExtra("pExpirationIntent");

    EngageNotificationAction notificationAction = EngageUtil.unmarshall(
        intent.getByteArrayExtra("engageNotificationAction"),
        EngageNotificationAction.CREATOR);
    int bundleId = intent.getIntExtra("notificationId", 0);
    boolean removeNotification = intent.getBooleanExtra("dismiss",
        true);
    String subType = intent.getStringExtra("subType");

    if ("com.cybemex.engage.action.notification".equalsIgnoreCase(action)) {
      if (notificationAction != null) {
        if (NotificationActionType.EXPIRED == notificationAction.getType()) {
          // An expiry alarm for a notification that is still active sends Expired. When the action
          // has call-to-action text, it also posts a follow-up notification using the saved color
          // and icon and a random id. A notification already dismissed gets Expired_Removed
          // instead.
          if (!ActiveNotifManager.wasDismissed(
              notificationAction.getNotificationUrl(),
              notificationAction.getTitle())) {
            sendActionEvent("Expired", notificationAction,
                intent.getStringExtra("subType"));
            String.format("NotificationId=%d expired", bundleId);
            if (!TextUtils.isEmpty(notificationAction.getCallToAction())) {
              // This replaces the shared notificationBuilder field, the same one showNotification
              // uses.
              notificationBuilder =
                  buildBaseBuilder(
                      null,
                      notificationAction.getMessage(),
                      notificationAction.getDeferredLink(),
                      notificationAction.getCallToAction(),
                      notificationAction.getTrackingId(),
                      false);
              EngageUtil.setNotificationColor(context,
                  PreferencesCache.getInstance(context)
                      .getString(
                          String.format(java.util.Locale.US, "%s-%d", "color", bundleId)),
                  notificationBuilder);

              EngageUtil.setNotificationIcon(context,
                  PreferencesCache.getInstance(context)
                      .getString(
                          String.format(java.util.Locale.US, "%s-%d", "image", bundleId)),
                  notificationBuilder);

              NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                  .bigText(EngageUtil.fromHtmlText(notificationAction.getCallToAction()));
              notificationBuilder.setStyle(bigTextStyle);
              notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);

              Notification expiredNotification = notificationBuilder.build();
              notificationManager.notify(random.nextInt(), expiredNotification);
            }
          }
          else {
            String.format(
                java.util.Locale.US,
                "Notification TransactionId=%s was recalled. Not triggering expiration notification",
                notificationAction.getTitle());

            android.util.Log.i(
                "Engage-NotificationImpl",
                "Notification was recalled. Not triggering expiration notification");

            sendActionEvent("Expired_Removed", notificationAction, subType);
          }
        } else { // user dismissed
          // The event is named after the action's URL when there is one, else "Deleted". Any
          // action other than DISMISS that has a URL also closes the notification drawer.
          sendActionEvent(notificationAction.getUrl() != null ? notificationAction.getUrl() : "Deleted",
              notificationAction, subType);
          if (!NotificationActionType.DISMISS.equals(notificationAction.getType())) {
            if (notificationAction.getUrl() != null) {
              // Close the drawer
              Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
              context.sendBroadcast(it);
            }
          }

          // Cancel the expiration timer
          if (pExpiredIntent != null) {
            alarmManager.cancel(pExpiredIntent);
          }
        }
      }

      // Cancels the tray entry by the id carried in the intent; buttons whose "dismiss" is false
      // leave it in place.
      if (removeNotification) {
        String.format("Cancelling notification Id=%d", bundleId);
        notificationManager.cancel(bundleId);
      }

      // Every handled intent is also broadcast to the app's receivers and cleared from
      // ActiveNotifManager's records.
      broadcastAction(notificationAction);

      ActiveNotifManager.clearNotification(context, intent);
    }
  }

  /**
   * Releases a held payload from the delayed queue. It applies any new text and title, marks it as
   * a delayed re-delivery and sends it back through handlePayload, which then reports
   * Delayed_Displayed. If sendNotification is false it reports Delayed_Dropped instead. The entry
   * is removed either way.
   */
  @Override
  public void onMessageReceived(String transactionId,
      String htmlTextBody, String subject, boolean sendNotification, UUID userId) {

    UserData user = PreferencesCache.getInstance(context).getUser(userId);
    if (user != null) {
      Map<String, ForegroundPayload> delayedQueue = loadDelayedQueue(user);

      if (delayedQueue.size() > 0 && delayedQueue.containsKey(transactionId)) {
        ForegroundPayload fgPayload =
            delayedQueue.get(transactionId);
        delayedQueue.remove(transactionId);

        android.util.Log.i("Engage-NotificationImpl", "Showing delayed notification");
        String.format(
            "Showing delayed notification TransactionId=%s, UserId=%s", transactionId, userId);
        fgPayload.dndCount = 0;
        fgPayload.delayedCount = 1;
        if (!TextUtils.isEmpty(htmlTextBody)) {
          fgPayload.content.text = htmlTextBody;
        }
        if (!TextUtils.isEmpty(subject)) {
          fgPayload.content.title = subject;
        }
        fgPayload.content.delayed = false;

        if (sendNotification) {
          handlePayload(fgPayload.toJson());
        } else {
          android.util.Log.i("Engage-NotificationImpl", "Delayed notification dropped");
          sendEvent("Delayed_Dropped", fgPayload);
        }
      }

      // save the updated queue
      user = PreferencesCache.getInstance(context).getUser(userId);

      String serializedQueue = null;
      // An empty queue is stored as null rather than as an empty JSON object.
      if (delayedQueue.size() > 0) {
        Set<String> keys = delayedQueue.keySet();
        JSONObject queueJson = new JSONObject();
        for (String key : keys) {
          try {
            queueJson.put(key, delayedQueue.get(key).toJson());
          } catch (Exception e) {
            android.util.Log.e("Engage-NotificationImpl", "Error adding to delayed notification queue",
                e);
          }
        }
        serializedQueue = queueJson.toString();
      }
      user.delayedQueue = serializedQueue;
      PreferencesCache.getInstance(context).saveUser(user);
    }
  }
}
