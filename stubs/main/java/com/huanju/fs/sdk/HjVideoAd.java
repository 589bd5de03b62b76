package com.huanju.fs.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huanju.fs.sdk.listener.HjVideolistener;

/**
 * Stand-in for the ad SDK's reward video: loading makes it ready once the client is set up,
 * showing plays it through (shown, rewarded, closed); each step reaches the listener on the main
 * looper.
 */
public class HjVideoAd {
    static final String TAG = "HjVideoAd";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mRewardId;
    private HjVideolistener mListener;
    private boolean mReady;

    public HjVideoAd(String rewardId, Activity activity, HjVideolistener listener) {
        mRewardId = rewardId;
        mListener = listener;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (!HjAdClient.isInit()) {
                    mListener.onAdError("HjAdClient not initialized");
                } else if (mRewardId == null || mRewardId.isEmpty()) {
                    mListener.onAdError("empty reward id");
                } else {
                    Log.d(TAG, "loaded " + mRewardId);
                    mReady = true;
                    mListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        final boolean ready = mReady;
        mReady = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HjVideolistener l = mListener;
                if (l == null) {
                    return;
                }
                if (!ready) {
                    l.onAdError("ad not ready");
                    return;
                }
                Log.d(TAG, "shown " + mRewardId);
                l.onAdShow();
                l.onReward();
                l.onAdClose();
            }
        });
    }

    public void onDestroy() {
        mListener = null;
        mReady = false;
    }
}
