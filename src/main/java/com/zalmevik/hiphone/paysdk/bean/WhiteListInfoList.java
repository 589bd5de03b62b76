/*
 * Builds the white-list reply's merchant list from its JSON, keeping each readable entry in array
 * order.
 */
package com.zalmevik.hiphone.paysdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the white-list task: the merchants allowed to pay ("whiteList").
 */
public class WhiteListInfoList extends BaseReply {
    private final List<WhiteListInfo> mWhiteListInfoList = new ArrayList<>();

    public WhiteListInfoList(JSONObject response) {
        super(response);
        JSONArray list = response.optJSONArray("whiteList");
        // A missing "whiteList" array leaves the list empty, and entries that are not objects are
        // skipped, so the list can be shorter than the array.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject jo = list.optJSONObject(i);
            if (jo != null) {
                mWhiteListInfoList.add(new WhiteListInfo(jo));
            }
        }
    }

    public List<WhiteListInfo> getmWhiteListInfoList() {
        return mWhiteListInfoList;
    }
}
