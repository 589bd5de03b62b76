/*
 * Runs the two server calls behind real-name certification for a RealNameFragment.
 * registerRealName sends the ID and name with HttpDataUtil.verifyRealInfo and then, whatever that
 * answer, fetches the real-name info with getRealInfo. The fetch result decides what the fragment
 * shows, and the results are also forwarded to Globle.realNameCallback when one is set.
 */
package com.zalmevik.higame.sdk.login;

import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.http.HttpDataUtil;

public class RealNamePresenter {
    private static final String      TAG = RealNamePresenter.class.getSimpleName();
    /**
     * Cleared by unBind, and each callback checks it, so replies that arrive after the fragment is
     * destroyed reach only the global callback.
     */
    private              RealNameFragment mFragment;

    public RealNamePresenter(RealNameFragment realNameFragment) {
        this.mFragment = realNameFragment;
    }

    public void registerRealName(String name, String id) {
        HttpDataUtil.verifyRealInfo(id, name, new HiGameSDKCallback<RealInfoReply>() {
            @Override
            public void onSuccess(RealInfoReply realInfoReply) {
                HttpDataUtil.getRealInfo(new HiGameSDKCallback<RealInfoReply>() {
                    @Override
                    public void onSuccess(RealInfoReply realInfoReply) {
                        if (mFragment != null) {
                            mFragment.showSuccess();
                        }

                        if (Globle.realNameCallback != null) {
                            Globle.realNameCallback.onSuccess(realInfoReply);
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg, int errorCode) {
                        if (mFragment != null) {
                            mFragment.showSuccess();
                        }

                        if (Globle.realNameCallback != null) {
                            Globle.realNameCallback.onFailure(errorMsg, errorCode);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final String verifyErrorMsg, final int verifyErrorCode) {
                HttpDataUtil.getRealInfo(new HiGameSDKCallback<RealInfoReply>() {
                    @Override
                    public void onSuccess(RealInfoReply realInfoReply) {
                        if (mFragment != null) {
                            mFragment.showSuccess();
                        }

                        if (Globle.realNameCallback != null) {
                            Globle.realNameCallback.onSuccess(realInfoReply);
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg, int errorCode) {
                        if (mFragment != null) {
                            mFragment.showFail(verifyErrorCode);
                        }

                        if (Globle.realNameCallback != null) {
                            Globle.realNameCallback.onFailure(verifyErrorMsg, verifyErrorCode);
                        }
                    }
                });
            }
        });
    }

    public void unBind() {
        mFragment = null;
    }
}
