/*
 * Full-screen dialog with two selectable rows, a named first option and a "not used" option, whose
 * labels come from the list passed in. The starting index decides which row shows its check icon;
 * tapping a row moves the icon, reports the row index to the registered listener and dismisses the
 * dialog, while the cancel button only dismisses it.
 */
package com.zalmevik.higame.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmevik.higame.sdk.utils.ResourceUtil;

import java.util.List;

public class CouponDialog extends Dialog implements View.OnClickListener {

    private Button mCancel;
    private RelativeLayout mNameRl;
    private RelativeLayout mNoUseRl;
    private ImageView mNameIv;
    private ImageView mNoUseIv;
    private TextView mNameTv;
    private TextView mNoUseTv;
    private List<String> mList;
    /**
     * 0 selects the first row, 1 the second; any other value matches neither switch case, so both
     * icons keep the visibility set in the layout.
     */
    private int mSelectIndex = 0;

    public CouponDialog(Context context, List<String> list, int selectIndex) {
        // Style, layout and view ids are looked up by name through ResourceUtil, not through
        // generated R constants.
        super(context, ResourceUtil.getStyleId("hisense_mydialog"));
        this.mList = list;
        this.mSelectIndex = selectIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceUtil.getLayoutId("coupon_select_view"));
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mCancel = (Button) findViewById(ResourceUtil.getId("btn_cancel"));
        mNameRl = (RelativeLayout) findViewById(ResourceUtil.getId("rl_name"));
        mNoUseRl = (RelativeLayout) findViewById(ResourceUtil.getId("rl_no_use"));
        mNameIv = (ImageView) findViewById(ResourceUtil.getId("iv_name"));
        mNoUseIv = (ImageView) findViewById(ResourceUtil.getId("iv_no_use"));
        mNameTv = (TextView) findViewById(ResourceUtil.getId("tv_name"));
        mNoUseTv = (TextView) findViewById(ResourceUtil.getId("tv_no_use"));
        // Labels are applied only when the list has exactly two entries; otherwise the layout's
        // own texts stay.
        if (mList != null && mList.size() == 2) {
            mNameTv.setText(mList.get(0));
            mNoUseTv.setText(mList.get(1));
        }
        // Example: selectIndex 1 hides the first row's icon and shows the second's.
        switch (mSelectIndex) {
            case 0:
                mNameIv.setVisibility(View.VISIBLE);
                mNoUseIv.setVisibility(View.GONE);
                break;
            case 1:
                mNameIv.setVisibility(View.GONE);
                mNoUseIv.setVisibility(View.VISIBLE);
                break;
        }
        mCancel.setOnClickListener(this);
        mNameRl.setOnClickListener(this);
        mNoUseRl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The index is updated and passed to the listener before dismiss; with no listener set, a
        // row tap just closes the dialog without reporting anything.
        if (v.equals(mNameRl)) {
            mNameIv.setVisibility(View.VISIBLE);
            mNoUseIv.setVisibility(View.GONE);
            mSelectIndex = 0;
            //提供方法返回
            if (null != mOnSelectClickListener)
                mOnSelectClickListener.onSelectIndexClick(mSelectIndex);
            this.dismiss();
        } else if (v.equals(mNoUseRl)) {
            mNameIv.setVisibility(View.GONE);
            mNoUseIv.setVisibility(View.VISIBLE);
            mSelectIndex = 1;
            //提供方法返回
            if (null != mOnSelectClickListener)
                mOnSelectClickListener.onSelectIndexClick(mSelectIndex);
            this.dismiss();
        } else {
            // Reached by the cancel button or any other clicked view; the selection is left
            // unchanged and nothing is reported.
            this.dismiss();
        }
    }


    /**
     * Package-private and null until setOnItemSelectListener is called; it must be set before a
     * row is tapped for the choice to be delivered.
     */
    OnItemSelectListener mOnSelectClickListener;

    public void setOnItemSelectListener(OnItemSelectListener onSelectIndexListener) {
        mOnSelectClickListener = onSelectIndexListener;
    }

    /**
     * 用于选择优惠券选项的监听
     *
     */
    public interface OnItemSelectListener {
        /**
         * 选中第一项时 index=0，选中"不使用"项时 index=1
         * @param index 选中项的下标
         */
        void onSelectIndexClick(int index);
    }
}
