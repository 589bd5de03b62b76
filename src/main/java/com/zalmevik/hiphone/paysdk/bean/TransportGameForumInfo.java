package com.zalmevik.hiphone.paysdk.bean;

import org.json.JSONObject;

/**
 * Reply of the forum task: status "0" and the game's forum address (may be empty).
 */
public class TransportGameForumInfo extends BaseReply {
    private final String status;
    private final String forumurl;

    public TransportGameForumInfo(JSONObject response) {
        super(response);
        status = response.optString("status");
        forumurl = response.optString("forumurl");
    }

    public String getStatus() {
        return status;
    }

    public String getForumurl() {
        return forumurl;
    }
}
