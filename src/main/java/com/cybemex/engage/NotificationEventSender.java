/*
 * Contract fulfilled by NotificationEventImpl: queue hands an event to the job service, send posts
 * it, and retryQueued resends stored failures.
 */
package com.cybemex.engage;

import android.content.Context;

interface NotificationEventSender {

    void queue(final Context context, final NotificationEvent notificationEvent);

    void retryQueued(final Context context);

    void send(final Context context, final NotificationEvent notificationEvent);
}
