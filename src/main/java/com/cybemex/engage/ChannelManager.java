package com.cybemex.engage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deals with all of the methods necessary to support notification channels on Android Oreo and above.
 * Maintains a singleton instance to interact with the NotificationManager service.
 */
final class ChannelManager extends ContextWrapper {

    private final Context context;

    /**
     * Created on the first call and kept for the process, so later contexts are ignored. Access is
     * not synchronized.
     */
    private static ChannelManager instance;
    private NotificationManager notificationManager;

    ChannelManager(Context base) {
        super(base);

        this.context = base;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns an instance of the ChannelManager
     * @param context The Android context. Not used unless the ChannelManager hasn't been instantiated.
     * @return ChannelManager instance
     */
    static ChannelManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelManager(context);
        }

        return instance;
    }

    /**
     * A missing "channels" array or any malformed entry yields an empty list, discarding entries
     * already parsed.
     */
    private static List<ChannelData> parseChannels(JSONObject jsonObject) {

        try {
            final List<ChannelData> channels = new ArrayList<>();

            final JSONArray jsonArray = jsonObject.optJSONArray("channels");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    channels.add(new ChannelData(jsonArray.getJSONObject(i)));
                }

                return channels;
            }
        } catch (Exception e) {
        }

        return new ArrayList<>();
    }

    private void deleteChannel(String channelId) {
        // Channel APIs exist only from Android O, so below it this does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Only need to worry about managing channels on Android Oreo
            notificationManager.deleteNotificationChannel(channelId);
        }
    }

    /**
     * Channels made here are always high importance with the shared vibration pattern and a red
     * light.
     */
    private void createChannel(String channelId, String channelName, String channelDescription) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_HIGH
            );
            notificationChannel.enableVibration(true);
            // The pattern is a 0 ms wait, then 300 ms on, 250 ms off, 300 ms on.
            notificationChannel.setVibrationPattern(EngageConstants.VIBRATION_PATTERN);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setDescription(channelDescription);

            // Ensure notification channel is available
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Listed channels other than Default are deleted first, so the counts below see only what
     * remains. Default is then removed if other channels still exist, and recreated when none are
     * left, so at least one channel stays.
     */
    private void syncChannels(List<ChannelData> channels) {
        // Delete every listed channel except the Default one
        for (ChannelData channel : channels) {
            if (!"Default".equals(channel.id)) {
                deleteChannel(channel.id);
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Delete the Default channel when other channels exist
            if (notificationManager.getNotificationChannel("Default") != null && notificationManager.getNotificationChannels().size() > 1) {
                deleteChannel("Default");
            }
            if (notificationManager.getNotificationChannels().size() == 0) {
                // If we don't have any notification channels, create the Default channel
                createChannel("Default", "Default", "Default Notifications");
            }
        }
    }

    /**
     * Make sure that the default notification channel is created if it hasn't already been.
     */
    public final void ensureDefaultChannel() {
        // Leaves an existing Default channel untouched.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = notificationManager.getNotificationChannel("Default");
            if (notificationChannel == null) {
                // Create the default notification channel if it doesn't exist
                createChannel("Default", "Default", "Default Notifications");
            }
        }
    }

    /**
     * Updates the notification channels for the device
     * @param config JSONObject with notification configuration
     * @param forceAlertMode true to create the configured channels, false to sync the existing ones
     */
    final void updateChannels(JSONObject config, boolean forceAlertMode) {
        // Now parse the config and create all the channels
        final List<ChannelData> channels = parseChannels(config);

        // With true, each listed channel is created as configured, or Default when the list is
        // empty. With false, the listed channels are synced, which deletes them.
        if (forceAlertMode) {
            if (channels.size() > 0) {
                // Go through each channel and create
                for (int i = 0; i < channels.size(); i++) {
                    final ChannelData channelData = channels.get(i);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        final NotificationChannel notificationChannel = new NotificationChannel(
                                channelData.id, channelData.name, channelData.importance
                        );

                        notificationChannel.setDescription(channelData.description);
                        notificationChannel.enableVibration(channelData.vibrate);
                        notificationChannel.setVibrationPattern(channelData.vibrationPattern);
                        notificationChannel.enableLights(channelData.enableLights);
                        // An empty or unrecognised lightColor falls back to cyan.
                        try {
                            notificationChannel.setLightColor(!TextUtils.isEmpty(channelData.lightColor) ? Color.parseColor(channelData.lightColor) : Color.CYAN);
                        } catch (IllegalArgumentException e) {
                            notificationChannel.setLightColor(Color.CYAN);
                        }
                        // For an id that already exists, Android updates only some fields, such as
                        // name and description.
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }
            } else {
                // Create the default channel
                createChannel("Default", "Default", "Default Notifications");
            }
        } else {
            syncChannels(channels);
        }

    }

}
