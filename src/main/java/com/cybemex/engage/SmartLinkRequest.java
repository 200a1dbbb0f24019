/*
 * Collects the data for reporting a SmartLink click: the link URL, the referrer, which user or
 * users clicked, an optional referrer user id taken from the link, and the click time. Both
 * constructors go through the private one, which stamps clickDate at creation. buildJson adds
 * these to the base request JSON, together with the tracking flag and a registration state that is
 * AUTHENTICATED when any cached user is authenticated and ANONYMOUS otherwise.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class contains all the required data to send a SmartLink click
 */
class SmartLinkRequest extends BaseRequest {

    private static String TAG = "ENGAGE-SmartLinkRequest";

    private String smartLinkUrl;

    private String advertisingId;

    String referrer;

    String userId;

    private String referrerUserId;

    private Date clickDate;

    private SmartLinkRequest(Context context) {
        super(context);
        this.clickDate = new Date();
    }

    SmartLinkRequest(final Context context, final Intent intent, final Uri ref) {
        this(context);
        final Uri uri = intent.getData();
        if (uri != null) {
            this.smartLinkUrl = uri.toString();
        }
        this.referrer = ref != null ? ref.toString() : null;
        // userId starts as the CSV of cached user ids. With no cached users it falls back first to
        // the stored referrer user id, then to temporarySmartLinkUserId, and otherwise keeps the
        // CSV value.
        this.userId = PreferencesCache.getInstance(context).getUserIdsCsv();
        if (!PreferencesCache.getInstance(context).hasUsers()) {
            if (PreferencesCache.getInstance(context).getReferrerUserId() != null) {
                this.userId = PreferencesCache.getInstance(context).getReferrerUserId().toString();
            } else if (!TextUtils.isEmpty(PreferencesCache.getInstance(context).getString("temporarySmartLinkUserId"))) {
                this.userId = PreferencesCache.getInstance(context).getString("temporarySmartLinkUserId");
            }
        }
        // A userId query parameter becomes referrerUserId only when it differs from the resolved
        // userId. For example, ?userId=A with local userId B gives referrerUserId A, while A with
        // A leaves it null.
        if (uri != null && !TextUtils.isEmpty(uri.getQueryParameter("userId"))) {
            if (!uri.getQueryParameter("userId").equals(this.userId)) {
                this.referrerUserId = uri.getQueryParameter("userId");
            }
        }
        String.format(Locale.US, "UserId=%s", this.userId);
        Log.i(TAG, String.format(Locale.US, "Retrieving SmartLink URL=%s", this.smartLinkUrl));
    }

    /**
     * Skips the referrer and fallback logic, so referrer and referrerUserId stay null.
     */
    SmartLinkRequest(Context context, String url) {
        this(context);
        this.smartLinkUrl = url;
        this.userId = PreferencesCache.getInstance(context).getUserIdsCsv();
    }

    protected JSONObject buildJson(final Context context) {
        final JSONObject eventJson = super.toJson();
        try {
            eventJson.put("smartLinkUrl", this.smartLinkUrl);
            eventJson.put("userId", this.userId);
            eventJson.put("referrer", this.referrer);
            // Sent as epoch milliseconds from the time the request object was built.
            eventJson.put("clickDate", this.clickDate.getTime());
            eventJson.put("trackUserData", Engage.getEnabled());

            boolean hasAuthenticated = false;
            boolean hasUsers = PreferencesCache.getInstance(context).hasUsers();
            // A single authenticated user is enough to report AUTHENTICATED; the loop stops at the
            // first one.
            if (hasUsers && PreferencesCache.getInstance(context).getUsers() != null) {

                for (final UserData user : PreferencesCache.getInstance(context).getUsers()) {
                    if (user.getRegistrationState() == AuthLevel.AUTHENTICATED) {
                        hasAuthenticated = true;
                        break;
                    }
                }
            }
            final String registrationState = hasAuthenticated ? AuthLevel.AUTHENTICATED.toString() : AuthLevel.ANONYMOUS.toString();
            eventJson.put("registrationState", registrationState);

            if (!TextUtils.isEmpty(this.advertisingId)) {
                eventJson.put("advertisingId", this.advertisingId);
            }

            // referrerUserId is set only by the intent constructor, and JSONObject.put drops a
            // null value, so the key appears only when it was set and differs from userId.
            if (this.userId != null && !this.userId.equals(this.referrerUserId)) {
                eventJson.put("referrerUserId", this.referrerUserId);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error populating JSON SmartLink Request", e);
        }

        return eventJson;
    }
}
