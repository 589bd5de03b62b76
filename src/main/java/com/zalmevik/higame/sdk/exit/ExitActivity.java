/*
 * Inflates the exit layout, takes Globle.appinfoList as it stands at creation and shows it through
 * the inner AppAdapter. Tapping a row opens that app's address with ACTION_VIEW, and the leave
 * button finishes the screen. The list is read only once, so a list that GetRecommendIntentService
 * stores later is not shown until the screen is created again.
 */
package com.zalmevik.higame.sdk.exit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.hiphone.paysdk.bean.Appinfo;

import java.util.List;

/**
 * Shown when the game exits: lists the recommended apps of Globle.appinfoList (a row opens the
 * app's address) and a button that leaves.
 */
public class ExitActivity extends Activity {

    private List<Appinfo> mApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId("higame_activity_exit"));
        // Holds the reference current at this moment; a null list gives an empty list view through
        // getCount.
        mApps = Globle.appinfoList;
        ListView list = (ListView) findViewById(ResourceUtil.getId("exit_app_list"));
        list.setAdapter(new AppAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception while opening the address, such as no activity handling it, is
                // printed and the screen stays open.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mApps.get(position).getAppUrl())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Button leave = (Button) findViewById(ResourceUtil.getId("btn_exit_leave"));
        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows for a null list, so getItem and getView are not reached in that case.
            return mApps == null ? 0 : mApps.size();
        }

        @Override
        public Object getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and only filled anew; inflation happens only when none
            // is given.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        ResourceUtil.getLayoutId("higame_item_exit_app"), parent, false);
            }
            Appinfo app = mApps.get(position);
            ((TextView) convertView.findViewById(ResourceUtil.getId("tv_exit_app_name"))).setText(app.getAppName());
            ImageView icon = (ImageView) convertView.findViewById(ResourceUtil.getId("iv_exit_app_icon"));
            // Glide loads the icon asynchronously and ties the request to this activity's
            // lifecycle.
            Glide.with(ExitActivity.this).load(app.getIconUrl()).into(icon);
            return convertView;
        }
    }
}
