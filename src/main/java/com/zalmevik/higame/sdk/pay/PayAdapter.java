/*
 * Backs the pay screen's list of pay types; setData swaps the whole list and notifies the list
 * view so it redraws. Row views are reused, and each row's text is looked up from the type name
 * each time the row is drawn.
 */
package com.zalmevik.higame.sdk.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmevik.higame.sdk.bean.PayType;
import com.zalmevik.higame.sdk.utils.ResourceUtil;

import java.util.List;

/**
 * One row per pay type, in list order, showing the name of its getPayType() (string
 * "higame_pay_type_" + type; an unknown type shows as it is).
 */
public class PayAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Not final, so setData can swap it; the list is held by reference, not copied.
     */
    private List<PayType> mList;

    public PayAdapter(Context context, List<PayType> list) {
        mContext = context;
        mList = list;
    }

    public void setData(List<PayType> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    ResourceUtil.getLayoutId("higame_item_pay_type"), parent, false);
        }
        String type = mList.get(position).getPayType();
        // "alipay" looks up "higame_pay_type_alipay"; 0 means no such string, and a null type
        // skips the lookup.
        int nameId = type == null ? 0 : ResourceUtil.getStringId("higame_pay_type_" + type);
        ((TextView) convertView.findViewById(ResourceUtil.getId("tv_pay_type_name")))
                .setText(nameId != 0 ? mContext.getString(nameId) : type);
        return convertView;
    }
}
