/*
 * Decides whether a payload is past its expiry, using the content's expiration date when set and
 * otherwise the received timestamp plus the expiration seconds.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class NotificationHelper {
    /**
     * No content counts as expired and no expiration block as never expiring; a date takes
     * precedence over seconds, and with neither set the result is false.
     */
    public static boolean isExpired(BasePayload payload) {
        if (payload.getContent() == null) {
            return true;
        }

        Calendar expiration = Calendar.getInstance();

        if (payload.getContent().expiration == null) {
            return false;
        }

        Date expireDate = payload.getContent().expiration.date;
        int expireSeconds = payload.getContent().expiration.seconds;

        long expirTimeMillis = 0;
        if (expireDate != null || expireSeconds > 0) {
            try {
                // A null date makes setTime throw, which is what routes to the seconds fallback.
                // Example: received at 1,000,000 ms with 60 seconds gives an expiry of 1,060,000
                // ms.
                expiration.setTime(expireDate);
                expirTimeMillis = expiration.getTimeInMillis();
            } catch (Exception e) {
                Log.w("ENGAGE-NotificationHelp", "Failed to parse expiration date. Attempting to parse expiration seconds");
                try {
                    long recivedTime = payload.receivedTimestamp;
                    expirTimeMillis = recivedTime + TimeUnit.MILLISECONDS.convert(expireSeconds, TimeUnit.SECONDS);
                } catch (Exception exception) {
                    Log.e("ENGAGE-NotificationHelp", "Failed to parse expiration date and seconds", exception);
                }
            }

            // Expired only once the current time is strictly past the expiry.
            if (System.currentTimeMillis() > expirTimeMillis) {
                String expireDateString = EngageConstants.DATE_FORMAT.format(new Date(expirTimeMillis));
                Date receivedDate = new Date(payload.receivedTimestamp);
                String receivedDateString = EngageConstants.DATE_FORMAT.format(receivedDate);
                String msg = String.format(Locale.US, "Notification TransactionId=%s expired at Date=%s, ReceivedDate=%s", new Object[]{payload.transactionId, expireDateString, receivedDateString});
                Log.i("ENGAGE-NotificationHelp", "Notification has expired");
                return true;
            }
        }

        return false;
    }
}
