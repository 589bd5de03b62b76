package com.huanju.fs.sdk.listener;

/**
 * Stand-in for the ad SDK's reward video listener, implemented by the game. Called on the main
 * thread.
 */
public interface HjVideolistener {
    void onAdLoaded();

    void onAdShow();

    void onReward();

    void onAdClose();

    void onAdError(String message);
}
