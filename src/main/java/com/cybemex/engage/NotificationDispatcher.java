/*
 * Declares prepare, dispatch and schedule hooks; dispatch receives the user id, auth level and
 * user data.
 */
package com.cybemex.engage;

import android.content.Context;

import java.util.UUID;

interface NotificationDispatcher {
    void onPrepare();

    void onDispatch(Context context, UUID userId, AuthLevel level, UserData user);

    void onSchedule(Context context, UserData user, RegistrationChangeType changeType, boolean active);
}
