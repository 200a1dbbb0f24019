/*
 * Builds the request that reports an install, preload, first debug launch or update, and lets it
 * be stored and restored for retries. The update constructor takes its fields from a pending
 * SmartLink or falls back to Organic. The install constructor parses a Play referrer into
 * SmartLink, utm, organic or unknown fields, then settles installType and userId. Both use a
 * private constructor that stamps installDate, and both meet at the "firstInstallTransactionId"
 * preference: the install path always writes its transactionId there, and the update path reads it
 * back. toJson and fromJson carry a request across retries, and incrementRetry advances it.
 */
package com.cybemex.engage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles processing of {@link LifecycleEvent#INSTALL} and {@link LifecycleEvent#UPDATE} messages.
 */
final class AppInstallTrackingRequest extends BaseRequest {
    /**
     * This is only set on the SmartLink referrer path. toJson does not write it, so fromJson never
     * restores it.
     */
    Date clickDate;
    private static final String ENCODED_HTTP_SCHEME = Uri.encode("http://");
    private static final String ENCODED_HTTP_PREFIX = Uri.encode("http://");

    /**
     * Count of failed send attempts, serialized as "retry". AppInstallService stops storing
     * retries once this reaches 5.
     */
    int retryCount;
    /**
     * Builds an UPDATE request. A pending SmartLink supplies its fields; without one the request
     * is Organic. Either way the transactionId is taken from "firstInstallTransactionId" when one
     * is stored, so the install and later updates share one id.
     */
    AppInstallTrackingRequest(final Context context, final LifecycleEvent installType,
                       final SmartLink pendingSmartLink, boolean checkDeferredDeeplink) {
        // The private constructor runs first, so installDate is the construction time; fields not
        // touched by the chosen branch keep their defaults.
        this(context);

        // The caller's installType is kept as given; the Preload and debuggable overrides exist
        // only in the referrer constructor.
        this.installType = installType;
        this.checkDeferredDeeplink = checkDeferredDeeplink;

        if (pendingSmartLink != null) {
            // Set data from SmartLink
            userId = pendingSmartLink.getUserId();
            // Only ids, client, campaign and data come from the SmartLink; action, deeplink and
            // fallback are not copied on this path.
            smartLinkId = pendingSmartLink.getId();
            smartLinkClickId = pendingSmartLink.getClickId();
            smartLinkUrl = pendingSmartLink.getShortUrl();
            client = pendingSmartLink.getClient();
            // The channel is always "PromptToUpdate" when a pending SmartLink is given.
            channel = "PromptToUpdate";
            // referrer and smartLinkUrl both end up holding the link's short URL.
            referrer = pendingSmartLink.getShortUrl();
            // A stored id wins over the SmartLink's own id. The SmartLink id is persisted only
            // when nothing was stored.
            transactionId = PreferencesCache.getInstance(context).getStringOrNull("firstInstallTransactionId");
            if (TextUtils.isEmpty(transactionId)) {
                transactionId = pendingSmartLink.getTransactionId();
                PreferencesCache.getInstance(context).putString("firstInstallTransactionId", transactionId);
            }
            // campaign and data come from the SmartLink, but utm is never set here, so toJson
            // leaves it out.
            campaign = pendingSmartLink.getCampaign();
            data = pendingSmartLink.getData();
        } else {
            // No pending SmartLink, check for previous SmartLink processing transactionId
            transactionId = PreferencesCache.getInstance(context).getStringOrNull("firstInstallTransactionId");
            if (TextUtils.isEmpty(transactionId)) {
                // No previous SmartLink processed, generate and store a new transactionId
                transactionId = UUID.randomUUID().toString();
                // This is written only when the key was empty, so the first generated id is kept
                // for later requests.
                PreferencesCache.getInstance(context).putString("firstInstallTransactionId", transactionId);
            }

            // Unlike the referrer constructor, this path has no temporary or random fallback when
            // getUserIdsCsv gives nothing.
            userId = PreferencesCache.getInstance(context).getUserIdsCsv();
            channel = "Organic";
            // Uses the same package-name referrer that an empty Play referrer gives.
            referrer = "com.android.vending";
        }
    }

    /**
     * Builds an INSTALL request from a Play install referrer. An empty referrer gives Organic. A
     * "source=SmartLink" query fills the SmartLink fields and clears checkDeferredDeeplink. Any
     * other query gives a utm-based channel. A parse failure gives channel "Unknown".
     */
    AppInstallTrackingRequest(final Context context, final String referrerString) {
        this(context);
        this.installType = LifecycleEvent.INSTALL;
        if (!TextUtils.isEmpty(referrerString)) {
            this.channel = "SmartLink";
            // "SmartLink" is only provisional, because every branch below replaces the channel.
            // checkDeferredDeeplink stays false only on the SmartLink branch.
            this.checkDeferredDeeplink = false;

            Uri uri;
            String campaignMedium;
            String campaignSource;

            try {
                // Create URI from referrer
                URI.create(referrerString);
                uri = Uri.parse(referrerString);
                if (uri.getScheme() == null && uri.getHost() == null && uri.getQuery() == null) {
                    uri = Uri.parse(String.format("referrer://?%s", referrerString));
                }
                // The match is exact and case-sensitive, so "source=smartlink" takes the utm
                // branch.
                String source = uri.getQueryParameter("source");
                if ("SmartLink".equals(source)) {
                    // SmartLink has been clicked, retrieve referrer data from URL parameters
                    Set<String> parameters = uri.getQueryParameterNames();

                    // Every parameter is copied, and each known key is removed once read, so only
                    // unrecognised keys are left for data. For a repeated key, getQueryParameter
                    // returns the first value.
                    JSONObject referrerJson = new JSONObject();
                    // getQueryParameterNames lists each name once, so a repeated key still gives a
                    // single entry.
                    for (String key : parameters) {
                        referrerJson.put(key, uri.getQueryParameter(key));
                    }

                    try {
                        userId = referrerJson.optString("userId");
                        this.referrerUserIdPersisted = true;
                    } catch (Exception e) {
                        Log.w("ENGAGE-AppInstallReques", "Error parsing referrer userId");
                    }

                    // The link URL is everything before the first "?". For example,
                    // "s/x?source=SmartLink" gives "s/x", and a bare query with no "?" keeps the
                    // whole string.
                    smartLinkUrl = referrerString.split("\\?")[0];
                    referrerJson.remove("userId");

                    // optString returns "" for an absent key, so missing SmartLink fields become
                    // empty strings rather than null, and toJson still writes them.
                    smartLinkId = referrerJson.optString("smartLinkId");
                    referrerJson.remove("smartLinkId");

                    smartLinkClickId = referrerJson.optString("smartLinkClickId");
                    referrerJson.remove("smartLinkClickId");

                    referrer = referrerJson.optString("referrer");
                    referrerJson.remove("referrer");

                    client = referrerJson.optString("client");
                    referrerJson.remove("client");

                    // An empty value here is replaced by the "SL"-prefixed id further down.
                    transactionId = referrerJson.optString("transactionId");
                    referrerJson.remove("transactionId");

                    // Replaces the "SmartLink" value set above. An absent channel parameter yields
                    // an empty string, which is not "Preload".
                    channel = referrerJson.optString("channel");
                    referrerJson.remove("channel");

                    // A missing action defaults to DEEPLINK. A present value, even an empty one,
                    // goes through ActionType.fromValue.
                    if (referrerJson.has("action")) {
                        action = ActionType.fromValue(referrerJson.optString("action"));
                    } else {
                        action = ActionType.DEEPLINK;
                    }
                    referrerJson.remove("action");

                    deeplink = referrerJson.optString("deeplink");
                    referrerJson.remove("deeplink");

                    fallback = LaunchTarget.fromLabel(referrerJson.optString("fallback"));
                    referrerJson.remove("fallback");

                    fallbackUrl = referrerJson.optString("fallbackUrl");
                    referrerJson.remove("fallbackUrl");

                    minimumClientVersion = referrerJson.optString("minimumClientVersion");
                    referrerJson.remove("minimumClientVersion");

                    maximumClientVersion = referrerJson.optString("maximumClientVersion");
                    referrerJson.remove("maximumClientVersion");

                    // The short query key "engcid" is kept as engageCookieId and serialized under
                    // that longer name.
                    engageCookieId = referrerJson.optString("engcid");
                    referrerJson.remove("engcid");

                    // Removing "source" keeps the "SmartLink" marker out of data.
                    referrerJson.remove("source");

                    // JSONObject.remove returns null for an absent key, and put with a null value
                    // stores nothing. Missing campaign or utm parameters therefore do not appear
                    // as keys.
                    campaign = new JSONObject();
                    // campaign and utm are always non-null on this path, possibly empty. For
                    // example, "campaignId=7&campaignName=spring" gives campaign
                    // {"id":"7","name":"spring"} with the values still strings.
                    utm = new JSONObject();

                    campaign.put("id", referrerJson.remove("campaignId"));

                    campaign.put("trackingId", referrerJson.remove("campaignTrackingId"));

                    campaign.put("name", referrerJson.remove("campaignName"));

                    campaign.put("source", referrerJson.remove("campaignSource"));

                    campaign.put("group", referrerJson.remove("campaignGroup"));

                    campaign.put("expectedTransaction", referrerJson.remove("expectedTransaction"));

                    utm.put("utm_campaign", referrerJson.remove("utm_campaign"));

                    utm.put("utm_source", referrerJson.remove("utm_source"));

                    utm.put("utm_medium", referrerJson.remove("utm_medium"));

                    utm.put("utm_content", referrerJson.remove("utm_content"));

                    utm.put("utm_term", referrerJson.remove("utm_term"));

                    // Remaining params are data
                    if (referrerJson.length() > 0) {
                        // data is the same object as referrerJson, not a copy, so the clickDate
                        // removal below also takes that key out of data.
                        data = referrerJson;
                    }

                    try {
                        // get throws when clickDate is absent, and a non-numeric string throws in
                        // parseLong. Both cases fall back to the current time. Query values are
                        // strings, so a present value takes the String branch.
                        Object dateObject = referrerJson.get("clickDate");
                        referrerJson.remove("clickDate");
                        long dateMilis = System.currentTimeMillis();
                        if (dateObject instanceof Long) {
                            dateMilis = (Long) dateObject;
                        } else if (dateObject instanceof String) {
                            dateMilis = Long.parseLong(dateObject.toString());
                        }

                        clickDate = new Date(dateMilis);
                    } catch (Exception e) {
                        clickDate = new Date();
                    }

                    // An "SL"-prefixed id is generated only when the link carried no
                    // transactionId.
                    if (TextUtils.isEmpty(transactionId)) {
                        // generatePrefixedUuid yields "SL-" followed by a random UUID.
                        transactionId = EngageUtil.generatePrefixedUuid("SL");
                    }
                } else {
                    // Handle unknown Google Play referrer values.
                    Log.i("ENGAGE-AppInstallReques", "Unknown referrer passed to Google Play");
                    String.format(Locale.US, "Unknown referrer passed to Google Play Referrer=%s", referrerString);

                    // utm_medium and utm_source are kept apart because they decide the channel
                    // below.
                    campaignMedium = uri.getQueryParameter("utm_medium");
                    campaignSource = uri.getQueryParameter("utm_source");

                    utm = new JSONObject();

                    utm.put("utm_campaign", uri.getQueryParameter ("utm_campaign"));
                    utm.put("utm_source", campaignSource);
                    utm.put("utm_medium", campaignMedium);
                    utm.put("utm_content", uri.getQueryParameter("utm_content"));
                    utm.put("utm_term", uri.getQueryParameter("utm_term"));

                    // This stays true, so trackInstallReferrer does not store the referrer as a
                    // pending SmartLink.
                    checkDeferredDeeplink = true;

                    // Every non-SmartLink referrer gets a fresh random id, and no stored id is
                    // consulted.
                    transactionId = UUID.randomUUID().toString();
                    // The channel starts as utm_medium. An empty medium, or exactly the default
                    // Play organic referrer, gives "Organic". Medium "preload" or source
                    // "play-auto-installs" gives "Preload". Otherwise the medium value is kept.
                    this.channel = campaignMedium;

                    // This is null when the query has no userId; the fallback after this block
                    // then fills it.
                    this.userId = uri.getQueryParameter("userId");

                    // The organic check compares the whole referrer, ignoring case. A reordered
                    // "utm_medium=organic&utm_source=google-play" fails it and keeps the
                    // lower-case channel "organic".
                    if (TextUtils.isEmpty(campaignMedium) || "utm_source=google-play&utm_medium=organic".equalsIgnoreCase(referrerString)) {
                        this.channel = "Organic";
                    } else {
                        // Both comparisons are case-sensitive. For example,
                        // "utm_source=play-auto-installs&utm_medium=oem" gives "Preload", which
                        // later turns installType into PRELOAD.
                        boolean isPreload = "preload".equals(campaignMedium) || "play-auto-installs".equals(campaignSource);
                        if (isPreload) {
                            this.channel = "Preload";
                        }
                    }

                    // Here referrer keeps the raw Play string, while the SmartLink branch uses the
                    // query's own referrer parameter.
                    this.referrer = referrerString;
                }
            }  catch (Exception e) {
                Log.e("ENGAGE-AppInstallReques", "Error parsing Google Play referrer.", e);
                String.format(Locale.US, "Error parsing Google Play Referrer=%s", referrerString);

                // The catch also takes a JSONException from put, or a failure part way through the
                // SmartLink branch. Fields set before the failure keep their values; only these
                // four are reset.
                this.checkDeferredDeeplink = true;
                this.referrer = referrerString;

                if (!TextUtils.isEmpty(referrerString)) {
                    this.transactionId = UUID.randomUUID().toString();
                    this.channel = "Unknown";
                } else {
                    this.transactionId = UUID.randomUUID().toString();
                    this.channel = "Organic";
                }

            }

        } else {
            // An empty referrer is treated as an organic Play store install.
            this.checkDeferredDeeplink = true;
            this.transactionId = UUID.randomUUID().toString();
            this.channel = "Organic";
            this.referrer = "com.android.vending";
        }

        // Preload overrides INSTALL, and so does a debuggable build (INITIAL_LAUNCH). Only INSTALL
        // retries are stored in the install slot. The other types go to "appUpdateRequest".
        if ("Preload".equals(this.channel)) {
            // The Preload check comes first, so a debuggable build whose channel is Preload still
            // gets PRELOAD.
            this.installType = LifecycleEvent.PRELOAD;
        } else if (EngageUtil.isDebuggable(context)) {
            this.installType = LifecycleEvent.INITIAL_LAUNCH;
        }

        // The first cached user overrides any userId taken from the referrer.
        List<UserData> users = PreferencesCache.getInstance(context).getUsers();
        if ((users != null) && (users.size() > 0)) {
            // This replaces even a userId read from a SmartLink referrer, while
            // referrerUserIdPersisted stays true.
            userId = users.get(0).getUserId().toString();
        }

        // When no userId is known yet, SmartLink processing is awaited and then a stored temporary
        // id or a new random UUID is used. trackInstallReferrer parses userId with
        // UUID.fromString, so it must be in UUID form.
        if (TextUtils.isEmpty(userId)) {
            SmartLinkImpl.waitForProcessing();
            String temporaryUserId = PreferencesCache.getInstance(context).getString("temporarySmartLinkUserId");

            if (TextUtils.isEmpty(temporaryUserId)) {
                temporaryUserId = UUID.randomUUID().toString();
            }

            userId = temporaryUserId;
        }

        // The final transactionId always overwrites the stored one, so later update requests reuse
        // it.
        PreferencesCache.getInstance(context).putString("firstInstallTransactionId", transactionId);
    }

    /**
     * installDate is the creation time. fromJson overwrites it with the stored value.
     */
    private AppInstallTrackingRequest(final Context context) {
        super(context);

        this.installDate = new Date();
    }

    /**
     * Client version bounds from the SmartLink query, kept as raw strings. toJson does not write
     * them, so a restored request has them null.
     */
    String minimumClientVersion;
    String maximumClientVersion;

    /**
     * Holds the query's referrer parameter on the SmartLink install path, or the raw Play string
     * for other referrers. It holds the short URL on the SmartLink update path and
     * "com.android.vending" for organic installs and updates.
     */
    String referrer;
    String userId;
    String transactionId;

    /**
     * Written with toString and read back with LifecycleEvent.fromLabel, so both must map the same
     * strings.
     */
    LifecycleEvent installType;
    String channel;
    Date installDate;
    /**
     * action, deeplink, fallback and fallbackUrl are set only on the SmartLink referrer path and
     * are not serialized, so a request rebuilt by fromJson has them null.
     */
    ActionType action;
    String deeplink;
    LaunchTarget fallback;
    String fallbackUrl;
    /**
     * False on the SmartLink referrer path and after any incrementRetry, and true for empty, utm
     * and unparsable referrers. On updates it is the caller's value.
     */
    boolean checkDeferredDeeplink;
    private String engageCookieId;
    /**
     * Set true only on the SmartLink referrer path; fromJson defaults it to false when the key is
     * absent.
     */
    private boolean referrerUserIdPersisted;

    String smartLinkId;
    String smartLinkClickId;
    String smartLinkUrl;
    String client;

    /**
     * Each stays null when its path does not fill it; utm, for one, is never set on updates.
     */
    JSONObject data;
    JSONObject campaign;
    JSONObject utm;

    /**
     * Serializes data to JSON format.
     *
     * @return the JSON representation of this instance
     */
    @Override
    public final JSONObject toJson() {
        // The base class supplies its keys first, and a put below with the same name replaces the
        // base value.
        JSONObject json = super.toJson();

        try {
            // Written as an int and read back with getInt.
            json.put("retry", this.retryCount);
            json.put("userId", this.userId);
            json.put("smartLinkId", this.smartLinkId);
            json.put("smartLinkClickId", this.smartLinkClickId);
            json.put("smartLinkUrl", this.smartLinkUrl);
            json.put("referrer", this.referrer);
            json.put("client", this.client);
            json.put("transactionId", this.transactionId);
            json.put("channel", this.channel);
            json.put("engageCookieId", this.engageCookieId);
            json.put("checkDeferredDeeplink", this.checkDeferredDeeplink);
            json.put("referrerUserIdPersisted", this.referrerUserIdPersisted);
            // Read at serialization time from Engage, not stored on the request.
            json.put("trackUserData", Engage.getEnabled());

            // installType must be set before this call. Only JSONException is caught here.
            json.put("installType", this.installType.toString());
            // Null objects leave the key out. fromJson reads these with optJSONObject, so they
            // come back as null.
            json.put("campaign", this.campaign);
            json.put("utm", this.utm);
            json.put("data", this.data);
            // Stored as epoch milliseconds and restored with getLong.
            json.put("installDate", this.installDate.getTime());
        } catch (JSONException e) {
            Log.e("ENGAGE-AppInstallReques", "Error populating App Install Request", e);
        }
        return json;
    }

    /**
     * Deserializes class instance data for an {@link AppInstallTrackingRequest} from JSON format.
     *
     * @param context the Context to use with Engage
     * @param json    the data to deserialize
     * @return the deserialized instance
     * @throws JSONException if the data is not valid JSON or lacks a required value
     */

    static AppInstallTrackingRequest fromJson(final Context context, final String json) throws JSONException {
        // retry, userId, referrer, transactionId, channel, checkDeferredDeeplink, installType and
        // installDate are required, and a missing one throws. toJson omits null values, so a
        // request saved with a null userId, referrer or channel cannot be read back.
        final JSONObject jsonObject = new JSONObject(json);
        // The private constructor stamps the current time into installDate, which is overwritten
        // with the stored value at the end.
        final AppInstallTrackingRequest request = new AppInstallTrackingRequest(context);
        request.retryCount = jsonObject.getInt("retry");
        request.userId = jsonObject.getString("userId");
        // optString turns absent SmartLink fields into "" rather than null.
        request.smartLinkId = jsonObject.optString("smartLinkId");
        request.smartLinkClickId = jsonObject.optString("smartLinkClickId");
        request.smartLinkUrl = jsonObject.optString("smartLinkUrl");
        request.referrer = jsonObject.getString("referrer");
        request.client = jsonObject.optString("client");
        request.transactionId = jsonObject.getString("transactionId");
        request.channel = jsonObject.getString("channel");
        request.engageCookieId = jsonObject.optString("engageCookieId");
        request.checkDeferredDeeplink = jsonObject.getBoolean("checkDeferredDeeplink");
        // The false default keeps requests saved without this key readable.
        request.referrerUserIdPersisted = jsonObject.optBoolean("referrerUserIdPersisted", false);
        request.installType = LifecycleEvent.fromLabel(jsonObject.getString("installType"));
        request.data = jsonObject.optJSONObject("data");
        request.campaign = jsonObject.optJSONObject("campaign");
        request.utm = jsonObject.optJSONObject("utm");
        request.installDate = new Date(jsonObject.getLong("installDate"));
        return request;
    }

    /**
     * Mutates this same instance and returns it. Every retry is sent with checkDeferredDeeplink
     * false.
     */
    final AppInstallTrackingRequest incrementRetry() {
        // For example, a retryCount of 4 becomes 5, the count at which AppInstallService stops
        // storing retries.
        this.checkDeferredDeeplink = false;
        this.retryCount++;
        return this;
    }
}
