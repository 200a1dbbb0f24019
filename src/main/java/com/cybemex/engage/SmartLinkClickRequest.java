/*
 * Builds the click report for a smart link. The constructor copies the link's fields, picks a
 * destination from the launch type and may take the link's user id. buildJson then adds those
 * fields to the base request JSON.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class SmartLinkClickRequest extends SmartLinkRequest {
    private String smartLinkId;
    private String client;
    private String transactionId;
    private EngageConstants.UpdateAction launchType;
    private EngageConstants.DeferredLinkType subLaunchType;
    private String destination;
    private String channel;
    private JSONObject campaign;
    private JSONObject utm;
    private JSONObject data;

    SmartLinkClickRequest(Context context,
                          SmartLink link,
                          EngageConstants.UpdateAction launchType,
                          EngageConstants.DeferredLinkType subLaunchType) {
        super(context, link.getShortUrl());

        this.launchType = launchType;
        this.subLaunchType = subLaunchType;
        this.smartLinkId = link.getId();
        this.client = link.getClient();
        this.transactionId = link.getTransactionId();
        this.channel = link.getChannel();
        this.campaign = link.getCampaign();
        this.utm = link.getUtm();
        this.data = link.getData();

        // Use the User Id supplied by the SmartLink if no user id is set yet.
        if(TextUtils.isEmpty(userId) || EngageUtil.zeroUuid().toString().equals(userId)) {
            userId = link.getUserId();
        }

        // Accepting a prompt to update sends the store URL; every other launch type sends the
        // deeplink.
        if(launchType == EngageConstants.UpdateAction.PROMPT_TO_UPDATE_ACCEPT) {
            this.destination = link.getStoreUrl();
        } else {
            this.destination = link.getDeeplink();
        }
    }

    @Override
    public JSONObject buildJson(Context c) {
        JSONObject obj = super.buildJson(c);
        try {
            obj.put("smartLinkId", smartLinkId);
            obj.put("client", client);
            obj.put("transactionId", transactionId);
            obj.put("destination", destination);
            obj.put("channel", channel);
            // launchType and subLaunchType must be non-null, because toString on null throws a
            // NullPointerException that this catch does not handle.
            obj.put("launchType", launchType.toString());
            obj.put("subLaunchType", subLaunchType.toString());
            // org.json drops a key whose value is null, so a link without campaign, utm or data
            // omits those keys.
            obj.put("campaign", campaign);
            obj.put("utm", utm);
            obj.put("data", data);
        } catch (JSONException e) {
            Log.e("ENGAGE-DeferredDLReques", "Error populating SmartLink Click request", e);
        }

        return obj;
    }
}
